package com.cynonex.Common.utils;

/**
 * String helpers shared by every layer.
 */
public final class StringUtils
{
    private StringUtils()
    {
    }

    /** True for null and "". */
    public static boolean isEmpty(String s)
    {
        return s == null || s.length() == 0;
    }

    /** Null-safe equality; two nulls are equal. */
    public static boolean isEqual(String a, String b, boolean ignoreCase)
    {
        if (a == null || b == null)
        {
            return a == b;
        }
        return ignoreCase ? a.equalsIgnoreCase(b) : a.equals(b);
    }
}
