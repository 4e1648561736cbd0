/*
 * Board stand-in: the agent that the launcher loads with -agentpath. HotSpot looks up the
 * project's natives in this library too. When the VM is up, it registers the board's protocol
 * handlers (board.Connections) with javax.microedition.io.Connector's ImplFactory.
 */
#include <jni.h>
#include <jvmti.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/stat.h>
#include <sys/time.h>
#include <unistd.h>
#include "board.h"

jvmtiEnv *board_jvmti;

static void JNICALL vm_init(jvmtiEnv *jvmti, JNIEnv *env, jthread thread)
{
	jclass cls = (*env)->FindClass(env, "board/Connections");
	jclass factory = (*env)->FindClass(env, "org/microemu/microedition/ImplFactory");
	if (cls == NULL || factory == NULL) {
		(*env)->ExceptionDescribe(env);
		return;
	}
	jobject handlers = (*env)->NewObject(env, cls, (*env)->GetMethodID(env, cls, "<init>", "()V"));
	jmethodID reg = (*env)->GetStaticMethodID(env, factory, "registerGCF",
		"(Ljava/lang/String;Ljava/lang/Object;)V");
	(*env)->CallStaticVoidMethod(env, factory, reg,
		(*env)->NewStringUTF(env, "org.microemu.default"), handlers);
	if ((*env)->ExceptionCheck(env))
		(*env)->ExceptionDescribe(env);
}

JNIEXPORT jint JNICALL Agent_OnLoad(JavaVM *vm, char *options, void *reserved)
{
	jvmtiEnv *jvmti;
	jvmtiEventCallbacks callbacks;

	board_net_load();
	if ((*vm)->GetEnv(vm, (void **)&jvmti, JVMTI_VERSION_1_0) != JNI_OK)
		return JNI_ERR;
	board_jvmti = jvmti;
	memset(&callbacks, 0, sizeof(callbacks));
	callbacks.VMInit = vm_init;
	(*jvmti)->SetEventCallbacks(jvmti, &callbacks, sizeof(callbacks));
	(*jvmti)->SetEventNotificationMode(jvmti, JVMTI_ENABLE, JVMTI_EVENT_VM_INIT, NULL);
	return JNI_OK;
}

void board_throw(JNIEnv *env, const char *cls, const char *msg)
{
	jclass c = (*env)->FindClass(env, cls);
	if (c != NULL)
		(*env)->ThrowNew(env, c, msg);
}

char *board_str(JNIEnv *env, jstring s, char *buf, size_t len)
{
	const char *u;
	buf[0] = 0;
	if (s != NULL) {
		u = (*env)->GetStringUTFChars(env, s, NULL);
		snprintf(buf, len, "%s", u);
		(*env)->ReleaseStringUTFChars(env, s, u);
	}
	return buf;
}

char *board_path(char *buf, size_t len, const char *rel)
{
	const char *home = getenv("BOARD_HOME");
	snprintf(buf, len, "%s/%s", home && *home ? home : "board", rel);
	return buf;
}

int board_mkdirs(const char *path)
{
	char buf[4096];
	char *p;
	snprintf(buf, sizeof(buf), "%s", path);
	for (p = buf + 1; *p; p++) {
		if (*p == '/') {
			*p = 0;
			mkdir(buf, 0777);
			*p = '/';
		}
	}
	mkdir(buf, 0777);
	return access(buf, F_OK);
}

long long board_now_ms(void)
{
	struct timeval tv;
	gettimeofday(&tv, NULL);
	return tv.tv_sec * 1000LL + tv.tv_usec / 1000;
}

int board_write_file(JNIEnv *env, const char *path, jbyteArray data, jint off, jint len)
{
	jbyte *bytes = malloc(len > 0 ? len : 1);
	FILE *f;
	int ok = -1;
	(*env)->GetByteArrayRegion(env, data, off, len, bytes);
	if (!(*env)->ExceptionCheck(env)) {
		f = fopen(path, "wb");
		ok = f != NULL && fwrite(bytes, 1, len, f) == (size_t)len;
		if (f != NULL && fclose(f) != 0)
			ok = 0;
	}
	free(bytes);
	return ok;
}
