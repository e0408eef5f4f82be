package com.cynonex.duochang.phone.utils;

import android.os.Build;

/**
 * The phone's model and Android version, as the web front end asks for them.
 */
public final class DeviceInfoUtil {

    private DeviceInfoUtil() {
    }

    public static String getDeviceModel() {
        return Build.MODEL;
    }

    public static String getSystemVersion() {
        return Build.VERSION.RELEASE;
    }
}
