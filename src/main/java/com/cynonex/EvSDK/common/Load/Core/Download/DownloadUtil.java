/*
 * Static download helpers: a storage check, URL encoding that keeps a URL's structure readable, a
 * content-length probe on a fresh connection, and lenient integer parsing.
 */
package com.cynonex.EvSDK.common.Load.Core.Download;

import android.util.Log;

import com.cynonex.EvSDK.common.EvPathUtils;

import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;

public class DownloadUtil {

	private static final String TAG = "DownloadUtil";

	public static final int BUFFER_SIZE = 32768;

	/**
	 * 检查目录是否存在
	 */
	public static boolean checkStorageDir() {
		return EvPathUtils.getSDCardDir() != null;
	}

	/**
	 * 获取编码后的url
	 */
	public static String getEncodedUrl(String url) {
		String encodedUrl = url;
		if (encodedUrl != null && encodedUrl.length() != 0) {
			try {
				encodedUrl = URLEncoder.encode(encodedUrl, "UTF-8");
				encodedUrl = encodedUrl.replaceAll("\\+", "%20");
				encodedUrl = encodedUrl.replaceAll("%3A", ":");
				encodedUrl = encodedUrl.replaceAll("%2F", "/");
				// 保留查询分隔符，已有的%XX转义不再二次编码
				encodedUrl = encodedUrl.replaceAll("%3F", "?");
				encodedUrl = encodedUrl.replaceAll("%3D", "=");
				encodedUrl = encodedUrl.replaceAll("%26", "&");
				// Runs last so an existing escape stays literal: "%26" in the input encodes to
				// "%2526" and ends as "%26"; run before the & restore, it would become a real &.
				encodedUrl = encodedUrl.replaceAll("%25([0-9A-Fa-f]{2})", "%$1");

			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		}
		return encodedUrl;
	}

	/**
	 * 获取编码后的url
	 */
	public static String getEncodedUrl(String url, boolean encodeEnable) {
		if (encodeEnable) {
			url = getEncodedUrl(url);
		}

		return url;
	}

	/**
	 * 根据地址获取文件大小
	 */
	public static long getFileSizeWithUrl(String url) {
		return getFileSizeWithUrl(url, true);
	}

	/**
	 * 根据地址获取文件大小
	 */
	public static long getFileSizeWithUrl(String url, boolean encodedEnable) {
		long ret = 0;

		try {
			String encodedUrl = getEncodedUrl(url, encodedEnable);
			URL fileUrl = new URL(encodedUrl);
			URLConnection locol = fileUrl.openConnection();
			// getContentLength gives -1 when the length is unknown, and that -1 is returned as is;
			// any exception returns 0 instead.
			ret = locol.getContentLength();
			Log.v(TAG, "length=" + ret + ",file="
					+ locol.getURL().toString());
			if (locol instanceof HttpURLConnection) {
				((HttpURLConnection) locol).disconnect();
			}
		} catch (MalformedURLException e) {
			e.printStackTrace();
			ret = 0;
		} catch (Exception e) {
			e.printStackTrace();
			ret = 0;
		}

		return ret;
	}

	/**
	 * 获取字符串对应的整数，无法解析时返回-5
	 */
	public static int getIntegerFromString(String str) {
		// -5 comes back for null, empty or unparsable text, so a genuine -5 cannot be told apart
		// from a failure.
		int ret = -5;
		if (str != null && str.length() > 0) {
			try {
				ret = Integer.valueOf(str);
			} catch (Exception e) {
			}
		}

		return ret;
	}
}
