/*
 * Extends the controllable web view with its own Chrome client and WebView client, supplied
 * through the base class's factory methods. The Chrome client asks the user in a dialog before
 * granting a page's geolocation request. It also passes each page title to an optional listener
 * before the base handling. The view client sends SSL errors to an optional listener in place of
 * the base handling, and it opens tel: and mailto: links in a system activity instead of loading
 * them. Both listeners are plain fields that the inner clients read at callback time, so they can
 * be set or replaced at any point.
 */
package com.cynonex.CommonUI.view;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.net.http.SslError;
import android.util.AttributeSet;
import android.webkit.GeolocationPermissions;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;

import com.cynonex.Common.utils.StringUtils;
import com.cynonex.EvUIKit.view.widget.EvWebView;
import com.cynonex.EvUIKit.view.widget.EvWebViewWithCtrl;
import com.cynonex.EvUtils.Logger;

import java.lang.ref.WeakReference;

public class AppWebView extends EvWebViewWithCtrl {

	/**
	 * 获取到webview标题listener
	 */
	public static interface WebTitleListener {
		public void onTitleReceived(String title);
	}

	/**
	 * 处理ssl错误listener
	 */
	public static interface SslErrorListener {
		public void onSslError(WebView view, final SslErrorHandler handler,
				SslError error);
	}

	/**
	 * Both listeners stay null until their setters are called. The clients check them on each
	 * callback, so a null listener simply falls back to base behaviour.
	 */
	private AppWebView.WebTitleListener titleListener = null;
	private AppWebView.SslErrorListener sslErrorListener = null;

	public AppWebView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public AppWebView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public AppWebView(Context context) {
		super(context);
	}

/**
 * 设置ssl错误处理listener
 */
	public void setOnReceiveSslErrorListener(AppWebView.SslErrorListener listener) {
		sslErrorListener = listener;
	}

	/**
	 * 设置获取到webview title 的listener
	 */
	public void setOnReceiveWebTitleListener(AppWebView.WebTitleListener listener) {
		titleListener = listener;
	}

/**
 * 获取应用chromeclient，重写获取到webview标题的回调
 */
	@Override
	protected EvWebView.EvWebChromeClient createWebChromeClient() {
		return new AppWebChromeClient(this);
	}

	/**
	 * 获取应用webviewclient，重写ssl错误处理
	 */
	@Override
	protected EvWebView.EvWebViewClient createWebViewClient() {
		return new AppWebViewClient(this);
	}

	/**
	 * 自定义chromeclient
	 */
	protected class AppWebChromeClient extends EvWebViewWithCtrl.CtrlWebChromeClient {
		

		
		public AppWebChromeClient(EvWebView webView) {
			super(webView);

		}

		@Override
		public void onGeolocationPermissionsShowPrompt(String origin,
				GeolocationPermissions.Callback callback) {
			final String requestOrigin = origin;
			final GeolocationPermissions.Callback requestCallback = callback;
			Context context = AppWebView.this.getContext();
			// A dialog needs a live Activity window. Without one, the request is denied at once so
			// the page still gets an answer.
			if (!(context instanceof Activity) || ((Activity) context).isFinishing()) {
				requestCallback.invoke(requestOrigin, false, false);
				return;
			}
			// OK grants and Cancel or a back-press dismissal denies. Each answer passes retain as
			// false, so the choice is not remembered and the prompt returns on the next request.
			new AlertDialog.Builder(context)
					.setMessage(requestOrigin + " 请求获取您的位置信息")
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							requestCallback.invoke(requestOrigin, true, false);
						}
					})
					.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							requestCallback.invoke(requestOrigin, false, false);
						}
					})
					.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							requestCallback.invoke(requestOrigin, false, false);
						}
					})
					.show();
		}
		
		@Override
		public void onReceivedTitle(WebView view, String title) {
			// The listener runs before the base class handles the title.
			if(titleListener != null) {
				titleListener.onTitleReceived(title);
			}
			super.onReceivedTitle(view, title);
		}
	}

	/**
	 * 自定义WebViewClient
	 */
	protected class AppWebViewClient extends EvWebViewWithCtrl.CtrlWebViewClient {
		/**
		 * Captured once from the web view at construction and used to start the dial or mail
		 * activity.
		 */
		private WeakReference<Context> contextRef = null;
		
		public AppWebViewClient(EvWebView webView) {
			super(webView);
			contextRef = new WeakReference<Context>(webView.getContext());
		}

		@Override
		public void onReceivedSslError(WebView view,
				final SslErrorHandler handler, SslError error) {
			// When a listener is set, the base handling is skipped entirely. The listener then
			// owns the handler and must call proceed or cancel on it, or the load stays paused.
			if(sslErrorListener != null) {
				sslErrorListener.onSslError(view, handler, error);
			}else {
				super.onReceivedSslError(view, handler, error);
			}
		}
		
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			
			// A null or empty URL goes straight to the base class.
			if(StringUtils.isEmpty(url)) {
				
				return super.shouldOverrideUrlLoading(view, url);
			}
			
			// The prefix match is case-sensitive, so "TEL:123" is passed to the base class while
			// "tel:123" opens the dialer.
			if(url.startsWith("tel:") || url.startsWith("mailto:")) {
				Logger.debug("AppWebView", "call activity with :" + url);
				
				Intent intent = new Intent(
						Intent.ACTION_VIEW,
						Uri.parse(url));
				try {
					contextRef.get().startActivity(intent);
				} catch (ActivityNotFoundException e) {
					Logger.debug("AppWebView", "no activity to handle :" + url);
				}
				// Returns true even when no activity accepted the intent, so the web view never
				// tries to load these schemes itself.
				return true;
			}
			
			return super.shouldOverrideUrlLoading(view, url);
		}
	}

}
