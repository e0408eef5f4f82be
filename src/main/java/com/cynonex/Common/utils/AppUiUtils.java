package com.cynonex.Common.utils;

import android.app.Activity;

import com.cynonex.EvUIKit.res.style.StyleManager;

/**
 * Fits the UI kit's style to the device once the home screen exists: the status bar's height is
 * the system's.
 */
public final class AppUiUtils {

    private AppUiUtils() {
    }

    public static void init(Activity activity) {
        int id = activity.getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (id > 0) {
            StyleManager.getInstance().statusBarHeight = activity.getResources().getDimensionPixelSize(id);
        }
    }
}
