/*
 * Stand-in for libfrankcrypt, the tester box's login cipher (not to be had).
 * A simple reversible encoding that is safe in a URL: each byte XOR 0x5A, written as
 * two lower-case hex digits. The box stand-in (TesterBox.decrypt) reverses it.
 */
#include <jni.h>
#include <stdlib.h>
#include <string.h>

#define KEY 0x5A

JNIEXPORT jstring JNICALL
Java_com_nordatra_ipctester_base_utils_FrankCrypt_frankEncrypt(JNIEnv *env, jclass cls, jstring source)
{
    static const char hex[] = "0123456789abcdef";
    const char *in = (*env)->GetStringUTFChars(env, source, NULL);
    size_t n = strlen(in);
    char *out = malloc(2 * n + 1);
    for (size_t i = 0; i < n; i++) {
        unsigned char c = (unsigned char) in[i] ^ KEY;
        out[2 * i] = hex[c >> 4];
        out[2 * i + 1] = hex[c & 15];
    }
    out[2 * n] = 0;
    (*env)->ReleaseStringUTFChars(env, source, in);
    jstring result = (*env)->NewStringUTF(env, out);
    free(out);
    return result;
}

static int digit(char c)
{
    return c <= '9' ? c - '0' : (c | 0x20) - 'a' + 10;
}

JNIEXPORT jstring JNICALL
Java_com_nordatra_ipctester_base_utils_FrankCrypt_frankDecrypt(JNIEnv *env, jclass cls, jstring source)
{
    const char *in = (*env)->GetStringUTFChars(env, source, NULL);
    size_t n = strlen(in) / 2;
    char *out = malloc(n + 1);
    for (size_t i = 0; i < n; i++)
        out[i] = (char) (((digit(in[2 * i]) << 4) | digit(in[2 * i + 1])) ^ KEY);
    out[n] = 0;
    (*env)->ReleaseStringUTFChars(env, source, in);
    jstring result = (*env)->NewStringUTF(env, out);
    free(out);
    return result;
}
