/*
 * Base parser whose three hooks all return false, so a receive thread using it unchanged queues
 * every packet and marks none as parsed; subclasses override the hooks.
 */
package com.cynonex.EvSDK.EvSDKNetImpl.Net.mstb.net.udp;

import android.content.ContentResolver;

import com.cynonex.EvSDK.EvSDKNetImpl.Net.mstb.net.protocol.IParseHeader;

import java.util.HashMap;

public class UDPDataParser
{
	public ContentResolver mResolver = null;
	public IParseHeader mParseHeader = null;
	
	/**
	 * Handlers keyed by an integer; this class neither fills nor reads the map.
	 */
	protected HashMap<Integer,IProcessUDPData> mProcessMap = new HashMap<Integer,IProcessUDPData>();
	
	public UDPDataParser(ContentResolver resolver)
	{
		mResolver = resolver;
	}
	
	protected boolean PreParse(int nSessionID, int nMsgID, byte[] data, int length, Object[] extra)
	{
		return false;
	}

	protected boolean Parse(int nSessionID, int nMsgID, byte[] data, int length, Object[] extra)
	{
		return false;
	}

	protected boolean PostParse(int nSessionID, int nMsgID, int protocolType, byte[] data, int length, Object[] extra)
	{
		return false;
	}
}
