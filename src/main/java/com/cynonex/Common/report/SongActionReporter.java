package com.cynonex.Common.report;

import com.cynonex.EvUtils.JsonParams;

/**
 * Reports what the user did to a song in the room's queue (3 ordered, 4 topped, 5 taken off) to
 * the cloud, as user track events (EventReporter, type "3").
 */
public class SongActionReporter {

    public static void report(String songId, String orderId, int actionId) {
        JsonParams content = new JsonParams();
        content.put("songid", songId);
        content.put("orderid", orderId);
        content.put("action", String.valueOf(actionId));
        EventReporter.report(EventReporter.buildEvent("3", content, "已点操作", null));
    }
}
