package com.evtalix.downloadmanager.util;

import android.content.Context;

/** The download manager's page state: {@link #resized} is what the page last reported (RESIZE). */
public class AppConfig {
    public static boolean resized;

    /** A manager that opens starts with a page that has not been resized. */
    public static void init(Context context) {
        resized = false;
    }
}
