package com.cynonex.duochang.phone.webview;

import com.cynonex.Common.room.bind.RoomBindContract;
import com.cynonex.Common.room.bind.RoomBindManager;
import com.cynonex.Common.utils.EvAppState;
import com.cynonex.EvUtils.Logger;

import org.json.JSONObject;

import java.lang.ref.WeakReference;

/**
 * The app's answers to the web front end: they go to the web page in front (WebPage hands it its
 * view) as calls to the page's script. Each room bind's end is told to the page (onBindResult);
 * a bind that waits for the user's authorisation asks the page for it (the result "bindAuth"
 * with the room's code).
 */
public class WebViewBridge {

    private static final String TAG = "WebViewBridge";
    private static WebViewBridge instance = null;
    private WeakReference<CustomWebView> webViewRef = new WeakReference<CustomWebView>(null);

    public static synchronized WebViewBridge getInstance() {
        if (instance == null) {
            instance = new WebViewBridge();
            RoomBindManager.getInstance().addListener(new RoomBindContract.RoomBindListener() {
                @Override
                public void onBindResult(RoomBindContract.RoomBindResult result, Object desc) {
                    if (result == RoomBindContract.RoomBindResult.RESULT_AUTH) {
                        instance.sendResult("bindAuth", "{\"roomid\":" + JSONObject.quote(String.valueOf(desc)) + "}");
                    } else {
                        instance.notifyBindResult();
                    }
                }
            });
        }
        return instance;
    }

    /** The web page that takes the answers from now on. */
    public void setWebView(CustomWebView webView) {
        webViewRef = new WeakReference<CustomWebView>(webView);
    }

    /** The web page is gone; answers are dropped until another one comes. */
    public void clearWebView(CustomWebView webView) {
        if (webViewRef.get() == webView) {
            webViewRef = new WeakReference<CustomWebView>(null);
        }
    }

    private void call(String function, Object... args) {
        CustomWebView webView = webViewRef.get();
        if (webView == null) {
            Logger.warn(TAG, "no web page for " + function);
            return;
        }
        webView.callJs(function, args);
    }

    /** The page's toast: type "success", "error" or "loading", shown for duration ms. */
    public void showToast(String type, String message, int duration) {
        call("showToast", type, message, duration);
    }

    /** A result for the page (the Facebook profile…), named, with its JSON text. */
    public void sendResult(String name, String json) {
        call("onNativeResult", name, json);
    }

    /** A bind from the scanner finished: the page learns whether the room is bound now. */
    public void notifyBindResult() {
        call("onBindResult", EvAppState.getInstance().getSession().isRoomBound());
    }

    /** A scanned QR code that the app does not handle itself: its type and URL-encoded address. */
    public void handleQrcode(int type, String encodedUrl) {
        call("handleQrcode", type, encodedUrl);
    }
}
