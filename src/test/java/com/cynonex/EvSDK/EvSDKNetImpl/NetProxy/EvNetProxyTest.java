/*
 * Tests EvNetProxy end to end against the CloudServer that CloudStandIn.start() returns before
 * each test. Each test builds an EvNetPacket and passes it to sendAndWait. That method attaches a
 * listener, sends the packet through the proxy singleton and blocks until the listener has stored
 * a reply. The tests then check what the reply carries: records and a session id, the server's
 * error code and text, -50 for an unreachable or non-JSON answer, a cached upload address, and the
 * Wi-Fi network type reported to NetEventProxy listeners. Each registration uses its own user
 * name, because a repeated name is refused with CloudServer.E_TAKEN.
 */
package com.cynonex.EvSDK.EvSDKNetImpl.NetProxy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.cynonex.EvSDK.CloudStandIn;
import com.cynonex.EvSDK.EvSDKNetImpl.Common.EvNetworkConst;
import com.cynonex.EvSDK.EvSDKNetImpl.Common.NetState;
import com.cynonex.EvSDK.EvSDKNetImpl.NetEventOpt.NetEventProxy;
import com.cynonex.EvSDK.common.Load.Core.Upload.UploadUtil;
import com.cynonex.EvUtils.JsonParams;
import com.cynonex.duochang.phone.activity.PhotomvActivityTest;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.ServerSocket;
import java.util.concurrent.atomic.AtomicReference;

import standin.cloud.CloudServer;

@RunWith(RobolectricTestRunner.class)
public class EvNetProxyTest
{
    private CloudServer server;

    @Before
    public void setUp() throws Exception
    {
        server = CloudStandIn.start();
    }

    private EvNetPacket sendAndWait(EvNetPacket packet) throws Exception
    {
        // The AtomicReference carries the reply from the listener back to this method. It stays
        // null until onRecv runs, and the wait below polls for exactly that.
        final AtomicReference<EvNetPacket> reply = new AtomicReference<EvNetPacket>();
        packet.listener = new IOnNetRecvListener()
        {
            @Override
            public void onRecv(EvNetPacket p)
            {
                reply.set(p);
            }
        };
        EvNetProxy.getInstance().send(packet);
        // Returns only once some reply has arrived. The error tests below also go through this
        // method, so error packets reach onRecv as well.
        CloudStandIn.await(() -> reply.get() != null);
        return reply.get();
    }

    private static EvNetPacket registerByName(String name)
    {
        // A P500 registration packet with the given name and a fixed password value. Its reply
        // carries userid, which the first test reads. Sending it twice with the same name gives
        // E_TAKEN.
        EvNetPacket packet = new EvNetPacket();
        packet.msgId = "P500";
        packet.sendBodyAttrs.put("username", name);
        packet.sendBodyAttrs.put("userpassword", "e14fcd72fc01736928c70c08a0328de5");
        return packet;
    }

    @Test
    public void recordsGoOutAndComeBackWithTheSessionId() throws Exception
    {
        // Registers a fresh user first, so the P518 record below refers to an id the server knows.
        String id = sendAndWait(registerByName("proxy-records")).recvBodyAttrs.get("userid");
        EvNetPacket packet = new EvNetPacket();
        packet.msgId = "P518";
        JsonParams record = new JsonParams();
        record.put("userid", id);
        // The id goes in as a send record rather than a body attribute. The reply is expected to
        // hold exactly one record, naming that user.
        packet.sendRecords.add(record);

        EvNetPacket reply = sendAndWait(packet);

        assertEquals(0, reply.errorCode);
        assertEquals(1, reply.recvRecords.size());
        assertEquals("proxy-records", reply.recvRecords.get(0).getString("username"));
        // Besides the records, the reply must also come back with a session id set.
        assertNotNull(reply.sessionId);
    }

    @Test
    public void serverErrorsComeBackWithTheirCode() throws Exception
    {
        sendAndWait(registerByName("proxy-twice"));
        // The first registration only sets up the clash; this second one with the same name is the
        // one that fails.
        EvNetPacket reply = sendAndWait(registerByName("proxy-twice"));
        assertEquals(CloudServer.E_TAKEN, reply.errorCode);
        assertEquals("用户名已存在", reply.errorMsg);
    }

    @Test
    public void noServerGivesTheNetworkError() throws Exception
    {
        int port;
        // Binding port 0 lets the OS pick a free port. Closing the socket at the end of the block
        // leaves nothing listening there, so the connection below cannot succeed.
        try (ServerSocket s = new ServerSocket(0))
        {
            port = s.getLocalPort();
        }
        EvNetPacket packet = registerByName("proxy-down");
        // Setting dstAddr sends this one packet to the closed port instead of the server.
        packet.dstAddr = "http://127.0.0.1:" + port;

        EvNetPacket reply = sendAndWait(packet);

        // A failed connection still arrives through the listener, as errorCode -50 with
        // NET_ERROR_MSG.
        assertEquals(-50, reply.errorCode);
        assertEquals(EvNetworkConst.NET_ERROR_MSG, reply.errorMsg);
    }

    @Test
    public void aReplyThatIsNotTextJsonGivesTheNetworkError() throws Exception
    {
        EvNetPacket packet = registerByName("proxy-plain");
        // This path on the running server answers, but not with a text JSON body. The failure is
        // therefore in reading the reply: same -50 code, but with PACKET_FORMAT_ERROR_MSG instead
        // of NET_ERROR_MSG.
        packet.dstAddr = server.url() + "/files/none";

        EvNetPacket reply = sendAndWait(packet);

        assertEquals(-50, reply.errorCode);
        assertEquals(EvNetworkConst.PACKET_FORMAT_ERROR_MSG, reply.errorMsg);
    }

    @Test
    public void aCachedReplyIsUsedWhileItIsFresh() throws Exception
    {
        // Takes a baseline count of D012 requests, because other requests in the run may already
        // have sent some; only the difference is checked.
        int before = CloudStandIn.received("D012");
        final String[] addresses = new String[2];
        // UploadUtil asks for the upload address with a one-hour cache, synchronously, off the main thread.
        Thread t = new Thread(() -> {
            addresses[0] = UploadUtil.getServerAddr();
            addresses[1] = UploadUtil.getServerAddr();
        });
        t.start();
        // join waits at most ten seconds. If the thread has not finished by then, the asserts
        // below see null addresses and fail.
        t.join(10000);

        assertEquals(server.url() + "/upload", addresses[0]);
        assertEquals(addresses[0], addresses[1]);
        // Two calls made only one more D012 request, so the second address came from the cache.
        assertEquals(before + 1, CloudStandIn.received("D012"));
    }

    @Test
    public void aReplyOnWifiIsCountedAsTheWifiOfTheNetworkMode() throws Exception
    {
        final NetEventProxy.NTSData[] counted = new NetEventProxy.NTSData[1];
        final NetState.NetworkMode[] mode = new NetState.NetworkMode[1];
        NetEventProxy.IOnNetMsgListener listener = (data, nts) -> counted[0] = nts;
        // Both onWifi(true) and the listener registration are undone in the finally block, so a
        // failed wait leaves neither behind for other tests.
        PhotomvActivityTest.onWifi(true);
        NetEventProxy.addOnNetMsgListener(listener);
        try
        {
            sendAndWait(registerByName("proxy-wifi"));
            // A reply having arrived is not taken to mean the listener has run, so the test waits
            // separately for counted[0].
            CloudStandIn.await(() -> counted[0] != null);
            // The mode is read while Wi-Fi is still on, before the finally block turns it off.
            mode[0] = NetState.getInstance().getNetworkMode();
        }
        finally
        {
            NetEventProxy.removeOnNetMsgListener(listener);
            PhotomvActivityTest.onWifi(false);
        }

        // The expected type depends on the mode: IM_INTERNAL maps to NET_TYPE_WIFI_INTERNAL, and
        // any other mode maps to NET_TYPE_WIFI_EXTERNAL.
        assertEquals(mode[0] == NetState.NetworkMode.IM_INTERNAL ? NetEventProxy.NET_TYPE_WIFI_INTERNAL
                : NetEventProxy.NET_TYPE_WIFI_EXTERNAL, counted[0].netType);
    }
}
