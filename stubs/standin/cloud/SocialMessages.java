/*
 * Part of the cloud stand-in (see CloudServer): friends (P100-P108, P010), the photo album (P550-P554), the
 * magic-emoticon store (P300-P304) with each user's coins (D818), files by id (/fileid?fileid=<id>) and the posts
 * that go with a text or an emoticon sent to the big screen (D854), as received.
 *
 * Messages that name no user (P104, P108, P300-P304, D374, D818 without friendid) are the phone's user: the last
 * user who logged in or whose id (customerid or userid) a message of these modules or the heartbeat named. Member
 * details (D800) and pages (D818) give the avatar's address. Coins start at 0, so buying a package that
 * costs coins answers unpaid; free packages are owned by everyone.
 */
package standin.cloud;

import com.google.gson.JsonObject;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

final class SocialMessages implements CloudServer.Module
{
    static final String FILE_PATH = "/fileid";
    static final int E_UNPAID = 30;
    /** Every user's experience: the stand-in keeps no experience, so member details (D800) and pages (D818) give 0. */
    private static final String EXPERIENCE = "0";
    private static final Map<CloudServer, String> lastUser = new WeakHashMap<CloudServer, String>();

    private final SongMessages songs;
    /** Friendships both ways, and friend requests: the asked user -> asking user -> request text. */
    private final Map<String, Set<String>> friends = new HashMap<String, Set<String>>();
    private final Map<String, Map<String, String>> requests = new HashMap<String, Map<String, String>>();
    private final Map<String, List<JsonObject>> albums = new HashMap<String, List<JsonObject>>();
    private final List<JsonObject> posts = new ArrayList<JsonObject>();
    private Map<String, Integer> coins;
    private final Map<String, Set<String>> owned = new HashMap<String, Set<String>>();
    /** Package id -> the file ids of its zip and of its gray, color and list images. */
    private final Map<String, String[]> packageFiles = new LinkedHashMap<String, String[]>();
    private int lastPicId = 0;

    SocialMessages(SongMessages songs)
    {
        this.songs = songs;
    }

    /** The phone's user: the last user id that a message about the phone's own user named. */
    static String me(Message m)
    {
        synchronized (lastUser)
        {
            return lastUser.get(m.server);
        }
    }

    /** A user logged in on the phone: it becomes me(). */
    static void loggedIn(Message m, String userId)
    {
        synchronized (lastUser)
        {
            lastUser.put(m.server, userId);
        }
    }

    /** The user id (customerid or userid) of a message about the phone's own user; it becomes me(). */
    static String seen(Message m)
    {
        synchronized (lastUser)
        {
            String id = SongMessages.orElse(m.str("customerid"), m.str("userid"));
            if (id != null)
            {
                lastUser.put(m.server, id);
            }
            return lastUser.get(m.server);
        }
    }

    @Override
    public void install(CloudServer server)
    {
        coins = server.data.coins;
        for (String[] p : songs.catalogue.get("package"))
        {
            packageFiles.put(p[0], new String[]{store(server, "zip", packageZip(p)), store(server, "png", image(0x808080)),
                    store(server, "png", image(0xE04040)), store(server, "png", image(0x4060E0))});
        }
        server.context(FILE_PATH, exchange -> {
            String query = String.valueOf(exchange.getRequestURI().getQuery());
            exchange.getResponseHeaders().set("Location", FileMessages.FILES_PATH + query.replace("fileid=", ""));
            CloudServer.send(exchange, 302, "text/plain", new byte[0]);
        });
        server.register("P100", m -> songs.page(pageNumber(m), new ArrayList<String>(friendsOf(seen(m))), 0, id -> SongMessages.record("id", id)));
        server.register("P102", m -> {     // friend requests to me, newest first
            List<Map.Entry<String, String>> list = new ArrayList<Map.Entry<String, String>>(requestsTo(seen(m)).entrySet());
            java.util.Collections.reverse(list);
            songs.page(pageNumber(m), list, 0, e -> SongMessages.record("id", e.getKey(), "content", e.getValue(), "isnew", "1",
                    "isadd", friendsOf(me(m)).contains(e.getKey()) ? "1" : "0"));
        });
        server.register("P106", m -> m.put("total", String.valueOf(requestsTo(seen(m)).size())));
        server.register("P104", m -> {     // 0 ask, 1 accept, 2 remove a friend, 3 refuse
            String me = me(m);
            String other = m.str("friendid");
            if (me == null || !m.require("friendid", "opertype"))
            {
                m.fail(CloudServer.E_PARAM, "missing user");
                return;
            }
            switch (m.str("opertype"))
            {
                case "0":
                    requestsTo(other).put(me, SongMessages.orElse(m.str("content"), ""));
                    break;
                case "1":
                    if (requestsTo(me).remove(other) == null)
                    {
                        m.fail(CloudServer.E_NOT_FOUND, "没有该好友请求");
                        return;
                    }
                    friendsOf(me).add(other);
                    friendsOf(other).add(me);
                    break;
                case "2":
                    friendsOf(me).remove(other);
                    friendsOf(other).remove(me);
                    break;
                default:
                    requestsTo(me).remove(other);
            }
            m.put("value", m.str("opertype"));
        });
        server.register("P108", m -> {     // other users who are not friends yet
            String me = me(m);
            List<String> list = new ArrayList<String>();
            for (String id : m.server.data.accounts.keySet())
            {
                if (!id.equals(me) && !friendsOf(me).contains(id))
                {
                    list.add(id);
                }
            }
            songs.page(m, list, 1, id -> SongMessages.record("id", id, "source", "推荐"));
        });
        server.register("P010", m -> {     // users' basic info, for the ids of "r"
            m.put("picurlhead", m.server.url() + FILE_PATH);
            for (com.google.gson.JsonElement e : m.body.has("r") ? m.body.getAsJsonArray("r") : new com.google.gson.JsonArray())
            {
                CloudData.Account a = m.server.data.accounts.get(Message.text(e.getAsJsonObject(), "id"));
                if (a != null)
                {
                    m.addRecord(SongMessages.record("id", a.id, "n", SongMessages.orElse(a.nick, a.name), "pic", "-1",
                            "gender", a.gender, "savatarid", "-1", "mavatarid", "-1", "lavatarid", "-1", "phoneno",
                            SongMessages.orElse(a.phone, ""), "point", String.valueOf(coins.getOrDefault(a.id, 0)),
                            "firstloginflag", "0"));
                }
            }
        });
        server.register("D818", m -> {     // a member's page; without friendid the phone's user, with the coins
            String me = me(m);
            CloudData.Account a = m.server.data.accounts.get(SongMessages.orElse(m.str("friendid"), String.valueOf(me)));
            if (a == null)
            {
                m.fail(CloudServer.E_NOT_FOUND, "用户不存在");
                return;
            }
            m.put("id", a.id);
            m.put("name", SongMessages.orElse(a.nick, a.name));
            m.put("gender", a.gender);
            m.put("points", String.valueOf(coins.getOrDefault(a.id, 0)));
            m.put("friendnum", String.valueOf(friendsOf(a.id).size()));
            m.put("picnum", String.valueOf(albums.getOrDefault(a.id, new ArrayList<JsonObject>()).size()));
            m.put("actnum", String.valueOf(songs.recordingsOf(a.id, false).size()));
            m.put("experience", EXPERIENCE);
            m.put("ismyfriend", friendsOf(me).contains(a.id) ? "0" : "1");
            m.put("birthday", a.birthday);
            avatar(m, a);
        });
        server.register("D800", m -> {     // a member's details for the profile page
            CloudData.Account a = m.server.data.accounts.get(String.valueOf(m.str("friendid")));
            if (a == null)
            {
                m.fail(CloudServer.E_NOT_FOUND, "用户不存在");
                return;
            }
            m.put("points", String.valueOf(coins.getOrDefault(a.id, 0)));
            m.put("exp", EXPERIENCE);
            m.put("friends", String.valueOf(friendsOf(a.id).size()));
            m.put("fans", "0");
            m.put("isautoregister", a.password == null ? "0" : "1");
            avatar(m, a);
        });
        server.register("P550", m -> {     // album photos, from rangeindex, rangecount of them (0: all)
            List<JsonObject> album = albums.getOrDefault(m.str("userid"), new ArrayList<JsonObject>());
            int from = SongMessages.number(m.str("rangeindex"), 0);
            int count = SongMessages.number(m.str("rangecount"), 0);
            JsonObject rs = songs.page(m, album.subList(Math.min(from, album.size()),
                    count <= 0 ? album.size() : Math.min(album.size(), from + count)), 0, p -> p);
            m.put("return", String.valueOf(rs.getAsJsonArray("r").size()));
            rs.addProperty("totalnum", String.valueOf(album.size()));
        });
        server.register("P552", m -> {     // add uploaded files to the album
            List<JsonObject> album = albums.computeIfAbsent(seen(m), k -> new ArrayList<JsonObject>());
            for (JsonObject r : m.records())
            {
                String fileId = Message.text(r, "fileid");
                boolean ok = m.server.data.files.containsKey(fileId);
                JsonObject photo = SongMessages.record("picid", String.valueOf(++lastPicId), "fileid", fileId,
                        "picurl", m.server.url() + FILE_PATH + "?fileid=" + fileId, "s", ok ? "0" : "1");
                photo.addProperty("thumbnailurl", photo.get("picurl").getAsString());
                if (ok)
                {
                    album.add(photo);
                }
                m.addRecord(photo);
            }
        });
        server.register("P554", m -> {     // delete album photos by picid
            List<JsonObject> album = albums.getOrDefault(seen(m), new ArrayList<JsonObject>());
            for (JsonObject r : m.records())
            {
                String picId = Message.text(r, "picid");
                boolean removed = album.removeIf(p -> picId != null && picId.equals(Message.text(p, "picid")));
                m.addRecord(SongMessages.record("picid", picId, "s", removed ? "0" : "1"));
            }
        });
        server.register("P300", m -> {     // the store's packages
            String me = me(m);
            m.put("eurlhead", m.server.url() + FILE_PATH);
            for (String[] p : songs.catalogue.get("package"))
            {
                String[] f = packageFiles.get(p[0]);
                String own = owns(me, p) ? "1" : "0";
                m.addRecord(SongMessages.record("ver", p[1], "pid", p[0], "pname", p[2], "enable", own, "new", "0",
                        "owned", own, "isdef", p[5], "zipid", f[0], "gid", f[1], "cid", f[2], "lid", f[3], "zipfolder", p[4]));
            }
        });
        server.register("P302", m -> {
            String[] p = songs.byId("package", m.str("pid"));
            if (p == null)
            {
                m.fail(CloudServer.E_NOT_FOUND, "表情包不存在");
                return;
            }
            m.put("eurlhead", m.server.url() + FILE_PATH);
            m.put("pname", p[2]);
            m.put("zipid", packageFiles.get(p[0])[0]);
            m.put("type", "1");
            m.put("cost", p[3]);
            m.put("discountmsg", "");
            m.put("intro", p[6]);
            m.put("owned", owns(me(m), p) ? "1" : "0");
            m.addRecord(SongMessages.record("name", p[2], "tid", packageFiles.get(p[0])[3], "previewid", packageFiles.get(p[0])[2]));
        });
        server.register("P304", m -> {     // buy: the coins pay for it, or it is unpaid
            String me = me(m);
            String[] p = songs.byId("package", m.str("pid"));
            if (p == null)
            {
                m.fail(CloudServer.E_NOT_FOUND, "表情包不存在");
            }
            else if (!owns(me, p) && coins.getOrDefault(String.valueOf(me), 0) < Integer.parseInt(p[3]))
            {
                m.fail(E_UNPAID, "金币不足，未支付");
            }
            else if (!owns(me, p))
            {
                coins.merge(me, -Integer.parseInt(p[3]), Integer::sum);
                owned.computeIfAbsent(me, k -> new LinkedHashSet<String>()).add(p[0]);
            }
        });
        server.register("D854", m -> {     // a post about what the room's big screen was sent
            if (m.require("content"))
            {
                posts.add(m.body);
            }
        });
    }

    /** The user's avatar as the member pages read it: its address, and the file server with the file's id. */
    private static void avatar(Message m, CloudData.Account a)
    {
        m.put("photo", a.avatarUrl);
        m.put("picurlhead", m.server.url() + FILE_PATH);
        String file = a.avatarUrl.substring(a.avatarUrl.lastIndexOf('/') + 1);
        m.put("headpic", file.contains(".") ? file.substring(0, file.indexOf('.')) : "");
    }

    /** The friend lists ask by page ("startpos" from 1, "requestnum" a page): the page's first position, from 0. */
    private static Message pageNumber(Message m)
    {
        int page = SongMessages.number(m.str("startpos"), 1);
        int size = SongMessages.number(m.str("requestnum"), 0);
        m.body.addProperty("startpos", String.valueOf(Math.max(0, page - 1) * size));
        return m;
    }

    private Set<String> friendsOf(String userId)
    {
        return friends.computeIfAbsent(String.valueOf(userId), k -> new LinkedHashSet<String>());
    }

    private Map<String, String> requestsTo(String userId)
    {
        return requests.computeIfAbsent(String.valueOf(userId), k -> new LinkedHashMap<String, String>());
    }

    private boolean owns(String userId, String[] p)
    {
        return "0".equals(p[3]) || owned.getOrDefault(String.valueOf(userId), new LinkedHashSet<String>()).contains(p[0]);
    }

    private static String store(CloudServer server, String ext, byte[] bytes)
    {
        CloudData.StoredFile file = new CloudData.StoredFile();
        file.id = server.data.nextFileId();
        file.ext = ext;
        file.bytes = bytes;
        file.md5 = FileMessages.md5Hex(bytes);
        server.data.files.put(file.id, file);
        return file.id;
    }

    /** A package as the phone unpacks it: one folder with config.json and two emoticon images. */
    private static byte[] packageZip(String[] p)
    {
        String config = "{\"packagename\":\"" + p[2] + "\",\"version\":\"" + p[1] + "\",\"imagetype\":1,\"emojitype\":1,"
                + "\"zipfolder\":\"" + p[4] + "\",\"emojis\":[{\"name\":\"a\",\"thumb\":\"a.png\",\"image\":\"a.png\"},"
                + "{\"name\":\"b\",\"thumb\":\"b.png\",\"image\":\"b.png\"}]}";
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(out))
        {
            zip.putNextEntry(new ZipEntry(p[4] + "/config.json"));
            zip.write(config.getBytes(StandardCharsets.UTF_8));
            zip.putNextEntry(new ZipEntry(p[4] + "/a.png"));
            zip.write(image(0xF0C000));
            zip.putNextEntry(new ZipEntry(p[4] + "/b.png"));
            zip.write(image(0x40C040));
            zip.closeEntry();
        }
        catch (IOException e)
        {
            throw new IllegalStateException(e);
        }
        return out.toByteArray();
    }

    /** A small PNG of one colour. */
    private static byte[] image(int rgb)
    {
        BufferedImage img = new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB);
        for (int i = 0; i < 64; i++)
        {
            img.setRGB(i % 8, i / 8, rgb);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try
        {
            ImageIO.write(img, "png", out);
        }
        catch (IOException e)
        {
            throw new IllegalStateException(e);
        }
        return out.toByteArray();
    }
}
