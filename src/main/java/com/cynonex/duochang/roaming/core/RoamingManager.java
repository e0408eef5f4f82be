/*
 * Reads the phone's roaming state and network country once through TelephonyManager, logs them,
 * and keeps both in static fields.
 */
package com.cynonex.duochang.roaming.core;

import android.content.Context;
import android.telephony.TelephonyManager;

import com.cynonex.EvUtils.ContextHolder;
import com.cynonex.EvUtils.Logger;

/**
 * Notes at start whether the phone is on a roaming network, and the network's country.
 */
public final class RoamingManager
{
    private static final String TAG = "RoamingManager";

    private static boolean sRoaming = false;
    private static String sNetworkCountry = "";

    private RoamingManager()
    {
    }

    public static void init()
    {
        Context context = ContextHolder.getContext();
        // With no context or no telephony service, the defaults (false and an empty country) stay
        // in place and are still logged.
        TelephonyManager tm = context == null ? null
                : (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        if (tm != null)
        {
            sRoaming = tm.isNetworkRoaming();
            sNetworkCountry = tm.getNetworkCountryIso();
        }
        Logger.info(TAG, "roaming=" + sRoaming + ", country=" + sNetworkCountry);
    }
}
