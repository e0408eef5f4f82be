/*
 * Fills a UDPPacket from a raw HotMove datagram by reading header fields at fixed UDPPacket
 * offsets: the session ID, the sender IP, the two halves of the message ID (combined with
 * UDPPacket.SetID) and the declared payload length. It then copies the payload when its size fits,
 * and reports success in every case.
 */
package com.cynonex.EvSDK.EvSDKNetImpl.Net.mstb.net.protocol;

import com.cynonex.EvSDK.EvSDKNetImpl.Net.mstb.net.NetUtils;
import com.cynonex.EvSDK.EvSDKNetImpl.Net.mstb.net.db.PackageReader;
import com.cynonex.EvUtils.Logger;

public class HotMoveHeaderParser implements IParseHeader {

	@Override
	public boolean parseHeader(byte[] data, int len,UDPPacket udpPacket) {
		//开始解析
        PackageReader reader = new PackageReader(data,UDPPacket.MAX_PACKET_SIZE);
        udpPacket.protocolType = IProtocol.PROTOCOL_TYPE_HOTMOVE;

        //sessionID
        reader.setPos(UDPPacket.SESSIONID_POS);
        udpPacket.sessionID = reader.getInt();

        reader.setPos(UDPPacket.SENDIP_POS);
        udpPacket.ip = NetUtils.Bytes2IP(reader.getBytes(4));

        reader.setPos(UDPPacket.MSGID1_POS);
        short msgIDH = reader.getShort();
        reader.setPos(UDPPacket.MSGID2_POS);
        short msgIDL = reader.getShort();
        Logger.c0("msgID:" + msgIDH + "|" + msgIDL);
        udpPacket.returnMsgID = UDPPacket.SetID(msgIDH,msgIDL);
        reader.setPos(UDPPacket.CONTENT_LENGTH_POS);
        int payloadLength = reader.getInt();
        udpPacket.len = payloadLength;

        //将payload extract出来
        byte[] payload = null;
        // A positive header length is used as is; zero or a negative value falls back to every
        // byte after CONTENT_DATA_POS. The copy needs a size that is positive, at most
        // MAX_PACKET_SIZE and within len. So if a header claims 20 bytes but only 10 arrived, data
        // stays untouched while len still holds 20.
        int checkLen=0;
        if (payloadLength>0) {checkLen=payloadLength;}
        else {checkLen =len-UDPPacket.CONTENT_DATA_POS;}

        if (checkLen>0&&checkLen<=UDPPacket.MAX_PACKET_SIZE&&checkLen<=len-UDPPacket.CONTENT_DATA_POS){
            payload = new byte[checkLen];
            reader.setPos(UDPPacket.CONTENT_DATA_POS);// skip header
            reader.getBytes(payload,0,checkLen);
            udpPacket.data = payload;
        }
        return true;
	}

}
