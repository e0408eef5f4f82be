/*
 * Builds the outgoing datagram for one request and holds the fields that the send, receive and
 * parse threads read from a packet. packet() takes a session ID from a class-wide counter and
 * writes a fixed 20-byte header and the body into a PackageWriter. It then stores the result in
 * data and len. Received packets are filled by a header parser instead, and are routed through
 * parser, netEvent and the sync fields.
 */
package com.cynonex.EvSDK.EvSDKNetImpl.Net.mstb.net.protocol;

import com.cynonex.EvSDK.EvSDKNetImpl.Net.mstb.net.INetEventListener;
import com.cynonex.EvSDK.EvSDKNetImpl.Net.mstb.net.NetUtils;
import com.cynonex.EvSDK.EvSDKNetImpl.Net.mstb.net.db.PackageWriter;
import com.cynonex.EvSDK.EvSDKNetImpl.Net.mstb.net.udp.UDPDataParser;
import com.cynonex.EvSDK.EvSDKNetImpl.Net.mstb.service.UDPService;
import com.cynonex.EvUtils.Logger;

public class UDPPacket
{
	/**
	 * 4096 also sizes each receive buffer, so a body can hold at most 4096 - 20 = 4076 bytes.
	 */
	public static final int MAX_PACKET_SIZE = 4096; //最大包长度
	public static final int CHECKSUM_POS = 0; //包头中校验和的位置
	public static final int SESSIONID_POS = 4; //包头中包ID的位置
	public static final int SENDIP_POS = 8; //包头中send IP的位置
	public static final int MSGID1_POS = 12; //包头中第1个msg ID的位置
	public static final int MSGID2_POS = 14; //包头中第2个msg ID的位置
	public static final int CONTENT_LENGTH_POS = 16;
	public static final int CONTENT_DATA_POS = 20;
	public static final int SEND_TIME_OUT = 1000 * 4;
	
	private static final int SESSION_ID = 1000;
	/**
	 * Shared by all packets and advanced by one on each packet() call, so IDs run 1000, 1001 and
	 * so on within a process.
	 */
	private static int mSessionID = SESSION_ID;
	
	public static int SetID(int nFirst, int nSecond)
	{
		// Packs two byte-sized IDs into one int, e.g. SetID(3, 5) = 773; packet() splits it back
		// into 3 and 5.
		return nFirst << 8 | nSecond;
	}
	
	public Object extraObject = null;	//额外参数
	public int sessionID; //session id，唯一
	public int requestMsgID; //请求的msg id
	public int returnMsgID; //返回的msg id
	public int protocolType; //协议类型
	public String ip;
	public int port;
	public byte[] data; //包内容
	public int len; //包长
	public int nSendCnt; // 发送的次数
	public boolean bParsed;// 是否解析过
	public boolean bNeedSync; //此包是否需要同步发送
	public int syncTimeout; //同步发送的超时时间ms
	public INetEventListener netEvent; //此包内容是否需要监听
	public UDPDataParser parser; //解析者的引用
	
	public UDPPacket()
	{
		nSendCnt = 1; 
		bParsed = false; 
		bNeedSync = false; 
		syncTimeout = 0; 
		netEvent = null; 
		parser = null;
		
	}
	
	/***
	 * 包装数据UDP包 
	 * Construct a UDPPacket
	 * @param nFirstMsg
	 * @param nSecondMsg
	 * @param serverIP
	 * @param port
	 * @param msgBody
	 * @param msgLen
	 * @return 和接入硬件通信的原始数据包
	 */
	public byte[] packet(int nFirstMsg, int nSecondMsg, String serverIP, int port, byte[] msgBody, int msgLen)
	{
		sessionID = mSessionID;
		mSessionID++;
		
		requestMsgID = nFirstMsg;
		returnMsgID = nSecondMsg;
		ip = serverIP;
		this.port = port; 
		
		PackageWriter pw = new PackageWriter(MAX_PACKET_SIZE);
	    
	    // 1){设置序列号 }
	    pw.setPos(UDPPacket.SESSIONID_POS);
	    pw.putInt(this.sessionID);
	    // 2） { 设置原IP }
	    pw.setPos(UDPPacket.SENDIP_POS);
	    String localIP = UDPService.getWifiIP();
	    Logger.d0(UDPPacket.class.getSimpleName(),"localIP: " + localIP);
	    pw.putByte(NetUtils.IP2Bytes(localIP));
	    // 3） 设置消息ID
	    pw.setPos(UDPPacket.MSGID1_POS);
	    // The high byte goes to offset 12 and the low byte to offset 14, each widened to a
	    // two-byte short.
	    short value = (short)((nFirstMsg >> 8) & 0x00FF);
	    pw.putShort(value);
	    pw.setPos(UDPPacket.MSGID2_POS);
	    value = (short)(nFirstMsg & 0x00FF);
	    pw.putShort(value);
	    Logger.c0("SendmsgID:" + ((nFirstMsg >> 8) & 0x00FF) + "|" + (nFirstMsg & 0x00FF));
	    
	    // When msgLen exceeds 4076, nothing is written to data or len, so the method returns
	    // whatever data already held, which is null on a fresh packet.
	    if(msgLen <= MAX_PACKET_SIZE-UDPPacket.CONTENT_DATA_POS  ) // 正文长度
	    {
			pw.setPos(UDPPacket.CONTENT_LENGTH_POS);
			pw.putInt(msgLen);
			if (msgBody != null) {
				pw.setPos(UDPPacket.CONTENT_DATA_POS);
				pw.putByte(msgBody);
			}

			 // 计算校验和
			int nCount = pw.getLength();
			// The checksum is written last because it covers bytes from offset 4 onward, and those
			// must already hold their final values.
			int checkSum = pw.checkSum(UDPPacket.SESSIONID_POS, nCount);
			pw.setPos(UDPPacket.CHECKSUM_POS);
			pw.putInt(checkSum);
			  
			data = pw.getBuf();
			 
			// Header plus body, e.g. msgLen 8 gives 28; this count, not the buffer size, tells how
			// many bytes are meaningful.
			this.len = msgLen + UDPPacket.CONTENT_DATA_POS;
		      
	    }
	    
	    return data;
	}
	
	// 设置发送次数
	public void setSendCnt(int sendCnt)
	{
		nSendCnt = sendCnt;
	}
	
	public void setSyncCondition(boolean needSync, int timeout)
	{
		bNeedSync = needSync;
		// A zero or negative timeout falls back to 4000 ms.
		syncTimeout = timeout<=0? SEND_TIME_OUT:timeout;
	}
	
	
}
