/*
 * Stand-in for the cloud server (the "DC") that the app reaches through EvNetProxy: a small working replacement,
 * not the real service. It keeps its data in memory and does the real work on what it is given.
 *
 * Wire format (decided in com.cynonex.EvSDK.EvSDKNetImpl.Net.BasePacketUtil): each D/P message is a POST of one
 * JSON object, the message id in "cmdid", the packet's fields next to it and its records in the list "rs". The
 * reply is one JSON object with Content-Type text/json: "cmdid" (the reply id), "errorcode" (0 = success),
 * "errormessage", its fields and a list "rs" of records, and a "sessionid" header. Files go up to /upload (the
 * chunked multipart form of BaseHttpUploadCore) and come down from /files/<id>.<ext> (Range supported).
 *
 * Message handlers are registered by message id. A module (a class implementing CloudServer.Module) registers
 * its ids in install(); the constructor installs the modules listed there, and another file adds its own with
 * install(module).
 */
package standin.cloud;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicLong;

public class CloudServer
{
    /** The app id and key this stand-in accepts unless others are given. */
    public static final String DEFAULT_APP_ID = "duochang";
    public static final String DEFAULT_APP_KEY = "duochang-standin-key";

    // Error codes of the replies
    public static final int E_PARAM = 1;              // a required field is missing
    public static final int E_NOT_FOUND = 2;          // no such user or file
    public static final int E_PASSWORD = 3;           // wrong user name, phone or password
    public static final int E_TAKEN = 5;              // user name taken, SNS account bound to another user
    public static final int E_SMS_CODE = 6;           // wrong or used SMS code
    public static final int E_UNKNOWN_MSG = 8;        // no handler for this message id
    public static final int E_APP = 401;              // unknown app id or key
    public static final int E_PHONE_REGISTERED = 700;
    public static final int E_PHONE_BOUND = 701;

    /** A group of message handlers. */
    public interface Module
    {
        void install(CloudServer server);
    }

    public interface MessageHandler
    {
        void handle(Message message) throws Exception;
    }

    public final CloudData data = new CloudData();
    /** The app's latest release and the uploaded works (the web front end's messages). */
    public final WebMessages web = new WebMessages();
    private final HttpServer http;
    private final ExecutorService executor = Executors.newCachedThreadPool();
    private final Map<String, MessageHandler> handlers = new ConcurrentHashMap<String, MessageHandler>();
    private final List<String> log = new ArrayList<String>();
    private final AtomicLong sessions = new AtomicLong();
    /** Coins that the next successful reply grants the phone's user; only a test's call sets them. */
    private int grant;

    /** Port 0 takes a free one. */
    public CloudServer(int port) throws IOException
    {
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.setExecutor(executor);
        http.createContext("/", new HttpHandler()
        {
            @Override
            public void handle(HttpExchange exchange) throws IOException
            {
                serveMessage(exchange);
            }
        });
        data.apps.put(DEFAULT_APP_ID, DEFAULT_APP_KEY);
        install(new SystemMessages());
        install(new AccountMessages());
        install(new FileMessages());
        SongMessages songs = new SongMessages();
        install(songs);
        install(new SocialMessages(songs));
        install(new MemberMessages());
        install(web);
    }

    public void install(Module module)
    {
        module.install(this);
    }

    public void register(String msgId, MessageHandler handler)
    {
        handlers.put(msgId, handler);
    }

    /** The handler of a message id, for a test that holds its reply. */
    public MessageHandler handler(String msgId)
    {
        return handlers.get(msgId);
    }

    /** For modules that serve more than messages (uploads, downloads). */
    public void context(String path, HttpHandler handler)
    {
        http.createContext(path, handler);
    }

    public CloudServer start()
    {
        http.start();
        log("cloud stand-in at " + url());
        return this;
    }

    public void stop()
    {
        http.stop(0);
        executor.shutdownNow();
    }

    /**
     * The next successful reply about a known user grants that many coins: they are added to the phone's user
     * and the reply carries them as "get_integral". The stand-in grants none by itself.
     */
    public void grantWithNextReply(int coins)
    {
        synchronized (data)
        {
            grant = coins;
        }
    }

    private void grant(Message message)
    {
        String me = SocialMessages.me(message);
        if (grant > 0 && me != null && "0".equals(Message.text(message.reply, "errorcode")))
        {
            data.coins.merge(me, grant, Integer::sum);
            message.put("get_integral", String.valueOf(grant));
            grant = 0;
        }
    }

    public int port()
    {
        return http.getAddress().getPort();
    }

    public String url()
    {
        return "http://127.0.0.1:" + port();
    }

    /** Writes a line to the log (standard output), where the SMS codes go too. */
    public void log(String line)
    {
        synchronized (log)
        {
            log.add(line);
        }
        System.out.println("[cloud] " + line);
    }

    public List<String> log()
    {
        synchronized (log)
        {
            return new ArrayList<String>(log);
        }
    }

    private void serveMessage(HttpExchange exchange) throws IOException
    {
        String text = new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8);
        Message message;
        try
        {
            message = new Message(this, JsonParser.parseString(text).getAsJsonObject());
        }
        catch (RuntimeException e)
        {
            send(exchange, 400, "text/plain", "not a JSON object".getBytes(StandardCharsets.UTF_8));
            return;
        }
        log("<- " + message.cmdid + " " + text);
        MessageHandler handler = message.cmdid == null ? null : handlers.get(message.cmdid);
        if (handler == null)
        {
            message.fail(E_UNKNOWN_MSG, "unknown cmdid: " + message.cmdid);
        }
        else
        {
            try
            {
                synchronized (data)
                {
                    handler.handle(message);
                    grant(message);
                }
            }
            catch (Exception e)
            {
                message.fail(E_PARAM, String.valueOf(e));
            }
        }
        String reply = message.reply.toString();
        log("-> " + reply);
        exchange.getResponseHeaders().set("sessionid", String.valueOf(sessions.incrementAndGet()));
        send(exchange, 200, "text/json; charset=utf-8", reply.getBytes(StandardCharsets.UTF_8));
    }

    static byte[] readAll(InputStream in) throws IOException
    {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) > 0)
        {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    static void send(HttpExchange exchange, int status, String contentType, byte[] body) throws IOException
    {
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }

    /** The reply id of a message id: its number plus one, e.g. P508 -> P509. */
    static String replyId(String msgId)
    {
        int i = msgId.length();
        while (i > 0 && Character.isDigit(msgId.charAt(i - 1)))
        {
            i--;
        }
        if (i == msgId.length())
        {
            return msgId;
        }
        String digits = msgId.substring(i);
        String next = String.valueOf(Long.parseLong(digits) + 1);
        while (next.length() < digits.length())
        {
            next = "0" + next;
        }
        return msgId.substring(0, i) + next;
    }

    /** Starts the stand-in alone: [port (8100)] [app id] [app key]. */
    public static void main(String[] args) throws IOException
    {
        CloudServer server = new CloudServer(args.length > 0 ? Integer.parseInt(args[0]) : 8100);
        if (args.length > 2)
        {
            server.data.apps.put(args[1], args[2]);
        }
        server.start();
    }
}
