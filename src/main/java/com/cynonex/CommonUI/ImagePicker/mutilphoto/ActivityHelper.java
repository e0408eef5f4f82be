package com.cynonex.CommonUI.ImagePicker.mutilphoto;

import android.app.Activity;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

/**
 * Keeps one picker open at a time: registering an activity finishes an earlier one of the same
 * class that is still open.
 */
public final class ActivityHelper {

    private static final Map<Class<?>, WeakReference<Activity>> open =
            new HashMap<Class<?>, WeakReference<Activity>>();

    private ActivityHelper() {
    }

    public static void register(Activity activity) {
        WeakReference<Activity> old = open.put(activity.getClass(), new WeakReference<Activity>(activity));
        Activity previous = null == old ? null : old.get();
        if (null != previous && previous != activity && !previous.isFinishing()) {
            previous.finish();
        }
    }
}
