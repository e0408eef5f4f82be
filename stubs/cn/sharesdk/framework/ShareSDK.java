/*
 * Stand-in for ShareSDK (MobTech's sharing and SNS sign-in SDK, not served by the registry): only
 * the members the app calls, set up with the home screen and stopped with it. No SNS platform is
 * linked in this build.
 */
package cn.sharesdk.framework;

import android.content.Context;

public class ShareSDK {

    private static Context appContext = null;

    public static synchronized void initSDK(Context context) {
        appContext = context.getApplicationContext();
    }

    public static synchronized void stopSDK() {
        appContext = null;
    }
}
