/*
 * Part of the cloud stand-in (see CloudServer): the song catalogue, shipped as catalogue.txt next to this file
 * (song types, singers with types and initials, songs, topics and sub-topics, the home's banners, venues' catalogues, PK matches),
 * and what users keep about songs: favourites, followed singers, recordings, reports and feedback.
 *
 * Lists answer a page: "rs" is an object holding "totalnum", "startpos" and the records "r". The app counts
 * startpos from 1 for most lists and from 0 for DQ00 and D552; requestnum -1 (or 0) asks for all.
 */
package standin.cloud;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.function.Predicate;

final class SongMessages implements CloudServer.Module
{
    static final Path CATALOGUE = Paths.get("stubs", "standin", "cloud", "catalogue.txt");

    /** The catalogue, by record kind ("song", "singer"…), each record its fields after the kind. */
    final Map<String, List<String[]>> catalogue = new LinkedHashMap<String, List<String[]>>();
    private final Map<String, Set<String>> favourites = new LinkedHashMap<String, Set<String>>();
    private final Map<String, Set<String>> follows = new LinkedHashMap<String, Set<String>>();
    private final Map<String, List<JsonObject>> recordings = new LinkedHashMap<String, List<JsonObject>>();
    /** Reports (D040), user reports (D020) and feedback (D368), as received. */
    final List<JsonObject> reports = new ArrayList<JsonObject>();
    private int lastRecordingId = 0;

    SongMessages()
    {
        try
        {
            for (String line : Files.readAllLines(CATALOGUE, StandardCharsets.UTF_8))
            {
                if (!line.isEmpty() && !line.startsWith("#"))
                {
                    String[] f = line.split("\\|", -1);
                    catalogue.computeIfAbsent(f[0], k -> new ArrayList<String[]>()).add(Arrays.copyOfRange(f, 1, f.length));
                }
            }
        }
        catch (IOException e)
        {
            throw new IllegalStateException("catalogue not readable: " + CATALOGUE.toAbsolutePath(), e);
        }
    }

    @Override
    public void install(CloudServer server)
    {
        server.register("D300", m -> songs(m, s -> is(s[0], m.str("songid")) && has(s[1], m.str("songname"))
                && starts(s[2], m.str("songpy")) && is(s[3], m.str("songsterid")) && is(s[5], m.str("languagetypeid"))
                && is(s[4], m.str("songtypeid"))));
        server.register("D332", m -> {     // a topic's songs, with its name and description
            String[] topic = byId("topic", m.str("tid"));
            if (topic != null)
            {
                m.put("title", topic[1]);
                m.put("description", topic[4]);
            }
            songs(m, in(field("topic", m.str("tid"), 0, 5)));
        });
        server.register("D336", m -> songs(m, in(field("group", m.str("groupid"), 1, 4))));
        server.register("D366", m -> {     // the hot list
            List<String[]> list = filter(m, s -> true);
            list.sort(Comparator.comparingInt((String[] s) -> Integer.parseInt(s[7])).reversed());
            page(m, list, 1, this::song);
        });
        server.register("D554", m -> songs(m, s -> is(s[4], m.str("typeid")) && is(s[4], typeId(m.str("typecode")))));
        server.register("D544", m -> songs(m, s -> is(s[3], m.str("songsterid")) && is(s[4], m.str("typeid"))
                && is(s[4], typeId(m.str("typecode"))) && matches(s, m.str("searchkey"))));
        server.register("D702", m -> songs(m, s -> in(field("match", m.str("matchid"), 0, 1)).test(s)
                && matches(s, m.str("searchkey"))));
        server.register("D364", m -> {     // recommendations: the hot songs not yet in the favourites
            Set<String> mine = favourites.getOrDefault(m.str("customerid"), new LinkedHashSet<String>());
            List<String[]> list = filter(m, s -> !mine.contains(s[0]));
            list.sort(Comparator.comparingInt((String[] s) -> Integer.parseInt(s[7])).reversed());
            JsonObject rs = page(m, list, 1, s -> {
                JsonObject r = new JsonObject();
                r.addProperty("songid", s[0]);
                r.addProperty("songname", s[1]);
                r.addProperty("songstername", singerName(s[3]));
                r.addProperty("description", "热门推荐");
                return r;
            });
            rs.addProperty("returnnum", String.valueOf(rs.getAsJsonArray("r").size()));
        });
        server.register("D552", m -> page(m, catalogue.get("type"), 0, t -> record("id", t[0], "s", t[1], "typecode", t[2], "flag", t[3])));
        server.register("D302", m -> singers(m, g -> is(g[0], m.str("songsterid")) && is(g[3], m.str("songstertypeid"))
                && has(g[1], m.str("songstername")) && starts(g[2], m.str("songsterpy"))));
        server.register("D324", m -> singers(m, g -> is(g[3], m.str("songstertypeid"))
                && starts(g[2], lower(m.str("letterindex")))));
        server.register("D316", m -> {     // quick search: singers (datatype 1) and songs (2) whose name or initials start with the keywords
            String key = m.str("keywords");
            List<JsonObject> list = new ArrayList<JsonObject>();
            for (String[] g : catalogue.get("singer"))
            {
                if (key != null && (g[1].startsWith(key) || g[2].startsWith(key.toLowerCase())))
                {
                    list.add(record("id", g[0], "datatype", "1", "name", g[1], "fid", "-1", "lfid", "-1"));
                }
            }
            for (String[] x : filter(m, x -> key != null && (x[1].startsWith(key) || x[2].startsWith(key.toLowerCase()))))
            {
                list.add(record("id", x[0], "datatype", "2", "name", x[1], "fid", "-1", "lfid", "-1"));
            }
            page(m, list, 0, r -> r).addProperty("picurlhead", m.server.url() + SocialMessages.FILE_PATH);
        });
        server.register("D338", m -> {     // the singer categories
            m.put("picurlhead", m.server.url() + SocialMessages.FILE_PATH);
            page(m, catalogue.get("singertype"), 1, t -> record("id", t[0], "name", t[1], "picid", ""));
        });
        server.register("D370", m -> {     // the singers a user follows, startpos from 0
            Set<String> mine = follows.getOrDefault(m.str("userid"), new LinkedHashSet<String>());
            List<String[]> list = new ArrayList<String[]>();
            for (String[] g : catalogue.get("singer"))
            {
                if (mine.contains(g[0]))
                {
                    list.add(g);
                }
            }
            m.put("picurlhead", m.server.url() + SocialMessages.FILE_PATH);
            page(m, list, 0, g -> record("id", g[0], "name", g[1], "mfid", "-1", "bfid", "-1", "lfid", "-1"));
        });
        server.register("D330", m -> {
            m.put("picurlhead", m.server.url() + SocialMessages.FILE_PATH);
            page(m, catalogue.get("topic"), 1, t -> record("tid", t[0], "s", t[1], "fid", t[2], "date", t[3], "des", t[4]));
        });
        server.register("D328", m -> {     // the pick-song home's banners
            m.put("picurlhead", m.server.url() + SocialMessages.FILE_PATH);
            page(m, catalogue.get("banner"), 1, b -> record("id", b[0], "type", b[1], "title", b[2], "picid", b[3]));
        });
        server.register("D334", m -> {
            m.put("topicid", catalogue.get("group").get(0)[0]);
            page(m, catalogue.get("group"), 1, g -> record("groupid", g[1], "groupname", g[2], "picid", g[3]));
        });
        server.register("D312", m -> {     // favourites
            Set<String> mine = favourites.getOrDefault(SocialMessages.seen(m), new LinkedHashSet<String>());
            songs(m, s -> mine.contains(s[0]));
        });
        server.register("D314", m -> {     // add (0) or remove (1) a favourite
            if (m.require("customerid", "songid", "opertype"))
            {
                Set<String> mine = favourites.computeIfAbsent(m.str("customerid"), k -> new LinkedHashSet<String>());
                if ("0".equals(m.str("opertype")))
                {
                    mine.add(m.str("songid"));
                }
                else
                {
                    mine.remove(m.str("songid"));
                }
            }
        });
        server.register("D372", m -> {     // follow (0) or unfollow (1) one singer, or the singers of "rs"
            if (!m.require("userid"))
            {
                return;
            }
            Set<String> mine = follows.computeIfAbsent(SocialMessages.seen(m), k -> new LinkedHashSet<String>());
            List<JsonObject> batch = m.records();
            if (m.str("singerid") != null)
            {
                batch = new ArrayList<JsonObject>(Arrays.asList(record("singerid", m.str("singerid"), "opertype", m.str("opertype"))));
            }
            for (JsonObject r : batch)
            {
                if ("0".equals(Message.text(r, "opertype")))
                {
                    mine.add(Message.text(r, "singerid"));
                }
                else
                {
                    mine.remove(Message.text(r, "singerid"));
                }
            }
        });
        server.register("DQ00", m -> {     // followed singers, startpos from 0
            Set<String> mine = follows.getOrDefault(m.str("customerid"), new LinkedHashSet<String>());
            List<String[]> list = new ArrayList<String[]>();
            for (String[] g : catalogue.get("singer"))
            {
                if (mine.contains(g[0]))
                {
                    list.add(g);
                }
            }
            page(m, list, 0, g -> record("singerid", g[0], "singername", g[1], "mphotourl", "", "fansnum",
                    String.valueOf(fans(g[0])), "starvalue", "0", "signnum", "0", "issign", "0", "level", "1", "levelname", "新人"))
                    .addProperty("uphotourl", "");
        });
        server.register("D374", m -> m.put("isfan", follows.getOrDefault(SocialMessages.me(m), new LinkedHashSet<String>())
                .contains(m.str("singerid")) ? "0" : "1"));
        server.register("D376", m -> {
            m.put("fans", String.valueOf(fans(m.str("singerid"))));
            m.put("quanzi", "0");
        });
        server.register("D378", m -> {     // publish a recording made on the box (a new one has no recordid)
            if (!m.require("userid", "songid"))
            {
                return;
            }
            CloudData.StoredFile cover = m.str("coverfileid") == null ? null : m.server.data.files.get(m.str("coverfileid"));
            String[] s = byId("song", m.str("songid"));
            JsonObject r = record("soundrecordid", String.valueOf(++lastRecordingId), "recordname", s == null ? "" : s[1],
                    "uploaddatetime", "2026-01-01 20:00:00", "songname", s == null ? "" : s[1], "songstername",
                    s == null ? "" : singerName(s[3]), "recordtime", "240", "recordscore", orElse(m.str("score"), "0"),
                    "songid", m.str("songid"), "mixflag", "1", "companyname", "", "sourcepublic", orElse(m.str("sourcepublic"), "1"),
                    "sharecodeid", orElse(m.str("sharecode"), ""), "type", orElse(m.str("recordtype"), "1"), "filetype",
                    orElse(m.str("filetype"), "1"), "comment", "0", "praise", "0", "play", "0", "album", "-1",
                    "coverurl", cover != null ? FileMessages.fileUrl(m.server, cover) : orElse(m.str("coverurl"), ""), "public", orElse(m.str("public"), "1"));
            recordings.computeIfAbsent(m.str("userid"), k -> new ArrayList<JsonObject>()).add(r);
        });
        server.register("D508", m -> {     // my recordings; private ones only with withprivate
            List<JsonObject> list = recordingsOf(m.str("customerid"), "1".equals(m.str("withprivate")));
            m.put("picurlhead", m.server.url() + SocialMessages.FILE_PATH);
            m.put("replayurl", m.server.url() + "/replay");
            m.put("commplayurl", m.server.url() + "/play");
            page(m, list, 1, r -> r);
        });
        server.register("D514", m -> {     // delete recordings, ids split by commas
            if (m.require("customerid", "soundrecordidlst"))
            {
                List<String> ids = Arrays.asList(m.str("soundrecordidlst").split(","));
                recordings.getOrDefault(m.str("customerid"), new ArrayList<JsonObject>())
                        .removeIf(r -> ids.contains(Message.text(r, "soundrecordid")));
            }
        });
        server.register("D040", m -> reports.add(m.body));     // event and error reports
        server.register("D020", m -> {     // a user reports another user or content
            if (m.require("msgtype", "msgid"))
            {
                reports.add(m.body);
            }
        });
        server.register("D368", m -> {     // feedback on a song or a singer
            if (m.require("reason") && (orElse(m.str("songname"), null) != null || m.require("singername")))
            {
                reports.add(m.body);
            }
        });
    }

    // ---- lists

    /** Songs of the request's venue that pass the test, a page of them in the list format. */
    private void songs(Message m, Predicate<String[]> test)
    {
        page(m, filter(m, test), 1, this::song);
    }

    private List<String[]> filter(Message m, Predicate<String[]> test)
    {
        String[] venue = byId("company", m.str("companycode"));
        Set<String> allowed = venue == null ? null : new LinkedHashSet<String>(Arrays.asList(venue[1].split(",")));
        List<String[]> list = new ArrayList<String[]>();
        for (String[] s : catalogue.get("song"))
        {
            if ((allowed == null || allowed.contains(s[0])) && test.test(s))
            {
                list.add(s);
            }
        }
        return list;
    }

    private void singers(Message m, Predicate<String[]> test)
    {
        List<String[]> list = new ArrayList<String[]>();
        for (String[] g : catalogue.get("singer"))
        {
            if (test.test(g))
            {
                list.add(g);
            }
        }
        m.put("picurlhead", m.server.url() + SocialMessages.FILE_PATH);
        page(m, list, 1, g -> record("id", g[0], "name", g[1], "mfid", "-1", "bfid", "-1", "lfid", "-1"));
    }

    private JsonObject song(String[] s)
    {
        boolean onBox = !"13".equals(s[6]) && !"14".equals(s[6]);
        JsonObject r = record("id", s[0], "s", s[1], "g", singerName(s[3]), "kp", s[6], "isexist", onBox ? "1" : "0");
        String[] match = null;
        for (String[] x : catalogue.get("match"))
        {
            match = Arrays.asList(x[1].split(",")).contains(s[0]) ? x : match;
        }
        if (match != null)
        {
            r.addProperty("m", "1");
            r.addProperty("matchid", match[0]);
            r.addProperty("pktext", "PK");
        }
        return r;
    }

    /** Puts the page of list asked for (startpos counted from base) into the reply's "rs"; returns "rs". */
    <T> JsonObject page(Message m, List<T> list, int base, Function<T, JsonObject> toRecord)
    {
        int start = Math.max(0, number(m.str("startpos"), base) - base);
        int count = number(m.str("requestnum"), -1);
        JsonArray records = new JsonArray();
        for (int i = start; i < list.size() && (count <= 0 || i < start + count); i++)
        {
            records.add(toRecord.apply(list.get(i)));
        }
        JsonObject rs = new JsonObject();
        rs.addProperty("totalnum", String.valueOf(list.size()));
        rs.addProperty("startpos", String.valueOf(start + base));
        rs.add("r", records);
        m.reply.add("rs", rs);
        return rs;
    }

    /** A user's recordings as D508 lists them: the public ones, and the private ones too with withPrivate. */
    List<JsonObject> recordingsOf(String userId, boolean withPrivate)
    {
        List<JsonObject> list = new ArrayList<JsonObject>();
        for (JsonObject r : recordings.getOrDefault(userId, new ArrayList<JsonObject>()))
        {
            if (withPrivate || !"0".equals(Message.text(r, "public")))
            {
                list.add(r);
            }
        }
        return list;
    }

    static JsonObject record(String... keysAndValues)
    {
        JsonObject r = new JsonObject();
        for (int i = 0; i < keysAndValues.length; i += 2)
        {
            r.addProperty(keysAndValues[i], keysAndValues[i + 1]);
        }
        return r;
    }

    // ---- catalogue lookups

    String[] byId(String kind, String id)
    {
        for (String[] x : catalogue.getOrDefault(kind, new ArrayList<String[]>()))
        {
            if (x[0].equals(id))
            {
                return x;
            }
        }
        return null;
    }

    /** The song ids in field f of the record of this kind whose field k is id (no record: none). */
    private Set<String> field(String kind, String id, int k, int f)
    {
        Set<String> ids = new LinkedHashSet<String>();
        for (String[] x : catalogue.get(kind))
        {
            if (x[k].equals(id))
            {
                ids.addAll(Arrays.asList(x[f].split(",")));
            }
        }
        return ids;
    }

    private static Predicate<String[]> in(Set<String> ids)
    {
        return s -> ids.contains(s[0]);
    }

    private String singerName(String singerId)
    {
        String[] g = byId("singer", singerId);
        return g == null ? "" : g[1];
    }

    private String typeId(String typeCode)
    {
        for (String[] t : catalogue.get("type"))
        {
            if (t[2].equals(typeCode))
            {
                return t[0];
            }
        }
        return typeCode == null || typeCode.isEmpty() ? null : "none";
    }

    private boolean matches(String[] song, String key)
    {
        return key == null || key.isEmpty() || song[1].contains(key) || song[2].startsWith(key.toLowerCase())
                || singerName(song[3]).contains(key);
    }

    private int fans(String singerId)
    {
        int n = 0;
        for (Set<String> mine : follows.values())
        {
            n += mine.contains(singerId) ? 1 : 0;
        }
        return n;
    }

    /** A filter value that is not given matches everything. */
    private static boolean is(String value, String wanted)
    {
        return wanted == null || wanted.isEmpty() || wanted.equals(value);
    }

    private static boolean has(String value, String wanted)
    {
        return wanted == null || wanted.isEmpty() || value.contains(wanted);
    }

    private static boolean starts(String value, String wanted)
    {
        return wanted == null || wanted.isEmpty() || value.startsWith(wanted);
    }

    private static String lower(String s)
    {
        return s == null ? null : s.toLowerCase();
    }

    static String orElse(String value, String other)
    {
        return value == null || value.isEmpty() ? other : value;
    }

    static int number(String s, int other)
    {
        try
        {
            return Integer.parseInt(s);
        }
        catch (RuntimeException e)
        {
            return other;
        }
    }
}
