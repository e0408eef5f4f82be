package com.cynonex.duochang.phone.webview;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.view.Gravity;
import android.view.View;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.cynonex.EvUIKit.view.widget.EvWebView;
import com.cynonex.duochang.phone.R;

import org.json.JSONObject;

/**
 * The web view of the home screen's web tabs: script and page storage on, a hint over the page
 * while it loads or when it could not be opened, and calls into the page's script (callJs) for
 * the answers the app gives it.
 */
public class CustomWebView extends EvWebView {

    /** The name under which the page's script finds the app's bridge (MobileObject). */
    public static final String JS_NAME = "mobile";

    private final TextView hintView;
    private boolean failed = false;

    @SuppressLint("SetJavaScriptEnabled")
    public CustomWebView(Context context) {
        super(context);
        WebSettings settings = getWebView().getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);

        hintView = new TextView(context);
        hintView.setGravity(Gravity.CENTER);
        hintView.setTextColor(0xFF888888);
        hintView.setTextSize(16);
        addView(hintView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        getWebView().setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                failed = false;
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                if (request.isForMainFrame()) {
                    failed = true;
                    showHint(R.string.home_web_failed);
                }
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                if (!failed) {
                    hintView.setVisibility(View.GONE);
                }
            }
        });
    }

    private void showHint(int textRes) {
        hintView.setText(textRes);
        hintView.setVisibility(View.VISIBLE);
    }

    @Override
    public void loadUrl(String url) {
        showHint(R.string.home_web_loading);
        super.loadUrl(url);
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
