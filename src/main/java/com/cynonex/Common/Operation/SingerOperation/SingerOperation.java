/*
 * Base type for singer requests, plus a lazily created shared instance that defaults to the online
 * implementation; setInstance can install another, such as the offline one.
 */
package com.cynonex.Common.Operation.SingerOperation;

import com.cynonex.Common.Operation.SingerOperation.SingerOnlineDB.SingerOnlineOperation;
import com.cynonex.EvUtils.EvSDKRequest;

public class SingerOperation extends EvSDKRequest {
	private static SingerOperation instance;
	/** 获取单例 */
	public static SingerOperation getInstance() {
		if (instance == null) {
			instance = new SingerOnlineOperation();
		}
		return instance;
	}

	/** 设置单例 */
	public static void setInstance(SingerOperation instance) {
		SingerOperation.instance = instance;
	}
}
