package com.cynonex.EvSDK.data.User;

/**
 * 用户信息
 * 
 */
public class EvSDKUserInfo
{
    /**
     * 用户ID
     */
    public String userId;

    /**
     * 用户名
     */
    public String userName;

    /**
     * 用户昵称
     */
    public String userNickName;

    /**
     * 用户头像URL
     */
    public String userAvatarURL;

    /**
     * 用户性别
     */
    public EvSDKUserGender userGender;

}
