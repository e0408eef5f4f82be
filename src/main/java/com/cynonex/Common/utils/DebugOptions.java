package com.cynonex.Common.utils;

/**
 * Debug switches, set once at start from the build's test flag.
 */
public final class DebugOptions
{
    public static boolean debugLoggingEnabled = false;
    public static boolean netLogEnabled = false;
    public static boolean netDebugShowEnabled = false;
    public static boolean browseLoggingEnabled = false;
    public static boolean testSingerEnabled = false;

    private DebugOptions()
    {
    }
}
