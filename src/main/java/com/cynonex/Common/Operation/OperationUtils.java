package com.cynonex.Common.Operation;

/**
 * Helpers for the operations' parameter matching.
 */
public class OperationUtils {

    private static volatile boolean sOnline = true;
    private static volatile boolean sCacheEnabled = true;

    /** Sets whether the operations go online and whether they may answer from their caches. */
    public static void init(boolean online, boolean cacheEnabled) {
        sOnline = online;
        sCacheEnabled = cacheEnabled;
    }

    /** Null-safe equality; two nulls are equal. */
    public static boolean isEqual(Object a, Object b) {
        return a == null ? b == null : a.equals(b);
    }
}
