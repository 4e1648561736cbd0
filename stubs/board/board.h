/*
 * Board stand-in: what the natives of every area share.
 */
#ifndef BOARD_H
#define BOARD_H

#include <jni.h>
#include <stddef.h>

/* Throws a new exception of the named class (e.g. "java/io/IOException"). */
void board_throw(JNIEnv *env, const char *cls, const char *msg);

/* Writes $BOARD_HOME/rel (BOARD_HOME defaults to "board") into buf and returns buf. */
char *board_path(char *buf, size_t len, const char *rel);

#endif
