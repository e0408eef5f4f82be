/*
 * Contract for decoding a raw datagram's header into a UDPPacket, implemented by
 * HotMoveHeaderParser.
 */
package com.cynonex.EvSDK.EvSDKNetImpl.Net.mstb.net.protocol;

public abstract interface IParseHeader {
	
	public boolean parseHeader(byte[] data, int len,UDPPacket udpPacket);
}
