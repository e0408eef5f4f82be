/*
 * Public settings for one download; by default URL encoding and progress reporting are on, and
 * deletion on failure is off.
 */
package com.cynonex.EvSDK.common.Load.Core.Download;

import com.cynonex.EvSDK.common.Load.Core.IOnLoadListener;

/**
 * 下载参数实体
 */
public class BaseDownloadParam {
	public String url = null;
	public String localPath = null;
	public IOnLoadListener listener = null;
	public boolean encodeUrlEnable = true;
	public boolean deleteIfFailEnable = false;
	public boolean withProgress = true;
	public Object exParam = null;
}
