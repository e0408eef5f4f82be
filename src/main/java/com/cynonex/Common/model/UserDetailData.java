package com.cynonex.Common.model;

/**
 * A member's page: profile, counts and the relation to the viewer, as the cloud's user detail
 * answer gives them (texts as sent; "0" in isMyFriend means already a friend).
 */
public class UserDetailData {
    public String userId = null;
    public String nickname = null;
    public String gender = null;
    public int age = 0;
    public String birthday = null;
    public String points = null;
    public String badgeCount = null;
    public String activityCount = null;
    public String friendCount = null;
    public String fansCount = null;
    public String recordCount = null;
    public String privateFlag = null;
    public String activities = null;
    public String experience = null;
    public String headPic = null;
    public String picUrlHead = null;
    public String isMyFriend = null;
    public String picCount = null;
    public String chatType = null;
    public String chatVersion = null;
    public String chatUserId = null;
    public String photoUrl = null;
    public String controlLevel = null;
    public String userName = null;
    public String location = null;
    public String avatarUrl = null;
    public String phoneNumber = null;
    /** The account has no password yet (made automatically or through an SNS account). */
    public boolean passwordUnset = false;
    /** The file ids of the user's medals. */
    public java.util.List<String> medalFileIds = null;
}
