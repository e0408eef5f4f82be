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

    /** An action on one's own pages, with the user who did it. */
    public static void logEvent(Context context, String name, String userId) {
        Logger.info(TAG, "event " + name + " user " + userId);
    }

    /** An action on a song (delete, collect…) by the user. */
    public static void logSongEvent(Context context, String songId, String action, String userId) {
        Logger.info(TAG, "song " + action + " " + songId + " user " + userId);
    }

    /** A song ordered (or topped) from a list: the order's id and the list it came from. */
    public static void logSongOrderEvent(Context context, String songId, String action, String userId,
                                         String orderId, String from) {
        Logger.info(TAG, "order " + action + " " + songId + " user " + userId + " id " + orderId + " from " + from);
    }

    /** Whether a text sent to the big screen was one of the templates. */
    public static void logTemplateHit(Context context, boolean hit) {
        Logger.info(TAG, "template " + (hit ? "hit" : "miss"));
    }

    /** A page came to the front / left it. */
    public static void onPageStart(String page) {
        Logger.info(TAG, "page start " + page);
    }

    public static void onPageEnd(String page) {
        Logger.info(TAG, "page end " + page);
    }
}
