package com.cynonex.duochang.phone.webview;

/**
 * The web front end's own toast, for what the app tells the user while the web page is in front:
 * type "success", "error" or "loading", shown for duration ms (WebViewBridge.showToast).
 */
public class ToastHelper {

    private static ToastHelper instance = null;

    public static synchronized ToastHelper getInstance() {
        if (instance == null) {
            instance = new ToastHelper();
        }
        return instance;
    }

    public void show(String type, String message, int duration) {
        WebViewBridge.getInstance().showToast(type, message, duration);
    }
}
