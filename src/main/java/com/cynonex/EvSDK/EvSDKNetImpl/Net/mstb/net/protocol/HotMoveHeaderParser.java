package com.cynonex.EvSDK.EvSDKNetImpl.Net.mstb.net.protocol;

import com.cynonex.EvSDK.EvSDKNetImpl.Net.mstb.net.NetUtils;
import com.cynonex.EvSDK.EvSDKNetImpl.Net.mstb.net.db.PackageReader;
import com.cynonex.EvUtils.Logger;

public class HotMoveHeaderParser implements IParseHeader {

	@Override
	public boolean parseHeader(byte[] data, int len,UDPPacket udpPacket) {
		//开始解析
        PackageReader reader = new PackageReader(data,4096);
        udpPacket.protocolType = IProtocol.PROTOCOL_TYPE_HOTMOVE;

        //sessionID
        reader.setPos(4);
        udpPacket.sessionID = reader.getInt();

        reader.setPos(8);
        udpPacket.ip = NetUtils.Bytes2IP(reader.getBytes(4));

        reader.setPos(12);
        short msgIDH = reader.getShort();
        reader.setPos(14);
        short msgIDL = reader.getShort();
        Logger.c0("msgID:" + msgIDH + "|" + msgIDL);
        udpPacket.returnMsgID = UDPPacket.SetID(msgIDH,msgIDL);
        reader.setPos(16);
        int payloadLength = reader.getInt();
        udpPacket.len = payloadLength;

        //将payload extract出来
        byte[] payload = null;
        int checkLen=0;
        if (payloadLength>0) {checkLen=payloadLength;}
        else {checkLen =len-20;}

        if (checkLen>0&&checkLen<=4096&&checkLen<=len-20){
            payload = new byte[checkLen];
            reader.setPos(20);// skip header
            reader.getBytes(payload,0,checkLen);
            udpPacket.data = payload;
        }
        return true;
	}

}
