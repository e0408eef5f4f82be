package com.cynonex.Common.share;

/**
 * An SNS account as its platform describes it.
 */
public class SnsAccount {

    /** The signed-in user of an SNS platform. */
    public static class SnsUserInfo {
        /** The user's id on the platform. */
        public String uid = null;
        public String nickName = null;
        /** "m", "f" or null. */
        public String gender = null;
        /** The avatar's address, or null. */
        public String url = null;
    }
}
