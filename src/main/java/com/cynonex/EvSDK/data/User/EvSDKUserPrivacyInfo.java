package com.cynonex.EvSDK.data.User;

/**
 * 用户隐私信息
 * 
 */
public class EvSDKUserPrivacyInfo
{
    /**
     * 隐私ID
     */
    public String privacyId;

    /**
     * 隐私名称
     */
    public String privacyName;

    /**
     * 隐私状态
     */
    public boolean privacyValue;
}
