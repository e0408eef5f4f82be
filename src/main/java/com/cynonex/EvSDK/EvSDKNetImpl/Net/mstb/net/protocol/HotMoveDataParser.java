/*
 * Handles replies of the HotMove UDP protocol. The constructor installs HotMoveHeaderParser and
 * registers four handlers keyed by message ID, and Parse dispatches each incoming message to the
 * matching handler. The handlers fill the shared TSState server list from a server-list reply,
 * check the server's identity reply against the code HotMoveRequestPackage last generated, record
 * the authorization reply, and answer a server auth check by sending a packet through UDPService.
 * The identity and authorization results are kept in two fields. The authorization handler reports
 * both results combined, so the identity reply must be processed first for that result to be true.
 */
package com.cynonex.EvSDK.EvSDKNetImpl.Net.mstb.net.protocol;

import android.content.ContentResolver;

import com.cynonex.EvSDK.EvSDKNetImpl.Net.mstb.net.INetEventListener;
import com.cynonex.EvSDK.EvSDKNetImpl.Net.mstb.net.MSTBState;
import com.cynonex.EvSDK.EvSDKNetImpl.Net.mstb.net.NetUtils;
import com.cynonex.EvSDK.EvSDKNetImpl.Net.mstb.net.TSState;
import com.cynonex.EvSDK.EvSDKNetImpl.Net.mstb.net.db.PackageReader;
import com.cynonex.EvSDK.EvSDKNetImpl.Net.mstb.net.udp.IProcessUDPData;
import com.cynonex.EvSDK.EvSDKNetImpl.Net.mstb.net.udp.UDPDataParser;
import com.cynonex.EvSDK.EvSDKNetImpl.Net.mstb.service.UDPService;
import com.cynonex.EvUtils.Logger;

public class HotMoveDataParser extends UDPDataParser{
	String TAG = this.getClass().getName();
	
	/**
	 * Set only by the identity handler; the authorization handler reads it again when it reports
	 * the combined result.
	 */
	boolean mStbIdentyCheckStatus = false; //身份核对
	boolean mStbAuthCheckStatus = false; //权限认证状态
	
	TSState mServerState = TSState.getInstance();
	
	public HotMoveDataParser(ContentResolver resolver) {
		super(resolver);
		mParseHeader = new HotMoveHeaderParser();
		mProcessMap.put(HotMoveProtocolDef.SERVER_LIST_FB, ProcessServerIP);
		mProcessMap.put(HotMoveProtocolDef.STB_IDENTY_CHECK_FB, ProcessStbIdentyCheck);
		mProcessMap.put(HotMoveProtocolDef.STB_AUTH_FB, ProcessStbAuth);
		mProcessMap.put(HotMoveProtocolDef.SERVER2STB_AUTH_CHECK_R, ProcessServerAuthCheck);

	}
		
	/**
	 * Args[0] must hold the listener or null. Parse returns true whenever a handler exists for
	 * msgID. Every handler here returns false, so a non-null listener then also gets event 4 with
	 * the HotMoveDBTable URI, the table name, 1 and the msgID.
	 */
	@Override
	protected boolean Parse(int protocolType, int msgID, byte[] data, int len, Object[] Args) {
		IProcessUDPData processData = mProcessMap.get(msgID);			
		if (processData != null) {		
			INetEventListener pNetEvent = (INetEventListener) Args[0];
			boolean result = processData.Process(data, len ,pNetEvent);
			if (pNetEvent != null && result == false)
			{						
				pNetEvent.onEvent(
						4,
						new Object[]{HotMoveDBTable.CONTENT_URI, HotMoveDBTable.TABLE_NAME, 1 ,msgID});
			}
			return true;
		}
		return false;
	}

	@Override
	protected boolean PreParse(int protocolType, int protocolID, byte[] data, int len, Object[] Args){
		return false;
	}
	
	@Override
	public boolean PostParse(int protocolType, int protocolID, int sockFD, byte[] data, int len, Object[] Args){
		return false;
	}
	
	// INT32t 解密，主要用于数据校验
	final int decryptCheckCode(byte nChar, int nEncrypteValue){
		int lResult = 0;
		int lCheckCodeDecrypt = 0;
		byte buf[] = new byte[32];
		int nTemp;
		int wHArrayNum[] = new int[]{5,  30, 23, 8, 1,  26, 19, 12, 20, 13,  6, 31, 16, 9, 2,  27,
				3,  28, 21, 14, 7,  15, 0,  25, 18, 11, 4, 29, 22, 10, 24, 17};		
		for(int i=0; i<4; i++)
		{
			lResult <<= 8;			
			lResult = lResult | nChar;
		}
		//将获得的组合字节转换成二进制
		lResult = lResult^nEncrypteValue;			
		for (int i=31; i>=0; i--)
		{
			buf[i] = (byte) (lResult & 0X00000001);
			lResult = lResult>>1;
		}		
		for(int i=0; i<32; i++)
		{		    
			nTemp   = buf[wHArrayNum[i]];
			lCheckCodeDecrypt = ((lCheckCodeDecrypt <<1) |  nTemp);
		}	
		return lCheckCodeDecrypt;
	}
		
	// 解析服务器返回表
	private IProcessUDPData ProcessServerIP = new IProcessUDPData(){
		@Override
		public boolean Process(byte[] data, int len, INetEventListener pNetEvent) {
			
			if(data!=null)
			{				
				PackageReader reader = new PackageReader(data,len);
				int payloadLength = reader.getInt();
				// Caps the count by what the buffer holds after the 4-byte count field. For
				// example, len 16 gives available 12 and a maximum of 3 addresses, so a count of 4
				// is rejected before any address is read or added.
				int available = Math.min(len, data.length) - 4;
				int maxCount = available > 0 ? available / 4 : 0;
				if (payloadLength < 0 || payloadLength > maxCount) {
					return false;
				}
				for (int i = 0; i < payloadLength; i++){
					int ipHex = reader.getInt();
					String ip = NetUtils.Addr2IP(ipHex);
					mServerState.addServer(ip);
					Logger.d0(TAG,ip);
				}
			}
			// Returns false whether or not addresses were added, so Parse goes on to raise event
			// 4.
			return false;
		}		
	};
	
	//判断客户是否合法
	private IProcessUDPData ProcessStbIdentyCheck = new IProcessUDPData() {
		
		@Override
		public boolean Process(byte[] data, int len, INetEventListener pNetEvent) {
			// Reset first so that null data or a failed comparison leaves the status false.
			mStbIdentyCheckStatus = false;
			if(data!=null)
			{				
				PackageReader reader = new PackageReader(data,len);
				byte b = 0;
				byte b0 = reader.getByte();
				byte b1 = reader.getByte();
				// The key byte for decryptCheckCode is the XOR of the first two payload bytes. The
				// encrypted check code follows as an int, then a version byte, then a byte that is
				// only logged.
				b = (byte) (b0 ^ b1);
				
				int ndecryptcode = reader.getInt();
				
				int checkCode = decryptCheckCode(b, ndecryptcode);
				byte versionCode = reader.getByte();
				byte hotmoveCode = reader.getByte();
				
				Logger.d0(TAG, "checkCode:" + checkCode + ",versionCheck:" + versionCode + ",hotmoveCheck:" + hotmoveCode);
				// Passes only if the decrypted value equals the code stored by the latest
				// getStbIdentyCheckPacket call and the version byte is 1.
				if(HotMoveRequestPackage.getCheckCode() == checkCode && 
								versionCode == 0x01) {
					mStbIdentyCheckStatus = true;
				}
				
	    		// Event 48 is raised here only when MSTBState reports auth type 1 and data was
	    		// non-null; otherwise this result is reported only through ProcessStbAuth's
	    		// combined event.
	    		if (MSTBState.getInstance().getAuthType() == 1){
	    			Logger.d0(TAG, "IdentyCheck:" + mStbIdentyCheckStatus);
		    	    if (pNetEvent != null) {
		    	    	pNetEvent.onEvent(48, new Object[]{mStbIdentyCheckStatus});
		    	    }
	    		}
			}
			return false;
		}
	};
	
	//判断客户是否合法
	private IProcessUDPData ProcessStbAuth = new IProcessUDPData() {
		
		@Override
		public boolean Process(byte[] data, int len, INetEventListener pNetEvent) {
			mStbAuthCheckStatus = false;
			if(data!=null)
			{				
				// Authorization is granted when payload byte 2 (the index named
				// HotMoveProtocolDef.AUTH_BIT_POS) equals 1; payloads of two bytes or fewer leave
				// it false.
				if (data.length > 2 && data[2] == 0x01){
					mStbAuthCheckStatus = true;						
				}
				Logger.d0(TAG, "auth:" + mStbAuthCheckStatus);
			}
    	    // Unlike the identity handler, this one reports even when data is null, and the value
    	    // is true only if the earlier identity check also passed.
    	    if (pNetEvent != null) {
    	    	pNetEvent.onEvent(48, new Object[]{mStbIdentyCheckStatus && mStbAuthCheckStatus});
    	    }
			return false;
		}
	};
	
	private IProcessUDPData ProcessServerAuthCheck = new IProcessUDPData() {

		@Override
		public boolean Process(byte[] data, int len, INetEventListener pNetEvent) {
			Logger.d0(TAG, "ProcessServerAuthCheck");
			// The incoming payload is ignored. The answer is an auth packet with
			// SERVER2STB_AUTH_CHECK_FB as its message ID and SERVER2STB_AUTH_CHECK_NOTICE as its
			// reply ID, addressed to TSState's current server.
			UDPPacket pPacket = HotMoveRequestPackage.getStbAuthPacket(
					HotMoveProtocolDef.SERVER2STB_AUTH_CHECK_FB,
					HotMoveProtocolDef.SERVER2STB_AUTH_CHECK_NOTICE);
			UDPService.getInstance().sendPacket(pPacket);

			return false;
		}

	};
}
