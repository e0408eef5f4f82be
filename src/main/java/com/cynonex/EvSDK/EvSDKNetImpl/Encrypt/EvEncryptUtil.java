/*
 * Declares native routines from the KmEncrypt library, which the static block loads when the class
 * initialises; encrypt and decrypt each take data bytes, key bytes and an int flag.
 */
package com.cynonex.EvSDK.EvSDKNetImpl.Encrypt;

/**
 * 加密类
 */
public class EvEncryptUtil {
    static {
        System.loadLibrary("KmEncrypt");
    }

    protected final static native byte[] 	kmEncryptData(byte[] ucByteData, byte[] uiKeyData, int flag);

    protected final static native byte[] 	kmDecryptData(byte[] uiByteData, byte[] uiKeyData, int flag);

    protected final static native String getData1();

    protected final static native String getData2();

    protected final static native String getData3();

    protected final static native String getData4();

}
