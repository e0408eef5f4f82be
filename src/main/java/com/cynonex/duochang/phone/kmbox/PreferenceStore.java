package com.cynonex.duochang.phone.kmbox;

import android.content.Context;
import android.content.SharedPreferences;

import com.cynonex.EvUtils.ContextHolder;

import java.util.HashMap;
import java.util.Map;

/**
 * The box last chosen from the LAN list (name, ip, deviceId, bindCode: empty strings until
 * known), kept across starts; its bind code is found again by its address.
 */
public final class PreferenceStore {

    private static final String PREFS = "kmbox";
    private static final String[] KEYS = {"name", "ip", "deviceId", "bindCode"};

    private PreferenceStore() {
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public static Map<String, String> getSavedBox(Context context) {
        Map<String, String> box = new HashMap<String, String>();
        for (String key : KEYS) {
            box.put(key, prefs(context).getString(key, ""));
        }
        return box;
    }

    public static void saveBox(Context context, Map<String, String> box) {
        SharedPreferences.Editor editor = prefs(context).edit();
        for (String key : KEYS) {
            editor.putString(key, box.get(key) == null ? "" : box.get(key));
        }
        editor.apply();
    }

    /** The bind code saved for the box at this address, or "". */
    public static String getBindingCode(String ip) {
        Map<String, String> box = getSavedBox(ContextHolder.getContext());
        return ip != null && ip.equals(box.get("ip")) ? box.get("bindCode") : "";
    }
}
