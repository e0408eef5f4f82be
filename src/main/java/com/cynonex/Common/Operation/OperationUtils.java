package com.cynonex.Common.Operation;

/**
 * Helpers for the operations' parameter matching.
 */
public class OperationUtils {

    /** Null-safe equality; two nulls are equal. */
    public static boolean isEqual(Object a, Object b) {
        return a == null ? b == null : a.equals(b);
    }
}
