package com.cynonex.duochang.phone.version2;

import android.app.Activity;
import android.view.Window;
import android.view.WindowManager;

/**
 * The window's look: full screen, or with the status bar in the title bar's colour.
 */
public final class WindowHelper {

    public static final int STATUS_BAR_COLOR = 0xFFD63050;

    private WindowHelper() {
    }

    public static void applyStyle(Activity activity, boolean fullScreen) {
        Window window = activity.getWindow();
        if (fullScreen) {
            window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            return;
        }
        window.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setStatusBarColor(STATUS_BAR_COLOR);
    }
}
