package com.cynonex.EvSDK.data.User;

/**
 * 用户关联的SNS第三方信息
 * 
 */
public class EvSDKUserSNSAccessInfo
{
    /**
     * SNS类型
     */
    public EvSDKUserSNSType snsType;

    /**
     * SNS App ID
     */
    public String snsAppId;

    /**
     * SNS App Key
     */
    public String snsAppKey;

    /**
     * SNS 用户ID
     */
    public String snsUserId;

    /**
     * SNS 用户Access Token
     */
    public String snsAccessToken;

    /**
     * SNS 用户昵称
     */
    public String snsNickName;
}
