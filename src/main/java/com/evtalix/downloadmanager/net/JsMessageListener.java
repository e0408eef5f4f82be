package com.evtalix.downloadmanager.net;

import org.json.JSONObject;

/** A page's message through {@link com.evtalix.downloadmanager.bridge.JsBridge}: its action and its data. */
public interface JsMessageListener {
    void onJsMessage(String action, JSONObject data);
}
