package com.cynonex.EvSDK.EvSDKNetImpl.Common.EvException;

/**
 * 异常抽象类
 *
 */
public abstract class EvExceptionAbstract {

    /**
     * 异常的名字String类型 （唯一标识）
     */
    public String mExceptionName;

    /**
     * 异常信息的描述
     */
    public String mMsg;
}
