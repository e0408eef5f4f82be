/*
 * Turns a ReportInfo into a content block of song, artist, picture, user and extra fields, with
 * the time as a decimal string. It hands this to EventReporter as a type "3" event with the
 * literal description, sent without waiting for an answer.
 */
package com.cynonex.Common.report;

import com.cynonex.Common.model.RequestParams;
import com.cynonex.EvUtils.JsonParams;

/**
 * Reports the songs the user orders to the cloud, as user track events (EventReporter, type "3").
 */
public class ReportManager {
    /**
     * Created eagerly once, so getInstance needs no lock.
     */
    private static final ReportManager instance = new ReportManager();

    public static ReportManager getInstance() {
        return instance;
    }

    public void report(RequestParams.ReportInfo info) {
        JsonParams content = new JsonParams();
        content.put("songid", info.songId);
        content.put("songname", info.songName);
        content.put("artist", info.artist);
        content.put("pic", info.pic);
        content.put("userid", info.userId);
        content.put("username", info.userName);
        content.put("extra", info.extraData);
        content.put("time", String.valueOf(info.timestamp));
        EventReporter.report(EventReporter.buildEvent("3", content, "点歌", null));
    }
}
