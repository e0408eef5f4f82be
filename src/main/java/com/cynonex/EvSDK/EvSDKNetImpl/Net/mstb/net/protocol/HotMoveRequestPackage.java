/*
 * Builds the outgoing HotMove UDPPackets. Each method fills a new UDPPacket with a request ID, a
 * reply ID, a target address, a port and an optional payload written by PackageWriter. The
 * server-list request goes to the LAN broadcast address, and most of the others go to TSState's
 * current server, the same singleton that HotMoveDataParser fills from server-list replies. The
 * identity-check builder also stores a random check code in static state, which HotMoveDataParser
 * later compares with the decrypted reply. Each new identity request therefore replaces the code
 * that the next reply must match.
 */
package com.cynonex.EvSDK.EvSDKNetImpl.Net.mstb.net.protocol;

import com.cynonex.Common.server.host.ServerHost;
import com.cynonex.EvSDK.EvSDKNetImpl.Net.mstb.net.INetEventListener;
import com.cynonex.EvSDK.EvSDKNetImpl.Net.mstb.net.TSState;
import com.cynonex.EvSDK.EvSDKNetImpl.Net.mstb.net.db.PackageWriter;
import com.cynonex.EvUtils.Logger;

import java.io.UnsupportedEncodingException;
import java.security.SecureRandom;

public class HotMoveRequestPackage {

	private static final SecureRandom mRandom = new SecureRandom();
	/**
	 * Zero until the first getStbIdentyCheckPacket call; because it is static, every caller in the
	 * process shares it.
	 */
	private static int mAuthCheckCode = 0x00;

	public static int getCheckCode(){
		return mAuthCheckCode;
	}
	
	/**
	 * Splits the code into 32 bits, with buf[0] as the most significant, then rebuilds an int so
	 * that the i-th bit from the top is buf[wHArrayNum[i]]. The table lists each index from 0 to
	 * 31 exactly once, so every input bit appears once in the result.
	 */
	private static int getEncryptCheckCode(int nCheckCode)
	{
		Logger.t("HotMoveRequest:", "lCheckCode=" + nCheckCode);	
		int nT1=0;
		byte[] buf = new byte[32]; // 用于存放转换后的二进制
		int[] wHArrayNum = new int[] { 0x0010, 0x001A, 0x0000, 0x000A, 0x0014,
				0x001e, 0x0004, 0x000E, 0x0019, 0x0007, 0x0009, 0x0013,
				0x001D, 0x0003, 0x000D, 0x000F, 0x0006, 0x0008, 0x0012,
				0x001C, 0x0002, 0x000C, 0x0016, 0x0018, 0x001F, 0x0011,
				0x001B, 0x0001, 0x000B, 0x0015, 0x0017, 0x0005 };
		int nT = 0x00000000;
		for (int i = 31; i >= 0; i--) {
			buf[i] = (byte)(nCheckCode & 1);
			nCheckCode = nCheckCode >> 1;
		}
		for (int i = 0; i < 32; i++) {
			nT1 = buf[wHArrayNum[i]];
			nT = nT << 1;
			nT = nT | nT1;
		}
		return nT;
	}
	
	public static UDPPacket getStbIdentyCheckPacket()
	{
		UDPPacket pPacket = new UDPPacket();
		//包体

		int lCheckCode = mRandom.nextInt();
		// The plain value is stored, not the encrypted one, because the reply handler compares
		// against the plain value.
		mAuthCheckCode = lCheckCode;
		int nEncryptCode = getEncryptCheckCode(lCheckCode);
		// Six payload bytes: two fixed bytes followed by the 4-byte encrypted code.
		PackageWriter dataWriter = new PackageWriter(6);

		dataWriter.putByte(new byte[]{69, 84});
		dataWriter.putInt(nEncryptCode);
		
		
		pPacket.packet(HotMoveProtocolDef.STB_IDENTY_CHECK_R, 
				HotMoveProtocolDef.STB_IDENTY_CHECK_FB, 
				TSState.getInstance().getCurrentServer(),
				5692,
				dataWriter.getBuf(), dataWriter.getLength());
		
		// Set to the literal 1 here and in getStbAuthPacket, whereas the other builders use
		// IProtocol.PROTOCOL_TYPE_HOTMOVE.
		pPacket.protocolType = 1;
		pPacket.setSyncCondition(true, 4000);
		return pPacket;	
	}
	
	public static UDPPacket getStbAuthPacket(int dataMID, int answerMID)
	{
		UDPPacket pPacket = new UDPPacket();		
		// 32 zero bytes with only index 2 set; HotMoveDataParser calls this builder to answer a
		// server auth check.
		byte[] data = new byte[32];
		data[2] = 0x31;
		pPacket.packet(dataMID, 
						answerMID,
						TSState.getInstance().getCurrentServer(),
						5692,
						data, 32);
		pPacket.protocolType = 1;
		pPacket.setSyncCondition(true, 4000);
		return pPacket;
	}
	
	public static UDPPacket getServerIPPacket() {
		UDPPacket pPacket = new UDPPacket();
		// Carries no payload; the SERVER_LIST_FB reply is handled by HotMoveDataParser's
		// ProcessServerIP.
		pPacket.packet(HotMoveProtocolDef.SERVER_LIST_R, 
				HotMoveProtocolDef.SERVER_LIST_FB, 
				ServerHost.getLanBroadcastAddress(),
				5692,
				null,0);
		pPacket.protocolType = IProtocol.PROTOCOL_TYPE_HOTMOVE;									
		pPacket.setSyncCondition(true, 4000);								
		return pPacket;
	}
	
	/*获得最近歌房列表，data：最近进入的房间号码*/
	public static UDPPacket getRoomListPacket(int lastEnterRoom) {
		
		UDPPacket pPacket = new UDPPacket();

		PackageWriter dataWriter = new PackageWriter(4);
		// Writes the room number least significant byte first, so 0x01020304 becomes 04 03 02 01.
		byte b = (byte) (lastEnterRoom);
		dataWriter.putByte(b);

		b = (byte) (lastEnterRoom >> 8);
		dataWriter.putByte(b);
		b = (byte) (lastEnterRoom >> 16);
		dataWriter.putByte(b);
		b = (byte) (lastEnterRoom >>> 24);
		dataWriter.putByte(b);

		pPacket.packet(HotMoveProtocolDef.ROOM_LIST_R, HotMoveProtocolDef.ROOM_LIST_FB,
				TSState.getInstance().getCurrentServer(),
				5692,
				dataWriter.getBuf(),
				dataWriter.getLength());
		pPacket.protocolType = IProtocol.PROTOCOL_TYPE_HOTMOVE;
		pPacket.setSyncCondition(true, 4000);
		return pPacket;
	}
	
	/*查找歌词，根据歌曲名字查摘要，data：歌曲名字 */
	public static UDPPacket getSearchLrcRequestListPacket(String name,int requestID,INetEventListener netEvent) {
		UDPPacket pPacket = new UDPPacket();
		pPacket.protocolType = IProtocol.PROTOCOL_TYPE_HOTMOVE;
		pPacket.netEvent = netEvent;
		byte[] data;
		// The payload is the GBK byte count, then the bytes, then requestID, so dataLen is the
		// byte count plus 8; a two-character Chinese name encodes to 4 GBK bytes, giving 12.
		// Returns null if the GBK charset is unavailable.
		try {
			data = name.getBytes("GBK");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			return null;
		}

		int dataLen = data.length+4+4;
		PackageWriter dataWriter = new PackageWriter(dataLen);
		
		dataWriter.putInt(data.length); //name byte长度 
		dataWriter.putByte(data); //name
		dataWriter.putInt(requestID); //requestID
		
		pPacket.packet(HotMoveProtocolDef.LRCSEARCH_R,
				HotMoveProtocolDef.LRCSEARCH_FB,
				TSState.getInstance().getCurrentServer(),
				5692,
				dataWriter.getBuf(),
				dataLen);
		pPacket.setSyncCondition(true, 4000);
		return pPacket;
	}
	
	/*查找歌词，根据歌曲ID 查摘要，data：歌曲ID */
	public static UDPPacket getSearchLrcRequestDataPacket(int ID, String name, INetEventListener netEvent) {

		UDPPacket pPacket = new UDPPacket();
		pPacket.protocolType = IProtocol.PROTOCOL_TYPE_HOTMOVE;
		pPacket.netEvent = netEvent;
		byte data[];
		try {
			data = name.getBytes("GBK");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			return null;
		}
		int dataLen = data.length+8;
		PackageWriter dataWriter = new PackageWriter(dataLen);
			
		// Field order differs from the list request: the ID comes first, then the name length and
		// the name bytes.
		dataWriter.putInt(ID);
		dataWriter.putInt(data.length); //name byte长度
		dataWriter.putByte(data); //name

		pPacket.packet(HotMoveProtocolDef.LRCSEARCH_CONTENT_R,
				HotMoveProtocolDef.LRCSEARCH_CONTENT_FB,
				TSState.getInstance().getCurrentServer(),
				5692,
				dataWriter.getBuf(),
				dataLen);

		pPacket.setSyncCondition(true, 4000);
		return pPacket;
	}
	/*查找歌词，根据歌曲ID 查预览歌词，data：歌曲ID */
	public static UDPPacket getSearchLrcRequestPreviewPacket(String sTemp,int ID, INetEventListener netEvent) {
		UDPPacket pPacket = new UDPPacket();
		pPacket.protocolType = IProtocol.PROTOCOL_TYPE_HOTMOVE;
		pPacket.netEvent = netEvent;
		byte[] data;
		try {
			data = sTemp.getBytes("GBK");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			return null;
		}
		int dataLen = data.length+8;
		PackageWriter dataWriter = new PackageWriter(dataLen);
		// The order here is name length, name bytes, then ID, which is the reverse of
		// getSearchLrcRequestDataPacket.
		dataWriter.putInt(data.length); //name byte长度
		dataWriter.putByte(data); //name
		dataWriter.putInt(ID);

		pPacket.packet(HotMoveProtocolDef.LRCSEARCH_PREVIEW_R,
				HotMoveProtocolDef.LRCSEARCH_PREVIEW_FB,
				TSState.getInstance().getCurrentServer(),
				5692,
				dataWriter.getBuf(),
				dataLen);

		pPacket.setSyncCondition(true, 4000);
		return pPacket;
	}
	
	public static UDPPacket setTestPacket(int request, int receive, String IP) {
		UDPPacket pPacket = new UDPPacket();
		byte[] data = IP.getBytes();
		// Goes to the loopback address on port 5691 with 2000 as the second setSyncCondition
		// argument, instead of 5692 and 4000.
		pPacket.packet(request, receive, "127.0.0.1",5691, data ,IP.length());
		pPacket.protocolType = IProtocol.PROTOCOL_TYPE_HOTMOVE;									
		pPacket.setSyncCondition(true, 2000);								
		return pPacket;
	}
}
