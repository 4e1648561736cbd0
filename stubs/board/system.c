/*
 * Board stand-in: the board's I/O space (se.galtavia.system.DataIO), its MDIO registers (MDIO)
 * and its real-time clock (RTC).
 */
#include <time.h>
#include "board.h"

/* 64 KiB of I/O space; 2 and 4 bytes are big-endian. */
static unsigned char io_space[0x10000];

/* The MDIO registers, by address. */
static jint mdio[0x10000];

/* What RTC.setTime set, as an offset from the host's clock, in ns. */
static long long rtc_offset;

JNIEXPORT jint JNICALL Java_se_galtavia_system_DataIO_read0(JNIEnv *env, jobject self, jint address, jint size)
{
	unsigned int v = 0;
	int i;
	for (i = 0; i < size; i++)
		v = (v << 8) | io_space[(address + i) & 0xffff];
	return v;
}

JNIEXPORT void JNICALL Java_se_galtavia_system_DataIO_write0(JNIEnv *env, jobject self, jint address, jint value, jint size)
{
	int i;
	for (i = size - 1; i >= 0; i--, value >>= 8)
		io_space[(address + i) & 0xffff] = value & 0xff;
}

JNIEXPORT jint JNICALL Java_se_galtavia_system_MDIO_read(JNIEnv *env, jclass c, jint addr)
{
	return mdio[addr & 0xffff];
}

JNIEXPORT void JNICALL Java_se_galtavia_system_MDIO_write(JNIEnv *env, jclass c, jint addr, jint data)
{
	mdio[addr & 0xffff] = data;
}

static long long host_ns(void)
{
	struct timespec ts;
	clock_gettime(CLOCK_REALTIME, &ts);
	return ts.tv_sec * 1000000000LL + ts.tv_nsec;
}

JNIEXPORT void JNICALL Java_se_galtavia_system_RTC_setTime(JNIEnv *env, jclass c, jlong ns)
{
	rtc_offset = ns - host_ns();
}

JNIEXPORT jlong JNICALL Java_se_galtavia_system_RTC_getTime(JNIEnv *env, jclass c)
{
	return (host_ns() + rtc_offset) / 1000000000LL;
}
