package com.cynonex.EvSDK.data.User;

/**
 * 用户关联的SNS类型
 * 
 */
public enum EvSDKUserSNSType
{
    /**
     * Declared first, so its ordinal is 0; reordering shifts every later ordinal.
     */
    Invalid,

    // 新浪微博
    SinaWeibo,
    // QQ
    QQ,
    // QQ空间
    QZONE,
    // 短信
    SMS,
    // KME Cloud
    KmeCloud,
    // 微信
    WeChat,
    // 微信朋友圈
    WeChatMoment,
}
