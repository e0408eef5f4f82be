package com.cynonex.Common.server.host;

import android.content.Context;
import android.content.SharedPreferences;

import com.cynonex.EvUtils.ContextHolder;
import com.cynonex.duochang.phone.R;

/**
 * The addresses of the outside servers, kept as settings: each one is read from the shared
 * preferences "server_host" and falls back to the app's string resource of the same role. The
 * internal model (set at start from the build) is kept for code that asks for it.
 */
public final class ServerHost
{
    private static final String PREFS = "server_host";
    public static final String KEY_CLOUD_URL = "cloud_url";

    private static boolean sInternalModel = false;

    private ServerHost()
    {
    }

    public static void setInternalModel(boolean internalModel)
    {
        sInternalModel = internalModel;
    }

    public static boolean isInternalModel()
    {
        return sInternalModel;
    }

    private static SharedPreferences prefs()
    {
        Context context = ContextHolder.getContext();
        return context == null ? null : context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /** A setting's value, or the default string resource when none is stored. */
    public static String get(String key, int defaultResId)
    {
        SharedPreferences prefs = prefs();
        String value = prefs == null ? null : prefs.getString(key, null);
        if (value == null || value.length() == 0)
        {
            Context context = ContextHolder.getContext();
            value = context == null ? null : context.getString(defaultResId);
        }
        return value;
    }

    public static void set(String key, String value)
    {
        SharedPreferences prefs = prefs();
        if (prefs != null)
        {
            prefs.edit().putString(key, value).apply();
        }
    }

    /** The cloud (DC) server's address, for example http://127.0.0.1:8100. */
    public static String getCloudUrl()
    {
        return get(KEY_CLOUD_URL, R.string.setting_cloud_url);
    }

    public static void setCloudUrl(String url)
    {
        set(KEY_CLOUD_URL, url);
    }

    public static final String KEY_WEB_URL = "web_url";

    /** The web front end that the home screen's web tabs show, for example http://127.0.0.1:8300/. */
    public static String getWebUrl()
    {
        return get(KEY_WEB_URL, R.string.setting_web_url);
    }

    public static void setWebUrl(String url)
    {
        set(KEY_WEB_URL, url);
    }

    public static final String KEY_DOWNLOAD_TASK_URL = "download_task_url";

    /** The download-task server's address (the download manager's tasks), for example http://127.0.0.1:8400. */
    public static String getDownloadTaskUrl()
    {
        return get(KEY_DOWNLOAD_TASK_URL, R.string.setting_download_task_url);
    }

    public static void setDownloadTaskUrl(String url)
    {
        set(KEY_DOWNLOAD_TASK_URL, url);
    }

    public static final String KEY_BOX_HOST = "box_host";

    /** The room box's address (a host) when the room binding gives none, for example 127.0.0.1. */
    public static String getBoxHost()
    {
        return get(KEY_BOX_HOST, R.string.setting_box_host);
    }

    public static final String KEY_LAN_BROADCAST = "lan_broadcast";

    /** Where the LAN link asks for the song servers (the LAN's broadcast address on a real network). */
    public static String getLanBroadcastAddress()
    {
        return get(KEY_LAN_BROADCAST, R.string.setting_lan_broadcast);
    }
}
