package com.evtalix.downloadmanager.bridge;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.webkit.JavascriptInterface;

import com.evtalix.downloadmanager.net.JsMessageListener;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The object the pages call as {@code android}: {@code android.postMessage(action, JSON.stringify(data))}.
 * WebView calls it on its own thread; the message reaches the listener on the main thread.
 */
public class JsBridge {
    private final JsMessageListener listener;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public JsBridge(JsMessageListener listener) {
        this.listener = listener;
    }

    @JavascriptInterface
    public void postMessage(final String action, String data) {
        final JSONObject json;
        try {
            json = data == null || data.isEmpty() ? new JSONObject() : new JSONObject(data);
        } catch (JSONException e) {
            Log.e("JsBridge", action + ": " + e);
            return;
        }
        mainHandler.post(() -> listener.onJsMessage(action, json));
    }
}
