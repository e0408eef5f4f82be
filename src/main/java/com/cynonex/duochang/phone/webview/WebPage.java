package com.cynonex.duochang.phone.webview;

import com.cynonex.Common.server.host.ServerHost;
import com.cynonex.CommonUI.view.BasePage;
import com.cynonex.duochang.phone.bind.BindStateUtil;
import com.cynonex.duochang.phone.utils.ListCallbacks;
import com.cynonex.duochang.phone.utils.MessageCenter;

/**
 * The page of the home screen's web tabs (5 and 11): the web front end at the address of the
 * setting ServerHost.getWebUrl(), which works the app through MobileObject. While in front it
 * takes the app's answers (WebViewBridge). Back goes back in the page's history first. The tab-5
 * page listens for message 241 (its tab tapped again, or the user changed) and shows the front
 * end's start page again.
 */
public class WebPage extends BasePage {

    static final String TAG = "WebPage";
    public static final int MSG_SHOW_START = 241;

    private CustomWebView webView = null;

    private final ListCallbacks.ActionListener actionListener = new ListCallbacks.ActionListener() {
        @Override
        public void onAction(String tag, int action) {
            if (action == MSG_SHOW_START && webView != null) {
                webView.loadUrl(ServerHost.getWebUrl());
            }
        }
    };

    @Override
    protected void onCreate(PageEnterParams params) {
        super.onCreate(params);
        setTitleBarVisible(false);
        webView = new CustomWebView(getContext());
        // The page's script calls the app through MobileObject.
        webView.getWebView().addJavascriptInterface(new MobileObject(webView), CustomWebView.JS_NAME);
        setContentView(webView);
        webView.loadUrl(ServerHost.getWebUrl());
        if (getTabIndex() == 5) {
            MessageCenter.getInstance().register(TAG, actionListener);
        }
    }

    @Override
    protected void onResume(PageResumeParam param) {
        super.onResume(param);
        WebViewBridge.getInstance().setWebView(webView);
        if (BindStateUtil.isRefreshFlag()) {
            BindStateUtil.setRefreshFlag(false);
            webView.reload();
        }
    }

    @Override
    protected boolean onBackPressed() {
        return webView.onBackEvent();
    }

    @Override
    protected void onDestroy() {
        if (getTabIndex() == 5) {
            MessageCenter.getInstance().unregister(TAG);
        }
        WebViewBridge.getInstance().clearWebView(webView);
        webView.release();
        super.onDestroy();
    }

    /** The web view the page shows. */
    public CustomWebView getWebView() {
        return webView;
    }
}
