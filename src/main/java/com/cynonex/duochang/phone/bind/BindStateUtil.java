package com.cynonex.duochang.phone.bind;

import android.content.Context;

/**
 * What a finished bind leaves behind: how the room was bound (kept in the shared preferences
 * "bind"), and whether the web page should load again for the new room.
 */
public final class BindStateUtil {

    private static boolean refreshFlag = false;

    private BindStateUtil() {
    }

    public static void saveBindType(Context context, int bindType) {
        context.getApplicationContext().getSharedPreferences("bind", Context.MODE_PRIVATE).edit()
                .putInt("bind_type", bindType).apply();
    }

    public static void setRefreshFlag(boolean refresh) {
        refreshFlag = refresh;
    }

    public static boolean isRefreshFlag() {
        return refreshFlag;
    }
}
