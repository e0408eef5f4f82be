/*
 * Stand-in for the room's set-top box, a device: a plain stand-in that lets the app's code run, not the real box.
 * It keeps the room's state that the app reads back (Room: queue, sung list, play state, volumes, mute,
 * original/accompaniment, lights, service calls, recordings, games) and answers
 *  - the E/MG messages, on TCP port 9392 of the loopback address: each connection carries one message framed as
 *    com.cynonex.EvSDK.EvSDKNetImpl.handler.StbNetHandler writes it ("KM", version, exmsg, length, flag, XML) and
 *    gets one reply framed the same way (RoomMessages handles them). The box is bound with its own bind code only;
 *    any other message whose room binding code is not that one is answered 199;
 *  - the LAN link (BoxLan): the MSTB master on UDP 5901 and the song (TS) server on UDP 5692 of the loopback
 *    address, answering to the phone's fixed ports 5900 and 5691. The terminal identity and authorisation checks
 *    (0x0F00, 0x0F05) are a licence check: this stand-in always refuses them.
 *
 * Alone: java standin.box.BoxServer [bind code] (the default code names this machine's loopback address).
 */
package standin.box;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class BoxServer
{
    /** A 22-digit bind code: format '3', company code 10086, box address 127.000.000.001. */
    public static final String DEFAULT_BIND_CODE = "3011008612700000000188";
    public static final int TCP_PORT = 9392;

    // Error codes of the replies
    public static final int E_PARAM = 1;
    public static final int E_NOT_FOUND = 2;
    public static final int E_UNKNOWN_MSG = 8;
    public static final int E_ALREADY_ORDERED = 118;
    public static final int E_BIND_CODE = 199;

    public interface MessageHandler
    {
        void handle(Message message);
    }

    public final Room room;
    public final BoxLan lan;
    private final ServerSocket tcp;
    private final ExecutorService executor = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "box-standin");
        t.setDaemon(true);
        return t;
    });
    private final Map<String, MessageHandler> handlers = new ConcurrentHashMap<String, MessageHandler>();
    private final List<String> log = new ArrayList<String>();

    public BoxServer(String bindCode) throws IOException
    {
        room = new Room(bindCode);
        tcp = new ServerSocket(TCP_PORT, 50, InetAddress.getLoopbackAddress());
        try
        {
            lan = new BoxLan(this);
        }
        catch (IOException e)
        {
            tcp.close();
            throw e;
        }
        new RoomMessages().install(this);
    }

    public void register(String msgId, MessageHandler handler)
    {
        handlers.put(msgId, handler);
    }

    /** The handler of a message id, for a test that answers it otherwise for a while. */
    public MessageHandler handler(String msgId)
    {
        return handlers.get(msgId);
    }

    public BoxServer start()
    {
        executor.execute(() -> {
            while (!tcp.isClosed())
            {
                try
                {
                    Socket socket = tcp.accept();
                    executor.execute(() -> serve(socket));
                }
                catch (IOException e)
                {
                    // closed
                }
            }
        });
        lan.start(executor);
        log("box stand-in for bind code " + room.bindCode + " at 127.0.0.1:" + TCP_PORT + " (LAN 5901, 5692)");
        return this;
    }

    public void stop() throws IOException
    {
        tcp.close();
        lan.stop();
        executor.shutdownNow();
    }

    public void log(String line)
    {
        synchronized (log)
        {
            log.add(line);
        }
        System.out.println("[box] " + line);
    }

    public List<String> log()
    {
        synchronized (log)
        {
            return new ArrayList<String>(log);
        }
    }

    /** How many messages with this id (E/MG, or a LAN packet id such as "0x0a00") the box has got. */
    public int received(String id)
    {
        int n = 0;
        for (String line : log())
        {
            n += line.startsWith("<- " + id + " ") ? 1 : 0;
        }
        return n;
    }

    private void serve(Socket socket)
    {
        try (Socket s = socket)
        {
            DataInputStream in = new DataInputStream(s.getInputStream());
            byte[] head = new byte[10];
            in.readFully(head);
            if (head[0] != 'K' || head[1] != 'M')
            {
                return;
            }
            byte[] body = new byte[((head[5] & 0xff) << 24) | ((head[6] & 0xff) << 16) | ((head[7] & 0xff) << 8) | (head[8] & 0xff)];
            in.readFully(body);
            Message message = new Message(body);
            log("<- " + message);
            MessageHandler handler = message.msgId == null ? null : handlers.get(message.msgId);
            if (handler == null)
            {
                message.fail(E_UNKNOWN_MSG, "unknown message: " + message.msgId);
            }
            else if (!"E406".equals(message.msgId) && !room.bindCode.equals(message.bindCode()))
            {
                message.fail(E_BIND_CODE, "房间绑定码错误");
            }
            else
            {
                synchronized (room)
                {
                    List<String> queue = room.queueIds();
                    handler.handle(message);
                    if (!queue.equals(room.queueIds()))
                    {
                        lan.queueChanged();
                    }
                }
            }
            byte[] reply = message.replyXml(replyId(message.msgId));
            log("-> " + new String(reply, StandardCharsets.UTF_8));
            DataOutputStream out = new DataOutputStream(s.getOutputStream());
            out.writeBytes("KM");
            out.writeByte(0);
            out.writeBytes("  ");
            out.writeInt(reply.length);
            out.writeByte(0x41);
            out.write(reply);
            out.flush();
        }
        catch (Exception e)
        {
            log("bad message: " + e);
        }
    }

    /** The reply id of a message id: its number plus one, e.g. E400 -> E401. */
    static String replyId(String msgId)
    {
        if (msgId == null || !msgId.matches(".*\\d"))
        {
            return msgId;
        }
        int i = msgId.length();
        while (Character.isDigit(msgId.charAt(i - 1)))
        {
            i--;
        }
        String digits = msgId.substring(i);
        return msgId.substring(0, i) + String.format("%0" + digits.length() + "d", Long.parseLong(digits) + 1);
    }

    public static void main(String[] args) throws Exception
    {
        new BoxServer(args.length > 0 ? args[0] : DEFAULT_BIND_CODE).start();
        Thread.currentThread().join();
    }
}
