package com.cynonex.EvSDK.EvSDKCoreNet;

import com.cynonex.EvUtils.JsonParams;

import java.util.HashMap;
import java.util.Map;

/**
 * One task of the network core: built from an EvNetPacket by EvSDKNetImplInit, sent and filled with the reply by
 * the handler that CoreRegistry holds for dstType, then handed back to listener.
 * The request is built into packetData.sendBody and serialised from data.requestParams, the reply parsed into
 * data.responseParams (or requestInfo.packet) and read from packetData.recvBody: each of these names is one node.
 */
public class NetRequest
{
    public long timeOut = 8000;
    public String dstType = null;
    public String msgId = null;
    public String retMsgId = null;
    public long taskId = -1;
    public volatile boolean canceled = false;
    public NetCore.NetRecvListener listener = null;
    public final Map<String, Object> userData = new HashMap<String, Object>();

    public final PacketData packetData = new PacketData();
    public final Data data = new Data(packetData);
    public final RequestInfo requestInfo = new RequestInfo(packetData.recvBody);

    public static class PacketData
    {
        public final Map<String, String> headAttrs = new HashMap<String, String>();
        public final Map<String, String> recvHeadAttrs = new HashMap<String, String>();
        public final JsonParams sendBody = new JsonParams();
        public final JsonParams recvBody = new JsonParams();
    }

    public static class Data
    {
        public final JsonParams requestParams;
        public final JsonParams responseParams;
        public byte[] responseBytes = null;
        public int responseLength = 0;
        /** Headers of the reply (sessionid). */
        public final Map<String, String> headerValues = new HashMap<String, String>();

        Data(PacketData packetData)
        {
            requestParams = packetData.sendBody;
            responseParams = packetData.recvBody;
        }
    }

    /** What the exchange left behind (the raw reply under "responsemsg"), and the reply node. */
    public static class RequestInfo extends HashMap<String, Object>
    {
        public final JsonParams packet;

        RequestInfo(JsonParams packet)
        {
            this.packet = packet;
        }
    }
}
