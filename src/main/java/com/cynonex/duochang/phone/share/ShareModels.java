package com.cynonex.duochang.phone.share;

/**
 * What is shared.
 */
public class ShareModels {

    public static class ShareContent {
        /** The song as the web page describes it: a JSON object (songid, songname, singername, score…). */
        public String songData = null;
    }
}
