package com.evtalix.downloadmanager.bridge;

/** Told by {@link com.evtalix.downloadmanager.net.NetworkChangeReceiver}: -1 no network, 0 mobile, 1 Wi-Fi. */
public interface NetworkStateListener {
    void onNetworkStateChanged(int state);
}
