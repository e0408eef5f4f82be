package com.cynonex.duochang.phone.webview.manager;

import com.cynonex.Common.data.json.JsRecord;
import com.cynonex.Common.model.SongInfo;
import com.cynonex.duochang.phone.webview.WebViewBridge;
import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

/**
 * What the web managers share: their answers go to the web page in front as a named result
 * (WebViewBridge.sendResult, the page's onNativeResult(name, json)), named after the bridge call
 * or the page that asked. A list is {"errorcode":"0","total":n,"startpos":s,"r":[…]}, a failure
 * {"errorcode":code,"errormessage":text}.
 */
public class BaseManager {

    protected static final Gson GSON = new Gson();

    protected void sendList(String name, int total, int startPos, List<?> items) {
        JsonObject json = new JsonObject();
        json.addProperty("errorcode", "0");
        json.addProperty("total", total);
        json.addProperty("startpos", startPos);
        json.add("r", GSON.toJsonTree(items));
        WebViewBridge.getInstance().sendResult(name, json.toString());
    }

    protected void sendError(String name, int errorCode, String errorMessage) {
        JsonObject json = new JsonObject();
        json.addProperty("errorcode", String.valueOf(errorCode));
        json.addProperty("errormessage", errorMessage == null ? "" : errorMessage);
        WebViewBridge.getInstance().sendResult(name, json.toString());
    }

    /** Songs as the page reads them (JsRecord: id, songname, singername, kp, flow_id…). */
    protected static List<JsRecord> toRecords(List<SongInfo> songs) {
        List<JsRecord> records = new ArrayList<JsRecord>();
        if (songs == null) {
            return records;
        }
        for (SongInfo song : songs) {
            JsRecord r = new JsRecord();
            r.id = song.songId;
            r.songname = song.songName;
            r.singername = song.singerName;
            r.kp = song.kp;
            r.flow_id = song.flowId;
            r.scores = song.scores;
            r.sharecode = song.shareCode;
            r.type = song.type;
            records.add(r);
        }
        return records;
    }

    /** A number the page passed as text; the fallback when it is none. */
    protected static int toInt(String text, int fallback) {
        try {
            return Integer.parseInt(text.trim());
        } catch (Exception e) {
            return fallback;
        }
    }
}
