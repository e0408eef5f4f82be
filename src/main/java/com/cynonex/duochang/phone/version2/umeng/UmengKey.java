package com.cynonex.duochang.phone.version2.umeng;

/**
 * 友盟key
 */
public class UmengKey {

    /**
     * Both are compile-time constants, so switching environments needs a rebuild.
     */
    public static final String UMENG_DEV_KEY = "YOUR_UMENG_DEV_KEY";//测试服
    public static final String UMENG_REALEASE_KEY = "YOUR_UMENG_RELEASE_KEY";//线上环境
}
