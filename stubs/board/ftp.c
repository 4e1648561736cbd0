/*
 * Board stand-in: the board's file transfer clients, se.galtavia.net.FtpClient and TftpClient,
 * and SNAP.updateTFTP. Each remote host is a folder, $BOARD_HOME/remote/<host>/; the board's own
 * flash is $BOARD_HOME/flash/ and its firmware image $BOARD_HOME/firmware.
 */
#include <dirent.h>
#include <errno.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/stat.h>
#include <unistd.h>
#include "board.h"

#define SESSIONS 64
#define PATH_LEN 4096

/* An FTP session: its host's folder, its working directory ("/..."), the last reply code. */
struct session {
	int open, mode, passive;
	char root[PATH_LEN], cwd[PATH_LEN];
	const char *reply;
};

static struct session sessions[SESSIONS];
static int ftp_timeout = 30;

/* The session that the FtpClient's fd field holds (its slot plus one); IOException when none. */
static struct session *session(JNIEnv *env, jobject self)
{
	jint fd = (*env)->GetIntField(env, self,
		(*env)->GetFieldID(env, (*env)->GetObjectClass(env, self), "fd", "I"));
	if (fd < 1 || fd > SESSIONS || !sessions[fd - 1].open) {
		board_throw(env, "java/io/IOException", "Not connected");
		return NULL;
	}
	return &sessions[fd - 1];
}

/* Sets the reply code; a failed step (ok 0) throws IOException with msg and gives 0. */
static int reply(JNIEnv *env, struct session *s, int ok, const char *code, const char *msg)
{
	s->reply = ok ? code : "550";
	if (!ok)
		board_throw(env, "java/io/IOException", msg);
	return ok;
}

/* name from the working directory (or from "/" when absolute), ".." never above the host's folder. */
static void resolve(struct session *s, const char *name, char *rel)
{
	char buf[PATH_LEN], *part, *save;
	size_t n;
	snprintf(buf, sizeof(buf), "%s/%s", name[0] == '/' ? "" : s->cwd, name);
	rel[0] = 0;
	for (part = strtok_r(buf, "/", &save); part != NULL; part = strtok_r(NULL, "/", &save)) {
		if (strcmp(part, ".") == 0)
			continue;
		n = strlen(rel);
		if (strcmp(part, "..") == 0) {
			while (n > 0 && rel[--n] != '/')
				;
			rel[n] = 0;
		} else if (n + strlen(part) + 2 < PATH_LEN) {
			rel[n] = '/';
			strcpy(rel + n + 1, part);
		}
	}
	if (rel[0] == 0)
		strcpy(rel, "/");
}

/* The host path of name in the session. */
static char *host_path(JNIEnv *env, struct session *s, jstring name, char *path)
{
	char n[PATH_LEN], rel[PATH_LEN];
	resolve(s, board_str(env, name, n, sizeof(n)), rel);
	snprintf(path, PATH_LEN, "%s%s", s->root, rel);
	return path;
}

JNIEXPORT void JNICALL Java_se_galtavia_net_FtpClient_open(JNIEnv *env, jobject self, jstring server,
		jint port, jstring login, jstring pass)
{
	char host[256], path[PATH_LEN], rel[PATH_LEN];
	struct stat st;
	int i;
	snprintf(rel, sizeof(rel), "remote/%s", board_str(env, server, host, sizeof(host)));
	if (host[0] == 0 || strchr(host, '/') != NULL || stat(board_path(path, sizeof(path), rel), &st) < 0
			|| !S_ISDIR(st.st_mode)) {
		board_throw(env, "java/io/IOException", "No such FTP server");
		return;
	}
	if (login == NULL || (*env)->GetStringLength(env, login) == 0) {
		board_throw(env, "java/io/IOException", "Login incorrect");
		return;
	}
	for (i = 0; i < SESSIONS && sessions[i].open; i++)
		;
	if (i == SESSIONS) {
		board_throw(env, "java/io/IOException", "Too many FTP sessions");
		return;
	}
	memset(&sessions[i], 0, sizeof(sessions[i]));
	sessions[i].open = 1;
	sessions[i].passive = 1;
	strcpy(sessions[i].root, path);
	strcpy(sessions[i].cwd, "/");
	sessions[i].reply = "230";
	(*env)->SetIntField(env, self, (*env)->GetFieldID(env, (*env)->GetObjectClass(env, self), "fd", "I"), i + 1);
}

JNIEXPORT jstring JNICALL Java_se_galtavia_net_FtpClient_response(JNIEnv *env, jobject self)
{
	struct session *s = session(env, self);
	return s == NULL ? NULL : (*env)->NewStringUTF(env, s->reply);
}

JNIEXPORT void JNICALL Java_se_galtavia_net_FtpClient_close(JNIEnv *env, jobject self)
{
	struct session *s = session(env, self);
	if (s != NULL) {
		s->open = 0;
		s->reply = "221";
	}
}

JNIEXPORT jstring JNICALL Java_se_galtavia_net_FtpClient_pwd(JNIEnv *env, jobject self)
{
	struct session *s = session(env, self);
	if (s == NULL)
		return NULL;
	s->reply = "257";
	return (*env)->NewStringUTF(env, s->cwd);
}

JNIEXPORT void JNICALL Java_se_galtavia_net_FtpClient_cd(JNIEnv *env, jobject self, jstring folder)
{
	char n[PATH_LEN], rel[PATH_LEN], path[PATH_LEN];
	struct session *s = session(env, self);
	struct stat st;
	if (s == NULL)
		return;
	resolve(s, board_str(env, folder, n, sizeof(n)), rel);
	snprintf(path, sizeof(path), "%s%s", s->root, rel);
	if (reply(env, s, stat(path, &st) == 0 && S_ISDIR(st.st_mode), "250", "No such directory"))
		strcpy(s->cwd, rel);
}

JNIEXPORT void JNICALL Java_se_galtavia_net_FtpClient_mode(JNIEnv *env, jobject self, jint mode)
{
	struct session *s = session(env, self);
	if (s != NULL && reply(env, s, mode == 1 || mode == 2, "200", "Unknown transfer mode"))
		s->mode = mode;
}

JNIEXPORT void JNICALL Java_se_galtavia_net_FtpClient_passive0(JNIEnv *env, jobject self, jboolean on)
{
	struct session *s = session(env, self);
	if (s != NULL) {
		s->passive = on;
		s->reply = "200";
	}
}

JNIEXPORT void JNICALL Java_se_galtavia_net_FtpClient_mkdir(JNIEnv *env, jobject self, jstring folder)
{
	char path[PATH_LEN];
	struct session *s = session(env, self);
	if (s != NULL)
		reply(env, s, mkdir(host_path(env, s, folder, path), 0777) == 0, "257", strerror(errno));
}

JNIEXPORT void JNICALL Java_se_galtavia_net_FtpClient_delete(JNIEnv *env, jobject self, jstring name)
{
	char path[PATH_LEN];
	struct session *s = session(env, self);
	struct stat st;
	if (s == NULL)
		return;
	host_path(env, s, name, path);
	reply(env, s, stat(path, &st) == 0 && (S_ISDIR(st.st_mode) ? rmdir(path) : unlink(path)) == 0,
		"250", "Can't delete");
}

JNIEXPORT void JNICALL Java_se_galtavia_net_FtpClient_rename(JNIEnv *env, jobject self, jstring from, jstring to)
{
	char a[PATH_LEN], b[PATH_LEN];
	struct session *s = session(env, self);
	if (s != NULL)
		reply(env, s, rename(host_path(env, s, from, a), host_path(env, s, to, b)) == 0, "250", "Can't rename");
}

JNIEXPORT void JNICALL Java_se_galtavia_net_FtpClient_put(JNIEnv *env, jobject self, jstring name, jbyteArray data, jint len)
{
	char path[PATH_LEN];
	struct session *s = session(env, self);
	int ok;
	if (s != NULL && (ok = board_write_file(env, host_path(env, s, name, path), data, 0, len)) >= 0)
		reply(env, s, ok, "226", "Can't store the file");
}

JNIEXPORT void JNICALL Java_se_galtavia_net_FtpClient_get(JNIEnv *env, jobject self, jstring name, jbyteArray data, jint len)
{
	char path[PATH_LEN];
	struct session *s = session(env, self);
	jbyte *bytes;
	FILE *f;
	int ok;
	if (s == NULL)
		return;
	bytes = malloc(len > 0 ? len : 1);
	f = fopen(host_path(env, s, name, path), "rb");
	ok = f != NULL && len >= 0 && fread(bytes, 1, len, f) == (size_t)len;
	if (f != NULL)
		fclose(f);
	if (reply(env, s, ok, "226", "Can't read the file"))
		(*env)->SetByteArrayRegion(env, data, 0, len, bytes);
	free(bytes);
}

JNIEXPORT jstring JNICALL Java_se_galtavia_net_FtpClient_info(JNIEnv *env, jobject self, jstring name, jintArray res)
{
	char path[PATH_LEN];
	struct session *s = session(env, self);
	struct stat st;
	jint r[2];
	if (s == NULL)
		return NULL;
	if (stat(host_path(env, s, name, path), &st) < 0) {
		s->reply = "550";
		return NULL;
	}
	s->reply = "213";
	r[0] = (jint)st.st_size;
	r[1] = S_ISDIR(st.st_mode) ? 1 : 0;
	(*env)->SetIntArrayRegion(env, res, 0, 2, r);
	return name;
}

static int visible(const struct dirent *e)
{
	return strcmp(e->d_name, ".") != 0 && strcmp(e->d_name, "..") != 0;
}

/* The working directory, one entry a line; with all, "d" or "-", the size and the name. */
JNIEXPORT jstring JNICALL Java_se_galtavia_net_FtpClient_ls(JNIEnv *env, jobject self, jintArray res, jboolean all)
{
	char dir[PATH_LEN], path[2 * PATH_LEN], line[PATH_LEN + 64], *text;
	struct session *s = session(env, self);
	struct dirent **entries;
	struct stat st;
	size_t used = 0, room = 1;
	jint r[2];
	int i, n;
	jstring listing;
	if (s == NULL)
		return NULL;
	snprintf(dir, sizeof(dir), "%s%s", s->root, s->cwd);
	if (!reply(env, s, (n = scandir(dir, &entries, visible, alphasort)) >= 0, "226", "Can't list"))
		return NULL;
	text = calloc(1, 1);
	for (i = 0; i < n; i++) {
		snprintf(path, sizeof(path), "%s/%s", dir, entries[i]->d_name);
		if (all && stat(path, &st) == 0)
			snprintf(line, sizeof(line), "%c %lld %s\r\n", S_ISDIR(st.st_mode) ? 'd' : '-',
				(long long)st.st_size, entries[i]->d_name);
		else
			snprintf(line, sizeof(line), "%s\r\n", entries[i]->d_name);
		room += strlen(line);
		text = realloc(text, room);
		strcpy(text + used, line);
		used += strlen(line);
		free(entries[i]);
	}
	free(entries);
	listing = (*env)->NewStringUTF(env, text);
	free(text);
	r[0] = (jint)used;
	r[1] = 1;
	(*env)->SetIntArrayRegion(env, res, 0, 2, r);
	return listing;
}

JNIEXPORT void JNICALL Java_se_galtavia_net_FtpClient_setTimeout(JNIEnv *env, jclass c, jint timeout)
{
	ftp_timeout = timeout;
}

JNIEXPORT jint JNICALL Java_se_galtavia_net_FtpClient_getTimeout(JNIEnv *env, jclass c)
{
	return ftp_timeout;
}

/* Copies up to max bytes (all with max < 0) of the file src to the file dst; the bytes, or -1. */
static long copy_file(const char *src, const char *dst, long max)
{
	char buf[8192];
	FILE *in = fopen(src, "rb"), *out;
	long total = 0;
	size_t n;
	if (in == NULL)
		return -1;
	if ((out = fopen(dst, "wb")) == NULL) {
		fclose(in);
		return -1;
	}
	while ((max < 0 || total < max) && (n = fread(buf, 1, sizeof(buf), in)) > 0) {
		if (max >= 0 && (long)n > max - total)
			n = max - total;
		if (fwrite(buf, 1, n, out) != n) {
			total = -1;
			break;
		}
		total += n;
	}
	fclose(in);
	if (fclose(out) != 0)
		total = -1;
	return total;
}

/* Does the folder of host exist under remote/? */
static int host_exists(const char *host)
{
	char rel[PATH_LEN], path[PATH_LEN];
	struct stat st;
	snprintf(rel, sizeof(rel), "remote/%s", host);
	return host[0] != 0 && stat(board_path(path, sizeof(path), rel), &st) == 0 && S_ISDIR(st.st_mode);
}

JNIEXPORT jint JNICALL Java_se_galtavia_net_TftpClient_get(JNIEnv *env, jclass c, jstring host, jint part,
		jstring file, jbyteArray buf, jint offs, jint len)
{
	char h[256], name[PATH_LEN], rel[2 * PATH_LEN], path[2 * PATH_LEN], dst[PATH_LEN];
	jbyte *bytes;
	jint room, n;
	FILE *f;

	board_str(env, host, h, sizeof(h));
	board_str(env, file, name, sizeof(name));
	snprintf(rel, sizeof(rel), "remote/%s/%d/%s", h, part, name);
	if (!host_exists(h) || (f = fopen(board_path(path, sizeof(path), rel), "rb")) == NULL) {
		board_throw(env, "java/io/IOException", host_exists(h) ? "File not found" : "No such TFTP host");
		return -1;
	}
	if (buf == NULL) {
		/* Into the board's own flash. */
		fclose(f);
		board_mkdirs(board_path(dst, sizeof(dst), "flash"));
		snprintf(rel, sizeof(rel), "flash/%s", name);
		if ((n = copy_file(path, board_path(dst, sizeof(dst), rel), len)) < 0)
			board_throw(env, "java/io/IOException", "Can't write to flash");
		return n;
	}
	room = (*env)->GetArrayLength(env, buf) - offs;
	if (len >= 0 && len < room)
		room = len;
	bytes = malloc(room > 0 ? room : 1);
	n = room > 0 ? (jint)fread(bytes, 1, room, f) : 0;
	fclose(f);
	(*env)->SetByteArrayRegion(env, buf, offs, n, bytes);
	free(bytes);
	return n;
}

JNIEXPORT jint JNICALL Java_se_galtavia_system_SNAP_updateTFTP0(JNIEnv *env, jclass c, jstring file, jstring server)
{
	char h[256], name[PATH_LEN], rel[2 * PATH_LEN], path[2 * PATH_LEN], dst[PATH_LEN];
	struct stat st;
	if (file == NULL || (*env)->GetStringLength(env, file) == 0)
		return -13; /* UPD_INVALID_PARAM */
	if (!host_exists(board_str(env, server, h, sizeof(h))))
		return -2; /* UPD_NO_SERVER */
	snprintf(rel, sizeof(rel), "remote/%s/%s", h, board_str(env, file, name, sizeof(name)));
	if (stat(board_path(path, sizeof(path), rel), &st) < 0 || !S_ISREG(st.st_mode))
		return -3; /* UPD_FILE_NOT_FOUND */
	board_mkdirs(board_path(dst, sizeof(dst), ""));
	return copy_file(path, board_path(dst, sizeof(dst), "firmware"), -1) < 0 ? -8 /* UPD_WRITE_FILE */ : 0;
}
