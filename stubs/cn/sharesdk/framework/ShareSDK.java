/*
 * Stand-in for ShareSDK (cn.sharesdk, MobTech's sign-in and share SDK, not served by the registry): only the members
 * the app calls. A sign-in service is not rebuilt here: each platform signs in at once, without the network, as one
 * user of its own on this phone (see Platform).
 */
package cn.sharesdk.framework;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

public class ShareSDK
{
    private static final Map<String, Platform> platforms = new HashMap<String, Platform>();
    private static Context context;

    public static void initSDK(Context ctx)
    {
        context = ctx.getApplicationContext();
    }

    public static void stopSDK()
    {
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
