package com.cynonex.EvSDK.EvSDKNetImpl.Common.Interfaces;

/**
 * 网络状态改变监听
 */
public interface INetworkChange {

}
