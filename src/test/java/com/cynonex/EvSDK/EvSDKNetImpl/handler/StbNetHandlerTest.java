/*
 * Tests messages sent to a box through BoxStandIn.send, which returns the reply packet. One test
 * sends E402 while the session is bound and expects success. It then unbinds and expects errorCode
 * 199, with the box having counted both requests. The other test points a packet at a socket that
 * accepts connections but never answers, and expects two connections and then -50. The @After
 * method unbinds the session so a binding never carries into the next test.
 */
package com.cynonex.EvSDK.EvSDKNetImpl.handler;

import static org.junit.Assert.assertEquals;

import com.cynonex.Common.utils.EvAppState;
import com.cynonex.EvSDK.BoxStandIn;
import com.cynonex.EvSDK.EvSDKNetImpl.NetProxy.EvNetPacket;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

import standin.box.BoxServer;

/** The box's messages: the room binding they carry, the resend and the time-out of the link. */
@RunWith(RobolectricTestRunner.class)
public class StbNetHandlerTest
{
    @After
    public void leaveTheRoom()
    {
        EvAppState.getInstance().getSession().unbind();
    }

    @Test
    public void aMessageWithoutBindingIsRefusedByTheBox() throws Exception
    {
        BoxServer box = BoxStandIn.bound();
        EvNetPacket queue = new EvNetPacket();
        queue.msgId = "E402";
        queue.sendRecordAttrs.put("startpos", "0");
        assertEquals(0, BoxStandIn.send(queue).errorCode);

        EvAppState.getInstance().getSession().unbind();
        queue = new EvNetPacket();
        queue.msgId = "E402";
        EvNetPacket reply = BoxStandIn.send(queue);
        // The box counts 2 E402 requests, so the unbound request did reach it, and the 199 comes
        // back in the box's reply.
        assertEquals(199, reply.errorCode);
        assertEquals(2, box.received("E402"));
    }

    @Test
    public void anUnansweredMessageIsSentAgainThenFailsWithTheNetworkError() throws Exception
    {
        BoxStandIn.start();
        List<Socket> accepted = new ArrayList<Socket>();
        // The socket listens on loopback with a backlog of 5. The thread below accepts every
        // connection and reads nothing from it, so no reply ever comes.
        try (ServerSocket silent = new ServerSocket(0, 5, InetAddress.getLoopbackAddress()))
        {
            Thread t = new Thread(() -> {
                try
                {
                    while (true)
                    {
                        accepted.add(silent.accept());
                    }
                }
                catch (Exception e)
                {
                    // closed
                }
            });
            t.start();
            EvNetPacket packet = new EvNetPacket();
            packet.msgId = "E424";
            packet.dstAddr = "127.0.0.1:" + silent.getLocalPort();
            // resendTimes 2 with packetTimeOut 300. The assert below expects one accepted
            // connection per attempt, two in all, before the -50 failure.
            packet.resendTimes = 2;
            packet.packetTimeOut = 300;
            EvNetPacket reply = BoxStandIn.send(packet);
            assertEquals(-50, reply.errorCode);
            assertEquals(2, accepted.size());
        }
    }
}
