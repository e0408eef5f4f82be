/*
 * Covers the phone's LAN link to the box started by BoxStandIn: registering with the box, the
 * box's status landing in the content provider, song and remote operations sent over the LAN, raw
 * control packets, stopping and restarting the link, and the packet header with its checksum. Each
 * test starts with the box bound to an empty room and a receiver that records the link's
 * broadcasts. Most checks wait with CloudStandIn.await for a provider column or the song list to
 * reach a value, since replies arrive asynchronously. Tests that swap in the MSTB operation
 * classes have them cleared in stopTheLink so the swap does not carry into the next test.
 */
package com.cynonex.EvSDK.EvSDKNetImpl.Net.mstb.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;

import com.cynonex.Common.Operation.InitOperation.MSTBOperationManager;
import com.cynonex.Common.Operation.InteractionOperation.InteractionOperation;
import com.cynonex.Common.Operation.InteractionOperation.InteractionOperation.InteractionOperationParam;
import com.cynonex.Common.Operation.InteractionOperation.InteractionOperation.InteractionOperationParam.InteractionType;
import com.cynonex.Common.Operation.InteractionOperation.InteractionOperation_MSTB;
import com.cynonex.Common.Operation.SongOperation.StbSong.MSTB.StbSongOperation_MSTB;
import com.cynonex.Common.Operation.SongOperation.StbSong.StbSongOperation;
import com.cynonex.Common.Operation.SongOptOperation.StbSongOpt.MSTB.StbSongOptOperation_MSTB;
import com.cynonex.Common.Operation.SongOptOperation.StbSongOpt.StbSongOptOperation;
import com.cynonex.Common.Operation.SongOptOperation.StbSongOpt.StbSongOptOperation.StbSongOptType;
import com.cynonex.Common.Operation.SongOptOperation.StbSongOpt.StbSongOptOperationTest;
import com.cynonex.Common.Operation.selected.SongIdListProvider;
import com.cynonex.Common.Ops;
import com.cynonex.Common.utils.EvAppState;
import com.cynonex.EvSDK.BoxStandIn;
import com.cynonex.EvSDK.CloudStandIn;
import com.cynonex.EvSDK.EvSDKNetImpl.Net.mstb.net.EvIntentAction;
import com.cynonex.EvSDK.EvSDKNetImpl.Net.mstb.net.db.NetContentProvider;
import com.cynonex.EvSDK.EvSDKNetImpl.Net.mstb.net.protocol.ControllerTable;
import com.cynonex.EvSDK.EvSDKNetImpl.Net.mstb.net.protocol.MSTBDBTable;
import com.cynonex.EvSDK.EvSDKNetImpl.Net.mstb.net.protocol.MSTBHeaderParser;
import com.cynonex.EvSDK.EvSDKNetImpl.Net.mstb.net.protocol.MSTBProtocolDef;
import com.cynonex.EvSDK.EvSDKNetImpl.Net.mstb.net.protocol.MSTBRequestPackage;
import com.cynonex.EvSDK.EvSDKNetImpl.Net.mstb.net.protocol.SelectedSongTable;
import com.cynonex.EvSDK.EvSDKNetImpl.Net.mstb.net.protocol.UDPPacket;
import com.cynonex.EvUtils.EvSDKRequest.OperationResult.ResultType;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import standin.box.BoxServer;
import standin.box.Room;

/** The LAN link to the box (UDP, MSTB): registering, the box's status in the provider, operations over the LAN. */
@RunWith(RobolectricTestRunner.class)
public class UDPServiceTest
{
    private BoxServer box;
    private final List<Intent> broadcasts = new ArrayList<Intent>();

    @Before
    public void startTheLink() throws Exception
    {
        // bound() gives an empty room and binds the session to it, so every test starts from the
        // same box state.
        box = BoxStandIn.bound();
        IntentFilter filter = new IntentFilter(EvIntentAction.ACTION_UDPDATA_URI);
        filter.addAction(EvIntentAction.ACTION_UPDATE_STATUS);
        // Collects both data and status broadcasts so tests can wait for a table update or read
        // the status intent afterwards.
        RuntimeEnvironment.getApplication().registerReceiver(new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                broadcasts.add(intent);
            }
        }, filter);
    }

    @After
    public void stopTheLink() throws Exception
    {
        // The link is stopped and the session unbound first; then the three operation singletons
        // that tests replace are cleared.
        BoxStandIn.stopLan();
        EvAppState.getInstance().getSession().unbind();
        StbSongOptOperation.setInstance(null);
        StbSongOperation.setInstance(null);
        InteractionOperation.setInstance(null);
    }

    /**
     * Queries the whole table and moves to its first row; the caller must close the cursor, and a
     * null cursor fails with the table's URI as the message.
     */
    private static Cursor row(Uri table)
    {
        Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(table, null, null, null, null);
        assertNotNull(table.toString(), c);
        c.moveToFirst();
        return c;
    }

    /**
     * Reads one int column of the first row and closes the cursor at once, so it can be polled
     * from await without leaking cursors.
     */
    private static int column(Uri table, String name)
    {
        Cursor c = row(table);
        int value = c.getInt(c.getColumnIndex(name));
        c.close();
        return value;
    }

    @Test
    public void registeringBringsTheBoxStatusIntoTheProvider() throws Exception
    {
        // Songs are queued before the LAN link exists, so the list checked below must have arrived
        // through registering.
        StbSongOptOperationTest.opt(StbSongOptType.StbSongOptType_Add, "1001");
        StbSongOptOperationTest.opt(StbSongOptType.StbSongOptType_Add, "1002");
        assertTrue(BoxStandIn.startLan());
        assertTrue(UDPService.isSTBConnected());
        // Waits for a data broadcast naming MSTBDBTable, which the test takes as the point where
        // the room's row is filled.
        CloudStandIn.await(() -> broadcasts.stream().anyMatch(i -> "MSTBDBTable".equals(i.getStringExtra("table"))));

        Cursor room = row(MSTBDBTable.CONTENT_URI);
        assertTrue(room.getString(room.getColumnIndex("roomName")).startsWith("808包厢"));
        assertEquals(0, room.getInt(room.getColumnIndex("roomStatus")));
        assertEquals(10, room.getInt(room.getColumnIndex("stbVolumn")));
        assertEquals(0x11, room.getInt(room.getColumnIndex("playstopStatus")));
        room.close();
        assertEquals(0, column(ControllerTable.CONTENT_URI, "CCBMode"));
        assertEquals(Arrays.asList(1001, 1002), SongIdListProvider.getSongIdList());
        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        // Each of these provider tables must answer a query with a non-null cursor, even if it
        // holds no rows.
        for (String table : new String[]{"RawDataTable", "SungSongTable", "MarqueeTable", "ADTable", "HotMoveDBTable"})
        {
            Cursor c = resolver.query(Uri.parse("content://" + NetContentProvider.PROVIDER_NAME + "/" + table), null, null, null, null);
            assertNotNull(table, c);
            c.close();
        }
        // The first status broadcast must carry the session's user id.
        Intent status = broadcasts.stream().filter(i -> EvIntentAction.ACTION_UPDATE_STATUS.equals(i.getAction()))
                .findFirst().get();
        assertEquals(EvAppState.getInstance().getSession().getUserId(), status.getStringExtra("userid"));
    }

    @Test
    public void songsAreOrderedToppedDeletedAndListedOverTheLan() throws Exception
    {
        assertTrue(BoxStandIn.startLan());
        // The MSTB versions are installed only after the link is up, so every following operation
        // goes over the LAN.
        StbSongOptOperation.setInstance(new StbSongOptOperation_MSTB());
        StbSongOperation.setInstance(new StbSongOperation_MSTB());
        for (String id : new String[]{"1001", "1002", "1003"})
        {
            assertEquals(ResultType.Success, StbSongOptOperationTest.opt(StbSongOptType.StbSongOptType_Add, id).resultType);
            // Each add is awaited until its id shows in the list, so the three arrive in a fixed
            // order before the duplicate check.
            CloudStandIn.await(() -> SongIdListProvider.indexOf(Integer.parseInt(id)) >= 0);
        }
        // Adding a song already queued is answered with an error message instead of a second
        // entry.
        assertEquals("此歌曲已点播", StbSongOptOperationTest.opt(StbSongOptType.StbSongOptType_Add, "1002").errorMessage);
        StbSongOptOperationTest.opt(StbSongOptType.StbSongOptType_Top, "1003");
        // After topping 1003 the expected list is 1001, 1003, 1002: 1003 moves ahead of 1002 but
        // stays behind 1001.
        CloudStandIn.await(() -> SongIdListProvider.getSongIdList().equals(Arrays.asList(1001, 1003, 1002)));
        StbSongOptOperationTest.opt(StbSongOptType.StbSongOptType_Del, "1002");
        CloudStandIn.await(() -> SongIdListProvider.getSongIdList().equals(Arrays.asList(1001, 1003)));
        // The box's own queue must match what the phone's provider shows.
        assertEquals(Arrays.asList("1001", "1003"), box.room.queueIds());

        StbSongOperation.StbSongOperationParam page = new StbSongOperation.StbSongOperationParam();
        page.num = 10;
        // Asks for a page of up to ten queued songs; two remain, and the second must be 1003.
        StbSongOperation.StbSongOperationResult queue = Ops.run(StbSongOperation.getInstance(), page);
        assertEquals(2, queue.totalNum);
        assertEquals("朋友", queue.songs.get(0).songName);
        assertEquals("1003", queue.songs.get(1).songId);
    }

    private static void remote(InteractionType type) throws Exception
    {
        // Each remote command must report Success before the test waits for its effect.
        assertEquals(ResultType.Success, Ops.run(InteractionOperation.getInstance(), new InteractionOperationParam(type)).resultType);
    }

    @Test
    public void theRemoteWorksTheRoomOverTheLan() throws Exception
    {
        StbSongOptOperationTest.opt(StbSongOptType.StbSongOptType_Add, "1001");
        StbSongOptOperationTest.opt(StbSongOptType.StbSongOptType_Add, "1002");
        assertTrue(BoxStandIn.startLan());
        InteractionOperation.setInstance(new InteractionOperation_MSTB());
        Room room = box.room;

        // Each command is awaited until its provider column changes before the next is sent, so
        // the effects of the commands are checked one by one.
        remote(InteractionType.PausePlaySwitch);
        CloudStandIn.await(() -> column(MSTBDBTable.CONTENT_URI, "playstopStatus") == 0x10);
        remote(InteractionType.OriAccSwitch);
        CloudStandIn.await(() -> column(MSTBDBTable.CONTENT_URI, "oriOrAccStatus") == 0x11);
        remote(InteractionType.MuteSwitch);
        CloudStandIn.await(() -> column(MSTBDBTable.CONTENT_URI, "muteStatus") == 0x10);
        remote(InteractionType.MicVolumeInc);
        CloudStandIn.await(() -> column(MSTBDBTable.CONTENT_URI, "microphoneVolumn") == 11);
        remote(InteractionType.MusicVolumeDec);
        // stbVolumn starts at 10, as the registering test shows, so one decrease gives 9.
        CloudStandIn.await(() -> column(MSTBDBTable.CONTENT_URI, "stbVolumn") == 9);
        remote(InteractionType.Booing);
        CloudStandIn.await(() -> "boo".equals(room.ambience));
        // Skipping drops the current song, leaving only 1002; the box then lists 1001 among the
        // sung songs.
        remote(InteractionType.SkipSong);
        CloudStandIn.await(() -> SongIdListProvider.getSongIdList().equals(Arrays.asList(1002)));
        remote(InteractionType.ReSong);
        // After the first command set playstopStatus to 0x10, this waits for it to read 0x11
        // again.
        CloudStandIn.await(() -> column(MSTBDBTable.CONTENT_URI, "playstopStatus") == 0x11);
        // Each switch was sent once, so the room ends with original on and muted on.
        assertTrue(room.original);
        assertTrue(room.muted);
        assertEquals(Arrays.asList("1001"), room.sungIds());
    }

    @Test
    public void lightAndSoundEffectPacketsReachTheBoxAndTheSlaveStaysAlive() throws Exception
    {
        assertTrue(BoxStandIn.startLan());
        // Raw packets go straight through UDPService, bypassing the operation classes; the
        // brightness of 5 and the byte 3 are the values awaited below.
        UDPService.getInstance().sendPacket(MSTBRequestPackage.getNewLightControlPack((short) 1, (short) 1, (short) 5, (short) 0, (short) 1));
        UDPService.getInstance().sendPacket(MSTBRequestPackage.getVolumnControlPacket((byte) 3));
        CloudStandIn.await(() -> column(ControllerTable.CONTENT_URI, "newLightBrightness") == 5
                && column(ControllerTable.CONTENT_URI, "CCBMode") == 3);
        assertEquals(1, column(ControllerTable.CONTENT_URI, "airexhaustStatus"));
        // Waits until the box records the phone's loopback address among its live slaves.
        CloudStandIn.await(() -> box.lan.aliveSlaves.contains("127.0.0.1"));
    }

    @Test
    public void aLinkStoppedBeforeItConnectsStaysStoppedAndStartsAgain() throws Exception
    {
        assertTrue(BoxStandIn.startLan());
        BoxStandIn.stopLan();
        MSTBOperationManager.InitParam param = new MSTBOperationManager.InitParam();
        param.context = RuntimeEnvironment.getApplication();
        // Starts the link again with no callback and stops it at once, before it can connect.
        MSTBOperationManager.getInstance().init(param, null);
        BoxStandIn.stopLan();
        // The stop must leave no service instance and no connection, and a later startLan must
        // still succeed.
        assertNull(UDPService.getInstance());
        assertFalse(UDPService.isSTBConnected());
        assertTrue(BoxStandIn.startLan());
    }

    @Test
    public void aPacketCarriesItsHeaderAndChecksum() throws Exception
    {
        assertTrue(BoxStandIn.startLan());
        UDPPacket packet = MSTBRequestPackage.getShortPacket(MSTBProtocolDef.MIC_VOLUMNN, (short) 7);
        ByteBuffer b = ByteBuffer.wrap(packet.data, 0, packet.len).order(ByteOrder.LITTLE_ENDIAN);
        // 22 bytes: a 20-byte header and the 2-byte short value at offset 20; the int at 16 holds
        // that payload length, 2.
        assertEquals(22, packet.len);
        assertEquals(packet.sessionID, b.getInt(4));
        assertEquals(0x06, b.getShort(12));
        assertEquals(0x02, b.getShort(14));
        assertEquals(2, b.getInt(16));
        assertEquals(7, b.getShort(20));
        // The checksum runs over every byte after the 4-byte checksum field: add the byte, keep 32
        // bits, rotate left by one. Starting from 0, a first byte of 0x06 gives 6, rotated to 12.
        long sum = 0;
        for (int i = 4; i < packet.len; i++)
        {
            sum = (sum + (packet.data[i] & 0xff)) & 0xFFFFFFFFL;
            sum = ((sum >>> 31) | (sum << 1)) & 0xFFFFFFFFL;
        }
        // Folds the carries down into 16 bits, e.g. 0x12345 becomes 0x2345 + 0x1 = 0x2346; the
        // result must equal the int stored at offset 0.
        while (sum >>> 16 != 0)
        {
            sum = (sum & 0xFFFF) + (sum >>> 16);
        }
        assertEquals(sum, b.getInt(0));

        UDPPacket read = new UDPPacket();
        // Parsing the bytes back must recover the message id, a 2-byte payload and the address the
        // parser records, the loopback address.
        new MSTBHeaderParser().parseHeader(packet.data, packet.len, read);
        assertEquals(MSTBProtocolDef.MIC_VOLUMNN, read.returnMsgID);
        assertEquals(2, read.data.length);
        assertEquals("127.0.0.1", read.ip);
    }
}
