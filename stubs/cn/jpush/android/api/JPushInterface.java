// Stand-in for JPush's JPushInterface (cn.jpush.android.api): starts the push SDK and reports opened
// notifications. The push server can't be had here: init registers the device locally (a registration id
// kept in the app's preferences) and a report of an opened notification is only logged.
package cn.jpush.android.api;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.util.UUID;

public class JPushInterface
{
    private static final String TAG = "JPushInterface";
    private static final String PREFS = "jpush";
    private static final String KEY_REGISTRATION_ID = "registration_id";
    private static boolean sInited = false;

    public static synchronized void init(Context context)
    {
        SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        if (prefs.getString(KEY_REGISTRATION_ID, null) == null)
        {
            prefs.edit().putString(KEY_REGISTRATION_ID, UUID.randomUUID().toString().replace("-", "")).apply();
        }
        sInited = true;
    }

    /** The device's registration id, or "" until init has run. */
    public static synchronized String getRegistrationID(Context context)
    {
        return sInited ? context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(KEY_REGISTRATION_ID, "") : "";
    }

    public static void reportNotificationOpened(Context context, String msgId, byte whichPushSDK)
    {
        Log.i(TAG, "notification opened: " + msgId + " (" + whichPushSDK + ")");
    }
}
