/*
 * native-lib: the holder protocol's key and frame encoding, behind
 * com.vellenia.followyou.utils.CheackUtils.
 *
 * The scheme, which the holder's firmware mirrors:
 * - getRandomkey: 16 random bytes from /dev/urandom, the session key.
 * - swap: reverses the order of the key's bytes before it is sent; doing it again undoes it.
 * - initjm: the frame seed, the 64-bit FNV-1a hash of the key.
 * - encode: XORs the frame with a xorshift64* keystream started from the seed, so the same call
 *   with the same seed turns the bytes sent back into the frame.
 */
#include <jni.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>

#define KEY_LENGTH 16

JNIEXPORT jlong JNICALL
Java_com_vellenia_followyou_utils_CheackUtils_initjm(JNIEnv *env, jclass clazz, jbyteArray key) {
    jsize length = (*env)->GetArrayLength(env, key);
    jbyte *bytes = (*env)->GetByteArrayElements(env, key, NULL);
    uint64_t hash = 0xcbf29ce484222325ULL;
    for (jsize i = 0; i < length; i++) {
        hash ^= (uint8_t) bytes[i];
        hash *= 0x100000001b3ULL;
    }
    (*env)->ReleaseByteArrayElements(env, key, bytes, JNI_ABORT);
    return (jlong) hash;
}

JNIEXPORT jbyteArray JNICALL
Java_com_vellenia_followyou_utils_CheackUtils_getRandomkey(JNIEnv *env, jclass clazz) {
    jbyte key[KEY_LENGTH];
    FILE *random = fopen("/dev/urandom", "rb");
    if (random == NULL || fread(key, 1, KEY_LENGTH, random) != KEY_LENGTH) {
        if (random != NULL) {
            fclose(random);
        }
        (*env)->ThrowNew(env, (*env)->FindClass(env, "java/lang/IllegalStateException"),
                         "no random source");
        return NULL;
    }
    fclose(random);
    jbyteArray result = (*env)->NewByteArray(env, KEY_LENGTH);
    (*env)->SetByteArrayRegion(env, result, 0, KEY_LENGTH, key);
    return result;
}

JNIEXPORT jbyteArray JNICALL
Java_com_vellenia_followyou_utils_CheackUtils_swap(JNIEnv *env, jclass clazz, jbyteArray key) {
    jsize length = (*env)->GetArrayLength(env, key);
    jbyte *bytes = (*env)->GetByteArrayElements(env, key, NULL);
    jbyteArray result = (*env)->NewByteArray(env, length);
    jbyte *swapped = malloc(length > 0 ? length : 1);
    for (jsize i = 0; i < length; i++) {
        swapped[i] = bytes[length - 1 - i];
    }
    (*env)->SetByteArrayRegion(env, result, 0, length, swapped);
    free(swapped);
    (*env)->ReleaseByteArrayElements(env, key, bytes, JNI_ABORT);
    return result;
}

JNIEXPORT jbyteArray JNICALL
Java_com_vellenia_followyou_utils_CheackUtils_encode(JNIEnv *env, jclass clazz, jlong seed, jbyteArray text) {
    jsize length = (*env)->GetArrayLength(env, text);
    jbyte *bytes = (*env)->GetByteArrayElements(env, text, NULL);
    jbyteArray result = (*env)->NewByteArray(env, length);
    jbyte *coded = malloc(length > 0 ? length : 1);
    /* xorshift64* must not start from 0 */
    uint64_t state = (uint64_t) seed != 0 ? (uint64_t) seed : 0x9e3779b97f4a7c15ULL;
    for (jsize i = 0; i < length; i++) {
        state ^= state >> 12;
        state ^= state << 25;
        state ^= state >> 27;
        coded[i] = (jbyte) (bytes[i] ^ (uint8_t) ((state * 0x2545f4914f6cdd1dULL) >> 56));
    }
    (*env)->SetByteArrayRegion(env, result, 0, length, coded);
    free(coded);
    (*env)->ReleaseByteArrayElements(env, text, bytes, JNI_ABORT);
    return result;
}
