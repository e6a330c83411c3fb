/*
 * Loads the native library when the class initialises; all four static methods run in native code.
 */
package com.vellenia.followyou.utils;

public class CheackUtils {

    // 原生加解密实现
    static {
        System.loadLibrary("native-lib");
    }

    public native static long initjm(byte... key);

    public native static byte[] getRandomkey();

    public native static byte[] swap(byte... key);

    public native static byte[] encode(long seed, byte... text);

}
