package com.cynonex.duochang.phone.webview.manager;

import org.json.JSONObject;

/**
 * What the web page handed the app for a screen it opens: the song (songName, singerName) of the
 * photo MV that the photo picker starts (LocalPhotoManager.setPhotoParams keeps it here).
 */
public class WebDataManager {

    private static WebDataManager instance = null;
    private JSONObject songInfo = new JSONObject();

    public static synchronized WebDataManager getInstance() {
        if (instance == null) {
            instance = new WebDataManager();
        }
        return instance;
    }

    public JSONObject getSongInfo() {
        return songInfo;
    }

    public void setSongInfo(JSONObject songInfo) {
        this.songInfo = songInfo == null ? new JSONObject() : songInfo;
    }
}
