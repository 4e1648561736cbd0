/*
 * Board stand-in: se.galtavia.net.Ping as a real ICMP echo from the host, on an ICMP datagram
 * socket where the host allows one, else on a raw socket.
 */
#include <netinet/in.h>
#include <netinet/ip.h>
#include <netinet/ip_icmp.h>
#include <poll.h>
#include <stdlib.h>
#include <string.h>
#include <sys/socket.h>
#include <unistd.h>
#include "board.h"

/* With no timeout given, a reply is waited for this many seconds. */
#define DEFAULT_TIMEOUT 5

static unsigned short checksum(const unsigned char *p, int len)
{
	unsigned long sum = 0;
	int i;
	for (i = 0; i + 1 < len; i += 2)
		sum += (p[i] << 8) | p[i + 1];
	if (len & 1)
		sum += p[len - 1] << 8;
	while (sum >> 16)
		sum = (sum & 0xffff) + (sum >> 16);
	return htons(~sum & 0xffff);
}

/* Round trip in ms; 0 at once when sync is 0; -1 no reply; -2 / -3 no send / receive socket. */
JNIEXPORT jint JNICALL Java_se_galtavia_net_Ping_ping(JNIEnv *env, jclass c, jbyteArray ip,
		jint timeout, jint sync, jbyteArray data)
{
	static unsigned short seq;
	struct sockaddr_in to = { 0 };
	unsigned char pkt[8192], reply[8192];
	struct icmphdr *req = (struct icmphdr *)pkt, *rep;
	int raw = 0, len = sizeof(*req), s, r, n, hl;
	long start, left;
	struct pollfd p;

	if ((s = socket(AF_INET, SOCK_DGRAM, IPPROTO_ICMP)) < 0 && (raw = 1))
		s = socket(AF_INET, SOCK_RAW, IPPROTO_ICMP);
	if (s < 0)
		return -2;
	/* A raw socket sees every ICMP packet, so a second one can receive; a datagram one receives itself. */
	if ((r = raw ? socket(AF_INET, SOCK_RAW, IPPROTO_ICMP) : dup(s)) < 0) {
		close(s);
		return -3;
	}
	to.sin_family = AF_INET;
	(*env)->GetByteArrayRegion(env, ip, 0, 4, (jbyte *)&to.sin_addr);
	memset(req, 0, sizeof(*req));
	req->type = ICMP_ECHO;
	req->un.echo.id = htons(getpid() & 0xffff);
	req->un.echo.sequence = htons(++seq);
	if (data != NULL && (n = (*env)->GetArrayLength(env, data)) <= (int)sizeof(pkt) - len) {
		(*env)->GetByteArrayRegion(env, data, 0, n, (jbyte *)pkt + len);
		len += n;
	}
	req->checksum = checksum(pkt, len);
	start = board_now_ms();
	n = sendto(s, pkt, len, 0, (struct sockaddr *)&to, sizeof(to));
	close(s);
	if (n != len || sync == 0) {
		close(r);
		return n != len ? -1 : 0;
	}
	p.fd = r;
	p.events = POLLIN;
	while ((left = start + (timeout > 0 ? timeout : DEFAULT_TIMEOUT) * 1000L - board_now_ms()) > 0
			&& poll(&p, 1, left) > 0 && (n = recv(r, reply, sizeof(reply), 0)) > 0) {
		hl = raw ? (reply[0] & 0x0f) * 4 : 0;
		rep = (struct icmphdr *)(reply + hl);
		if (n >= hl + (int)sizeof(*rep) && rep->type == ICMP_ECHOREPLY
				&& rep->un.echo.sequence == req->un.echo.sequence
				&& (!raw || rep->un.echo.id == req->un.echo.id)) {
			close(r);
			return board_now_ms() - start;
		}
	}
	close(r);
	return -1;
}
