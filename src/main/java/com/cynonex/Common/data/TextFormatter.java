package com.cynonex.Common.data;

/**
 * Texts shown for the cloud's codes.
 */
public class TextFormatter {

    /** The gender code ("0" male, "1" female) as shown; anything else is unknown. */
    public static String format(String gender) {
        if ("0".equals(gender)) {
            return "男";
        } else if ("1".equals(gender)) {
            return "女";
        }
        return "未知";
    }
}
