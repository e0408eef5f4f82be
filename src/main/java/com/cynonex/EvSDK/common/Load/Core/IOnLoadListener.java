/*
 * Single-method callback through which load engines hand over BaseLoadResult updates.
 */
package com.cynonex.EvSDK.common.Load.Core;

/**
 * 异步下载的回调接口
 */
public interface IOnLoadListener {
	public void onLoad(BaseLoadResult result);
}
