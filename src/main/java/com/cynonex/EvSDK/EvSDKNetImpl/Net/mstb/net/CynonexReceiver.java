/*
 * Declares a broadcast receiver whose onReceive ignores every intent it is given.
 */
package com.cynonex.EvSDK.EvSDKNetImpl.Net.mstb.net;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class CynonexReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
	}

}
