package com.cynonex.Common.room.bind;

/**
 * The room's bind code, shown by the box and typed or scanned on the phone. Its first character gives the format:
 * '0' 12 letters or digits, '1' 14 digits, '2' 20 letters or digits, '3' 22 digits. The venue's company code
 * follows at [1,4) ('0'), [1,6) ('1', '2') or [3,8) ('3'); in the 20- and 22-character codes the box's LAN address
 * comes after it, four parts of three digits. Spaces (the input's dividers) are not part of the code.
 */
public final class BindCodeValidator
{
    private static final int[] LENGTHS = {12, 14, 20, 22};
    private static final boolean[] NUMERIC = {false, true, false, true};
    private static final int[] COMPANY_START = {1, 1, 1, 3};
    private static final int[] COMPANY_END = {4, 6, 6, 8};

    private BindCodeValidator()
    {
    }

    /** The format of a code, also of one being typed (0 to 3), or -1 when no format starts so. */
    public static int getFormatType(String code)
    {
        String c = strip(code);
        if (c.isEmpty() || c.charAt(0) < '0' || c.charAt(0) > '3')
        {
            return -1;
        }
        return c.charAt(0) - '0';
    }

    public static boolean isValid(String code)
    {
        int type = getFormatType(code);
        String c = strip(code);
        if (type < 0 || c.length() != LENGTHS[type])
        {
            return false;
        }
        for (char ch : c.toCharArray())
        {
            if (!(ch >= '0' && ch <= '9') && (NUMERIC[type] || !Character.isLetter(ch) || ch > 'z'))
            {
                return false;
            }
        }
        return true;
    }

    /** The venue's company code in a valid code, else null. */
    public static String getCompanyCode(String code)
    {
        if (!isValid(code))
        {
            return null;
        }
        int type = getFormatType(code);
        return strip(code).substring(COMPANY_START[type], COMPANY_END[type]);
    }

    /** The box's LAN address that a valid 20- or 22-character code carries, else null. */
    public static String getBoxAddress(String code)
    {
        int type = getFormatType(code);
        if (!isValid(code) || type < 2)
        {
            return null;
        }
        String c = strip(code);
        StringBuilder address = new StringBuilder();
        for (int i = 0, start = COMPANY_END[type]; i < 4; i++, start += 3)
        {
            String part = c.substring(start, start + 3);
            if (!part.matches("\\d{3}") || Integer.parseInt(part) > 255)
            {
                return null;
            }
            address.append(i == 0 ? "" : ".").append(Integer.parseInt(part));
        }
        return address.toString();
    }

    /** The code without its dividers. */
    static String strip(String code)
    {
        return code == null ? "" : code.replace(" ", "");
    }
}
