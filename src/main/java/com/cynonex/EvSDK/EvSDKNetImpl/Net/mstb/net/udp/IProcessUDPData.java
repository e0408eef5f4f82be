/*
 * Declares a handler that receives a message body, its length and a listener, and returns a
 * boolean.
 */
package com.cynonex.EvSDK.EvSDKNetImpl.Net.mstb.net.udp;

import com.cynonex.EvSDK.EvSDKNetImpl.Net.mstb.net.INetEventListener;

public interface IProcessUDPData
{
	boolean Process(byte[] body, int length, INetEventListener listener);
}
