package com.cynonex.EvSDK.EvSDKNetImpl.Net.mstb.net.protocol;

import com.cynonex.EvSDK.EvSDKNetImpl.Net.mstb.net.NetUtils;
import com.cynonex.EvSDK.EvSDKNetImpl.Net.mstb.net.db.PackageReader;

/**
 * The header is 20 bytes: session ID at offset 4, IP at 8, the two message ID shorts at 12 and 14,
 * and body length at 16. The body starts at 20.
 */
public class MSTBHeaderParser implements IParseHeader {
    @Override
    public boolean parseHeader(byte[] srcData, int recvLen, UDPPacket info) {
        PackageReader reader = new PackageReader(srcData, 4096);
        info.protocolType = IProtocol.PROTOCOL_TYPE_MSTB;
        reader.setPos(4);
        info.sessionID = reader.getInt();
        reader.setPos(8);
        info.ip = NetUtils.Bytes2IP(reader.getBytes(4));
        reader.setPos(12);
        short msgId = reader.getShort();
        reader.setPos(14);
        info.returnMsgID = UDPPacket.SetID(msgId, reader.getShort());
        reader.setPos(16);
        int bodyLen = reader.getInt();
        // info.len keeps the header value even when bodyLen is worked out from recvLen below.
        info.len = bodyLen;
        // 包头未给出长度时按接收长度减去20字节包头计算
        if (info.len <= 0)
            bodyLen = recvLen - 20;

        // With header length 0 and recvLen 30, the body is 10 bytes. If a check fails, info.data
        // is left as it was.
        if (bodyLen > 0 && bodyLen <= 4096 && bodyLen <= recvLen - 20 && bodyLen <= srcData.length - 20) {
            info.data = new byte[bodyLen];
            reader.setPos(20);
            reader.getBytes(info.data, 0, bodyLen);
        }

        // Always returns true, even when no body was copied.
        return true;
    }
}
