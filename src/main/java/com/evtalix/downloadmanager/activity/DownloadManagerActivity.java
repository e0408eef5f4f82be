/*
 * Hosts a WebView that shows a bundled asset page and handles the messages that page sends through
 * a JavaScript bridge object named android. onCreate reads the user, chip and device values from
 * the launching Intent and applies WebView settings. It stores those values as cookies and as
 * query parameters on the page URL, and then loads the page. onJsMessage dispatches on an action
 * string to log, show a toast, open a search screen, save or return a list held in
 * SharedPreferences, show the task view, set a shared config flag, or close the activity. A
 * network broadcast receiver is registered in onResume and unregistered in onPause, and network
 * state codes arrive through onNetworkStateChanged.
 */
package com.evtalix.downloadmanager.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.http.SslError;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.evtalix.downloadmanager.R;
import com.evtalix.downloadmanager.bridge.JsBridge;
import com.evtalix.downloadmanager.bridge.NetworkStateListener;
import com.evtalix.downloadmanager.net.JsMessageListener;
import com.evtalix.downloadmanager.net.NetworkChangeReceiver;
import com.evtalix.downloadmanager.util.AppConfig;
import com.evtalix.downloadmanager.util.ToastUtil;
import com.evtalix.downloadmanager.views.NewTaskView;

import org.json.JSONException;
import org.json.JSONObject;

public class DownloadManagerActivity extends Activity implements JsMessageListener, NetworkStateListener {
    /**
     * Page loaded at startup. It is also the URL the startup cookies are set for, so those cookies
     * apply to this page.
     */
    private static String downloadManagerUrl = "file://" + "/android_asset/DownloadManager/index.html";
    private static String errorPageUrl = "file://" + "/android_asset/Error/index.html";

    public WebView webView;
    public String currentUrl;

    /**
     * Both are read from the launching Intent in onCreate and passed on to the search activity and
     * the task view.
     */
    private String userId;
    private String chipId;

    private NewTaskView taskView;
    private NetworkChangeReceiver networkReceiver;

    /**
     * Any key missing from data raises JSONException, which the outer catch turns into a printed
     * stack trace, so a malformed message never reaches the page. Branches that touch views are
     * posted with runOnUiThread so they run on the UI thread whatever thread delivers the message.
     */
    @Override
    public void onJsMessage(String action, JSONObject data) {
        try {
            String log;

            switch (action) {
                case "LOG":
                    log = data.getString("log");
                    Log.d("onReceiveJSMsg", log);
                    break;

                case "INFO":
                    ToastUtil.show(this, data.getString("info"), Toast.LENGTH_SHORT);
                    break;

                case "SEARCH":
                    String url = data.getString("url");
                    Log.d("搜资源", "url = " + url);

                    // The search screen receives the page's URL plus both ids, so it works with
                    // the same identity as this activity.
                    Intent searchIntent = new Intent(this, SearchResoucesActivity.class);
                    searchIntent.putExtra("url", url);
                    searchIntent.putExtra("user_id", userId);
                    searchIntent.putExtra("chip_id", chipId);
                    startActivity(searchIntent);
                    break;

                case "SAVE_CREATING_LIST":
                    try {
                        // The list text is stored unchanged under key list in the private
                        // CreatingList file, and commit writes it synchronously. Any failure here
                        // is only logged, so the switch still reaches break.
                        SharedPreferences sharedPreferences = this.getSharedPreferences("CreatingList", this.MODE_PRIVATE);
                        SharedPreferences.Editor editor = sharedPreferences.edit();
                        editor.putString("list", data.getString("list"));
                        editor.commit();

                        Log.d("saveCreatingList", data.getString("list"));
                    } catch (Exception e) {
                        Log.e("saveCreatingList", e.toString());
                    }

                    break;

                case "GET_CREATING_LIST":
                    SharedPreferences sharedPreferences = this.getSharedPreferences("CreatingList", this.MODE_PRIVATE);
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Falls back to an empty JSON array when nothing has been saved, so
                            // the page always receives a list.
                            String list = sharedPreferences.getString("list", "[]");
                            Log.d("setCreatingList", list);
                            // JSONObject.quote turns the text into an escaped, quoted string
                            // literal, so the list arrives as a string argument. For example, the
                            // saved text [1] produces the call setCreatingList("[1]").
                            String script = "setCreatingList(" + JSONObject.quote(list) + ")";
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                                webView.evaluateJavascript(script, null);
                            } else {
                                // Before KitKat there is no evaluateJavascript, so the script is
                                // sent as a javascript: URL. There a bare % would be read as a
                                // percent escape, which is why it becomes %25.
                                webView.loadUrl("javascript:" + script.replace("%", "%25"));
                            }
                        }
                    });
                    break;

                case "NEW_TASK":
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            taskView.setVisibility(View.VISIBLE);
                        }
                    });
                    break;

                case "RESIZE":
                    // AppConfig.resized is a static field, so the flag is shared across the app
                    // rather than held per activity.
                    AppConfig.resized = data.getBoolean("resized");
                    break;

                case "EXIT":
                    finish();
                    break;

                default:
                    break;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onNetworkStateChanged(int netMobile) {
        // Only -1 shows a toast telling the user there is no network, while 1 and 0 are just
        // logged. Any other value is ignored.
        switch (netMobile) {
            case 1:
                Log.d("network_state_change", netMobile + "");
                break;

            case 0:
                Log.d("network_state_change", netMobile + "");
                break;

            case -1:
                Log.d("network_state_change", netMobile + "");
                Toast.makeText(DownloadManagerActivity.this, "当前无网络，请检查设置", Toast.LENGTH_LONG).show();
                break;
        }
    }

    private class PageWebViewClient extends WebViewClient {
        public PageWebViewClient() {

        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            Log.d("onPageStarted", url);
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

        /**
         * Cancelling the handler stops the load of any resource whose certificate fails, instead
         * of proceeding.
         */
        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
            Log.d("onReceivedSslError", error.toString());
            handler.cancel();
        }
    }

    private class TitleChromeClient extends WebChromeClient {
        public TitleChromeClient() {

        }

        @Override
        public void onReceivedTitle(WebView view, String title) {
            super.onReceivedTitle(view, title);
            Log.d("onReceivedTitle", title);
        }
    }

    /**
     * Values are joined as given, with no encoding. For example, ids a, b and c give
     * index.html?DEVICE_ID=a&DEVICE_NAME=b&USER_ID=c.
     */
    public String buildUrl(String deviceId, String deviceName, String userId) {
        return downloadManagerUrl + "?" + "DEVICE_ID=" + deviceId + "&DEVICE_NAME=" + deviceName + "&USER_ID=" + userId;
    }

    @Override
    public void onBackPressed() {
        // Back steps through the WebView's history first, and closes the activity only when there
        // is nothing left to go back to.
        if (webView.canGoBack()) {
            webView.goBack();
        } else {
            finish();
        }
    }

    private long retryDelay = 2000;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        networkReceiver = new NetworkChangeReceiver(this);
        setContentView(R.layout.activity_download_manager);

        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        webView = findViewById(R.id.webView);
        taskView = findViewById(R.id.taskView);

        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setAllowContentAccess(true);
        settings.setAllowFileAccess(true);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            settings.setAllowFileAccessFromFileURLs(true);
            settings.setAllowUniversalAccessFromFileURLs(true);
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Lets https pages load http subresources.
            settings.setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
        }

        settings.setGeolocationEnabled(true);
        settings.setDomStorageEnabled(true);
        webView.setBackgroundColor(Color.TRANSPARENT);

        userId = getIntent().getStringExtra("user_id");
        chipId = getIntent().getStringExtra("chip_id");
        String deviceName = getIntent().getStringExtra("device_name");

        // Before Lollipop, CookieSyncManager must be created before getInstance is called further
        // down, or that call fails.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            CookieSyncManager.createInstance(this);
        }

        CookieManager instance = CookieManager.getInstance();
        instance.setAcceptCookie(true);
        // Existing cookies are cleared first, so the page sees only the three identity cookies set
        // below. sync then flushes them.
        instance.removeSessionCookie();
        instance.removeAllCookie();
        // DEVICE_ID is filled from chipId, matching the query string built below, which also
        // passes chipId as the device id.
        instance.setCookie(downloadManagerUrl, String.format("%s=%s", "DEVICE_ID", chipId));
        instance.setCookie(downloadManagerUrl, String.format("%s=%s", "DEVICE_NAME", deviceName));
        instance.setCookie(downloadManagerUrl, String.format("%s=%s", "USER_ID", userId));
        CookieSyncManager.getInstance().sync();

        webView.setWebViewClient(new PageWebViewClient());
        webView.setWebChromeClient(new TitleChromeClient());
        // Page scripts reach the bridge as window.android, and the bridge reports messages back to
        // onJsMessage through this listener.
        webView.addJavascriptInterface(new JsBridge((JsMessageListener) this), "android");

        // 初始化第一次浏览页面
        currentUrl = buildUrl(chipId, deviceName, userId);
        webView.loadUrl(currentUrl);
        Log.i(this.getClass().getSimpleName(), currentUrl);

        // Pans the window so a focused input stays visible above the keyboard, and keeps the
        // keyboard hidden when the activity opens.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN | WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

        // The task view gets the same ids and the WebView that the page runs in.
        taskView.setIds(userId, chipId);
        taskView.setWebView(webView);
        AppConfig.init(this);

        webView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // Returning false leaves the long click unconsumed, so the WebView's default
                // long-press handling still runs.
                return false;
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Releases the WebView's resources once the activity itself is torn down.
        webView.destroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Unregistering here balances the registration in onResume, so the receiver listens only
        // while the activity is in the foreground.
        unregisterReceiver(networkReceiver);
        networkReceiver = null;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // A fresh receiver is registered on each resume for Wi-Fi state and connectivity
        // broadcasts.
        networkReceiver = new NetworkChangeReceiver(this);
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
        intentFilter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
        intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        registerReceiver(networkReceiver, intentFilter);
    }
}
