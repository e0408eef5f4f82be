package com.cynonex.EvSDK.data.User;

/**
 * 用户详情
 * 
 */
public class EvSDKUserDetailInfo
{
    /**
     * 用户信息
     */
    public final EvSDKUserInfo userInfo = new EvSDKUserInfo();

    /**
     * 用户手机号
     */
    public String userPhoneNumber;

    /**
     * 大头像URL
     */
    public String userAvatarURLLarge;

    /**
     * 小头像URL
     */
    public String userAvatarURLSmall;

    /**
     * 正常头像URL
     */
    public String userAvatarURLNormal;

    /**
     * 生日
     */
    public String userBirthday;

}
