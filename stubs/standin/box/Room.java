/*
 * Part of the room box stand-in (see BoxServer): the state of the room that the box keeps and the phone reads back.
 * The online messages (RoomMessages) and the LAN link (BoxLan) both change it; every change goes through here.
 */
package standin.box;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class Room
{
    public static final class Song
    {
        public final String id;
        public String name;
        public String singer;
        public String kp;
        public String flowId;

        /** A song the box knows by its id: its name and singer from the box's catalogue. */
        Song(String id)
        {
            this.id = id;
            String[] known = CATALOGUE.get(id);
            if (known != null)
            {
                name = known[0];
                singer = known[1];
            }
        }
    }

    public static final class Recording
    {
        public final String id;
        public final Song song;
        public final String shareCode;

        Recording(String id, Song song, String shareCode)
        {
            this.id = id;
            this.song = song;
            this.shareCode = shareCode;
        }
    }

    /** A photo MV the phone sent: its blessing text and its photos' addresses. */
    public static final class PhotoMv
    {
        public final String blessWord;
        public final List<String> photos;

        PhotoMv(String blessWord, List<String> photos)
        {
            this.blessWord = blessWord;
            this.photos = photos;
        }
    }

    /** A remote game running on the box: its type and its players (player id to nickname). */
    public static final class Game
    {
        public final String id;
        public final String type;
        public final Map<String, String> players = new LinkedHashMap<String, String>();
        public int lastControl = -1;

        Game(String id, String type)
        {
            this.id = id;
            this.type = type;
        }
    }

    /** The box's songs by id (name, singer): the catalogue that the cloud stand-in ships. */
    static final Map<String, String[]> CATALOGUE = catalogue(Paths.get("stubs", "standin", "cloud", "catalogue.txt"));
    /** The games the box offers: type, name. */
    static final String[][] GAME_TYPES = {{"1", "猜歌名"}, {"2", "摇骰子"}, {"3", "真心话大冒险"}};
    /** The MV effects the box offers: id, name. */
    static final String[][] MV_EFFECTS = {{"1", "怀旧"}, {"2", "黑白"}, {"3", "梦幻"}};
    static final int VOLUME_MAX = 31;
    /**
     * What the box can do, as the bind's answer tells the phone: magic emoticons 0x1, pictures 0x2 (also from the
     * cloud 0x4), uploads 0x8, MV recording 0x40, grading 0x80, photo MVs 0x100.
     */
    static final int SUPPORT_FLAGS = 0x1 | 0x2 | 0x4 | 0x8 | 0x40 | 0x80 | 0x100;

    public final String bindCode;
    public final String roomId = "808";
    public final String roomName = "808包厢";

    /** The ordered songs; the first one is being sung. */
    public final List<Song> queue = new ArrayList<Song>();
    public final List<Song> sung = new ArrayList<Song>();
    public volatile boolean playing;
    public volatile boolean muted;
    public volatile boolean original;
    public volatile int musicVolume;
    public volatile int micVolume;
    public volatile int ampVolume;
    public volatile int tone;
    /** Microphone sound effect (1 to 4), last cheer/boo/drum/cabasa, light style and scene. */
    public volatile int micEffect;
    public volatile String ambience;
    public volatile int lightStyle;
    public volatile int lightScene;
    public volatile int brightness;
    public volatile int temperature;
    public volatile boolean serviceCalled;
    /** The LAN's centre-control mode and light block (status, on, brightness, air conditioner, exhaust). */
    public volatile int centerMode;
    public final int[] lights = new int[5];
    public final List<String> blessings = new ArrayList<String>();
    public final List<String> magicFaces = new ArrayList<String>();
    public final List<String> pictures = new ArrayList<String>();
    public final List<PhotoMv> photoMvs = new ArrayList<PhotoMv>();
    public final List<Recording> recordings = new ArrayList<Recording>();
    public volatile boolean recording;
    public volatile int mvEffect;
    public volatile boolean gradeMode;
    public final Map<String, Game> games = new LinkedHashMap<String, Game>();
    private int lastId = 0;

    Room(String bindCode)
    {
        this.bindCode = bindCode;
        reset();
    }

    /** Back to an open room with nothing ordered. */
    public synchronized void reset()
    {
        queue.clear();
        sung.clear();
        playing = true;
        muted = false;
        original = false;
        musicVolume = 10;
        micVolume = 10;
        ampVolume = 10;
        tone = 0;
        micEffect = 0;
        ambience = null;
        lightStyle = 0;
        lightScene = 0;
        brightness = 5;
        temperature = 24;
        serviceCalled = false;
        centerMode = 0;
        java.util.Arrays.fill(lights, 0);
        blessings.clear();
        magicFaces.clear();
        pictures.clear();
        photoMvs.clear();
        recordings.clear();
        recording = false;
        games.clear();
    }

    synchronized String nextId(String prefix)
    {
        return prefix + (++lastId);
    }

    public synchronized List<String> queueIds()
    {
        return ids(queue);
    }

    public synchronized List<String> sungIds()
    {
        return ids(sung);
    }

    private static List<String> ids(List<Song> songs)
    {
        List<String> ids = new ArrayList<String>();
        for (Song s : songs)
        {
            ids.add(s.id);
        }
        return ids;
    }

    synchronized int indexOf(String songId)
    {
        for (int i = 0; i < queue.size(); i++)
        {
            if (queue.get(i).id.equals(songId))
            {
                return i;
            }
        }
        return -1;
    }

    /** Adds a song to the end of the queue; false when it is ordered already. */
    synchronized boolean add(Song song)
    {
        if (indexOf(song.id) >= 0)
        {
            return false;
        }
        queue.add(song);
        return true;
    }

    /** Moves an ordered song (or adds one) to sing next, behind the one being sung. */
    synchronized void top(Song song)
    {
        int i = indexOf(song.id);
        Song s = i >= 0 ? queue.remove(i) : song;
        queue.add(Math.min(1, queue.size()), s);
    }

    /** Takes a song off the queue; the one being sung cannot be. */
    synchronized boolean delete(String songId)
    {
        int i = indexOf(songId);
        if (i < 1)
        {
            return false;
        }
        queue.remove(i);
        return true;
    }

    /** The queue in the given order of song numbers (the LAN's list operation). */
    synchronized void reorder(List<String> songIds)
    {
        List<Song> old = new ArrayList<Song>(queue);
        queue.clear();
        for (String id : songIds)
        {
            Song song = new Song(id);
            for (Song s : old)
            {
                song = s.id.equals(id) ? s : song;
            }
            queue.add(song);
        }
    }

    /** The song being sung ends: it goes to the sung list, the next one starts. */
    synchronized void skip()
    {
        if (!queue.isEmpty())
        {
            sung.add(0, queue.remove(0));
        }
        playing = true;
    }

    synchronized Song current()
    {
        return queue.isEmpty() ? null : queue.get(0);
    }

    private static Map<String, String[]> catalogue(Path file)
    {
        Map<String, String> singers = new HashMap<String, String>();
        Map<String, String[]> songs = new HashMap<String, String[]>();
        try
        {
            for (String line : Files.readAllLines(file, StandardCharsets.UTF_8))
            {
                String[] f = line.split("\\|", -1);
                if (f[0].equals("singer"))
                {
                    singers.put(f[1], f[2]);
                }
                else if (f[0].equals("song"))
                {
                    songs.put(f[1], new String[]{f[2], f[4]});
                }
            }
        }
        catch (IOException e)
        {
            throw new IllegalStateException("catalogue not readable: " + file.toAbsolutePath(), e);
        }
        for (String[] song : songs.values())
        {
            song[1] = singers.get(song[1]);
        }
        return songs;
    }

    static int volume(int value)
    {
        return Math.max(0, Math.min(VOLUME_MAX, value));
    }

    /** MV recording stops: the song being sung becomes a recording with a share code. */
    synchronized void stopRecording()
    {
        Song song = current();
        if (recording && song != null)
        {
            recordings.add(0, new Recording(nextId("rec"), song, nextId("share")));
        }
        recording = false;
    }
}
