package com.cynonex.EvSDK.data.User;

/**
 * 用户关联的SNS信息
 * 
 */
public class EvSDKUserSNSInfo
{
    /**
     * SNS类型
     */
    public EvSDKUserSNSType snsType;

    /**
     * 是否连接
     */
    public boolean snsConnected;
}
