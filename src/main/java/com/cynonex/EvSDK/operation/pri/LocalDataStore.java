package com.cynonex.EvSDK.operation.pri;

import android.content.Context;
import android.content.SharedPreferences;

import com.cynonex.EvUtils.ContextHolder;

/**
 * The SDK's own small store of texts (the login state), kept across restarts in the app's preferences.
 * init binds it to the app's context (ContextHolder); without one, get gives null and put does nothing.
 */
public class LocalDataStore
{
    private static SharedPreferences preferences;

    public static synchronized void init()
    {
        Context context = ContextHolder.getContext();
        if (context != null)
        {
            preferences = context.getSharedPreferences("EvSDKLocalDataStore", Context.MODE_PRIVATE);
        }
    }

    public static synchronized String get(String key)
    {
        return preferences == null ? null : preferences.getString(key, null);
    }

    public static synchronized void put(String key, String value)
    {
        if (preferences != null)
        {
            preferences.edit().putString(key, value).apply();
        }
    }
}
