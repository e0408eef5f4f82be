package com.cynonex.EvUIKit.view.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;

import com.cynonex.EvUIKit.LayoutHelper;
import com.cynonex.EvUIKit.Margins;

import java.lang.ref.WeakReference;

/**
 * A RelativeLayout that holds a WebView, placed by alignment flags and margins (so subclasses can
 * put bars around it). Links open inside the view; back goes back in its history first.
 */
public class EvWebView extends RelativeLayout {

    /** A chrome client that follows the page's loading progress. */
    public static class ProgressClientBase extends WebChromeClient {
        protected WeakReference<EvWebView> ownerRef;

        public ProgressClientBase(EvWebView owner) {
            this.ownerRef = new WeakReference<EvWebView>(owner);
        }
    }

    /** A chrome client with no progress or title handling. */
    public static class PlainClientBase extends WebChromeClient {
        protected WeakReference<EvWebView> ownerRef;

        public PlainClientBase(EvWebView owner) {
            this.ownerRef = new WeakReference<EvWebView>(owner);
        }
    }

    private WebView webView;
    private int internalAlign = 0;
    private Margins internalMargin = Margins.ZERO;

    public EvWebView(Context context) {
        super(context);
        init(context);
    }

    public EvWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public EvWebView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    private void init(Context context) {
        webView = new WebView(context);
        webView.setWebViewClient(new WebViewClient());
        webView.setWebChromeClient(createProgressClient());
        addView(webView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    /** The chrome client in use; subclasses give their own. */
    protected ProgressClientBase createProgressClient() {
        return new ProgressClientBase(this);
    }

    /** A chrome client without progress, for subclasses that show none. */
    protected PlainClientBase createPlainClient() {
        return new PlainClientBase(this);
    }

    public WebView getWebView() {
        return webView;
    }

    public void setWebViewInternalAlign(int align) {
        this.internalAlign = align;
        applyInternalLayout();
    }

    public void setWebViewInternalMargin(Margins margin) {
        this.internalMargin = null == margin ? Margins.ZERO : margin;
        applyInternalLayout();
    }

    private void applyInternalLayout() {
        if (null == webView) {
            return;
        }
        LayoutParams p = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        LayoutHelper.applyAlignment(internalAlign, p);
        p.setMargins(internalMargin.left, internalMargin.top, internalMargin.right, internalMargin.bottom);
        webView.setLayoutParams(p);
    }

    public void loadUrl(String url) {
        webView.loadUrl(url);
    }

    /** Back: goes back in the history when it can (true), else leaves it to the page (false). */
    public boolean onBackEvent() {
        if (null != webView && webView.canGoBack()) {
            webView.goBack();
            return true;
        }
        return false;
    }

    /** Other keys: not handled here. */
    public boolean onKeyEvent() {
        return false;
    }

    /** Stops and frees the web view; the view is unusable afterwards. */
    public void release() {
        if (null != webView) {
            webView.stopLoading();
            removeView(webView);
            webView.destroy();
            webView = null;
        }
    }

    public void goBack() {
        webView.goBack();
    }

    public void goForward() {
        webView.goForward();
    }

    public void reload() {
        webView.reload();
    }

    public void stopLoading() {
        webView.stopLoading();
    }

    public int getProgress() {
        return webView.getProgress();
    }

    public boolean canGoBack() {
        return webView.canGoBack();
    }

    public boolean canGoForward() {
        return webView.canGoForward();
    }

    public String getUrl() {
        return webView.getUrl();
    }
}
