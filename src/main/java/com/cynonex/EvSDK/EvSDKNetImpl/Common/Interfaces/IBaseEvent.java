/*
 * Callback contract that receives both the sender and the event source object.
 */
package com.cynonex.EvSDK.EvSDKNetImpl.Common.Interfaces;

public interface IBaseEvent {
    void onEvent(Object sender, Object eventSource);
}
