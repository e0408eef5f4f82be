package com.evtalix.downloadmanager.util;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

/** Shows a toast from any thread (the page's bridge and the task callbacks call it). */
public class ToastUtil {
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    public static void show(final Context context, final String message, final int duration) {
        MAIN.post(() -> Toast.makeText(context, message, duration).show());
    }
}
