package com.cynonex.duochang.phone.guide.hint;

import android.content.Context;

/**
 * The scanner's hint (where the room's code is found): shown by itself on the first scan, until
 * the user has seen it; a tap opens it again.
 */
public final class DialogHelper {

    private static final String PREFS = "guide_hints";
    private static final String KEY = "scan_hint";

    private DialogHelper() {
    }

    /** Whether the hint is still to show itself (or, before anything was stored, whether it should). */
    public static boolean canShow(Context context, boolean byDefault) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getBoolean(KEY, byDefault);
    }

    /** Whether the hint shows itself next time (false once it has been seen). */
    public static void show(Context context, boolean showAgain) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putBoolean(KEY, showAgain).apply();
    }
}
