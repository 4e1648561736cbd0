/*
 * Board stand-in: the board's 1-Wire bus behind com.fenlavan.onewire.adapter.InternalAdapter.
 * Its devices are listed in $BOARD_HOME/onewire, one a line: the 8 ROM bytes as 16 hex digits in
 * bus order (family code first, CRC last), optionally followed by "alarm". The list is read
 * again at each reset and at each search that starts anew; no file is an empty bus.
 */
#include <stdio.h>
#include <string.h>
#include "board.h"

#define DEVICES 64
#define SEARCH_ROM 0xF0
#define ALARM_SEARCH 0xEC
#define READ_ROM 0x33

static unsigned char roms[DEVICES][8];
static int alarming[DEVICES], devices;
static int search_next;  /* the device the search looks at next */
static int after_reset;  /* a reset came last: a ROM command may follow */
static int rom_byte = 8; /* the Read ROM byte that getByte gives next; 8 when none */

static void load_bus(void)
{
	char path[4096], line[256], word[16];
	FILE *f = fopen(board_path(path, sizeof(path), "onewire"), "r");
	unsigned char *r;
	int end;
	devices = 0;
	while (f != NULL && devices < DEVICES && fgets(line, sizeof(line), f) != NULL) {
		r = roms[devices];
		if (sscanf(line, "%2hhx%2hhx%2hhx%2hhx%2hhx%2hhx%2hhx%2hhx%n", &r[0], &r[1], &r[2], &r[3],
				&r[4], &r[5], &r[6], &r[7], &end) != 8)
			continue;
		alarming[devices++] = sscanf(line + end, "%15s", word) == 1 && strcmp(word, "alarm") == 0;
	}
	if (f != NULL)
		fclose(f);
}

JNIEXPORT jint JNICALL Java_com_fenlavan_onewire_adapter_InternalAdapter_reset(JNIEnv *env, jobject self)
{
	load_bus();
	after_reset = 1;
	rom_byte = 8;
	return devices > 0 ? 1 : 0;
}

/* Fills address with the next device that command finds (every one, or the alarming ones). */
JNIEXPORT jboolean JNICALL Java_com_fenlavan_onewire_adapter_InternalAdapter_search(JNIEnv *env, jobject self,
		jint command, jbyteArray address, jboolean first)
{
	if (first) {
		load_bus();
		search_next = 0;
	}
	after_reset = 0;
	for (; search_next < devices; search_next++) {
		if (command == SEARCH_ROM || (command == ALARM_SEARCH && alarming[search_next])) {
			(*env)->SetByteArrayRegion(env, address, 0, 8, (jbyte *)roms[search_next++]);
			return JNI_TRUE;
		}
	}
	return JNI_FALSE;
}

/* After a reset, Read ROM makes the present devices drive their ROM bytes; others are taken. */
JNIEXPORT void JNICALL Java_com_fenlavan_onewire_adapter_InternalAdapter_putByte(JNIEnv *env, jobject self, jint data)
{
	rom_byte = after_reset && (data & 0xff) == READ_ROM ? 0 : 8;
	after_reset = 0;
}

/* The wired-AND of what the devices drive: 0xFF with nothing driving the bus. */
JNIEXPORT jint JNICALL Java_com_fenlavan_onewire_adapter_InternalAdapter_getByte(JNIEnv *env, jobject self)
{
	int v = 0xff, i;
	if (rom_byte < 8) {
		for (i = 0; i < devices; i++)
			v &= roms[i][rom_byte];
		rom_byte++;
	}
	after_reset = 0;
	return v;
}

JNIEXPORT void JNICALL Java_com_fenlavan_onewire_adapter_InternalAdapter_putBit(JNIEnv *env, jobject self, jboolean bit)
{
	after_reset = 0;
}

JNIEXPORT jboolean JNICALL Java_com_fenlavan_onewire_adapter_InternalAdapter_getBit(JNIEnv *env, jobject self)
{
	return JNI_TRUE;
}
