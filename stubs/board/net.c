/*
 * Board stand-in: the natives of the platform's java.net (InetAddress, DatagramSocket,
 * MulticastSocket, ServerSocket, Socket) on the host's sockets. A failure is the negative result
 * that the Java side checks.
 */
#include <arpa/inet.h>
#include <fcntl.h>
#include <netdb.h>
#include <netinet/in.h>
#include <stdlib.h>
#include <string.h>
#include <sys/ioctl.h>
#include <sys/socket.h>
#include <unistd.h>
#include "board.h"

/* The address addy (4 bytes, or null for any) and port as a socket address. */
static struct sockaddr_in sock_addr(JNIEnv *env, jbyteArray addy, jint port)
{
	struct sockaddr_in a;
	memset(&a, 0, sizeof(a));
	a.sin_family = AF_INET;
	a.sin_port = htons((unsigned short)port);
	if (addy != NULL)
		(*env)->GetByteArrayRegion(env, addy, 0, 4, (jbyte *)&a.sin_addr);
	return a;
}

static void put_peer(JNIEnv *env, struct sockaddr_in *a, jbyteArray addy, jintArray port)
{
	jint p = ntohs(a->sin_port);
	(*env)->SetByteArrayRegion(env, addy, 0, 4, (jbyte *)&a->sin_addr);
	(*env)->SetIntArrayRegion(env, port, 0, 1, &p);
}

/* 2 selects a datagram socket, 1 a stream socket. */
static jint sock_create(jint type)
{
	return socket(AF_INET, type == 2 ? SOCK_DGRAM : SOCK_STREAM, 0);
}

/* Binds and gives the bound port. */
static jint sock_bind(JNIEnv *env, jint fd, jbyteArray addy, jint port)
{
	struct sockaddr_in a = sock_addr(env, addy, port);
	socklen_t len = sizeof(a);
	if (bind(fd, (struct sockaddr *)&a, sizeof(a)) < 0
			|| getsockname(fd, (struct sockaddr *)&a, &len) < 0)
		return -1;
	return ntohs(a.sin_port);
}

static jint sock_connect(JNIEnv *env, jint fd, jbyteArray addy, jint port)
{
	struct sockaddr_in a = sock_addr(env, addy, port);
	return connect(fd, (struct sockaddr *)&a, sizeof(a));
}

/* Shutting down first wakes a thread blocked in accept or receive on the socket. */
static jint sock_close(jint fd)
{
	shutdown(fd, SHUT_RDWR);
	return close(fd);
}

/* Sends len bytes of data from off, to the peer to (or the connected one when to is null). */
static jint sock_send(JNIEnv *env, jint fd, jbyteArray data, jint off, jint len,
		struct sockaddr_in *to)
{
	char *buf = malloc(len > 0 ? len : 1);
	ssize_t n = -1;
	(*env)->GetByteArrayRegion(env, data, off, len, (jbyte *)buf);
	if (!(*env)->ExceptionCheck(env))
		n = sendto(fd, buf, len, MSG_NOSIGNAL, (struct sockaddr *)to, to ? sizeof(*to) : 0);
	free(buf);
	return n == len ? len : -1;
}

static jint sock_option(jint fd, int level, int name)
{
	int v;
	socklen_t len = sizeof(v);
	return getsockopt(fd, level, name, &v, &len) < 0 ? -1 : v;
}

static jint sock_set_option(jint fd, int level, int name, jint v)
{
	return setsockopt(fd, level, name, &v, sizeof(v));
}

static jint get_timeout(jint fd)
{
	struct timeval tv;
	socklen_t len = sizeof(tv);
	if (getsockopt(fd, SOL_SOCKET, SO_RCVTIMEO, &tv, &len) < 0)
		return -1;
	return tv.tv_sec * 1000 + tv.tv_usec / 1000;
}

/* SO_TIMEOUT in ms for receive and accept; 0 waits forever. */
static jint set_timeout(jint fd, jint ms)
{
	struct timeval tv = { ms / 1000, (ms % 1000) * 1000 };
	return setsockopt(fd, SOL_SOCKET, SO_RCVTIMEO, &tv, sizeof(tv));
}

/* ---- InetAddress ---- */

JNIEXPORT jint JNICALL Java_java_net_InetAddress_getHostByName(JNIEnv *env, jobject self, jstring host)
{
	struct addrinfo hints = { 0 }, *res;
	const char *h = (*env)->GetStringUTFChars(env, host, NULL);
	jint ip = -1;
	hints.ai_family = AF_INET;
	if (strcmp(h, board_net.hostname) == 0)
		ip = board_ip4(board_net.ip);
	else if (getaddrinfo(h, NULL, &hints, &res) == 0) {
		ip = ntohl(((struct sockaddr_in *)res->ai_addr)->sin_addr.s_addr);
		freeaddrinfo(res);
	}
	(*env)->ReleaseStringUTFChars(env, host, h);
	return ip;
}

JNIEXPORT jstring JNICALL Java_java_net_InetAddress_getHostByIp(JNIEnv *env, jobject self, jint ip)
{
	struct sockaddr_in a;
	char name[NI_MAXHOST];
	if (ip == board_ip4(board_net.ip))
		return (*env)->NewStringUTF(env, board_net.hostname);
	memset(&a, 0, sizeof(a));
	a.sin_family = AF_INET;
	a.sin_addr.s_addr = htonl(ip);
	if (getnameinfo((struct sockaddr *)&a, sizeof(a), name, sizeof(name), NULL, 0, NI_NAMEREQD) != 0)
		return NULL;
	return (*env)->NewStringUTF(env, name);
}

JNIEXPORT jint JNICALL Java_java_net_InetAddress_getMyIP(JNIEnv *env, jobject self)
{
	return board_ip4(board_net.ip);
}

/* ---- DatagramSocket ---- */

JNIEXPORT jint JNICALL Java_java_net_DatagramSocket_createSocket(JNIEnv *env, jobject self, jint type)
{
	return sock_create(type);
}

JNIEXPORT jint JNICALL Java_java_net_DatagramSocket_bindSocket(JNIEnv *env, jobject self, jint fd, jbyteArray addy, jint port)
{
	return sock_bind(env, fd, addy, port);
}

JNIEXPORT jint JNICALL Java_java_net_DatagramSocket_connectSocket(JNIEnv *env, jobject self, jint fd, jbyteArray addy, jint port)
{
	return sock_connect(env, fd, addy, port);
}

JNIEXPORT jint JNICALL Java_java_net_DatagramSocket_closeSocket(JNIEnv *env, jobject self, jint fd)
{
	return sock_close(fd);
}

JNIEXPORT jint JNICALL Java_java_net_DatagramSocket_recvFrom(JNIEnv *env, jobject self, jint fd,
		jbyteArray data, jint off, jint len, jbyteArray addy, jintArray port)
{
	struct sockaddr_in a;
	socklen_t alen = sizeof(a);
	char *buf = malloc(len > 0 ? len : 1);
	ssize_t n = len < 0 ? -1 : recvfrom(fd, buf, len, 0, (struct sockaddr *)&a, &alen);
	if (n == 0 && fcntl(fd, F_GETFD) < 0)
		n = -1; /* woken by a close */
	if (n >= 0) {
		(*env)->SetByteArrayRegion(env, data, off, n, (jbyte *)buf);
		put_peer(env, &a, addy, port);
	}
	free(buf);
	return n;
}

JNIEXPORT jint JNICALL Java_java_net_DatagramSocket_writeSocket(JNIEnv *env, jobject self, jint fd, jbyteArray data, jint off, jint len)
{
	return sock_send(env, fd, data, off, len, NULL);
}

JNIEXPORT jint JNICALL Java_java_net_DatagramSocket_sendTo(JNIEnv *env, jobject self, jint fd,
		jbyteArray data, jint off, jint len, jbyteArray addy, jint port)
{
	struct sockaddr_in to = sock_addr(env, addy, port);
	return sock_send(env, fd, data, off, len, &to);
}

JNIEXPORT jint JNICALL Java_java_net_DatagramSocket_getSendBufferSize(JNIEnv *env, jobject self, jint fd)
{
	return sock_option(fd, SOL_SOCKET, SO_SNDBUF);
}

JNIEXPORT jint JNICALL Java_java_net_DatagramSocket_getReceiveBufferSize(JNIEnv *env, jobject self, jint fd)
{
	return sock_option(fd, SOL_SOCKET, SO_RCVBUF);
}

JNIEXPORT jint JNICALL Java_java_net_DatagramSocket_setSendBufferSize(JNIEnv *env, jobject self, jint fd, jint size)
{
	return sock_set_option(fd, SOL_SOCKET, SO_SNDBUF, size);
}

JNIEXPORT jint JNICALL Java_java_net_DatagramSocket_setReceiveBufferSize(JNIEnv *env, jobject self, jint fd, jint size)
{
	return sock_set_option(fd, SOL_SOCKET, SO_RCVBUF, size);
}

JNIEXPORT jint JNICALL Java_java_net_DatagramSocket_getSoTimeout(JNIEnv *env, jobject self, jint fd)
{
	return get_timeout(fd);
}

JNIEXPORT jint JNICALL Java_java_net_DatagramSocket_setSoTimeout(JNIEnv *env, jobject self, jint fd, jint ms)
{
	return set_timeout(fd, ms);
}

/* ---- MulticastSocket ---- */

/* Joins or leaves on the interface set with setInterface (any until then). */
static jint membership(jint fd, jint ip, int opt)
{
	struct ip_mreq m;
	socklen_t len = sizeof(m.imr_interface);
	m.imr_multiaddr.s_addr = htonl(ip);
	if (getsockopt(fd, IPPROTO_IP, IP_MULTICAST_IF, &m.imr_interface, &len) < 0)
		m.imr_interface.s_addr = htonl(INADDR_ANY);
	return setsockopt(fd, IPPROTO_IP, opt, &m, sizeof(m));
}

JNIEXPORT jint JNICALL Java_java_net_MulticastSocket_joinGroup(JNIEnv *env, jobject self, jint fd, jint ip)
{
	return membership(fd, ip, IP_ADD_MEMBERSHIP);
}

JNIEXPORT jint JNICALL Java_java_net_MulticastSocket_leaveGroup(JNIEnv *env, jobject self, jint fd, jint ip)
{
	return membership(fd, ip, IP_DROP_MEMBERSHIP);
}

JNIEXPORT jint JNICALL Java_java_net_MulticastSocket_getTTL(JNIEnv *env, jobject self, jint fd)
{
	return sock_option(fd, IPPROTO_IP, IP_MULTICAST_TTL);
}

JNIEXPORT jint JNICALL Java_java_net_MulticastSocket_setTTL(JNIEnv *env, jobject self, jint fd, jint ttl)
{
	return sock_set_option(fd, IPPROTO_IP, IP_MULTICAST_TTL, ttl);
}

JNIEXPORT jint JNICALL Java_java_net_MulticastSocket_getInterface(JNIEnv *env, jobject self, jint fd)
{
	struct in_addr a;
	socklen_t len = sizeof(a);
	if (getsockopt(fd, IPPROTO_IP, IP_MULTICAST_IF, &a, &len) < 0)
		return -1;
	return ntohl(a.s_addr);
}

JNIEXPORT jint JNICALL Java_java_net_MulticastSocket_setInterface(JNIEnv *env, jobject self, jint fd, jint intf)
{
	struct in_addr a;
	a.s_addr = htonl(intf);
	return setsockopt(fd, IPPROTO_IP, IP_MULTICAST_IF, &a, sizeof(a));
}

/* ---- ServerSocket ---- */

JNIEXPORT jint JNICALL Java_java_net_ServerSocket_createSocket(JNIEnv *env, jobject self, jint type)
{
	return sock_create(type);
}

JNIEXPORT jint JNICALL Java_java_net_ServerSocket_bindSocket(JNIEnv *env, jobject self, jint fd, jbyteArray addy, jint port)
{
	sock_set_option(fd, SOL_SOCKET, SO_REUSEADDR, 1);
	return sock_bind(env, fd, addy, port);
}

JNIEXPORT jint JNICALL Java_java_net_ServerSocket_acceptSocket(JNIEnv *env, jobject self, jint fd, jbyteArray addy, jintArray port)
{
	struct sockaddr_in a;
	socklen_t len = sizeof(a);
	int s = accept(fd, (struct sockaddr *)&a, &len);
	if (s >= 0)
		put_peer(env, &a, addy, port);
	return s;
}

JNIEXPORT jint JNICALL Java_java_net_ServerSocket_listenSocket(JNIEnv *env, jobject self, jint fd, jint backlog)
{
	return listen(fd, backlog);
}

JNIEXPORT jint JNICALL Java_java_net_ServerSocket_closeSocket(JNIEnv *env, jobject self, jint fd)
{
	return sock_close(fd);
}

JNIEXPORT jint JNICALL Java_java_net_ServerSocket_setSoTimeout(JNIEnv *env, jobject self, jint fd, jint ms)
{
	return set_timeout(fd, ms);
}

JNIEXPORT jint JNICALL Java_java_net_ServerSocket_getSoTimeout(JNIEnv *env, jobject self, jint fd)
{
	return get_timeout(fd);
}

/* ---- Socket ---- */

/* A client socket made after Network.setCldcSoTimeout(ms > 0) times out its reads after ms. */
JNIEXPORT jint JNICALL Java_java_net_Socket_createSocket(JNIEnv *env, jobject self, jint type)
{
	int fd = sock_create(type);
	if (fd >= 0 && board_net.so_timeout > 0)
		set_timeout(fd, board_net.so_timeout);
	return fd;
}

/* Gives the local port. */
JNIEXPORT jint JNICALL Java_java_net_Socket_connectSocket(JNIEnv *env, jobject self, jint fd, jbyteArray addy, jint port)
{
	struct sockaddr_in a;
	socklen_t len = sizeof(a);
	if (sock_connect(env, fd, addy, port) < 0 || getsockname(fd, (struct sockaddr *)&a, &len) < 0)
		return -1;
	return ntohs(a.sin_port);
}

/* The bytes read, -1 at the end of the stream, -2 on an error or a read timeout. */
JNIEXPORT jint JNICALL Java_java_net_Socket_readSocket(JNIEnv *env, jobject self, jint fd, jbyteArray data, jint off, jint len)
{
	char *buf = malloc(len > 0 ? len : 1);
	ssize_t n = len < 0 ? -1 : recv(fd, buf, len, 0);
	if (n > 0)
		(*env)->SetByteArrayRegion(env, data, off, n, (jbyte *)buf);
	free(buf);
	return n > 0 ? n : n == 0 ? -1 : -2;
}

JNIEXPORT jint JNICALL Java_java_net_Socket_writeSocket(JNIEnv *env, jobject self, jint fd, jbyteArray data, jint off, jint len)
{
	return sock_send(env, fd, data, off, len, NULL);
}

JNIEXPORT jint JNICALL Java_java_net_Socket_availableSocket(JNIEnv *env, jobject self, jint fd)
{
	int n;
	return ioctl(fd, FIONREAD, &n) < 0 ? -1 : n;
}

JNIEXPORT jint JNICALL Java_java_net_Socket_closeSocket(JNIEnv *env, jobject self, jint fd)
{
	return sock_close(fd);
}
