/*
 * Shows a web page in a WebView and turns download links that the page navigates to into new
 * tasks. onCreate sets up the WebView and loads the address from the "url" intent extra. It also
 * hands the user and chip ids and the WebView to the NewTaskView panel. PageLoadClient checks each
 * page start, and for a download link it fills and shows that panel and copies the link to the
 * clipboard. ProgressChromeClient drives the progress bar, page scripts reach onJsMessage through
 * JsBridge, and a NetworkChangeReceiver reports connectivity to onNetworkStateChanged between
 * onResume and onPause.
 */
package com.evtalix.downloadmanager.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.evtalix.downloadmanager.R;
import com.evtalix.downloadmanager.bridge.JsBridge;
import com.evtalix.downloadmanager.bridge.NetworkStateListener;
import com.evtalix.downloadmanager.net.JsMessageListener;
import com.evtalix.downloadmanager.net.NetworkChangeReceiver;
import com.evtalix.downloadmanager.util.ValidationUtil;
import com.evtalix.downloadmanager.views.NewTaskView;

import org.json.JSONException;
import org.json.JSONObject;

public class SearchResoucesActivity extends Activity implements JsMessageListener, NetworkStateListener {
    private static String INDEX_URL = "file:///android_asset/index.html";
    /**
     * Address from the "url" intent extra, kept so that a RELOAD_WEBVIEW message can load the same
     * page again.
     */
    public String url;
    public WebView webView;
    private ProgressBar progressBar;
    private NewTaskView taskView;
    private String userId;
    private String chipId;
    private long timeoutMillis = 2000;
    private Button backButton;
    private Button closeButton;
    /**
     * Registered only while resumed: onResume creates and registers a fresh instance, and onPause
     * unregisters it and clears the field.
     */
    private NetworkChangeReceiver receiver;

    /**
     * "LOG" writes the message's "log" string to the debug log and "RELOAD_WEBVIEW" reloads the
     * start address; other types are ignored. A "LOG" message without a "log" string throws
     * JSONException, which is caught and printed.
     */
    @Override
    public void onJsMessage(String msgType, JSONObject msgValue) {
        try {
            switch (msgType) {
                case "LOG":
                    Log.d("onReceiveJSMsg", msgValue.getString("log"));
                    break;
                case "RELOAD_WEBVIEW":
                    webView.loadUrl(url);
                    break;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Only -1 reaches the user, as a long toast; 0 and 1 are only logged, and any other code is
     * ignored.
     */
    @Override
    public void onNetworkStateChanged(int stateCode) {
        switch (stateCode) {
            case -1:
                Log.d("network_state_change", stateCode + "");
                Toast.makeText(SearchResoucesActivity.this, "当前无网络，请检查设置", Toast.LENGTH_LONG).show();
                break;
            case 0:
                Log.d("network_state_change", stateCode + "");
                break;
            case 1:
                Log.d("network_state_change", stateCode + "");
                break;
        }
    }

    /**
     * Back steps through the WebView's history first and closes the activity only when no earlier
     * page remains.
     */
    @Override
    public void onBackPressed() {
        if(webView.canGoBack()) {
            webView.goBack();
        }
        else {
            finish();
        }
    }

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This instance is not registered; onResume replaces it with a new one before registering.
        receiver = new NetworkChangeReceiver(this);
        setContentView(R.layout.activity_search_resouces);
        this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        this.webView = (WebView) findViewById(R.id.main_webView);
        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setAllowContentAccess(true);
        webSettings.setAllowFileAccess(true);
        // From API 16, pages loaded from file URLs may not read other file URLs or content from
        // other origins.
        if(Build.VERSION.SDK_INT>= Build.VERSION_CODES.JELLY_BEAN) {
            webSettings.setAllowFileAccessFromFileURLs(false);
            webSettings.setAllowUniversalAccessFromFileURLs(false);
        }
        // From API 21, HTTPS pages may load HTTP sub-resources.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
        }
        webSettings.setGeolocationEnabled(true);
        webSettings.setDomStorageEnabled(true);

        webView.setWebViewClient(new PageLoadClient());
        webView.setWebChromeClient(new ProgressChromeClient());
        // Exposes JsBridge to page scripts as the global "android" object; it reports back through
        // this activity's JsMessageListener method.
        webView.addJavascriptInterface(new JsBridge(this), "android");
        this.url = getIntent().getStringExtra("url");
        webView.loadUrl(this.url);
        // Pans the window instead of resizing it when the keyboard opens, and keeps the keyboard
        // hidden at start.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN | WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

        backButton = (Button) findViewById(R.id.back);
        backButton.setBackgroundColor(Color.argb(0, 0, 0, 0));
        backButton.setTextColor(Color.WHITE);
        backButton.setTextSize(16);
        // Same behaviour as the system back key.
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(webView.canGoBack()) {
                    webView.goBack();
                }
                else {
                    finish();
                }
            }
        });

        closeButton = (Button) findViewById(R.id.close);
        closeButton.setBackgroundColor(Color.argb(0, 0, 0, 0));
        closeButton.setTextColor(Color.WHITE);
        closeButton.setTextSize(16);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        // The ids come from the launching intent and are handed to the panel, which sends them
        // with its create and query requests.
        this.userId = getIntent().getStringExtra("user_id");
        this.chipId = getIntent().getStringExtra("chip_id");
        this.taskView = (NewTaskView)findViewById(R.id.taskView);
        this.taskView.setIds(this.userId, this.chipId);
        // The panel needs the WebView so that a created task can call the page's
        // onNewDownloadFileSuccess() function.
        this.taskView.setWebView(this.webView);
        // Read by ProgressChromeClient on every progress update.
        this.progressBar = (ProgressBar) findViewById(R.id.webViewProgressBar);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Undoes the registration made in onResume; the field is rebuilt on the next resume.
        unregisterReceiver(receiver);
        receiver = null;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Listens for Wi-Fi state and connectivity broadcasts only while the activity is in the
        // foreground.
        this.receiver = new NetworkChangeReceiver(this);
        IntentFilter filter = new IntentFilter();
        filter.addAction("android.net.wifi.STATE_CHANGE");
        filter.addAction("android.net.wifi.WIFI_STATE_CHANGED");
        filter.addAction("android.net.conn.CONNECTIVITY_CHANGE");
        registerReceiver(this.receiver, filter);
    }

    private class PageLoadClient extends WebViewClient {
        @Override
        public void onPageFinished(WebView view, String url) {
            Log.d("onPageFinished", url);
            super.onPageFinished(view, url);
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            Log.d("onPageStarted", url);
            // Setting the URL fires the panel's text watcher, which chooses parse or download mode
            // from the address.
            if(ValidationUtil.isDownloadLink(url)) {
                taskView.setUrl(url);
                taskView.setVisibility(View.VISIBLE);
                ClipboardManager cm = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
                cm.setPrimaryClip(ClipData.newPlainText("download", url));
                Toast.makeText(getApplicationContext(), "已复制链接", Toast.LENGTH_SHORT).show();
            }
            // The navigation itself is not stopped; the page still loads after the panel opens.
            super.onPageStarted(view, url, favicon);
        }

        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            super.onReceivedError(view, request, error);
            Log.d("onReceivedError", error.toString());
        }

        @Override
        public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
            super.onReceivedHttpError(view, request, errorResponse);
            Log.d("onReceivedHttpError", errorResponse.toString());
        }

        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
            Log.d("onReceivedSslError", error.toString());
            // Any certificate error cancels that load instead of proceeding.
            handler.cancel();
        }
    }

    /**
     * Mirrors page load progress, from 0 to 100, in the progress bar.
     */
    private class ProgressChromeClient extends WebChromeClient {
        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            super.onProgressChanged(view, newProgress);
            // At 100 the bar is hidden and reset to 0 so that the next load starts from an empty
            // bar.
            if(newProgress >= 100) {
                progressBar.setVisibility(View.GONE);
                progressBar.setProgress(0);
            }
            else {
                progressBar.setVisibility(View.VISIBLE);
                progressBar.setProgress(newProgress);
            }
        }

        @Override
        public void onReceivedTitle(final WebView view, final String title) {
            super.onReceivedTitle(view, title);
            Log.d("onReceivedTitle", title);
        }
    }
}
