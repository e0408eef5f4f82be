/*
 * Times how long each activity stays in front: resume records the start per activity class, and
 * pause, stop or destroy logs the elapsed milliseconds once.
 */
package com.cynonex.Common.utils;

import android.app.Activity;

import com.cynonex.EvUtils.Logger;

import java.util.HashMap;
import java.util.Map;

/**
 * Page visit statistics of the plain activities: when a page shows, and how long it stayed in
 * front, written to the log.
 */
public final class PageStatistics {

    private static final String TAG = "PageStatistics";
    /**
     * Keyed by class name, so instances of one activity class share one start time.
     */
    private static final Map<String, Long> resumedAt = new HashMap<String, Long>();

    private PageStatistics() {
    }

    public static void onPageResume(Activity activity) {
        resumedAt.put(activity.getClass().getName(), System.currentTimeMillis());
        Logger.debug(TAG, "page start: " + activity.getClass().getSimpleName());
    }

    public static void onPagePause(Activity activity) {
        // Removing the entry makes a stop or destroy after the pause find nothing and log no
        // second end.
        Long start = resumedAt.remove(activity.getClass().getName());
        if (null != start) {
            Logger.debug(TAG, "page end: " + activity.getClass().getSimpleName() + ", "
                    + (System.currentTimeMillis() - start) + " ms");
        }
    }

    public static void onPageStop(Activity activity) {
        onPagePause(activity);
    }

    public static void onPageDestroy(Activity activity) {
        onPagePause(activity);
    }
}
