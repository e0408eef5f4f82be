package com.cynonex.duochang;

import android.app.Application;

import com.cynonex.EvUtils.ContextHolder;

/**
 * Holds the running Application, and hands its context to ContextHolder.
 */
public final class AppHolder
{
    private static Application sApplication;

    private AppHolder()
    {
    }

    public static void init(Application application)
    {
        sApplication = application;
        ContextHolder.init(application);
    }

    public static Application get()
    {
        return sApplication;
    }
}
