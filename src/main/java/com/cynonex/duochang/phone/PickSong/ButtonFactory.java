package com.cynonex.duochang.phone.PickSong;

import android.content.Context;

import com.cynonex.Common.utils.StringUtils;

import java.util.Locale;
import java.util.UUID;

/**
 * What the song lists share: the queue button with its count, the rows' index texts and kind
 * labels, the kp of a plain order and the ids an order is sent with.
 */
public class ButtonFactory {

    /** The button that opens the room's queue, showing how many songs are ordered. */
    public static RightTextButton createStbButton(Context context) {
        return new RightTextButton(context);
    }

    /** A row's number, two digits at least: 1 is "01". */
    public static String getIndexText(int index) {
        return String.format(Locale.US, "%02d", index);
    }

    /** The kp of a plain order (the box decides the rest). */
    public static String getKp() {
        return "0";
    }

    /** The label of a song's kind (kp): scored songs (8, 10), songs the box fetches first (13, 14). */
    public static String getTypeLabel(String kp) {
        if ("8".equals(kp) || "10".equals(kp)) {
            return "评分";
        }
        if ("13".equals(kp) || "14".equals(kp)) {
            return "云端";
        }
        return "";
    }

    /** A new id for an order, so that its reports can be matched. */
    public static String newSpid() {
        return UUID.randomUUID().toString();
    }

    /** The singer as the logs name it; "0" is an order without score. */
    public static String toSingerLogText(String singer) {
        if ("0".equals(singer)) {
            return "不评分";
        }
        return StringUtils.isEmpty(singer) ? "" : singer;
    }
}
