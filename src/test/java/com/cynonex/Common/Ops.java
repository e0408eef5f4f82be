package com.cynonex.Common;

import com.cynonex.EvSDK.CloudStandIn;
import com.cynonex.EvSDK.EvSDKNetImpl.NetProxy.EvNetPacket;
import com.cynonex.EvSDK.EvSDKNetImpl.NetProxy.EvNetProxy;
import com.cynonex.EvUtils.EvSDKRequest;

import java.util.concurrent.atomic.AtomicReference;

/** Starts operations as the screens do (start with an observer) and waits for their result. */
public final class Ops
{
    @SuppressWarnings("unchecked")
    public static <R extends EvSDKRequest.OperationResult> R run(EvSDKRequest op, EvSDKRequest.OperationParam param)
            throws Exception
    {
        final AtomicReference<EvSDKRequest.OperationEvent> done = new AtomicReference<EvSDKRequest.OperationEvent>();
        EvSDKRequest.OperationObserver observer = op.createObserver();
        observer.onFinishListener = done::set;
        op.start(param, observer);
        CloudStandIn.await(() -> done.get() != null);
        return (R) done.get().result;
    }

    /** A new account on the cloud stand-in, named name and a number (other tests share the stand-in); returns its user id. */
    public static String newUser(String name) throws Exception
    {
        EvNetPacket packet = new EvNetPacket();
        packet.msgId = "P500";
        packet.sendBodyAttrs.put("username", name + System.nanoTime());
        packet.sendBodyAttrs.put("userpassword", "e10adc3949ba59abbe56e057f20f883e");
        final AtomicReference<EvNetPacket> reply = new AtomicReference<EvNetPacket>();
        packet.listener = reply::set;
        EvNetProxy.getInstance().send(packet);
        CloudStandIn.await(() -> reply.get() != null);
        return reply.get().recvBodyAttrs.get("userid");
    }
}
