/*
 * Part of the room box stand-in (see BoxServer): the box's LAN link, the UDP protocol of the app's
 * EvSDK/EvSDKNetImpl/Net/mstb. A packet is a 20-byte little-endian header (checksum, session id, sender address,
 * the message id as two shorts, body length) and its body; packets whose checksum is wrong are dropped.
 *  - As the MSTB master (UDP 5901): a slave that registers (0x0A00) gets the room's status (0x0800); the selected
 *    list, volume, mute, original/accompaniment, play, replay, next song, ambience, centre-control and light
 *    packets change the room, and each change goes to every registered slave on its port 5900 (so does a change
 *    of the queue through an E message). Every 2 s the slaves are asked whether they are alive (0x0900); the ones
 *    that answer (0x0901) are in aliveSlaves.
 *  - A search for boxes (UDP 5694, "KMBOX?") is answered with the room's name, address, box id and bind code.
 *  - As the song (TS) server (UDP 5692): the server list (0x0900) is answered with this box's address on the
 *    phone's port 5691; the terminal identity and authorisation checks (0x0F00, 0x0F05) are always refused.
 * Answers leave 30 ms after the request, as from a box on the LAN.
 */
package standin.box;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public final class BoxLan
{
    static final int MASTER_PORT = 5901;
    static final int SLAVE_PORT = 5900;
    static final int TS_PORT = 5692;
    static final int TS_REPLY_PORT = 5691;
    /** Where the phone's search for boxes (KmBoxManager: "KMBOX?") is answered with this box's details. */
    static final int DISCOVERY_PORT = 5694;

    private static final byte ON = 0x11;
    private static final byte OFF = 0x10;

    private final BoxServer box;
    private final Room room;
    private final DatagramSocket master;
    private final DatagramSocket server;
    private final DatagramSocket discovery;
    private final ScheduledExecutorService timer = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread t = new Thread(r, "box-standin-lan");
        t.setDaemon(true);
        return t;
    });
    /** The registered slaves' addresses, and those that answered the last keep-alive. */
    public final Set<String> slaves = new CopyOnWriteArraySet<String>();
    public final Set<String> aliveSlaves = new CopyOnWriteArraySet<String>();
    private int session = 5000;

    BoxLan(BoxServer box) throws IOException
    {
        this.box = box;
        this.room = box.room;
        master = new DatagramSocket(MASTER_PORT, InetAddress.getLoopbackAddress());
        try
        {
            server = new DatagramSocket(TS_PORT, InetAddress.getLoopbackAddress());
        }
        catch (IOException e)
        {
            master.close();
            throw e;
        }
        try
        {
            discovery = new DatagramSocket(DISCOVERY_PORT, InetAddress.getLoopbackAddress());
        }
        catch (IOException e)
        {
            master.close();
            server.close();
            throw e;
        }
    }

    void start(ExecutorService executor)
    {
        executor.execute(() -> receive(master, true));
        executor.execute(() -> receive(server, false));
        executor.execute(this::answerSearches);
        timer.scheduleAtFixedRate(() -> {
            for (String slave : slaves)
            {
                send(master, slave, SLAVE_PORT, 0x0900, body(0));
            }
        }, 2, 2, TimeUnit.SECONDS);
    }

    void stop()
    {
        master.close();
        server.close();
        discovery.close();
        timer.shutdownNow();
    }

    /** A search for boxes ("KMBOX?") gets: name, ip, deviceId, bindCode (key=value joined by '&'). */
    private void answerSearches()
    {
        byte[] buf = new byte[64];
        while (!discovery.isClosed())
        {
            DatagramPacket p = new DatagramPacket(buf, buf.length);
            try
            {
                discovery.receive(p);
                if ("KMBOX?".equals(new String(buf, 0, p.getLength(), StandardCharsets.UTF_8)))
                {
                    byte[] answer = ("name=" + room.roomName + "&ip=127.0.0.1&deviceId=box" + room.roomId + "&bindCode="
                            + room.bindCode).getBytes(StandardCharsets.UTF_8);
                    discovery.send(new DatagramPacket(answer, answer.length, p.getAddress(), p.getPort()));
                    box.log("<- search from " + p.getAddress().getHostAddress());
                }
            }
            catch (IOException e)
            {
                // closed
            }
        }
    }

    private void receive(DatagramSocket socket, boolean isMaster)
    {
        byte[] buf = new byte[4096];
        while (!socket.isClosed())
        {
            DatagramPacket p = new DatagramPacket(buf, buf.length);
            try
            {
                socket.receive(p);
            }
            catch (IOException e)
            {
                continue;
            }
            ByteBuffer b = ByteBuffer.wrap(buf, 0, p.getLength()).order(ByteOrder.LITTLE_ENDIAN);
            if (p.getLength() < 20 || b.getInt(0) != checksum(buf, p.getLength()))
            {
                box.log("bad packet dropped");
                continue;
            }
            int id = (b.getShort(12) << 8) | b.getShort(14);
            int len = b.getInt(16) > 0 ? b.getInt(16) : p.getLength() - 20;
            ByteBuffer in = ByteBuffer.wrap(Arrays.copyOfRange(buf, 20, 20 + Math.min(len, p.getLength() - 20)))
                    .order(ByteOrder.LITTLE_ENDIAN);
            String ip = p.getAddress().getHostAddress();
            box.log(String.format("<- 0x%04x from %s", id, ip));
            try
            {
                synchronized (room)
                {
                    if (isMaster)
                    {
                        master(id, in, ip);
                    }
                    else
                    {
                        server(id, ip);
                    }
                }
            }
            catch (RuntimeException e)
            {
                box.log("bad packet: " + e);
            }
        }
    }

    private void master(int id, ByteBuffer in, String ip)
    {
        switch (id)
        {
            case 0x0A00: // register, single register
            case 0x0A04:
                slaves.add(ip);
                send(master, ip, SLAVE_PORT, 0x0800, status());
                break;
            case 0x0902: // is the master alive
                send(master, ip, SLAVE_PORT, 0x0903, body(0));
                break;
            case 0x0901: // a slave is alive
                aliveSlaves.add(ip);
                break;
            case 0x0300: // order a song
                room.add(new Room.Song(String.valueOf(in.getInt())));
                toSlaves(0x0200, selectedList());
                break;
            case 0x0301: // the list before and after: the box takes the new one
                int before = in.getInt();
                in.position(in.position() + 4 * before);
                List<String> ids = new ArrayList<String>();
                for (int i = in.getInt(); i > 0; i--)
                {
                    ids.add(String.valueOf(in.getInt()));
                }
                room.reorder(ids);
                toSlaves(0x0200, selectedList());
                break;
            case 0x0601:
                room.musicVolume = Room.volume(in.getShort());
                toSlaves(id, body(2).putShort((short) room.musicVolume));
                break;
            case 0x0602:
                room.micVolume = Room.volume(in.getShort());
                toSlaves(id, body(2).putShort((short) room.micVolume));
                break;
            case 0x0603:
                room.ampVolume = Room.volume(in.getShort());
                toSlaves(id, body(2).putShort((short) room.ampVolume));
                break;
            case 0x0604:
                room.tone = in.getShort();
                toSlaves(id, body(2).putShort((short) room.tone));
                break;
            case 0x0B00: // mute: 0x10 muted, 0x11 sound
                room.muted = in.get() == OFF;
                toSlaves(id, body(1).put(room.muted ? OFF : ON));
                break;
            case 0x0B01: // 0x11 original, 0x10 accompaniment
                room.original = in.get() == ON;
                toSlaves(id, body(1).put(room.original ? ON : OFF));
                break;
            case 0x0B02: // 0x11 play, 0x10 pause
                room.playing = in.get() == ON;
                toSlaves(id, body(1).put(room.playing ? ON : OFF));
                break;
            case 0x0700: // sing again
                room.playing = true;
                toSlaves(0x0B02, body(1).put(ON));
                break;
            case 0x0701: // next song
                room.skip();
                toSlaves(0x0200, selectedList());
                break;
            case 0x0F00: // ambience: effect code, effect type
                byte code = in.get();
                room.ambience = code == 0 ? "cheer" : code == 2 ? "boo" : "effect" + code;
                break;
            case 0x3000: // centre-control mode
                room.centerMode = in.get();
                toSlaves(id, body(2).putChar((char) room.centerMode));
                break;
            case 0x7000: // lights: status, on, brightness, air conditioner, exhaust
                ByteBuffer lights = body(10);
                for (int i = 0; i < 5; i++)
                {
                    room.lights[i] = in.getShort();
                    lights.putShort((short) room.lights[i]);
                }
                toSlaves(id, lights);
                break;
            default:
                box.log(String.format("unknown LAN packet 0x%04x", id));
        }
    }

    private void server(int id, String ip)
    {
        if (id == 0x0900) // the song servers: this box
        {
            send(server, ip, TS_REPLY_PORT, 0x0901, body(8).putInt(1).put(server.getLocalAddress().getAddress()));
        }
        else if (id == 0x0F00) // identity check: refused (version 0 never passes)
        {
            send(server, ip, TS_REPLY_PORT, 0x0F01, body(8));
        }
        else if (id == 0x0F05) // authorisation: refused
        {
            send(server, ip, TS_REPLY_PORT, 0x0F06, body(32));
        }
    }

    /** The status sync: marquee, room, selected list, play, volumes, effects, centre control, lights. */
    private ByteBuffer status()
    {
        ByteBuffer b = body(4096);
        b.putInt(0).putInt(0).putInt(0).putInt(0).putInt(0); // no marquee
        Calendar now = Calendar.getInstance();
        b.putShort((short) 0); // open
        b.put((byte) (now.get(Calendar.YEAR) % 100)).put((byte) (now.get(Calendar.MONTH) + 1))
                .put((byte) now.get(Calendar.DAY_OF_MONTH)).put((byte) now.get(Calendar.HOUR_OF_DAY))
                .put((byte) now.get(Calendar.MINUTE)).put((byte) now.get(Calendar.SECOND));
        byte[] name = room.roomName.getBytes(Charset.forName("GBK"));
        b.put(name).put(new byte[100 - name.length]);
        b.putShort((short) 0); // no full-screen message
        b.put(selectedList().flip());
        b.put(room.original ? ON : OFF).put(room.muted ? OFF : ON).put(room.playing ? ON : OFF).put(OFF);
        b.putShort((short) room.musicVolume).putShort((short) room.micVolume).putShort((short) room.ampVolume)
                .putShort((short) room.tone);
        b.putShort((short) room.micEffect).putShort((short) 0).putShort((short) OFF).putShort((short) 0);
        b.putShort((short) room.centerMode).putShort((short) 0).put(new byte[16]);
        for (int light : room.lights)
        {
            b.putShort((short) light);
        }
        return b;
    }

    /** The queue changed through an E message: the slaves get the new list, as after a LAN change. */
    void queueChanged()
    {
        toSlaves(0x0200, selectedList());
    }

    private ByteBuffer selectedList()
    {
        List<String> ids = room.queueIds();
        ByteBuffer b = body(4 + 4 * ids.size()).putInt(ids.size());
        for (String id : ids)
        {
            b.putInt(Integer.parseInt(id));
        }
        return b;
    }

    private static ByteBuffer body(int capacity)
    {
        return ByteBuffer.allocate(capacity).order(ByteOrder.LITTLE_ENDIAN);
    }

    private void toSlaves(int msgId, ByteBuffer body)
    {
        for (String slave : slaves)
        {
            send(master, slave, SLAVE_PORT, msgId, body.duplicate().order(ByteOrder.LITTLE_ENDIAN));
        }
    }

    /** Sends a packet of this id with the body written so far, 30 ms from now. */
    private void send(DatagramSocket socket, String ip, int port, int msgId, ByteBuffer body)
    {
        int n = body.position();
        byte[] data = new byte[20 + n];
        ByteBuffer b = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN);
        b.putInt(4, ++session);
        b.position(8);
        b.put(socket.getLocalAddress().getAddress());
        b.putShort(12, (short) (msgId >> 8)).putShort(14, (short) (msgId & 0xff)).putInt(16, n);
        System.arraycopy(body.array(), 0, data, 20, n);
        b.putInt(0, checksum(data, data.length));
        box.log(String.format("-> 0x%04x to %s:%d", msgId, ip, port));
        timer.schedule(() -> {
            try
            {
                socket.send(new DatagramPacket(data, data.length, InetAddress.getByName(ip), port));
            }
            catch (IOException e)
            {
                box.log("not sent: " + e);
            }
        }, 30, TimeUnit.MILLISECONDS);
    }

    /** The header's checksum over bytes 4 to the end: add each byte, rotate left by one, fold to 16 bits. */
    static int checksum(byte[] data, int length)
    {
        long sum = 0;
        for (int i = 4; i < length; i++)
        {
            sum = (sum + (data[i] & 0xff)) & 0xFFFFFFFFL;
            sum = ((sum >>> 31) | (sum << 1)) & 0xFFFFFFFFL;
        }
        while ((sum >>> 16) != 0)
        {
            sum = (sum & 0xFFFF) + (sum >>> 16);
        }
        return (int) sum;
    }
}
