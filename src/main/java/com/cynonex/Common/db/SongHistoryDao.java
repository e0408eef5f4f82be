/*
 * Stores the history as one JSON array string in the song_history preferences under the key songs;
 * every change reads the whole array, edits the list and writes it back. The synchronized methods
 * serialize these read-modify-write steps on the single instance, and getAll sees a write at once
 * because apply updates the in-memory preferences before it persists them.
 */
package com.cynonex.Common.db;

import android.content.Context;
import android.content.SharedPreferences;

import com.cynonex.Common.model.RequestParams;
import com.cynonex.EvUtils.ContextHolder;
import com.cynonex.EvUtils.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * The songs the user ordered (常唱歌曲), kept on the phone: each song once, with where it was
 * picked from and when it was ordered last, the latest first, at most MAX_COUNT.
 */
public class SongHistoryDao {
    private static final String TAG = "SongHistoryDao";
    private static final String PREFS = "song_history";
    private static final String KEY = "songs";
    static final int MAX_COUNT = 100;

    private static final SongHistoryDao instance = new SongHistoryDao();

    public static SongHistoryDao getInstance() {
        return instance;
    }

    /**
     * Needs the application context to be set in ContextHolder; the preferences are looked up
     * again on every call.
     */
    private SharedPreferences prefs() {
        return ContextHolder.getContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /** All the songs, the latest ordered first. */
    public synchronized List<RequestParams.HistorySong> getAll() {
        List<RequestParams.HistorySong> songs = new ArrayList<RequestParams.HistorySong>();
        try {
            // A missing key reads as an empty array; a parse error stops the loop and returns the
            // songs read so far.
            JSONArray array = new JSONArray(prefs().getString(KEY, "[]"));
            for (int i = 0; i < array.length(); i++) {
                JSONObject o = array.getJSONObject(i);
                RequestParams.HistorySong song = new RequestParams.HistorySong();
                song.id = o.getString("id");
                // org.json drops a key put with a null value, so an absent name or singer comes
                // back as null; type and time default to 0.
                song.name = o.optString("name", null);
                song.singer = o.optString("singer", null);
                song.type = o.optInt("type");
                song.orderTime = o.optLong("time");
                songs.add(song);
            }
        } catch (Exception e) {
            Logger.warn(TAG, "history unreadable: " + e);
        }
        return songs;
    }

    /** The songs picked from one kind of list (listType, a song source; negative: any). */
    public synchronized List<RequestParams.HistorySong> getByList(String listId, int listType) {
        List<RequestParams.HistorySong> songs = getAll();
        if (listType >= 0) {
            // Walks backwards so that removing an element does not shift the ones still to be
            // checked.
            for (int i = songs.size() - 1; i >= 0; i--) {
                if (songs.get(i).type != listType) {
                    songs.remove(i);
                }
            }
        }
        return songs;
    }

    /** Puts the song first (replacing its older entry). */
    public synchronized void save(RequestParams.HistorySong song) {
        List<RequestParams.HistorySong> songs = getAll();
        // Removes every earlier entry with this id, so each song is kept once.
        for (int i = songs.size() - 1; i >= 0; i--) {
            if (songs.get(i).id.equals(song.id)) {
                songs.remove(i);
            }
        }
        songs.add(0, song);
        // Keeps only the newest MAX_COUNT: with 100 stored and a new song added, the 101 entries
        // become 100 and the oldest drops.
        write(songs.subList(0, Math.min(MAX_COUNT, songs.size())));
    }

    /** False when the song was not in the history. */
    public synchronized boolean delete(String songId) {
        List<RequestParams.HistorySong> songs = getAll();
        // Stops at the first match, since save keeps each id once.
        for (int i = 0; i < songs.size(); i++) {
            if (songs.get(i).id.equals(songId)) {
                songs.remove(i);
                write(songs);
                return true;
            }
        }
        return false;
    }

    private void write(List<RequestParams.HistorySong> songs) {
        JSONArray array = new JSONArray();
        try {
            for (RequestParams.HistorySong song : songs) {
                JSONObject o = new JSONObject();
                o.put("id", song.id);
                o.put("name", song.name);
                o.put("singer", song.singer);
                o.put("type", song.type);
                o.put("time", song.orderTime);
                array.put(o);
            }
        } catch (Exception e) {
            Logger.warn(TAG, "history not saved: " + e);
            // Nothing is written, so the stored history stays as it was.
            return;
        }
        prefs().edit().putString(KEY, array.toString()).apply();
    }
}
