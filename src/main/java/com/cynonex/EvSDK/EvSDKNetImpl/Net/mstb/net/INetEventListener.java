/*
 * Declares a single callback that receives a numeric event id and an untyped parameter array. The
 * ids fall into three groups: packet send and receive and UDP events from 0x0 to 0x6, downloads at
 * 0x20 and 0x21, and authentication at 0x30.
 */
package com.cynonex.EvSDK.EvSDKNetImpl.Net.mstb.net;

public interface INetEventListener {
	
	public static int EV_EVENT_NET_PRE_SEND = 0x0;		///<发送报文前
	public static int EV_EVENT_NET_POST_SEND = 0x1;		///<发送报文后
	public static int EV_EVENT_NET_PRE_RECV = 0x2;		///<接收报文前
	public static int EV_EVENT_NET_POST_RECV = 0x3;		///<接收报文后
	public static int EV_EVENT_NET_RECV_URI = 0x4;		///<usi点歌时收到URI
	public static int EV_EVENT_NET_RECV_DATA = 0x5;		///<UDP收到data
	public static int EV_EVENT_NET_UPDATE_UI = 0x6;		///<UDP广播状态变化
	
	public static int EV_EVENT_DOWNLOAD_FILE = 0x20;	///<下载文件
	public static int EV_EVENT_DOWNLOAD_IMAGE = 0x21;	///<下载图片
	
	public static int EV_EVENT_AUTH_STATUS = 0x30;		///<认证状态
	
	/**
	 * The contents and element types of pEventParam depend on iEventId, and this interface does
	 * not fix what the returned boolean signals.
	 */
	public boolean onEvent(int iEventId, Object[] pEventParam);

}
