/*
 * Turns each broadcast it receives into one of three states, read from the active network, and
 * passes that state straight to the listener on the receiving thread.
 */
package com.evtalix.downloadmanager.net;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.evtalix.downloadmanager.bridge.NetworkStateListener;

/** On each network or Wi-Fi change, tells the listener the state: -1 no network, 0 mobile, 1 Wi-Fi. */
public class NetworkChangeReceiver extends BroadcastReceiver {
    private final NetworkStateListener listener;

    public NetworkChangeReceiver(NetworkStateListener listener) {
        this.listener = listener;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing ConnectivityManager is handled like no active network and reports -1.
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        int state;
        if (info == null || !info.isConnected()) {
            state = -1;
        } else {
            // Any connected type other than Wi-Fi, Ethernet included, reports 0.
            state = info.getType() == ConnectivityManager.TYPE_WIFI ? 1 : 0;
        }
        listener.onNetworkStateChanged(state);
    }
}
