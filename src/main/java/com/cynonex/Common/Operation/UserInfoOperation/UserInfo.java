package com.cynonex.Common.Operation.UserInfoOperation;

/**
 * Another user as the friend pages show them.
 */
public class UserInfo {
    public String id = null;
    public String name = null;
    public String headIconURL = null;
    public String gender = null;
    public String savatarURL = null;
    public String mavatarURL = null;
    public String lavatarURL = null;
    public String phoneno = null;
    public int points = 0;
    public String firstLoginFlag = null;
    public boolean isVip = false;
    /** The age as the pages show it (the user info answer has none). */
    public String age = null;
}
