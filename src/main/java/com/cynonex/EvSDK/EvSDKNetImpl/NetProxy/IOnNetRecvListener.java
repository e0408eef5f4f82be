/*
 * Callback through which EvNetProxy delivers a finished or failed EvNetPacket.
 */
package com.cynonex.EvSDK.EvSDKNetImpl.NetProxy;

public interface IOnNetRecvListener {
    public void onRecv(EvNetPacket packet);
}
