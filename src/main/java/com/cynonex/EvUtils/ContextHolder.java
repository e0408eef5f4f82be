package com.cynonex.EvUtils;

import android.content.Context;

/**
 * Holds the application Context for code that has none at hand. The Application sets it at start.
 */
public final class ContextHolder
{
    private static Context sContext;

    private ContextHolder()
    {
    }

    public static void init(Context context)
    {
        if (context != null)
        {
            sContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        }
    }

    public static Context getContext()
    {
        return sContext;
    }

    public static Context getAppContext()
    {
        return sContext;
    }

    public static Context get()
    {
        return sContext;
    }
}
