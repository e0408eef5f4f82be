/*
 * Stand-in for ShareSDK (cn.sharesdk, MobTech's sharing and SNS sign-in SDK, not served by the registry): only the
 * members the app calls, set up with the home screen and stopped with it. A sign-in service is not rebuilt here:
 * each platform signs in at once, without the network, as one user of its own on this phone (see Platform).
 */
package cn.sharesdk.framework;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

public class ShareSDK
{
    private static final Map<String, Platform> platforms = new HashMap<String, Platform>();
    private static Context appContext = null;

    public static synchronized void initSDK(Context context)
    {
        appContext = context.getApplicationContext();
    }

    public static synchronized void stopSDK()
    {
        appContext = null;
    }

    /** The platform by its name ("SinaWeibo", "QQ", "QZone", "Wechat"). */
    public static synchronized Platform getPlatform(String name)
    {
        Platform platform = platforms.get(name);
        if (platform == null)
        {
            platform = new Platform(name);
            platforms.put(name, platform);
        }
        return platform;
    }
}
