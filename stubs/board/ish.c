/*
 * Board stand-in: se.galtavia.system.Ish, the board's shell, on the host: commands run with
 * /bin/sh, the environment is the process's, users and groups come from the host's databases.
 * The logged-in user is the board's own (at start, the process's effective ids).
 */
#include <grp.h>
#include <pwd.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/statvfs.h>
#include <sys/sysinfo.h>
#include <sys/wait.h>
#include <time.h>
#include <unistd.h>
#include "board.h"

#define ISH_VERSION "board stand-in 1.0"

static long long started_ms;
static int logged_in, uid, gid;
static char timezone_name[256];

__attribute__((constructor)) static void ish_start(void)
{
	started_ms = board_now_ms();
}

static void login_as(int u, int g)
{
	uid = u;
	gid = g;
	logged_in = 1;
}

static int current_uid(void)
{
	if (!logged_in)
		login_as(geteuid(), getegid());
	return uid;
}

JNIEXPORT jint JNICALL Java_se_galtavia_system_Ish_execute(JNIEnv *env, jclass c, jstring command)
{
	const char *cmd = (*env)->GetStringUTFChars(env, command, NULL);
	int status = system(cmd);
	(*env)->ReleaseStringUTFChars(env, command, cmd);
	if (status == -1 || !WIFEXITED(status)) {
		board_throw(env, "java/io/IOException", "Can't run the command");
		return -1;
	}
	return WEXITSTATUS(status);
}

JNIEXPORT void JNICALL Java_se_galtavia_system_Ish_setEnv(JNIEnv *env, jclass c, jstring name, jstring value)
{
	const char *n = (*env)->GetStringUTFChars(env, name, NULL), *v;
	if (value == NULL)
		unsetenv(n);
	else {
		v = (*env)->GetStringUTFChars(env, value, NULL);
		setenv(n, v, 1);
		(*env)->ReleaseStringUTFChars(env, value, v);
	}
	(*env)->ReleaseStringUTFChars(env, name, n);
}

JNIEXPORT jstring JNICALL Java_se_galtavia_system_Ish_getEnv(JNIEnv *env, jclass c, jstring name)
{
	const char *n = (*env)->GetStringUTFChars(env, name, NULL);
	const char *v = getenv(n);
	(*env)->ReleaseStringUTFChars(env, name, n);
	return v == NULL ? NULL : (*env)->NewStringUTF(env, v);
}

/* Flash is the file system holding $BOARD_HOME: its total (free 0) or free bytes. */
static jlong flash(int free_only)
{
	char path[4096];
	struct statvfs st;
	board_mkdirs(board_path(path, sizeof(path), ""));
	if (statvfs(path, &st) < 0)
		return -1;
	return (jlong)(free_only ? st.f_bavail : st.f_blocks) * st.f_frsize;
}

JNIEXPORT jlong JNICALL Java_se_galtavia_system_Ish_getFreeFlash(JNIEnv *env, jclass c)
{
	return flash(1);
}

JNIEXPORT jlong JNICALL Java_se_galtavia_system_Ish_getFlashSize(JNIEnv *env, jclass c)
{
	return flash(0);
}

/* The host's RAM: its total (free 0) or free bytes. */
static jlong ram(int free_only)
{
	struct sysinfo si;
	if (sysinfo(&si) < 0)
		return -1;
	return (jlong)(free_only ? si.freeram : si.totalram) * si.mem_unit;
}

JNIEXPORT jlong JNICALL Java_se_galtavia_system_Ish_getFreeRAM(JNIEnv *env, jclass c)
{
	return ram(1);
}

JNIEXPORT jlong JNICALL Java_se_galtavia_system_Ish_getRAMSize(JNIEnv *env, jclass c)
{
	return ram(0);
}

JNIEXPORT jlong JNICALL Java_se_galtavia_system_Ish_upTimeMillis(JNIEnv *env, jclass c)
{
	return board_now_ms() - started_ms;
}

/* This process's command line from /proc, as execv wants it; argv[0] is the VM itself. */
static char **command_line(char *buf, size_t len, char **argv, int max)
{
	FILE *f = fopen("/proc/self/cmdline", "r");
	size_t n = f ? fread(buf, 1, len - 1, f) : 0;
	char *p;
	int i = 0;
	if (f)
		fclose(f);
	buf[n] = 0;
	for (p = buf; p < buf + n && i < max - 1; p += strlen(p) + 1)
		argv[i++] = p;
	argv[i] = NULL;
	return argv;
}

/* Only root may stop or restart the board. */
static int refused(JNIEnv *env)
{
	if (current_uid() == 0)
		return 0;
	board_throw(env, "java/io/IOException", "Permission denied: not root");
	return 1;
}

static void restart(char **argv)
{
	fflush(NULL);
	execv("/proc/self/exe", argv);
	perror("restart");
	_exit(1);
}

JNIEXPORT void JNICALL Java_se_galtavia_system_Ish_reboot(JNIEnv *env, jclass c, jint flags)
{
	static char buf[65536];
	char *argv[1024];
	if (!refused(env))
		restart(command_line(buf, sizeof(buf), argv, 1024));
}

JNIEXPORT void JNICALL Java_se_galtavia_system_Ish_shutdown(JNIEnv *env, jclass c, jint flags)
{
	jclass sys;
	if (refused(env))
		return;
	sys = (*env)->FindClass(env, "java/lang/System");
	(*env)->CallStaticVoidMethod(env, sys, (*env)->GetStaticMethodID(env, sys, "exit", "(I)V"), 0);
}

/* The VM options that take their value as the next argument. */
static int takes_value(const char *opt)
{
	static const char *with_value[] = { "-cp", "-classpath", "--class-path", "-p", "--module-path",
		"--add-modules", "--add-exports", "--add-opens", "--add-reads", "--patch-module",
		"--limit-modules", "--upgrade-module-path", NULL };
	int i;
	for (i = 0; with_value[i] != NULL; i++)
		if (strcmp(opt, with_value[i]) == 0)
			return 1;
	return 0;
}

/* The same VM options, then classname as the main class. */
JNIEXPORT void JNICALL Java_se_galtavia_system_Ish_restartJVM(JNIEnv *env, jclass c, jstring classname)
{
	static char buf[65536], main_class[1024];
	char *argv[1024];
	int i;
	command_line(buf, sizeof(buf), argv, 1023);
	for (i = 1; argv[i] != NULL && argv[i][0] == '-' && strcmp(argv[i], "-jar") != 0; i++)
		if (takes_value(argv[i]) && argv[i + 1] != NULL)
			i++;
	argv[i] = board_str(env, classname, main_class, sizeof(main_class));
	argv[i + 1] = NULL;
	restart(argv);
}

JNIEXPORT jint JNICALL Java_se_galtavia_system_Ish_getUID(JNIEnv *env, jclass c)
{
	return current_uid();
}

JNIEXPORT jint JNICALL Java_se_galtavia_system_Ish_getGID(JNIEnv *env, jclass c)
{
	current_uid();
	return gid;
}

JNIEXPORT jint JNICALL Java_se_galtavia_system_Ish_getRUID(JNIEnv *env, jclass c)
{
	return getuid();
}

JNIEXPORT jint JNICALL Java_se_galtavia_system_Ish_getRGID(JNIEnv *env, jclass c)
{
	return getgid();
}

JNIEXPORT jboolean JNICALL Java_se_galtavia_system_Ish_isRoot(JNIEnv *env, jclass c, jint id)
{
	return id == 0;
}

JNIEXPORT jint JNICALL Java_se_galtavia_system_Ish_getUIDByUser(JNIEnv *env, jclass c, jstring name)
{
	char n[256];
	struct passwd *pw = getpwnam(board_str(env, name, n, sizeof(n)));
	return pw == NULL ? -1 : (jint)pw->pw_uid;
}

JNIEXPORT jstring JNICALL Java_se_galtavia_system_Ish_getUserByUID(JNIEnv *env, jclass c, jint id)
{
	struct passwd *pw = getpwuid(id);
	return pw == NULL ? NULL : (*env)->NewStringUTF(env, pw->pw_name);
}

JNIEXPORT jint JNICALL Java_se_galtavia_system_Ish_getGIDByGroup(JNIEnv *env, jclass c, jstring name)
{
	char n[256];
	struct group *gr = getgrnam(board_str(env, name, n, sizeof(n)));
	return gr == NULL ? -1 : (jint)gr->gr_gid;
}

JNIEXPORT jstring JNICALL Java_se_galtavia_system_Ish_getGroupByGID(JNIEnv *env, jclass c, jint id)
{
	struct group *gr = getgrgid(id);
	return gr == NULL ? NULL : (*env)->NewStringUTF(env, gr->gr_name);
}

JNIEXPORT jstring JNICALL Java_se_galtavia_system_Ish_getVersion(JNIEnv *env, jclass c)
{
	return (*env)->NewStringUTF(env, ISH_VERSION);
}

/* A plain sign-in stand-in: the user must exist and the password must not be empty. */
JNIEXPORT void JNICALL Java_se_galtavia_system_Ish_login(JNIEnv *env, jclass c, jstring user, jstring password)
{
	char n[256];
	struct passwd *pw = user == NULL ? NULL : getpwnam(board_str(env, user, n, sizeof(n)));
	if (pw == NULL || password == NULL || (*env)->GetStringLength(env, password) == 0)
		board_throw(env, "java/io/IOException", "Login incorrect");
	else
		login_as(pw->pw_uid, pw->pw_gid);
}

JNIEXPORT void JNICALL Java_se_galtavia_system_Ish_logout(JNIEnv *env, jclass c)
{
	login_as(266, 0);
}

/* The low 24 bits of the Ethernet address. */
JNIEXPORT jint JNICALL Java_se_galtavia_system_Ish_getSerialNumber(JNIEnv *env, jclass c)
{
	const unsigned char *e = board_net.ethernet;
	return (e[3] << 16) | (e[4] << 8) | e[5];
}

/* The ids of the live Java threads. */
JNIEXPORT jintArray JNICALL Java_se_galtavia_system_Ish_getProcesses(JNIEnv *env, jclass c)
{
	jclass thread = (*env)->FindClass(env, "java/lang/Thread");
	jmethodID get_id = (*env)->GetMethodID(env, thread, "getId", "()J");
	jthread *threads;
	jint n, i, id;
	jintArray ids;
	if ((*board_jvmti)->GetAllThreads(board_jvmti, &n, &threads) != JVMTI_ERROR_NONE)
		return NULL;
	ids = (*env)->NewIntArray(env, n);
	for (i = 0; i < n; i++) {
		id = (jint)(*env)->CallLongMethod(env, threads[i], get_id);
		(*env)->SetIntArrayRegion(env, ids, i, 1, &id);
	}
	(*board_jvmti)->Deallocate(board_jvmti, (unsigned char *)threads);
	return ids;
}

JNIEXPORT jobject JNICALL Java_se_galtavia_system_Ish_getThreadFromPid(JNIEnv *env, jclass c, jint pid)
{
	jclass thread = (*env)->FindClass(env, "java/lang/Thread");
	jmethodID get_id = (*env)->GetMethodID(env, thread, "getId", "()J");
	jthread *threads, found = NULL;
	jint n, i;
	if ((*board_jvmti)->GetAllThreads(board_jvmti, &n, &threads) != JVMTI_ERROR_NONE)
		return NULL;
	for (i = 0; i < n && found == NULL; i++)
		if ((*env)->CallLongMethod(env, threads[i], get_id) == pid)
			found = threads[i];
	(*board_jvmti)->Deallocate(board_jvmti, (unsigned char *)threads);
	return found;
}

/* The process's TZ follows; the default is TZ, else UTC. */
JNIEXPORT void JNICALL Java_se_galtavia_system_Ish_setTimezone(JNIEnv *env, jclass c, jstring zone)
{
	board_str(env, zone, timezone_name, sizeof(timezone_name));
	setenv("TZ", timezone_name, 1);
	tzset();
}

JNIEXPORT jstring JNICALL Java_se_galtavia_system_Ish_getTimezone(JNIEnv *env, jclass c)
{
	const char *tz = getenv("TZ");
	if (timezone_name[0] == 0)
		snprintf(timezone_name, sizeof(timezone_name), "%s", tz != NULL && *tz ? tz : "UTC");
	return (*env)->NewStringUTF(env, timezone_name);
}
