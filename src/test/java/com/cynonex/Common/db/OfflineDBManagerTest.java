/*
 * Queries the offline song library through the OfflineDBManager singleton: paged listing by type,
 * keyword search, and checks of whether a song is present. Each test first hands ContextHolder the
 * Robolectric application before the manager is used.
 */
package com.cynonex.Common.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.cynonex.Common.model.RequestParams;
import com.cynonex.Common.model.SongInfo;
import com.cynonex.EvUtils.ContextHolder;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;

/** The shipped library: paging with the total, filters joined, the download flag. */
@RunWith(RobolectricTestRunner.class)
public class OfflineDBManagerTest {

    @Before
    public void setUp() {
        ContextHolder.init(RuntimeEnvironment.getApplication());
    }

    @Test
    public void pagesKeepTheTotalAndFollowEachOther() {
        RequestParams.HotSongRequestParams q = new RequestParams.HotSongRequestParams();
        q.songTypeId = "6";
        q.requestNum = 3;
        ArrayList<SongInfo> first = new ArrayList<SongInfo>();
        // Each call returns the total for the type (5) whatever the page, while the list receives
        // at most requestNum songs.
        assertEquals(5, OfflineDBManager.getInstance().queryOfflineSongs(q, first));
        // startPos counts from zero: after a first page of 3, start 3 returns the remaining 2, the
        // first of which is 1016.
        q.startPos = 3;
        ArrayList<SongInfo> second = new ArrayList<SongInfo>();
        assertEquals(5, OfflineDBManager.getInstance().queryOfflineSongs(q, second));
        assertEquals(3, first.size());
        assertEquals(2, second.size());
        assertEquals("1016", second.get(0).songId);
    }

    @Test
    public void keywordMatchesNameInitialsAndSinger() {
        RequestParams.HotSongRequestParams q = new RequestParams.HotSongRequestParams();
        q.keyword = "邓丽君";
        ArrayList<SongInfo> songs = new ArrayList<SongInfo>();
        // A singer's name as the keyword matches that singer's 3 songs.
        assertEquals(3, OfflineDBManager.getInstance().searchSongs(q, songs));
        // The initials of a song name also match; the matched song comes back with its singer
        // filled in.
        q.keyword = "hktk";
        songs.clear();
        OfflineDBManager.getInstance().searchSongs(q, songs);
        assertEquals("海阔天空", songs.get(0).songName);
        assertEquals("Beyond", songs.get(0).singerName);
    }

    @Test
    public void songNotOnTheBoxIsContainedButNotDownloaded() {
        OfflineDBManager db = OfflineDBManager.getInstance();
        assertTrue(db.isEnabled());
        // contains and isDownloaded answer different questions: 1003 is in the library but not
        // downloaded, and getSongById shows the same through isExist.
        assertTrue(db.contains("1003"));
        assertFalse(db.isDownloaded("1003"));
        assertFalse(db.getSongById("1003").isExist);
        assertTrue(db.isDownloaded("1001"));
        // An id that is not in the library is not contained at all.
        assertFalse(db.contains("9999"));
    }
}
