/*
 * Lists the HotMove message IDs, each built by UDPPacket.SetID from a group number and a
 * sub-number. A request (_R) and its reply (_FB) share the group and differ only in the
 * sub-number.
 */
package com.cynonex.EvSDK.EvSDKNetImpl.Net.mstb.net.protocol;

public class HotMoveProtocolDef {

	public static final int SERVER_LIST_R = UDPPacket.SetID(9, 0);
	public static final int SERVER_LIST_FB = UDPPacket.SetID(9, 1);

	public static final int ROOM_LIST_R = UDPPacket.SetID(0x10, 0);
	public static final int ROOM_LIST_FB = UDPPacket.SetID(0x10, 1);
	
	public static final int STB_IDENTY_CHECK_R = UDPPacket.SetID(0x0F, 0);
	public static final int STB_IDENTY_CHECK_FB = UDPPacket.SetID(0x0F, 1);
	
	/**
	 * Sub-numbers 2 to 6 of group 0x0F cover the server auth check that HotMoveDataParser answers
	 * and the client auth exchange it records.
	 */
	public static final int SERVER2STB_AUTH_CHECK_R = UDPPacket.SetID(0x0F, 2);
	public static final int SERVER2STB_AUTH_CHECK_FB = UDPPacket.SetID(0x0F, 3);
	public static final int SERVER2STB_AUTH_CHECK_NOTICE = UDPPacket.SetID(0x0F, 4);
	public static final int STB_AUTH_R = UDPPacket.SetID(0x0F, 5);
	public static final int STB_AUTH_FB = UDPPacket.SetID(0x0F, 6);

	
	public static final int LRCSEARCH_R = UDPPacket.SetID(0x0D,0);
	public static final int LRCSEARCH_FB = UDPPacket.SetID(0x0D,1);
	public static final int LRCSEARCH_CONTENT_R = UDPPacket.SetID(0x0D,2);
	public static final int LRCSEARCH_CONTENT_FB = UDPPacket.SetID(0x0D,3);
	public static final int LRCSEARCH_PREVIEW_R = UDPPacket.SetID(0x0D,4);
	public static final int LRCSEARCH_PREVIEW_FB = UDPPacket.SetID(0x0D,5);
	
	
	/**
	 * Index 2 is the byte that ProcessStbAuth tests and getStbAuthPacket sets, although both use
	 * the literal 2.
	 */
	public static final int AUTH_BIT_POS = 2; //权限认证标志位位置
}
