package com.cynonex.Common.db;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.cynonex.Common.R;
import com.cynonex.Common.model.ListItem;
import com.cynonex.Common.model.RequestParams;
import com.cynonex.Common.model.SingerInfo;
import com.cynonex.Common.model.SongInfo;
import com.cynonex.Common.utils.StringUtils;
import com.cynonex.EvUtils.ContextHolder;
import com.cynonex.EvUtils.Logger;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * The box's song library kept on the phone, for picking songs when the box has no internet and
 * for naming the songs of the box's queue on the LAN. The database is created from the library
 * shipped as res/raw/offline_songs.sql (song types, singers, songs; a song not yet on the box's
 * disk has downloaded 0). Paging is zero-based; a count of 0 or less means all rows.
 */
public class OfflineDBManager {
    private static final String TAG = "OfflineDBManager";
    private static final String DB_NAME = "offline_songs.db";
    private static final String SONG_SELECT = "select s.id, s.name, g.name, s.kp, s.downloaded, s.singer_id from song s"
            + " left join singer g on g.id = s.singer_id left join song_type t on t.id = s.type_id";

    private static OfflineDBManager instance = null;

    private final SQLiteOpenHelper helper;

    /** Null while there is no application context. */
    public static synchronized OfflineDBManager getInstance() {
        if (instance == null) {
            Context context = ContextHolder.getContext();
            if (context == null) {
                return null;
            }
            instance = new OfflineDBManager(context);
        }
        return instance;
    }

    private OfflineDBManager(final Context context) {
        helper = new SQLiteOpenHelper(context, DB_NAME, null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                for (String sql : readLibrary(context).split(";\n")) {
                    if (sql.trim().length() > 0) {
                        db.execSQL(sql);
                    }
                }
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
    }

    private static String readLibrary(Context context) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (InputStream in = context.getResources().openRawResource(R.raw.offline_songs)) {
            byte[] buf = new byte[4096];
            int n;
            while ((n = in.read(buf)) > 0) {
                out.write(buf, 0, n);
            }
        } catch (IOException e) {
            Logger.error(TAG, "library not readable: " + e);
        }
        return out.toString().replaceAll("(?m)^--.*$", "");
    }

    /** Songs matching the query's filters, the page startPos/requestNum into songs; returns the number of matches. */
    public int queryOfflineSongs(RequestParams.HotSongRequestParams query, ArrayList<SongInfo> songs) {
        Where w = new Where();
        w.add("s.id = ?", query.songId);
        w.like("s.name like ?", query.songName, true);
        w.like("s.py like ?", query.songPy, false);
        w.add("s.singer_id = ?", query.songsterId);
        w.add("s.language_id = ?", query.languageTypeId);
        w.add("s.type_id = ?", query.songTypeId);
        w.add("t.type_code = ?", query.typeCode);
        w.keyword(query.searchKey);
        return querySongs(w, query.startPos, query.requestNum, songs);
    }

    /** Songs whose name, initials or singer hold the keyword, the page offset/pageSize into songs; returns the number of matches. */
    public int searchSongs(RequestParams.HotSongRequestParams query, ArrayList<SongInfo> songs) {
        Where w = new Where();
        w.keyword(StringUtils.isEmpty(query.keyword) ? query.searchKey : query.keyword);
        return querySongs(w, query.offset, query.pageSize, songs);
    }

    public SongInfo getSongById(String songId) {
        ArrayList<SongInfo> songs = new ArrayList<SongInfo>();
        Where w = new Where();
        w.add("s.id = ?", songId);
        querySongs(w, 0, 1, songs);
        return songs.isEmpty() ? null : songs.get(0);
    }

    /** The library's category of all singers. */
    static final String ALL_SINGERS = "5";

    /** Singers by type (ALL_SINGERS: any), initials, name or keyword, the page startPos/requestNum. */
    public ArrayList<SingerInfo> querySingers(RequestParams.SingerQueryParam query) {
        Where w = new Where();
        if (!ALL_SINGERS.equals(query.songsterTypeId)) {
            w.add("type_id = ?", query.songsterTypeId);
        }
        w.add("id = ?", query.songsterId);
        w.like("name like ?", query.songsterName, true);
        w.like("py like ?", query.songsterPy, false);
        w.like("py like ?", query.letterIndex, false);
        if (!StringUtils.isEmpty(query.searchKey)) {
            w.add("(name like ? or py like ?)", "%" + query.searchKey + "%");
            w.args.add("%" + query.searchKey + "%");
        }
        ArrayList<SingerInfo> singers = new ArrayList<SingerInfo>();
        Cursor c = read().rawQuery("select id, name, py from singer" + w + " order by py" + limit(query.startPos,
                query.requestNum), w.array());
        while (c.moveToNext()) {
            SingerInfo singer = new SingerInfo();
            singer.id = c.getString(0);
            singer.name = c.getString(1);
            singer.nameSpell = c.getString(2);
            singers.add(singer);
        }
        c.close();
        return singers;
    }

    /** The song types, the page startPos/requestNum. */
    public ArrayList<ListItem> querySongTypes(RequestParams.PageInfo pageInfo) {
        ArrayList<ListItem> items = new ArrayList<ListItem>();
        int start = pageInfo == null ? 0 : pageInfo.startPos;
        int count = pageInfo == null ? 0 : pageInfo.requestNum;
        Cursor c = read().rawQuery("select id, name, flag, type_code from song_type order by id" + limit(start, count),
                null);
        while (c.moveToNext()) {
            ListItem item = new ListItem();
            item.id = c.getString(0);
            item.name = c.getString(1);
            item.flag = c.getString(2);
            item.typeCode = c.getString(3);
            items.add(item);
        }
        c.close();
        return items;
    }

    /** True when the library holds songs. */
    public boolean isEnabled() {
        return count("select count(*) from song", null) > 0;
    }

    public boolean contains(String songId) {
        return count("select count(*) from song where id = ?", new String[]{songId}) > 0;
    }

    /** True when the song is on the box's disk; one that is not is downloaded by the box when ordered. */
    public boolean isDownloaded(String songId) {
        return count("select count(*) from song where id = ? and downloaded = 1", new String[]{songId}) > 0;
    }

    private int querySongs(Where w, int start, int count, List<SongInfo> songs) {
        int total = count("select count(*) from (" + SONG_SELECT + w + ")", w.array());
        Cursor c = read().rawQuery(SONG_SELECT + w + " order by s.id" + limit(start, count), w.array());
        while (c.moveToNext()) {
            SongInfo song = new SongInfo();
            song.songId = c.getString(0);
            song.songName = c.getString(1);
            song.singerName = c.getString(2);
            song.kp = c.getString(3);
            song.isExist = c.getInt(4) == 1;
            song.singerId = c.getString(5);
            songs.add(song);
        }
        c.close();
        return total;
    }

    private int count(String sql, String[] args) {
        Cursor c = read().rawQuery(sql, args);
        int n = c.moveToFirst() ? c.getInt(0) : 0;
        c.close();
        return n;
    }

    private SQLiteDatabase read() {
        return helper.getReadableDatabase();
    }

    private static String limit(int start, int count) {
        return " limit " + (count > 0 ? count : -1) + " offset " + Math.max(start, 0);
    }

    /** A where clause built from the filters that are set, with its values as parameters. */
    private static class Where {
        final StringBuilder sql = new StringBuilder();
        final List<String> args = new ArrayList<String>();

        void add(String cond, String value) {
            if (!StringUtils.isEmpty(value)) {
                sql.append(sql.length() == 0 ? " where " : " and ").append(cond);
                args.add(value);
            }
        }

        void like(String cond, String value, boolean anywhere) {
            if (!StringUtils.isEmpty(value)) {
                add(cond, (anywhere ? "%" : "") + value + "%");
            }
        }

        void keyword(String key) {
            if (!StringUtils.isEmpty(key)) {
                add("(s.name like ? or s.py like ? or g.name like ?)", "%" + key + "%");
                args.add("%" + key + "%");
                args.add("%" + key + "%");
            }
        }

        String[] array() {
            return args.toArray(new String[0]);
        }

        @Override
        public String toString() {
            return sql.toString();
        }
    }
}
