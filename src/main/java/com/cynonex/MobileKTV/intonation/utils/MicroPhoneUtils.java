/*
 * Declares static native entry points for microphone audio processing, whose bodies live in a
 * native library. The Java side holds no state, so every setting is passed straight through and
 * kept natively. Loading the class loads that library and runs the native init once, before any of
 * these methods can be called.
 */
package com.cynonex.MobileKTV.intonation.utils;

/**
 * 麦克风处理类 实现了回声消除、噪声消除、目标语音抑制等功能。
 */

// 这个类只是个接口层，用于提供jni调用
public class MicroPhoneUtils {
    static {

        // The library must be loaded before nativeInit runs, otherwise that native method cannot
        // be linked and class initialization fails.
        System.loadLibrary("microphone");
        nativeInit();
    }

    // native 调用，用于在java源码中调用C语言代码
    public static native void nativeInit();

    // 初始化，返回是否成功
    public static native boolean nativeCreate(String configFile, int frequency, int channels, int maxrecordtime);

    // 销毁并释放资源
    public static native void nativeDestroy();

    // 获取超时时长
    public static native int nativeTimeout();

    // 额外延迟设置
    public static native void nativeExtraDelay(int delaycachetime);

    // 能量平滑设置
    public static native void nativePowerSmooth(int powersmooth);

    // 麦克风音量设置
    public static native void nativeMicVol(int energyimpl);

    // 滤波使能设置
    public static native void nativeFilterEnable(boolean filterenable);

    // 目标抑制设置
    public static native void nativeTargetSupp(int targetsupp);

    // 回声消除处理使能设置
    public static native void nativeAecEnable(boolean aecenable);

    // 噪声处理使能设置
    public static native void nativeNsEnable(boolean nsenable);

    // 是否使能声音移频
    public static native void nativeFreqzShiftEnable(boolean freqzshiftenable);

    // 音效配置
    public static native void nativeEffectConfig(int type, int range);

}
