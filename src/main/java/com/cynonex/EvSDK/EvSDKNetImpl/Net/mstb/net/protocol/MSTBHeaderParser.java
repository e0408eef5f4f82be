/*
 * Fills a UDPPacket from a received datagram. Fixed header offsets hold the session ID, the 4-byte
 * sender address, two message-ID parts and a body length, and the body starts at CONTENT_DATA_POS.
 */
package com.cynonex.EvSDK.EvSDKNetImpl.Net.mstb.net.protocol;

import com.cynonex.EvSDK.EvSDKNetImpl.Net.mstb.net.NetUtils;
import com.cynonex.EvSDK.EvSDKNetImpl.Net.mstb.net.db.PackageReader;

public class MSTBHeaderParser implements IParseHeader {
    @Override
    public boolean parseHeader(byte[] srcData, int recvLen, UDPPacket info) {
        PackageReader reader = new PackageReader(srcData, UDPPacket.MAX_PACKET_SIZE);
        info.protocolType = IProtocol.PROTOCOL_TYPE_MSTB;
        reader.setPos(UDPPacket.SESSIONID_POS);
        info.sessionID = reader.getInt();
        reader.setPos(UDPPacket.SENDIP_POS);
        info.ip = NetUtils.Bytes2IP(reader.getBytes(4));
        reader.setPos(UDPPacket.MSGID1_POS);
        short msgId = reader.getShort();
        reader.setPos(UDPPacket.MSGID2_POS);
        // The two ID parts are merged by UDPPacket.SetID, the same helper MSTBProtocolDef uses, so
        // returnMsgID can be compared directly with those constants.
        info.returnMsgID = UDPPacket.SetID(msgId, reader.getShort());
        reader.setPos(UDPPacket.CONTENT_LENGTH_POS);
        int bodyLen = reader.getInt();
        info.len = bodyLen;
        // 包头未给出长度时按接收长度减去20字节包头计算
        if (info.len <= 0)
            bodyLen = recvLen - UDPPacket.CONTENT_DATA_POS;

        // The body is copied only if it fits the received bytes, the source array and
        // MAX_PACKET_SIZE. Otherwise data is not assigned, yet the method still returns true.
        // Example: a length field of 500 with only 100 body bytes received copies nothing, and len
        // keeps 500.
        if (bodyLen > 0 && bodyLen <= UDPPacket.MAX_PACKET_SIZE && bodyLen <= recvLen - UDPPacket.CONTENT_DATA_POS && bodyLen <= srcData.length - UDPPacket.CONTENT_DATA_POS) {
            info.data = new byte[bodyLen];
            reader.setPos(UDPPacket.CONTENT_DATA_POS);
            reader.getBytes(info.data, 0, bodyLen);
        }

        return true;
    }
}
