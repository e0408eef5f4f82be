package com.cynonex.duochang.phone.push;

import android.app.Activity;

import java.lang.ref.WeakReference;

/**
 * Knows the screen that shows pushed notices: the home screen attaches itself while it lives.
 */
public class PushManager {

    private static PushManager instance = null;
    private WeakReference<Activity> activityRef = new WeakReference<Activity>(null);

    public static synchronized PushManager getInstance() {
        if (instance == null) {
            instance = new PushManager();
        }
        return instance;
    }

    public void attach(WeakReference<? extends Activity> activity) {
        activityRef = new WeakReference<Activity>(activity.get());
    }

    public void detach() {
        activityRef = new WeakReference<Activity>(null);
    }
}
