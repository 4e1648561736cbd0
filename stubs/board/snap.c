/*
 * Board stand-in: se.galtavia.system.SNAP, the board's control: serial port settings, a watchdog
 * that ends the VM when it isn't fed in time (as the board would reset), sleep, and the FPGA
 * image, written to $BOARD_HOME/fpga.
 */
#include <pthread.h>
#include <stdio.h>
#include <time.h>
#include <unistd.h>
#include "board.h"

#define PORTS 16

static int port_enable[PORTS], port_address[PORTS], rts_cts[PORTS], irda[PORTS];
static int ethernet_enabled = 1, i2c_pin_set;

static pthread_mutex_t dog_lock = PTHREAD_MUTEX_INITIALIZER;
static pthread_cond_t dog_fed = PTHREAD_COND_INITIALIZER;
static int dog_timeout, dog_running;
static long long dog_deadline; /* ms; 0 while disarmed */

static void *watchdog(void *arg)
{
	struct timespec until;
	pthread_mutex_lock(&dog_lock);
	for (;;) {
		if (dog_deadline == 0) {
			pthread_cond_wait(&dog_fed, &dog_lock);
		} else if (board_now_ms() >= dog_deadline) {
			fprintf(stderr, "SNAP watchdog: not fed within %d ms, the board resets\n", dog_timeout);
			_exit(1);
		} else {
			until.tv_sec = dog_deadline / 1000;
			until.tv_nsec = (dog_deadline % 1000) * 1000000;
			pthread_cond_timedwait(&dog_fed, &dog_lock, &until);
		}
	}
	return NULL;
}

JNIEXPORT void JNICALL Java_se_galtavia_system_SNAP_setWatchdogTimeout(JNIEnv *env, jclass c, jint ms)
{
	pthread_t t;
	pthread_mutex_lock(&dog_lock);
	dog_timeout = ms > 0 ? ms : 0;
	dog_deadline = ms > 0 ? board_now_ms() + ms : 0;
	if (!dog_running && dog_deadline != 0 && pthread_create(&t, NULL, watchdog, NULL) == 0) {
		pthread_detach(t);
		dog_running = 1;
	}
	pthread_cond_signal(&dog_fed);
	pthread_mutex_unlock(&dog_lock);
}

JNIEXPORT void JNICALL Java_se_galtavia_system_SNAP_feedWatchdog(JNIEnv *env, jclass c)
{
	pthread_mutex_lock(&dog_lock);
	if (dog_timeout > 0)
		dog_deadline = board_now_ms() + dog_timeout;
	pthread_cond_signal(&dog_fed);
	pthread_mutex_unlock(&dog_lock);
}

JNIEXPORT jint JNICALL Java_se_galtavia_system_SNAP_sleep(JNIEnv *env, jclass c, jint reason, jint timeout)
{
	if (timeout > 0)
		usleep(timeout * 1000L);
	return reason;
}

JNIEXPORT void JNICALL Java_se_galtavia_system_SNAP_setExternalSerialPortEnable0(JNIEnv *env, jclass c, jint port, jboolean on)
{
	port_enable[port & (PORTS - 1)] = on;
}

JNIEXPORT jint JNICALL Java_se_galtavia_system_SNAP_getExternalSerialPortEnable0(JNIEnv *env, jclass c, jint port)
{
	return port_enable[port & (PORTS - 1)] ? 1 : 0;
}

JNIEXPORT void JNICALL Java_se_galtavia_system_SNAP_setExternalSerialPortAddress0(JNIEnv *env, jclass c, jint port, jint address)
{
	port_address[port & (PORTS - 1)] = address;
}

JNIEXPORT jint JNICALL Java_se_galtavia_system_SNAP_getExternalSerialPortAddress0(JNIEnv *env, jclass c, jint port)
{
	return port_address[port & (PORTS - 1)];
}

/* Ports 0..15 take the setting and give true; another port gives false. */
static jboolean set_port_flag(int *flags, jint port, jboolean on)
{
	if (port < 0 || port >= PORTS)
		return JNI_FALSE;
	flags[port] = on;
	return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL Java_se_galtavia_system_SNAP_setRTSCTSFlowControlEnable(JNIEnv *env, jclass c, jint port, jboolean on)
{
	return set_port_flag(rts_cts, port, on);
}

JNIEXPORT jboolean JNICALL Java_se_galtavia_system_SNAP_getRTSCTSFlowControlEnable(JNIEnv *env, jclass c, jint port)
{
	return port >= 0 && port < PORTS && rts_cts[port];
}

JNIEXPORT jboolean JNICALL Java_se_galtavia_system_SNAP_setSerialPortIrDAEnable(JNIEnv *env, jclass c, jint port, jboolean on)
{
	return set_port_flag(irda, port, on);
}

JNIEXPORT void JNICALL Java_se_galtavia_system_SNAP_ethernetEnable(JNIEnv *env, jclass c, jboolean on)
{
	ethernet_enabled = on;
}

JNIEXPORT void JNICALL Java_se_galtavia_system_SNAP_setI2CPinSet(JNIEnv *env, jclass c, jint set)
{
	i2c_pin_set = set;
}

/* The image goes to $BOARD_HOME/fpga; false when it can't be written. */
JNIEXPORT jboolean JNICALL Java_se_galtavia_system_SNAP_loadFPGA0(JNIEnv *env, jclass c, jbyteArray data,
		jint off, jint len, jint mode, jint options)
{
	char path[4096];
	board_mkdirs(board_path(path, sizeof(path), ""));
	return board_write_file(env, board_path(path, sizeof(path), "fpga"), data, off, len) == 1;
}
