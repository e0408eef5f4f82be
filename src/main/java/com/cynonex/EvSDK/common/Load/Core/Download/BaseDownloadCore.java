/*
 * Base for download engines: subclasses supply an asynchronous download that reports to a listener
 * list and a synchronous one that returns a string, and they read per-instance timeouts kept here.
 */
package com.cynonex.EvSDK.common.Load.Core.Download;

import com.cynonex.EvSDK.common.Load.Core.IOnLoadListener;

import java.util.ArrayList;

/**
 * 下载核心抽象类
 */
public abstract class BaseDownloadCore {
	private static final String TAG = "BaseDownloadCore";

	/**
	 * Both timeouts default to 8000; the setters accept any int without checks.
	 */
	private int mConnectTimeout = 8000;
	private int mReadTimeout = 8000;

	/**
	 * 异步下载方法
	 */
	public abstract boolean download(BaseDownloadParam downloadParam,
			ArrayList<IOnLoadListener> listeners);

	/**
	 * 同步下载方法
	 */
	public abstract String downloadSync(BaseDownloadParam downloadParam);

	protected int getConnectTimeout() {
		return mConnectTimeout;
	}

	protected int getReadTimeout() {
		return mReadTimeout;
	}

	protected void setConnectTimeout(int timeout) {
		mConnectTimeout = timeout;
	}

	protected void setReadTimeout(int timeout) {
		mReadTimeout = timeout;
	}
}
