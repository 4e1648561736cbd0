/*
 * Board stand-in: the board's network settings, the natives of se.galtavia.system.Network and
 * se.galtavia.net.DNSClient on them. Network.commit() writes them to $BOARD_HOME/network, and
 * they are read back when the stand-in starts. Names resolve through the host's resolver.
 */
#include <arpa/inet.h>
#include <netdb.h>
#include <stdio.h>
#include <string.h>
#include <unistd.h>
#include "board.h"

struct board_net board_net = {
	{ 127, 0, 0, 1 }, { 0, 0, 0, 0 }, { 255, 0, 0, 0 }, { 0, 0, 0, 0 }, { 0, 0, 0, 0 },
	{ 127, 0, 0, 1 }, { 0x02, 0x00, 0x00, 0x00, 0x00, 0x01 },
	60, 5, 1460, 0, -1, ""
};

/* The settings as they are written to the file: one "name=value" a line. */
static const struct { const char *name; char kind; void *value; } fields[] = {
	{ "ip", '4', board_net.ip }, { "gateway", '4', board_net.gateway },
	{ "mask", '4', board_net.mask }, { "dns1", '4', board_net.dns1 },
	{ "dns2", '4', board_net.dns2 }, { "mailhost", '4', board_net.mailhost },
	{ "ethernet", '6', board_net.ethernet }, { "hostname", 's', board_net.hostname },
	{ "tcptimeout", 'i', &board_net.tcp_timeout }, { "dnstimeout", 'i', &board_net.dns_timeout },
	{ "tcpmss", 'i', &board_net.tcp_mss }, { "dhcp", 'i', &board_net.dhcp },
	{ "sotimeout", 'i', &board_net.so_timeout },
};
#define NFIELDS (sizeof(fields) / sizeof(fields[0]))

/* Registered with DNSClient.registerName: host and domain, host empty when none. */
static char reg_host[256], reg_domain[256];

int board_ip4(const unsigned char *ip)
{
	return (ip[0] << 24) | (ip[1] << 16) | (ip[2] << 8) | ip[3];
}

void board_net_load(void)
{
	char path[4096], line[512], *eq;
	unsigned int m[6];
	size_t i, j;
	FILE *f;

	gethostname(board_net.hostname, sizeof(board_net.hostname) - 1);
	if ((f = fopen(board_path(path, sizeof(path), "network"), "r")) == NULL)
		return;
	while (fgets(line, sizeof(line), f) != NULL) {
		line[strcspn(line, "\r\n")] = 0;
		if ((eq = strchr(line, '=')) == NULL)
			continue;
		*eq++ = 0;
		for (i = 0; i < NFIELDS; i++) {
			if (strcmp(line, fields[i].name) != 0)
				continue;
			if (fields[i].kind == '4')
				inet_pton(AF_INET, eq, fields[i].value);
			else if (fields[i].kind == 's')
				snprintf(fields[i].value, sizeof(board_net.hostname), "%s", eq);
			else if (fields[i].kind == 'i')
				sscanf(eq, "%d", (int *)fields[i].value);
			else if (sscanf(eq, "%x:%x:%x:%x:%x:%x", &m[0], &m[1], &m[2], &m[3], &m[4], &m[5]) == 6)
				for (j = 0; j < 6; j++)
					board_net.ethernet[j] = m[j];
			break;
		}
	}
	fclose(f);
}

/* Copies a 4-byte address into dst; another length throws IOException. */
static void set4(JNIEnv *env, jbyteArray a, unsigned char *dst)
{
	if (a == NULL || (*env)->GetArrayLength(env, a) != 4)
		board_throw(env, "java/io/IOException", "An address is 4 bytes");
	else
		(*env)->GetByteArrayRegion(env, a, 0, 4, (jbyte *)dst);
}

static jbyteArray get_bytes(JNIEnv *env, const unsigned char *src, int len)
{
	jbyteArray a = (*env)->NewByteArray(env, len);
	(*env)->SetByteArrayRegion(env, a, 0, len, (const jbyte *)src);
	return a;
}

static jstring dotted(JNIEnv *env, const unsigned char *ip)
{
	char s[INET_ADDRSTRLEN];
	return (*env)->NewStringUTF(env, inet_ntop(AF_INET, ip, s, sizeof(s)));
}

#define ADDRESS_SETTING(Name, field) \
JNIEXPORT void JNICALL Java_se_galtavia_system_Network_set##Name(JNIEnv *env, jclass c, jbyteArray a) \
{ \
	set4(env, a, board_net.field); \
} \
JNIEXPORT jbyteArray JNICALL Java_se_galtavia_system_Network_get##Name(JNIEnv *env, jclass c) \
{ \
	return get_bytes(env, board_net.field, 4); \
}

ADDRESS_SETTING(IPAddress, ip)
ADDRESS_SETTING(GatewayIP, gateway)
ADDRESS_SETTING(SubnetMask, mask)
ADDRESS_SETTING(PrimaryDNS, dns1)
ADDRESS_SETTING(SecondaryDNS, dns2)
ADDRESS_SETTING(MailHost, mailhost)

#define INT_SETTING(Class, Name, field) \
JNIEXPORT void JNICALL Java_se_galtavia_##Class##_set##Name(JNIEnv *env, jclass c, jint v) \
{ \
	board_net.field = v; \
} \
JNIEXPORT jint JNICALL Java_se_galtavia_##Class##_get##Name(JNIEnv *env, jclass c) \
{ \
	return board_net.field; \
}

INT_SETTING(system_Network, TcpTimeout, tcp_timeout)
INT_SETTING(system_Network, DNSTimeout, dns_timeout)
INT_SETTING(system_Network, CldcSoTimeout, so_timeout)
INT_SETTING(net_DNSClient, DNSTimeout, dns_timeout)

JNIEXPORT jint JNICALL Java_se_galtavia_system_Network_getTcpMss(JNIEnv *env, jclass c)
{
	return board_net.tcp_mss;
}

JNIEXPORT void JNICALL Java_se_galtavia_system_Network_setTcpMss(JNIEnv *env, jclass c, jint v)
{
	if (v <= 0)
		board_throw(env, "java/io/IOException", "Bad TCP MSS");
	else
		board_net.tcp_mss = v;
}

JNIEXPORT jboolean JNICALL Java_se_galtavia_system_Network_getDhcpMode(JNIEnv *env, jclass c)
{
	return board_net.dhcp != 0;
}

JNIEXPORT void JNICALL Java_se_galtavia_system_Network_setDhcpMode(JNIEnv *env, jclass c, jboolean on)
{
	board_net.dhcp = on;
}

JNIEXPORT void JNICALL Java_se_galtavia_system_Network_setHostname(JNIEnv *env, jclass c, jstring name)
{
	const char *s;
	if (name == NULL || (*env)->GetStringUTFLength(env, name) == 0
			|| (*env)->GetStringUTFLength(env, name) >= (jsize)sizeof(board_net.hostname)) {
		board_throw(env, "java/io/IOException", "Bad host name");
		return;
	}
	s = (*env)->GetStringUTFChars(env, name, NULL);
	strcpy(board_net.hostname, s);
	(*env)->ReleaseStringUTFChars(env, name, s);
}

JNIEXPORT jstring JNICALL Java_se_galtavia_system_Network_getHostname(JNIEnv *env, jclass c)
{
	return (*env)->NewStringUTF(env, board_net.hostname);
}

JNIEXPORT jbyteArray JNICALL Java_se_galtavia_system_Network_getEthernetAddress(JNIEnv *env, jclass c)
{
	return get_bytes(env, board_net.ethernet, 6);
}

JNIEXPORT void JNICALL Java_se_galtavia_system_Network_commit(JNIEnv *env, jclass c)
{
	char path[4096], s[INET_ADDRSTRLEN];
	const unsigned char *e = board_net.ethernet;
	size_t i;
	FILE *f;

	board_mkdirs(board_path(path, sizeof(path), ""));
	if ((f = fopen(board_path(path, sizeof(path), "network"), "w")) == NULL) {
		board_throw(env, "java/io/IOException", "Can't write the network settings");
		return;
	}
	for (i = 0; i < NFIELDS; i++) {
		if (fields[i].kind == '4')
			fprintf(f, "%s=%s\n", fields[i].name, inet_ntop(AF_INET, fields[i].value, s, sizeof(s)));
		else if (fields[i].kind == 's')
			fprintf(f, "%s=%s\n", fields[i].name, (char *)fields[i].value);
		else if (fields[i].kind == 'i')
			fprintf(f, "%s=%d\n", fields[i].name, *(int *)fields[i].value);
		else
			fprintf(f, "%s=%02x:%02x:%02x:%02x:%02x:%02x\n", fields[i].name, e[0], e[1], e[2], e[3], e[4], e[5]);
	}
	if (fclose(f) != 0)
		board_throw(env, "java/io/IOException", "Can't write the network settings");
}

/* ---- DNSClient ---- */

static int is_registered(const char *name)
{
	size_t n = strlen(reg_host);
	if (n == 0 || strncmp(name, reg_host, n) != 0)
		return 0;
	return name[n] == 0 || (name[n] == '.' && strcmp(name + n + 1, reg_domain) == 0);
}

JNIEXPORT jstring JNICALL Java_se_galtavia_net_DNSClient_getByName(JNIEnv *env, jclass c, jstring name)
{
	struct addrinfo hints = { 0 }, *res;
	const char *s = (*env)->GetStringUTFChars(env, name, NULL);
	jstring ip = NULL;
	hints.ai_family = AF_INET;
	if (is_registered(s))
		ip = dotted(env, board_net.ip);
	else if (getaddrinfo(s, NULL, &hints, &res) == 0) {
		ip = dotted(env, (unsigned char *)&((struct sockaddr_in *)res->ai_addr)->sin_addr);
		freeaddrinfo(res);
	}
	(*env)->ReleaseStringUTFChars(env, name, s);
	return ip;
}

JNIEXPORT jstring JNICALL Java_se_galtavia_net_DNSClient_getByIP(JNIEnv *env, jclass c, jstring ip)
{
	struct sockaddr_in a = { 0 };
	char name[NI_MAXHOST];
	const char *s = (*env)->GetStringUTFChars(env, ip, NULL);
	int ok = inet_pton(AF_INET, s, &a.sin_addr) == 1;
	(*env)->ReleaseStringUTFChars(env, ip, s);
	a.sin_family = AF_INET;
	if (!ok || getnameinfo((struct sockaddr *)&a, sizeof(a), name, sizeof(name), NULL, 0, NI_NAMEREQD) != 0)
		return NULL;
	return (*env)->NewStringUTF(env, name);
}

/* A string that is not a dotted address leaves the setting as it was. */
static void set_dotted(JNIEnv *env, jstring ip, unsigned char *dst)
{
	unsigned char a[4];
	const char *s = (*env)->GetStringUTFChars(env, ip, NULL);
	if (inet_pton(AF_INET, s, a) == 1)
		memcpy(dst, a, 4);
	(*env)->ReleaseStringUTFChars(env, ip, s);
}

JNIEXPORT void JNICALL Java_se_galtavia_net_DNSClient_setPrimaryDNS(JNIEnv *env, jclass c, jstring ip)
{
	set_dotted(env, ip, board_net.dns1);
}

JNIEXPORT void JNICALL Java_se_galtavia_net_DNSClient_setSecondaryDNS(JNIEnv *env, jclass c, jstring ip)
{
	set_dotted(env, ip, board_net.dns2);
}

JNIEXPORT jstring JNICALL Java_se_galtavia_net_DNSClient_getPrimaryDNS(JNIEnv *env, jclass c)
{
	return dotted(env, board_net.dns1);
}

JNIEXPORT jstring JNICALL Java_se_galtavia_net_DNSClient_getSecondaryDNS(JNIEnv *env, jclass c)
{
	return dotted(env, board_net.dns2);
}

JNIEXPORT void JNICALL Java_se_galtavia_net_DNSClient_registerName(JNIEnv *env, jclass c, jstring host, jstring domain)
{
	const char *h, *d;
	if (host == NULL || (*env)->GetStringUTFLength(env, host) == 0) {
		board_throw(env, "java/io/IOException", "No host name");
		return;
	}
	h = (*env)->GetStringUTFChars(env, host, NULL);
	snprintf(reg_host, sizeof(reg_host), "%s", h);
	(*env)->ReleaseStringUTFChars(env, host, h);
	reg_domain[0] = 0;
	if (domain != NULL) {
		d = (*env)->GetStringUTFChars(env, domain, NULL);
		snprintf(reg_domain, sizeof(reg_domain), "%s", d);
		(*env)->ReleaseStringUTFChars(env, domain, d);
	}
}

JNIEXPORT void JNICALL Java_se_galtavia_net_DNSClient_releaseName(JNIEnv *env, jclass c)
{
	if (reg_host[0] == 0)
		board_throw(env, "java/io/IOException", "No name registered");
	reg_host[0] = 0;
}
