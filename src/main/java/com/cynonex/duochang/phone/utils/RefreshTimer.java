package com.cynonex.duochang.phone.utils;

import android.os.Handler;
import android.os.Looper;

import com.cynonex.EvSDK.EvSDKNetImpl.Common.Interfaces.IOnEventListener;

/**
 * Refreshes a list while it shows: the listener is called every interval (on the main thread)
 * until stopped; restart begins the interval again, so a refresh just made by hand is not
 * followed at once by the timer's.
 */
public class RefreshTimer {

    private static final long INTERVAL_MS = 30000;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private IOnEventListener listener = null;

    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            handler.postDelayed(this, INTERVAL_MS);
            if (null != listener) {
                listener.onEvent(null);
            }
        }
    };

    public void start(IOnEventListener listener) {
        this.listener = listener;
        restart();
    }

    public void restart() {
        handler.removeCallbacks(tick);
        if (null != listener) {
            handler.postDelayed(tick, INTERVAL_MS);
        }
    }

    public void stop() {
        handler.removeCallbacks(tick);
        listener = null;
    }
}
