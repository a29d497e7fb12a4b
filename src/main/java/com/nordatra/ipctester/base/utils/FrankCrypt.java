/*
 * Loads a native library on class initialization and exposes two native string methods.
 */
package com.nordatra.ipctester.base.utils;

public class FrankCrypt {
    static {
        System.loadLibrary("frankcrypt");
    }
    public static native String frankDecrypt(String source);
    public static native String frankEncrypt(String dest);
}
