package com.cynonex.duochang.phone.fullsong;

import android.content.Context;
import android.content.SharedPreferences;
import android.media.MediaMetadataRetriever;
import android.os.Environment;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Finds the songs on the phone: scan walks the phone's storage for MP3 files and keeps the ones
 * that can be sung (not too small); getLocalSongs gives the songs of the last scan that are still
 * there, with what their files tell (title, artist, album, length) and their lyrics (a .lrc of the
 * same name).
 */
public class LocalSongScanner {
    /** Why a file was left out: too small to be a song. */
    public static final int REASON_TOO_SMALL = 1;
    static final long MIN_SIZE = 100 * 1024;
    private static final String PREFS = "local_songs";
    private static final String KEY = "paths";

    public interface ScanCallback {
        /** A file that was left out, and why. */
        void onFiltered(String mp3, int reason);

        void onFound(String mp3);

        /** Every MP3 file looked at (reason 0: kept). */
        void onScanned(String mp3, int reason);
    }

    public static void scan(Context context, ScanCallback callback) {
        Set<String> found = new LinkedHashSet<String>();
        walk(Environment.getExternalStorageDirectory(), callback, found);
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putStringSet(KEY, found).apply();
    }

    private static void walk(File dir, ScanCallback callback, Set<String> found) {
        File[] files = null == dir ? null : dir.listFiles();
        if (null == files) {
            return;
        }
        for (File f : files) {
            if (f.isDirectory()) {
                walk(f, callback, found);
            } else if (f.getName().toLowerCase().endsWith(".mp3")) {
                int reason = f.length() < MIN_SIZE ? REASON_TOO_SMALL : 0;
                if (reason != 0) {
                    callback.onFiltered(f.getPath(), reason);
                } else {
                    found.add(f.getPath());
                    callback.onFound(f.getPath());
                }
                callback.onScanned(f.getPath(), reason);
            }
        }
    }

    public static List<LocalSongInfo> getLocalSongs(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        List<LocalSongInfo> songs = new ArrayList<LocalSongInfo>();
        for (String path : prefs.getStringSet(KEY, new LinkedHashSet<String>())) {
            File file = new File(path);
            if (file.exists()) {
                songs.add(read(file));
            }
        }
        return songs;
    }

    /** What the file tells; the file name ("artist - title.mp3" or "title.mp3") where it tells nothing. */
    private static LocalSongInfo read(File file) {
        LocalSongInfo song = new LocalSongInfo();
        song.audioPath = file.getPath();
        String base = file.getName().substring(0, file.getName().length() - 4);
        int dash = base.indexOf(" - ");
        song.name = dash < 0 ? base : base.substring(dash + 3);
        song.artist = dash < 0 ? "未知歌手" : base.substring(0, dash);
        song.album = "未知专辑";
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(file.getPath());
            song.name = orElse(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE), song.name);
            song.artist = orElse(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST), song.artist);
            song.album = orElse(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM), song.album);
            String duration = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            song.duration = null == duration ? 0 : Long.parseLong(duration);
        } catch (RuntimeException e) {
            // not a readable MP3: the file name stands
        } finally {
            try {
                retriever.release();
            } catch (Exception e) {
                // nothing held
            }
        }
        File lyric = new File(file.getParent(), base + ".lrc");
        song.lyricPath = lyric.exists() ? lyric.getPath() : null;
        return song;
    }

    private static String orElse(String value, String other) {
        return null == value || value.isEmpty() ? other : value;
    }
}
