package com.cynonex.Common.utils;

import android.content.Context;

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

    /** The text with the error code in brackets, e.g. "提交失败(000320)"; the text alone without a code. */
    public static String appendErrorCode(String text, String errorCode)
    {
        return isEmpty(errorCode) ? text : text + "(" + errorCode + ")";
    }

    /** The string resource with the error detail appended as appendErrorCode does. */
    public static String getErrorMessage(Context context, int resId, String detail)
    {
        return appendErrorCode(context.getString(resId), detail);
    }

    /** A mainland mobile number: 11 digits starting with 1. */
    public static boolean isPhoneNumber(String s)
    {
        return s != null && s.matches("1\\d{10}");
    }

    /** The number in s, or 0 when s is not a number. */
    public static int toInt(String s)
    {
        try
        {
            return Integer.parseInt(s.trim());
        }
        catch (Exception e)
        {
            return 0;
        }
    }

    public static String formatNumber(int number)
    {
        return String.valueOf(number);
    }

    /** Printable ASCII only. */
    public static boolean isAsciiText(String s)
    {
        return s != null && s.matches("[\\x20-\\x7e]*");
    }

    /** A full-width form (U+FF00 to U+FFEF), such as full-width punctuation. */
    public static boolean isFullWidthChar(char c)
    {
        return c >= 0xFF00 && c <= 0xFFEF;
    }

    /** A CJK ideograph, extension A included, or CJK punctuation. */
    public static boolean isExtendedHanChar(char c)
    {
        return (c >= 0x3400 && c <= 0x9FFF) || (c >= 0x3000 && c <= 0x303F);
    }

    /** Half of a surrogate pair, as emoji are. */
    public static boolean isCarrierEmoji(char c)
    {
        return Character.isSurrogate(c);
    }

    /** Only common Chinese characters (U+4E00 to U+9FA5). */
    public static boolean isChinese(String s)
    {
        return s != null && s.matches("[\\u4e00-\\u9fa5]+");
    }

    public static boolean isLetter(char c)
    {
        return (c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z');
    }

    public static boolean isDigit(char c)
    {
        return c >= '0' && c <= '9';
    }

    public static boolean isUnderline(char c)
    {
        return c == '_';
    }
}
