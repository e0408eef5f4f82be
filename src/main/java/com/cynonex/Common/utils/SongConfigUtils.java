package com.cynonex.Common.utils;

/**
 * The song library flags: the phone supports the full song library, the cloud's "1"/"0" flags,
 * and whether failed song requests are reported.
 */
public class SongConfigUtils {
    private static boolean reportEnabled = true;

    /** Sent as supportfullsongdb: this phone shows the box's full song library. */
    public static String getSupportFullSongDb() {
        return "1";
    }

    /** True only for "1". */
    public static boolean isFlagSet(String flag) {
        return "1".equals(flag);
    }

    public static boolean isReportEnabled() {
        return reportEnabled;
    }
}
