/*
 * Stand-in for the game's native library libil2cpp.so (Unity's il2cpp runtime, not rebuilt
 * here). It defines the JNI functions HotFixPlugin declares, so loading that class and its native
 * init run for real; it loads no game code.
 */
#include <jni.h>
#include <stdio.h>
#include <unistd.h>

static char config_path[4096];

JNIEXPORT void JNICALL Java_com_garrivio_cssx_HotFixPlugin_InitConfigPath(JNIEnv *env, jclass cls, jstring path)
{
    const char *p = (*env)->GetStringUTFChars(env, path, NULL);
    snprintf(config_path, sizeof config_path, "%s", p);
    (*env)->ReleaseStringUTFChars(env, path, p);
    fprintf(stderr, "il2cpp: config path %s\n", config_path);
}

/* 0 when the library file can be read, else -1. */
JNIEXPORT jint JNICALL Java_com_garrivio_cssx_HotFixPlugin_InitJl2CppAndMeta(JNIEnv *env, jclass cls, jstring lib, jstring meta)
{
    const char *l = (*env)->GetStringUTFChars(env, lib, NULL);
    jint rc = access(l, R_OK) == 0 ? 0 : -1;
    fprintf(stderr, "il2cpp: init %s (config path %s) -> %d\n", l, config_path, (int) rc);
    (*env)->ReleaseStringUTFChars(env, lib, l);
    return rc;
}

JNIEXPORT jint JNICALL Java_com_garrivio_cssx_HotFixPlugin_getArchAbi(JNIEnv *env, jclass cls)
{
    return (jint) (sizeof(void *) * 8);
}
