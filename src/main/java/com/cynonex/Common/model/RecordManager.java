/*
 * Wraps the RecordItem bean, a plain holder of one recording's data that callers fill and read
 * directly, with no behaviour of its own.
 */
package com.cynonex.Common.model;

/**
 * Holder of the recording bean.
 */
public class RecordManager {

    /** One of the user's recordings. */
    public static class RecordItem {
        public boolean isLocal = false;
        public String recordId = null;
        public String recordName = null;
        public String uploadTime = null;
        public String songName = null;
        public String singerName = null;
        public int recordTime = 0;
        public float recordScore = 0;
        public String songId = null;
        public boolean isMixed = false;
        public String companyName = null;
        /**
         * The only field that starts true: a new item counts as a public source until a caller
         * sets it false.
         */
        public boolean isSourcePublic = true;
        public String shareCodeId = null;
        public int recordType = 0;
        public String type = null;
        public String fileType = null;
        public String comment = null;
        public String praise = null;
        public String play = null;
        public String albumUrl = null;
        public String coverUrl = null;
        public boolean isPrivate = false;
    }
}
