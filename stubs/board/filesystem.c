/*
 * Board stand-in: se.galtavia.system.FileSystem. The mount table, the device nodes, the
 * interfaces' states, the cache count and the RAM disk are the board's, kept here; modes, owners,
 * groups and sizes are those of the host's files.
 */
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/stat.h>
#include <sys/statvfs.h>
#include <unistd.h>
#include "board.h"

#define MAX_ENTRIES 64
#define NAME_LEN 256

/* A name and a value: mounts (device, file system), nodes (name, type) and interfaces (name, up). */
struct entry {
	char name[NAME_LEN];
	char value[NAME_LEN];
};

static struct entry mounts[MAX_ENTRIES], nodes[MAX_ENTRIES], ifaces[MAX_ENTRIES];
static int cache_dirty;
static char *ramdisk;

static struct entry *find(struct entry *table, const char *name)
{
	int i;
	for (i = 0; i < MAX_ENTRIES; i++)
		if (table[i].name[0] != 0 && strcmp(table[i].name, name) == 0)
			return &table[i];
	return NULL;
}

/* Sets name's value in table, adding the entry when it isn't there; NULL when the table is full. */
static struct entry *put(struct entry *table, const char *name, const char *value)
{
	struct entry *e = find(table, name);
	int i;
	for (i = 0; e == NULL && i < MAX_ENTRIES; i++)
		if (table[i].name[0] == 0)
			e = &table[i];
	if (e != NULL) {
		snprintf(e->name, NAME_LEN, "%s", name);
		snprintf(e->value, NAME_LEN, "%s", value);
	}
	return e;
}

JNIEXPORT void JNICALL Java_se_galtavia_system_FileSystem_mount(JNIEnv *env, jclass c, jstring name, jstring device)
{
	char n[NAME_LEN], d[NAME_LEN];
	board_str(env, name, n, sizeof(n));
	/* A file system without a device (memfs) is mounted by its name. */
	if (put(mounts, device != NULL ? board_str(env, device, d, sizeof(d)) : n, n) == NULL)
		board_throw(env, "java/io/IOException", "Mount table full");
}

JNIEXPORT void JNICALL Java_se_galtavia_system_FileSystem_umount(JNIEnv *env, jclass c, jstring path)
{
	char p[NAME_LEN];
	struct entry *e = find(mounts, board_str(env, path, p, sizeof(p)));
	if (e == NULL)
		board_throw(env, "java/io/IOException", "Not mounted");
	else
		e->name[0] = 0;
}

JNIEXPORT void JNICALL Java_se_galtavia_system_FileSystem_mknod(JNIEnv *env, jclass c, jstring name, jchar type, jint major, jint minor)
{
	char n[NAME_LEN], v[32];
	snprintf(v, sizeof(v), "%c %d %d", type, major, minor);
	if (find(nodes, board_str(env, name, n, sizeof(n))) != NULL)
		board_throw(env, "java/io/IOException", "Node exists");
	else if (put(nodes, n, v) == NULL)
		board_throw(env, "java/io/IOException", "No room for a node");
}

static void iface(JNIEnv *env, jstring name, const char *state)
{
	char n[NAME_LEN];
	if (put(ifaces, board_str(env, name, n, sizeof(n)), state) == NULL)
		board_throw(env, "java/io/IOException", "Too many interfaces");
}

JNIEXPORT void JNICALL Java_se_galtavia_system_FileSystem_up(JNIEnv *env, jclass c, jstring name)
{
	iface(env, name, "up");
}

JNIEXPORT void JNICALL Java_se_galtavia_system_FileSystem_down(JNIEnv *env, jclass c, jstring name)
{
	iface(env, name, "down");
}

JNIEXPORT void JNICALL Java_se_galtavia_system_FileSystem_syncCache(JNIEnv *env, jclass c)
{
	sync();
	cache_dirty = 0;
}

JNIEXPORT jint JNICALL Java_se_galtavia_system_FileSystem_getCacheDirty(JNIEnv *env, jclass c)
{
	return cache_dirty;
}

JNIEXPORT void JNICALL Java_se_galtavia_system_FileSystem_setCacheDirty(JNIEnv *env, jclass c, jint n)
{
	cache_dirty = n;
}

/* stat of the host path, its name into p (4096 bytes); FileNotFoundException when there is none. */
static int stat_path(JNIEnv *env, jstring path, struct stat *st, char *p)
{
	if (path == NULL || stat(board_str(env, path, p, 4096), st) < 0) {
		board_throw(env, "java/io/FileNotFoundException", path == NULL ? "null" : p);
		return -1;
	}
	return 0;
}

JNIEXPORT void JNICALL Java_se_galtavia_system_FileSystem_setMode(JNIEnv *env, jclass c, jstring path, jint mode)
{
	char p[4096];
	struct stat st;
	if (stat_path(env, path, &st, p) == 0 && chmod(p, mode & 07777) < 0)
		board_throw(env, "java/io/FileNotFoundException", "chmod refused");
}

JNIEXPORT void JNICALL Java_se_galtavia_system_FileSystem_setOwner(JNIEnv *env, jclass c, jstring path, jint owner)
{
	char p[4096];
	struct stat st;
	if (stat_path(env, path, &st, p) == 0 && chown(p, owner, -1) < 0)
		board_throw(env, "java/io/FileNotFoundException", "chown refused");
}

JNIEXPORT void JNICALL Java_se_galtavia_system_FileSystem_setGroup(JNIEnv *env, jclass c, jstring path, jint group)
{
	char p[4096];
	struct stat st;
	if (stat_path(env, path, &st, p) == 0 && chown(p, -1, group) < 0)
		board_throw(env, "java/io/FileNotFoundException", "chgrp refused");
}

JNIEXPORT jint JNICALL Java_se_galtavia_system_FileSystem_getMode(JNIEnv *env, jclass c, jstring path)
{
	char p[4096];
	struct stat st;
	return stat_path(env, path, &st, p) == 0 ? (jint)(st.st_mode & 07777) : -1;
}

JNIEXPORT jint JNICALL Java_se_galtavia_system_FileSystem_getOwner(JNIEnv *env, jclass c, jstring path)
{
	char p[4096];
	struct stat st;
	return stat_path(env, path, &st, p) == 0 ? (jint)st.st_uid : -1;
}

JNIEXPORT jint JNICALL Java_se_galtavia_system_FileSystem_getGroup(JNIEnv *env, jclass c, jstring path)
{
	char p[4096];
	struct stat st;
	return stat_path(env, path, &st, p) == 0 ? (jint)st.st_gid : -1;
}

JNIEXPORT void JNICALL Java_se_galtavia_system_FileSystem_createRamdisk(JNIEnv *env, jclass c, jint size)
{
	if (size <= 0 || size % (128 * 1024) != 0)
		board_throw(env, "java/io/IOException", "The size must be a positive multiple of 128 KiB");
	else if (ramdisk != NULL)
		board_throw(env, "java/io/IOException", "A RAM disk exists");
	else if ((ramdisk = calloc(size, 1)) == NULL)
		board_throw(env, "java/io/IOException", "Out of memory");
}

JNIEXPORT void JNICALL Java_se_galtavia_system_FileSystem_destroyRamdisk(JNIEnv *env, jclass c)
{
	if (ramdisk == NULL)
		board_throw(env, "java/io/IOException", "No RAM disk");
	free(ramdisk);
	ramdisk = NULL;
}

/* Total (free 0) or free (free 1) bytes of the file system holding path, capped at Integer.MAX_VALUE. */
static jint fs_size(JNIEnv *env, jstring path, int free_only)
{
	char p[4096];
	struct statvfs st;
	unsigned long long n;
	if (path == NULL || statvfs(board_str(env, path, p, sizeof(p)), &st) < 0) {
		board_throw(env, "java/io/IOException", "No such path");
		return -1;
	}
	n = (unsigned long long)(free_only ? st.f_bavail : st.f_blocks) * st.f_frsize;
	return n > 0x7fffffff ? 0x7fffffff : (jint)n;
}

JNIEXPORT jint JNICALL Java_se_galtavia_system_FileSystem_getTotalSize(JNIEnv *env, jclass c, jstring path)
{
	return fs_size(env, path, 0);
}

JNIEXPORT jint JNICALL Java_se_galtavia_system_FileSystem_getFreeSize(JNIEnv *env, jclass c, jstring path)
{
	return fs_size(env, path, 1);
}
