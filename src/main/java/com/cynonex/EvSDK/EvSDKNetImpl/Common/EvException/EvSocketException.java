/*
 * Marks a socket error, named "socketException" for configuration lookup.
 */
package com.cynonex.EvSDK.EvSDKNetImpl.Common.EvException;

/**
 * socket异常
 *
 */
public class EvSocketException extends EvExceptionAbstract {
    public EvSocketException() {
        mExceptionName = "socketException";
    }
}
