/*
 * Board stand-in: se.galtavia.ppp.PPP's link on the board's two PPP interfaces. connect() goes
 * through the link's phases as events that the PPP event thread takes with waitEvent.
 */
#include <arpa/inet.h>
#include <pthread.h>
#include <stdio.h>
#include <string.h>
#include "board.h"

#define IFACES 2
#define QUEUE 32

/* PPPEvent's values. */
enum { DOWN = 0, ESTABLISHED = 1, AUTHENTICATION = 2, CONFIGURING = 3, UP = 4, TERMINATING = 5, TIMEOUT = 9 };

struct iface {
	int used, up, head, count;
	int events[QUEUE];
	unsigned char local[4];
};

static struct iface ifaces[IFACES];
static pthread_mutex_t ppp_lock = PTHREAD_MUTEX_INITIALIZER;
static pthread_cond_t ppp_event = PTHREAD_COND_INITIALIZER;

static void queue_event(int i, int event)
{
	struct iface *f = &ifaces[i];
	if (f->count < QUEUE)
		f->events[(f->head + f->count++) % QUEUE] = event;
	pthread_cond_broadcast(&ppp_event);
}

static int valid(jint i)
{
	return i >= 0 && i < IFACES;
}

JNIEXPORT jint JNICALL Java_se_galtavia_ppp_PPP_getInterfaceCount(JNIEnv *env, jobject self)
{
	return IFACES;
}

JNIEXPORT jboolean JNICALL Java_se_galtavia_ppp_PPP_getInterfaceUsage(JNIEnv *env, jobject self, jint i)
{
	return valid(i) && ifaces[i].used;
}

JNIEXPORT jint JNICALL Java_se_galtavia_ppp_PPP_nativeInitialize(JNIEnv *env, jobject self, jint i)
{
	if (!valid(i))
		return -1;
	pthread_mutex_lock(&ppp_lock);
	ifaces[i].used = 1;
	pthread_mutex_unlock(&ppp_lock);
	return 0;
}

JNIEXPORT jint JNICALL Java_se_galtavia_ppp_PPP_nativeFinalize(JNIEnv *env, jobject self, jint i)
{
	if (!valid(i))
		return -1;
	pthread_mutex_lock(&ppp_lock);
	ifaces[i].used = ifaces[i].up = 0;
	ifaces[i].count = 0; /* the next session starts with no event queued */
	pthread_mutex_unlock(&ppp_lock);
	return 0;
}

/* The next event of this PPP's iface; TIMEOUT when none comes within timeout ms (0: no limit). */
JNIEXPORT jint JNICALL Java_se_galtavia_ppp_PPP_waitEvent(JNIEnv *env, jobject self, jint timeout)
{
	jint i = (*env)->GetIntField(env, self, (*env)->GetFieldID(env, (*env)->GetObjectClass(env, self), "iface", "I"));
	long long end = board_now_ms() + timeout;
	struct timespec until = { end / 1000, (end % 1000) * 1000000L };
	int event = TIMEOUT;
	if (!valid(i))
		return -1;
	pthread_mutex_lock(&ppp_lock);
	while (ifaces[i].count == 0)
		if ((timeout == 0 ? pthread_cond_wait(&ppp_event, &ppp_lock)
				: pthread_cond_timedwait(&ppp_event, &ppp_lock, &until)) != 0)
			break;
	if (ifaces[i].count > 0) {
		event = ifaces[i].events[ifaces[i].head];
		ifaces[i].head = (ifaces[i].head + 1) % QUEUE;
		ifaces[i].count--;
		if (event == UP || event == DOWN)
			ifaces[i].up = event == UP;
	}
	pthread_mutex_unlock(&ppp_lock);
	return event;
}

JNIEXPORT jint JNICALL Java_se_galtavia_ppp_PPP_interruptWait(JNIEnv *env, jobject self, jint event, jint i)
{
	if (!valid(i))
		return -1;
	pthread_mutex_lock(&ppp_lock);
	if (ifaces[i].used) /* with no event thread, there is nobody to interrupt */
		queue_event(i, event);
	pthread_mutex_unlock(&ppp_lock);
	return 0;
}

/* The value after name in the options ("PPP name value name value ..."), or "". */
static void option(const char *options, const char *name, char *value, size_t len)
{
	char key[64], val[256];
	const char *p = options;
	int n;
	value[0] = 0;
	if (sscanf(p, "%63s%n", key, &n) == 1)
		p += n; /* "PPP" */
	while (sscanf(p, "%63s %255s%n", key, val, &n) == 2) {
		if (strcmp(key, name) == 0)
			snprintf(value, len, "%s", val);
		p += n;
	}
}

/* -1 without a serial port, or with pap or chap but no username or password. */
JNIEXPORT jint JNICALL Java_se_galtavia_ppp_PPP_connect(JNIEnv *env, jobject self, jobject port,
		jstring options, jint timeout, jint i)
{
	char opts[2048], auth[64], user[256], pass[256], local[64], remote[64];
	unsigned char ip[4] = { 10, 0, 0, 2 };
	int needs_auth;
	if (port == NULL || !valid(i))
		return -1;
	board_str(env, options, opts, sizeof(opts));
	option(opts, "authentication", auth, sizeof(auth));
	option(opts, "username", user, sizeof(user));
	option(opts, "password", pass, sizeof(pass));
	option(opts, "local", local, sizeof(local));
	option(opts, "remote", remote, sizeof(remote));
	needs_auth = strcmp(auth, "pap") == 0 || strcmp(auth, "chap") == 0;
	if (needs_auth && (user[0] == 0 || pass[0] == 0))
		return -1;
	if (inet_pton(AF_INET, local, ip) != 1 && inet_pton(AF_INET, remote, ip) == 1)
		ip[3]++;
	pthread_mutex_lock(&ppp_lock);
	memcpy(ifaces[i].local, ip, 4);
	queue_event(i, ESTABLISHED);
	if (needs_auth)
		queue_event(i, AUTHENTICATION);
	queue_event(i, CONFIGURING);
	queue_event(i, UP);
	pthread_mutex_unlock(&ppp_lock);
	return 0;
}

JNIEXPORT jint JNICALL Java_se_galtavia_ppp_PPP_disconnect(JNIEnv *env, jobject self, jint i)
{
	if (!valid(i))
		return -1;
	pthread_mutex_lock(&ppp_lock);
	queue_event(i, TERMINATING);
	queue_event(i, DOWN);
	pthread_mutex_unlock(&ppp_lock);
	return 0;
}

/* The local address once the link is up, else null. */
JNIEXPORT jbyteArray JNICALL Java_se_galtavia_ppp_PPP_getLocalIp(JNIEnv *env, jobject self, jint i)
{
	unsigned char ip[4];
	int up;
	jbyteArray a;
	if (!valid(i))
		return NULL;
	pthread_mutex_lock(&ppp_lock);
	up = ifaces[i].up;
	memcpy(ip, ifaces[i].local, 4);
	pthread_mutex_unlock(&ppp_lock);
	if (!up)
		return NULL;
	a = (*env)->NewByteArray(env, 4);
	(*env)->SetByteArrayRegion(env, a, 0, 4, (jbyte *)ip);
	return a;
}
