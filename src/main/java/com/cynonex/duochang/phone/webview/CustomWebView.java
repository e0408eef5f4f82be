package com.cynonex.duochang.phone.webview;

import android.annotation.SuppressLint;
import android.content.Context;
import android.webkit.WebSettings;

import com.cynonex.EvUIKit.view.widget.EvWebView;

import org.json.JSONObject;

/**
 * The web view of the home screen's web tabs: script and page storage on, and calls into the
 * page's script (callJs) for the answers the app gives it.
 */
public class CustomWebView extends EvWebView {

    /** The name under which the page's script finds the app's bridge (MobileObject). */
    public static final String JS_NAME = "mobile";

    @SuppressLint("SetJavaScriptEnabled")
    public CustomWebView(Context context) {
        super(context);
        WebSettings settings = getWebView().getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
    }

    /** Calls the page's script function with the arguments (text quoted, numbers and booleans as they are). */
    public void callJs(String function, Object... args) {
        StringBuilder script = new StringBuilder(function).append('(');
        for (int i = 0; i < args.length; i++) {
            if (i > 0) {
                script.append(',');
            }
            Object a = args[i];
            script.append(a instanceof Number || a instanceof Boolean ? String.valueOf(a)
                    : JSONObject.quote(a == null ? "" : a.toString()));
        }
        getWebView().evaluateJavascript(script.append(')').toString(), null);
    }
}
