/*
 * Stateless static helpers that map user gender and social-network type between enum values and
 * their numeric string codes. Each mapping has a forward and a reverse method, so the same codes
 * are used in both directions. Values without a code become UnKnown or Invalid when read, and null
 * or "2" when written.
 */
package com.cynonex.EvSDK.operation.common;

import com.cynonex.EvSDK.data.User.EvSDKUserGender;
import com.cynonex.EvSDK.data.User.EvSDKUserSNSType;

public class EvSDKUserUtil {

    /**
     * Only "0" gives Male and "1" gives Female. Null, "abc" or "7" all leave g at its default 2
     * and give UnKnown.
     */
    public static EvSDKUserGender getGenderToEnum(String gender){
        int g = 2;
        try {
            // Integer.valueOf throws NumberFormatException on null or non-numeric text. The catch
            // swallows it, so g keeps 2.
            g = Integer.valueOf(gender);
        } catch (Exception e) {
            // 如果转换有异常，则性别默认为未知
        }
        if(g == 0) {
            return EvSDKUserGender.Male;
        } else if(g == 1) {
            return EvSDKUserGender.Female;
        } else
            return EvSDKUserGender.UnKnown;
    }

    public static String getGenderToString(EvSDKUserGender gender) {
        if(gender == null) {
            return null;
        } else {
            switch(gender) {
                case Male:
                    return "0";
                case Female:
                    return "1";
                // Invalid has no code and yields null, like a null argument. UnKnown and any other
                // constant fall to the default and give "2".
                case Invalid:
                    return null;
                default:
                    return "2";
            }
        }
    }


    /**
     * Known codes are 0 and 4 through 9. Any other int, such as 1, 2, 3 or 10, matches no case and
     * returns the initial Invalid.
     */
    public static EvSDKUserSNSType getUserSNSTypeToEnum(int snsType) {
        EvSDKUserSNSType type = EvSDKUserSNSType.Invalid;

        switch(snsType) {
            case 4:
                type = EvSDKUserSNSType.QZONE;
                break;
            case 5:
                type = EvSDKUserSNSType.WeChat;
                break;
            case 6:
                type = EvSDKUserSNSType.SMS;
                break;
            case 7:
                type = EvSDKUserSNSType.KmeCloud;
                break;
            case 8:
                type = EvSDKUserSNSType.QQ;
                break;
            case 9:
                type = EvSDKUserSNSType.WeChatMoment;
                break;
            case 0:
                type = EvSDKUserSNSType.SinaWeibo;
                break;
            case -1:
                type = EvSDKUserSNSType.Invalid;
        }

        return type;
    }

    /**
     * Returns the code as a string despite the method's name. The cases mirror
     * getUserSNSTypeToEnum, so 8 maps to QQ and QQ maps back to "8". Constants without a case,
     * such as Invalid, leave t null.
     */
    public static String getUserSNSTypeToInt(EvSDKUserSNSType type) {
        if (type == null) {
            return null;
        }
        String t = null;
        switch(type) {
            case QQ:
                t = "8";
                break;
            case QZONE:
                t = "4";
                break;
            case SMS:
                t = "6";
                break;
            case KmeCloud:
                t = "7";
                break;
            case WeChat:
                t = "5";
                break;
            case WeChatMoment:
                t = "9";
                break;
            case SinaWeibo:
                t = "0";
                break;
        }

        return t;
    }
}
