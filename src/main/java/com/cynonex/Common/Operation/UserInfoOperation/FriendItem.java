package com.cynonex.Common.Operation.UserInfoOperation;

/**
 * A friend request or a recommended friend, with the texts the cloud gives ("1" = set).
 */
public class FriendItem {
    public String id = null;
    public String content = null;
    public String isNew = null;
    public String isAdd = null;
    public String source = null;
    /** "0" marks a row that only shows a text (content) in a list of users. */
    public String from = null;
}
