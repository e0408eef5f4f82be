package com.cynonex.duochang.crash;

import android.content.Context;

import com.cynonex.Common.utils.PathUtils;
import com.cynonex.EvUtils.Logger;

import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Writes an uncaught exception's stack trace to crash/crash-&lt;time&gt;.txt under the storage root,
 * then hands the exception on to the handler that was there before.
 */
public final class CrashHandler implements Thread.UncaughtExceptionHandler
{
    private static final String TAG = "CrashHandler";
    private static CrashHandler sInstance;

    private final Thread.UncaughtExceptionHandler previous;

    private CrashHandler(Thread.UncaughtExceptionHandler previous)
    {
        this.previous = previous;
    }

    public static synchronized void init(Context context)
    {
        if (sInstance == null)
        {
            sInstance = new CrashHandler(Thread.getDefaultUncaughtExceptionHandler());
            Thread.setDefaultUncaughtExceptionHandler(sInstance);
        }
    }

    @Override
    public void uncaughtException(Thread thread, Throwable e)
    {
        try
        {
            File dir = new File(PathUtils.getRootPath(), "crash");
            if (dir.isDirectory() || dir.mkdirs())
            {
                String time = new SimpleDateFormat("yyyyMMdd-HHmmss", Locale.US).format(new Date());
                PrintWriter out = new PrintWriter(new FileWriter(new File(dir, "crash-" + time + ".txt")));
                out.println("thread: " + thread.getName());
                e.printStackTrace(out);
                out.close();
            }
        }
        catch (Exception writeFailed)
        {
            Logger.error(TAG, "crash log not written", writeFailed);
        }
        if (previous != null)
        {
            previous.uncaughtException(thread, e);
        }
    }
}
