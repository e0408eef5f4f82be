package com.cynonex.duochang.phone.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.cynonex.duochang.phone.MainActivity;
import com.cynonex.duochang.phone.version2.MainApplication;

import cynonex.data.common.core.settings.SettingsStore;

/**
 * The launcher of the app's native screens. It starts the app's own SDKs and opens HomeActivity,
 * or brings it to the front when it is already alive, then finishes; it opens the new version's
 * MainActivity instead when the user last switched to it. It also keeps the start-up
 * state that HomeActivity reports back: whether the network check passed and whether the home
 * screen is alive and visible.
 */
public class InitActivity extends Activity
{
    /** How far HomeActivity has come in its start-up. */
    public enum InitState
    {
        INIT_GLOBAL, INIT_MODULE, INIT_FINISH
    }

    private static boolean sNetworkReady = false;
    private static boolean sHomeAlive = false;
    private static boolean sHomeVisible = false;
    private static boolean sHomeCreated = false;
    static java.util.Timer sHeartBeatTimer;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        MainApplication.init();

        // The version the user last switched to (stored false: the new one); the old one until a switch is stored.
        boolean oldVersion = SettingsStore.getInstance().getBoolean("key_switch_old_version", true);
        Intent intent = new Intent(this, oldVersion ? HomeActivity.class : MainActivity.class);
        if (oldVersion && sHomeAlive)
        {
            intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        }
        startActivity(intent);
        finish();
    }

    public static void setNetworkReady(boolean ready)
    {
        sNetworkReady = ready;
    }

    public static boolean isNetworkReady()
    {
        return sNetworkReady;
    }

    public static void setHomeAlive(boolean alive)
    {
        sHomeAlive = alive;
    }

    public static void setHomeVisible(boolean visible)
    {
        sHomeVisible = visible;
    }

    public static void onHomeCreated()
    {
        sHomeCreated = true;
    }

    public static void onHomePause()
    {
        sHomeVisible = false;
    }

    /** Stops the heart-beat timer, if one was started for the logged-in session. */
    public static synchronized void stopHeartBeatTimer()
    {
        if (sHeartBeatTimer != null)
        {
            sHeartBeatTimer.cancel();
            sHeartBeatTimer = null;
        }
    }
}
