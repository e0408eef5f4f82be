package com.cynonex.duochang.phone.utils;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.cynonex.EvUtils.Logger;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Hands actions between screens that do not hold each other: a listener registers under a tag
 * (usually its class's simple name), and a message whose obj is that tag reaches it as
 * onAction(tag, what). A message without a tag reaches every listener. Listeners are called on
 * the main thread.
 */
public class MessageCenter {

    private static final String TAG = "MessageCenter";
    private static MessageCenter instance = null;

    private final Map<String, ListCallbacks.ActionListener> listeners =
            new LinkedHashMap<String, ListCallbacks.ActionListener>();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public static synchronized MessageCenter getInstance() {
        if (instance == null) {
            instance = new MessageCenter();
        }
        return instance;
    }

    /** The listener takes the place of any registered under the same tag. */
    public synchronized void register(String tag, ListCallbacks.ActionListener listener) {
        listeners.put(tag, listener);
    }

    public synchronized void unregister(String tag) {
        listeners.remove(tag);
    }

    /** Delivers msg.what to the listener under the tag msg.obj, or to all when obj is null. */
    public void sendMessage(final Message msg) {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            final int what = msg.what;
            final Object obj = msg.obj;
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    deliver(what, obj);
                }
            });
            return;
        }
        deliver(msg.what, msg.obj);
    }

    private void deliver(int what, Object obj) {
        Map<String, ListCallbacks.ActionListener> targets;
        synchronized (this) {
            targets = new LinkedHashMap<String, ListCallbacks.ActionListener>(listeners);
        }
        boolean delivered = false;
        for (Map.Entry<String, ListCallbacks.ActionListener> e : targets.entrySet()) {
            if (obj == null || e.getKey().equals(obj)) {
                e.getValue().onAction(e.getKey(), what);
                delivered = true;
            }
        }
        if (!delivered) {
            Logger.debug(TAG, "no listener for " + obj + ", action " + what);
        }
    }
}
