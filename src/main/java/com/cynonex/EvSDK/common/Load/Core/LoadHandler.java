/*
 * Handler subclass that passes every message to the base Handler unchanged.
 */
package com.cynonex.EvSDK.common.Load.Core;

import android.os.Handler;
import android.os.Message;

/**
 * 自定义Handler
 */
public class LoadHandler extends Handler {
	@Override
	public void handleMessage(Message msg) {
		super.handleMessage(msg);
	}
}
