/*
 * A singleton front end that turns an EvNetPacket into a NetRequest through SdkInitConfig, submits
 * it to NetTaskManager, and converts the reply back into a packet for the caller. send is
 * asynchronous: it returns the task id, or -1 after posting a -50 parameter-error callback to the
 * handler, so the listener never runs inside send itself. With caching in mode 0, a cache lookup
 * is posted alongside the real request. sendSync blocks the calling thread until the reply
 * arrives. Ids passed to cancel are recorded so that taskRecvListener drops late replies for them.
 */
package com.cynonex.EvSDK.EvSDKNetImpl.NetProxy;

import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.cynonex.EvSDK.EvSDKCoreNet.NetCore;
import com.cynonex.EvSDK.EvSDKCoreNet.NetRequest;
import com.cynonex.EvSDK.EvSDKCoreNet.NetTaskManager;
import com.cynonex.EvSDK.EvSDKNetImpl.Common.DataCache.CacheResponse;
import com.cynonex.EvSDK.EvSDKNetImpl.Common.DataCache.DataCache;
import com.cynonex.EvSDK.EvSDKNetImpl.Common.EvNetworkConst;
import com.cynonex.EvSDK.EvSDKNetImpl.Common.innererror.InnerErrorCode;
import com.cynonex.EvSDK.EvSDKNetImpl.EvSDKNetDst;
import com.cynonex.EvSDK.EvSDKNetImpl.EvSDKNetImplInit;
import com.cynonex.EvSDK.EvSDKNetImpl.Net.BasePacketUtil;
import com.cynonex.EvSDK.EvSDKNetImpl.Net.EvNetUtil;
import com.cynonex.EvSDK.EvSDKNetImpl.Net.NetHttp.DCPacketUtil;
import com.cynonex.EvSDK.EvSDKNetImpl.Net.netcore.NetManager;
import com.cynonex.Common.utils.StringUtils;
import com.cynonex.EvSDK.EvSDKNetImpl.Utils.NetLogUtil;
import com.cynonex.EvUtils.Logger;

import java.util.ArrayList;

public class EvNetProxy
{
    private static final int MSG_SEND_PACKET = 1001;
    private static final int MSG_CACHE_PACKET = 1002;


    /**
     * Created when the singleton is constructed, so it binds to the Looper of the thread that
     * first calls getInstance; both cache answers and parameter-error callbacks are delivered on
     * that thread.
     */
    private Handler handler = new Handler(new Handler.Callback()
    {
        @Override
        public boolean handleMessage(Message msg)
        {
            if (msg.what == MSG_CACHE_PACKET)
            {
                if (msg.obj != null && msg.obj instanceof NetRequest)
                {
                    answerFromCache((NetRequest) msg.obj);
                }
            }
            else if (msg.what == MSG_SEND_PACKET)
            {
                // A null packet from send(null) fails this check and is dropped, so no callback
                // follows.
                if (msg.obj != null && msg.obj instanceof EvNetPacket)
                {
                    reportParamError((EvNetPacket) msg.obj);
                }
            }
            return true;
        }
    });

    /**
     * Chosen by prefix: "P1" or "D1" gives DEST_DC, "MG1" or "E1" gives DEST_STB, while "M1" (an M
     * without a G) or an empty id gives DEST_MAX.
     */
    private static EvNetworkConst.DestType resolveDestType(String packetMsgId)
    {
        if (StringUtils.isEmpty(packetMsgId))
            return EvNetworkConst.DestType.DEST_MAX;

        if (packetMsgId.startsWith("D")
                || packetMsgId.startsWith("P"))
            return EvNetworkConst.DestType.DEST_DC;

        if (packetMsgId.startsWith("MG")
                || packetMsgId.startsWith("E"))
            return EvNetworkConst.DestType.DEST_STB;

        return EvNetworkConst.DestType.DEST_MAX;
    }

    /**
     * Reads the cache flags from the request's user data, so it only acts when caching is on and
     * the duration is exactly 0. A cache miss or a parse failure returns quietly and leaves only
     * the network reply to reach the listener.
     */
    private static void answerFromCache(NetRequest request)
    {
        if (request == null)
            return;

        if (!BasePacketUtil.getPacketUserDataBoolean(request, "cacheenable"))
            return;

        long cacheDuration = BasePacketUtil.getPacketUserDataLong(request, "cacheduration");
        if (cacheDuration != EvNetPacket.DURATION_GET_CACHE_AND_REQUEST_NEW)
            return;

        String jsonString = DCPacketUtil.getRequestJsonString(request);
        CacheResponse cacheResponse = DataCache.getProtocolResponseMsg(jsonString, EvNetPacket.DURATION_GET_CACHE_DATA);
        if (cacheResponse == null)
            return;

        // Parses the cached JSON into the request's own packet, so parseResponsePacket below
        // builds its result from cached data and not from a network reply.
        if (!DCPacketUtil.parseJsonPacket(request.requestInfo.packet, cacheResponse.response))
            return;

        if (NetLogUtil.isHttpLogoutEnable())
            Logger.info("_EvSDKNetImplProtocol_DC", "Match Cache Before Send: " + request.msgId);

        EvNetPacket result = EvSDKNetImplInit.SdkInitConfig.parseResponsePacket(request);
        if (result != null && result.listener != null)
            result.listener.onRecv(result);
    }

    private void reportParamError(EvNetPacket sendPacket)
    {
        reportParamError(sendPacket, true);
    }

    /**
     * With callback true, a packet without a listener is left untouched. With callback false, the
     * error fields are filled but nobody is notified; sendSync uses this form and returns the
     * packet itself.
     */
    static void reportParamError(EvNetPacket sendPacket, boolean callback)
    {
        if (callback)
        {
            if (sendPacket.listener == null)
            {
                if (NetLogUtil.isHttpLogoutEnable())
                {
                    Logger.error("result null or listener null:" + sendPacket);
                }
                return;
            }
        }

        sendPacket.errorCode = -50;//int error
        sendPacket.errorMsg = "参数错误";
        sendPacket.recvBodyAttrs.put("errorcode", "-50");
        sendPacket.recvBodyAttrs.put("errormessage", "参数错误");
        sendPacket.recvBodyAttrs.put("innererrorcode", "paramErrorBeforeNet");
        if (callback)
        {
            sendPacket.listener.onRecv(sendPacket);
        }
    }

    /**
     * Returns null for any id that resolveDestType maps to DEST_MAX.
     */
    private String getDestTypeName(String packetMsgId)
    {
        EvNetworkConst.DestType destType = resolveDestType(packetMsgId);
        if (destType == EvNetworkConst.DestType.DEST_DC || destType == EvNetworkConst.DestType.DEST_MAIN)
        {
            return "DC";
        }
        else if (destType == EvNetworkConst.DestType.DEST_STB)
        {
            return "STB";
        }
        else
        {
            return null;
        }
    }

    private static EvNetProxy instance;

    public static EvNetProxy getInstance()
    {
        if (instance == null)
            instance = new EvNetProxy();
        return instance;
    }


    /**
     * Holds ids of tasks cancelled through cancel; consumeIfCanceled removes an id once its reply
     * has been dropped.
     */
    ArrayList<Long> canceledTaskIds = new ArrayList<Long>();

    public void cancel(long taskId)
    {
        if (taskId < 0)
        {
            Logger.info("", "taskId invalid:" + taskId);
            return;
        }

        canceledTaskIds.add(taskId);

        NetTaskManager.getInstance().cancel(taskId);

        Logger.info("", "cancel task, taskId:" + taskId);

        // Bounds the list: when it grows past 200 entries, the oldest 100 are removed, so 201
        // entries become 101. A reply for an id removed this way is no longer recognised as
        // cancelled.
        if (canceledTaskIds.size() > 200)
        {
            for (int i = 0; i < 100; i++)
            {
                canceledTaskIds.remove(0);
            }
        }
    }

    public long send(EvNetPacket packet)
    {
        if (packet == null || StringUtils.isEmpty(packet.msgId))
        {
            if (NetLogUtil.isHttpLogoutEnable())
            {
                Logger.error("param or msgid is null!" + packet);
            }
            Message msg = handler.obtainMessage(MSG_SEND_PACKET, packet);
            handler.sendMessage(msg);
            return -1;
        }
        // The destination comes from the msgId prefix; an unrecognised prefix yields a null type.
        return send(packet, getDestTypeName(packet.msgId));

    }

    public long send(EvNetPacket packet, String dstType)
    {
        if (packet == null
                || !EvSDKNetDst.isSupported(dstType))
        {
            Logger.error("param is null or dst not supported:" + dstType);
        }
        else
        {

            NetRequest taskData = EvSDKNetImplInit.SdkInitConfig.buildRequestPacket(packet, dstType);
            if (taskData != null)
            {
                taskData.dstType = dstType;
                taskData.msgId = packet.msgId;
                taskData.retMsgId = packet.retMsgId;
                taskData.listener = taskRecvListener;

                // The cache message is posted before the task is submitted, and both proceed; the
                // cache answer arrives later on the handler thread if a matching entry exists.
                if (packet.cacheEnable)
                {
                    if (packet.cacheDuration == EvNetPacket.DURATION_GET_CACHE_AND_REQUEST_NEW)
                    {
                        Message msg = handler.obtainMessage(MSG_CACHE_PACKET, taskData);
                        handler.sendMessage(msg);
                    }
                }

                // The returned task id is the value to pass to cancel.
                return NetTaskManager.getInstance().submit(taskData);
            }
            else
            {
                Logger.warn("taskdataerror");
            }
        }
        // Reached for a null packet, an unsupported destination, or a request that could not be
        // built; the listener then gets the -50 error later on the handler thread.
        Message msg = handler.obtainMessage(MSG_SEND_PACKET, packet);
        handler.sendMessage(msg);
        return -1;
    }

    public EvNetPacket sendSync(final EvNetPacket packet)
    {
        if (packet == null)
        {
            Logger.error("param is null!");
            return null;
        }
        return sendSync(packet, getDestTypeName(packet.msgId));
    }

    public EvNetPacket sendSync(final EvNetPacket packet, String dstType)
    {
        if (packet == null
                || !EvSDKNetDst.isSupported(dstType))
        {
            Logger.error("param is null or dst not supported:" + dstType);
            return null;
        }

        // A one-element array serves both as the slot the listener writes the result into and as
        // the monitor the caller waits on.
        final EvNetPacket[] packets = new EvNetPacket[1];
        // Set with the answer, so an answer that comes before the wait below is not missed.
        final boolean[] answered = new boolean[1];

        NetRequest taskData = EvSDKNetImplInit.SdkInitConfig.buildRequestPacket(packet, dstType);
        if (taskData == null)
        {
            Logger.warn("taskdataerror");
            reportParamError(packet, false);
            return packet;
        }
        taskData.dstType = dstType;
        taskData.msgId = packet.msgId;
        taskData.retMsgId = packet.retMsgId;

        taskData.listener = new NetCore.NetRecvListener()
        {
            @Override
            public void onRecv(NetRequest taskData)
            {
                synchronized (packets)
                {
                    answered[0] = true;
                    // A cancelled task wakes the caller with packets[0] still null, so sendSync
                    // returns null.
                    if (taskData.canceled)
                    {
                        packets.notify();
                        return;
                    }
                    packets[0] = EvSDKNetImplInit.SdkInitConfig.parseResponsePacket(taskData);
                    packets.notify();
                }
            }
        };

        NetTaskManager.getInstance().submit(taskData);

        synchronized (packets)
        {
            try
            {
                // The loop checks the flag rather than waiting once, so a spurious wakeup cannot
                // end the wait early.
                while (!answered[0])
                {
                    packets.wait();
                }
            }
            catch (InterruptedException e)
            {
                // An interrupt ends the wait, and whatever packets[0] holds at that moment,
                // possibly null, is returned.
                e.printStackTrace();
            }
        }
        reportInnerError(packets[0]);
        return packets[0];
    }

    /**
     * Example: with errorCode Integer.MAX_VALUE, a null error code is reported; with -50, the
     * string "-50" is passed on.
     */
    private static void reportInnerError(EvNetPacket packets) {
        if (null == packets || TextUtils.isEmpty(packets.mInnerErrorCode)) {
            return;
        }
        packets.mInnerErrorCode = InnerErrorCode.addNetErrNetworkType(packets.mInnerErrorCode);
        String errorCode = null;
        if(packets.errorCode != Integer.MAX_VALUE) {
            errorCode = String.valueOf(packets.errorCode);
        }
        EvNetUtil.reportInnerErrorCode(packets.mInnerErrorCode, errorCode, packets.errorMsg, packets.sessionId);
    }

    /**
     * Matches either the task's own canceled flag or an id recorded by cancel. The cast to Long
     * makes remove delete by value instead of treating the id as a list index.
     */
    private boolean consumeIfCanceled(final NetRequest task)
    {
        if (task.canceled || canceledTaskIds.contains(task.taskId))
        {
            Logger.info("", "task is canceled, taskId:" + task.taskId);
            canceledTaskIds.remove((Long) task.taskId);
            return true;
        }
        else
        {
            return false;
        }
    }

    public void stopTcp()
    {
        NetManager.getInstance().stop();
    }

    /**
     * The cancel check runs again after parsing, so a cancel that lands while parseResponsePacket
     * is running still suppresses the callback.
     */
    private NetCore.NetRecvListener taskRecvListener = new NetCore.NetRecvListener()
    {
        @Override
        public void onRecv(NetRequest task)
        {
            if (consumeIfCanceled(task))
            {
                return;
            }
            EvNetPacket result = EvSDKNetImplInit.SdkInitConfig.parseResponsePacket(task);
            if (result != null && result.listener != null)
            {
                if (consumeIfCanceled(task))
                {
                    return;
                }
                Logger.info("", "active task, taskId:" + task.taskId);
                reportInnerError(result);
                result.listener.onRecv(result);
                return;
            }

            if (NetLogUtil.isHttpLogoutEnable())
            {
                Logger.error("result null or listener null:" + result);
            }
        }
    };
}
