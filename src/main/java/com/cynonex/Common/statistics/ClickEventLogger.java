package com.cynonex.Common.statistics;

import android.content.Context;

import com.cynonex.EvUtils.Logger;

/**
 * Counts what the user taps, per screen: the app's click statistics, written to the log (the
 * analytics service that received them is not part of this program).
 */
public class ClickEventLogger {

    private static final String TAG = "ClickEvent";

    /** A tap on the named item. */
    public static void logClick(Context context, String name) {
        Logger.info(TAG, "click " + name);
    }

    /** An action on one's own pages. */
    public static void logEvent(Context context, String name) {
        Logger.info(TAG, "event " + name);
    }

    /** An action on a song (ordered, topped, collected…) with what tells it apart (singer, kind, source). */
    public static void logSongEvent(Context context, String song, String... details) {
        Logger.info(TAG, "song " + song + " " + String.join(" ", details));
    }

    /** An action on another user's pages. */
    public static void logVisitEvent(Context context, String name) {
        Logger.info(TAG, "visit " + name);
    }
}
