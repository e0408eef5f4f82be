package com.cynonex.EvSDK.data.User;

/**
 * 用户性别
 * 
 */
public enum EvSDKUserGender
{
    // 无效
    Invalid,

    // 男
    Male,

    // 女
    Female,

    // 未知
    UnKnown,
}
