package com.cynonex.EvSDK.EvSDKNetImpl.Net;

import com.cynonex.EvSDK.EvSDKCoreNet.NetRequest;
import com.cynonex.EvSDK.EvSDKNetImpl.NetEventOpt.NetEventProxy;
import com.cynonex.EvUtils.JsonParams;

import java.util.Map;

/**
 * Builds the core's requests and reads their fields.
 *
 * The cloud's wire format (DC, ids starting D or P): each message is an HTTP POST to the cloud address (the
 * packet's dstAddr, else EvNetworkConst.getHttpAccessUrl()) whose body is one JSON object, Content-Type
 * "text/json; charset=UTF-8". The message id goes in that object as "cmdid", next to the packet's body fields,
 * and the records go in the list "rs". The reply is one JSON object with Content-Type text/json: "cmdid" (the
 * reply id), "errorcode" (0 = success), "errormessage", the reply fields and lists "rs" of records; its
 * "sessionid" header is kept. Since "cmdid" is in the body, the body is also the message's key in DataCache.
 */
public class BasePacketUtil
{
    public static NetRequest generateDCNetPacket(String msgId)
    {
        NetRequest request = new NetRequest();
        request.msgId = msgId;
        request.userData.put("desttype", "DC");
        request.packetData.sendBody.addElement("cmdid", msgId);
        return request;
    }

    /** A request to the room's box; StbNetHandler carries it. */
    public static NetRequest generateStbNetPacket(String msgId, boolean isGW)
    {
        NetRequest request = new NetRequest();
        request.msgId = msgId;
        request.userData.put("desttype", "STB");
        request.userData.put("isgwmsg", isGW);
        return request;
    }

    public static void fillPacketSendXmlBodyAttrs(NetRequest request, Map<String, String> attrs)
    {
        for (Map.Entry<String, String> e : attrs.entrySet())
        {
            if (e.getValue() != null)
            {
                request.packetData.sendBody.setAttr(e.getKey(), e.getValue());
            }
        }
    }

    public static String getPacketRecvXmlBodyAttr(NetRequest request, String key)
    {
        return request.packetData.recvBody.getAttr(key);
    }

    public static String getElementValue(JsonParams params, String key)
    {
        return params == null ? null : params.getString(key);
    }

    public static boolean getPacketUserDataBoolean(NetRequest request, String key)
    {
        Object value = request.userData.get(key);
        return value instanceof Boolean && (Boolean) value;
    }

    public static long getPacketUserDataLong(NetRequest request, String key)
    {
        Object value = request.userData.get(key);
        return value instanceof Number ? ((Number) value).longValue() : 0;
    }

    public static String getPacketUserDataString(NetRequest request, String key)
    {
        Object value = request.userData.get(key);
        return value == null ? null : String.valueOf(value);
    }

    /** A reply node that holds records: "records" or "rs". */
    public static boolean isRecordsNode(String name)
    {
        return "records".equals(name) || "rs".equals(name);
    }

    /** Hands a reply that came over the network to NetEventProxy's listeners, with its traffic record. */
    public static void reportReply(NetRequest request, long sendTime, long sendSize, long receiveSize)
    {
        NetEventProxy.NTSData data = new NetEventProxy.NTSData();
        data.id = request.taskId;
        data.msgId = request.msgId;
        data.sendTime = sendTime;
        data.receiveTime = System.currentTimeMillis();
        data.sendSize = sendSize;
        data.receiveSize = receiveSize;
        data.destType = getPacketUserDataString(request, "desttype");
        data.netType = NetEventProxy.getNetType();
        NetEventProxy.updateNetMsg(request.data.responseParams, data);
    }
}
