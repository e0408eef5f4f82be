/*
 * Wraps a main-looper Handler and one Runnable. start drops any pending run and posts a new one
 * after the delay. Each run reposts itself for the interval before calling the callback with the
 * last param, so calling stop from inside the callback ends the repeats. Callbacks run on the main
 * thread whatever thread called start.
 */
package com.cynonex.EvUtils;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a callback on the main thread after a delay, then again every interval (0: once).
 * Starting it again restarts the wait.
 */
public class DelayedTask {

    public interface Callback {
        void onExecute(DelayedTask task, Object param);
    }

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Callback callback;
    private final long delay;
    private final long interval;
    private Object param = null;

    private final Runnable runner = new Runnable() {
        @Override
        public void run() {
            // Reposting first keeps the period steady and lets the callback cancel it; an interval
            // of 0 or less means a single run.
            if (interval > 0) {
                handler.postDelayed(this, interval);
            }
            callback.onExecute(DelayedTask.this, param);
        }
    };

    public DelayedTask(Callback callback, long delay, long interval) {
        this.callback = callback;
        this.delay = delay;
        this.interval = interval;
    }

    public void start() {
        start(null);
    }

    public void start(Object param) {
        this.param = param;
        handler.removeCallbacks(runner);
        handler.postDelayed(runner, delay);
    }

    public void stop() {
        handler.removeCallbacks(runner);
    }
}
