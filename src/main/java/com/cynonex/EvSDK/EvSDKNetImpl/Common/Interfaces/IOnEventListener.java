/*
 * Single-argument event callback that receives only the event source object.
 */
package com.cynonex.EvSDK.EvSDKNetImpl.Common.Interfaces;

public interface IOnEventListener {
    void onEvent(Object eventSource);
}
