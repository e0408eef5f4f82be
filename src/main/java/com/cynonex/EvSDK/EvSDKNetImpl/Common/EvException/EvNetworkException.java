/*
 * Marks a protocol error, named "networkException" for configuration lookup.
 */
package com.cynonex.EvSDK.EvSDKNetImpl.Common.EvException;

/**
 * 协议异常
 *
 */
public class EvNetworkException extends EvExceptionAbstract {
    public EvNetworkException() {
        mExceptionName = "networkException";
    }
}
