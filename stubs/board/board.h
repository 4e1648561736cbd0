/*
 * Board stand-in: what the natives of every area share.
 */
#ifndef BOARD_H
#define BOARD_H

#include <jni.h>
#include <jvmti.h>
#include <stddef.h>

/* The agent's JVMTI environment. */
extern jvmtiEnv *board_jvmti;

/* Throws a new exception of the named class (e.g. "java/io/IOException"). */
void board_throw(JNIEnv *env, const char *cls, const char *msg);

/* s as UTF-8 into buf of size len ("" for null); gives buf. */
char *board_str(JNIEnv *env, jstring s, char *buf, size_t len);

/* Writes $BOARD_HOME/rel (BOARD_HOME defaults to "board") into buf and returns buf. */
char *board_path(char *buf, size_t len, const char *rel);

/* The board's network settings, shared by Network, DNSClient and java.net. */
struct board_net {
	unsigned char ip[4], gateway[4], mask[4], dns1[4], dns2[4], mailhost[4], ethernet[6];
	int tcp_timeout, dns_timeout, tcp_mss, dhcp, so_timeout;
	char hostname[256];
};
extern struct board_net board_net;

/* Reads the settings that Network.commit() wrote to $BOARD_HOME (the defaults without them). */
void board_net_load(void);

/* Four address bytes packed, the first one highest, as java.net packs them. */
int board_ip4(const unsigned char *ip);

/* Writes len bytes of data from off to the host file path: 1 written, 0 not, -1 with the
   exception of a bad range pending (and no file made). */
int board_write_file(JNIEnv *env, const char *path, jbyteArray data, jint off, jint len);

/* The host's clock in ms since 1970. */
long long board_now_ms(void);

/* Makes the folder path and its parents; 0 when it exists after. */
int board_mkdirs(const char *path);

#endif
