package com.vellenia.followyou.utils;

public class CheackUtils {

    // 原生加解密实现
    static {
        // If this library is missing, the native methods below throw UnsatisfiedLinkError.
        System.loadLibrary("native-lib");
    }

    public native static long initjm(byte... patam_qb);

    public native static byte[] getRandomkey();

    public native static byte[] swap(byte... patam_mw);

    public native static byte[] encode(long patam_seeds, byte... patam_txt);

}
