package com.cynonex.Common.Operation.SongOperation.StbSong;

import static org.junit.Assert.assertEquals;

import com.cynonex.Common.Operation.InteractionOperation.InteractionOperation;
import com.cynonex.Common.Operation.InteractionOperation.InteractionOperation.InteractionOperationParam;
import com.cynonex.Common.Operation.SongOperation.StbSong.StbSongOperation.StbSongOperationParam;
import com.cynonex.Common.Operation.SongOperation.StbSong.StbSongOperation.StbSongOperationResult;
import com.cynonex.Common.Operation.SongOperation.StbSungSong.StbSungSongOperation;
import com.cynonex.Common.Operation.SongOptOperation.StbSongOpt.StbSongOptOperation.StbSongOptType;
import com.cynonex.Common.Operation.SongOptOperation.StbSongOpt.StbSongOptOperationTest;
import com.cynonex.Common.Ops;
import com.cynonex.Common.utils.EvAppState;
import com.cynonex.EvSDK.BoxStandIn;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The box's queue (E402) and sung list (E412), paged. */
@RunWith(RobolectricTestRunner.class)
public class StbSongOperationTest
{
    @After
    public void leaveTheRoom()
    {
        // EvAppState is reached through getInstance, so without this the binding made in this test
        // would carry into other test classes.
        EvAppState.getInstance().getSession().unbind();
    }

    @Test
    public void theQueueAndTheSungListArePaged() throws Exception
    {
        BoxStandIn.bound();
        for (String id : new String[]{"1001", "1002", "1003", "1004"})
        {
            StbSongOptOperationTest.opt(StbSongOptType.StbSongOptType_Add, id);
        }
        // Skipping moves 1001 off the queue; the assertions below show three songs left queued and
        // 1001 as the only sung song.
        Ops.run(InteractionOperation.getInstance(),
                new InteractionOperationParam(InteractionOperationParam.InteractionType.SkipSong));

        StbSongOperationParam page = new StbSongOperationParam();
        // startPos counts from zero: the queue is now 1002, 1003, 1004, so start 1 gives 1003
        // first and only two songs are left, although num asks for 5.
        page.startPos = 1;
        page.num = 5;
        StbSongOperationResult queue = Ops.run(StbSongOperation.getInstance(), page);
        assertEquals(3, queue.totalNum);
        assertEquals(1, queue.startPos);
        assertEquals(2, queue.songs.size());
        assertEquals("1003", queue.songs.get(0).songId);
        assertEquals("歌1003", queue.songs.get(0).songName);
        // itemIndex is the song's place in the whole queue (1), not its place on the page (0).
        assertEquals(1, queue.songs.get(0).itemIndex);

        StbSungSongOperation.StbSungSongOperationParam sungPage = new StbSungSongOperation.StbSungSongOperationParam();
        sungPage.num = 10;
        StbSungSongOperation.StbSungSongOperationResult sung = Ops.run(StbSungSongOperation.getInstance(), sungPage);
        assertEquals(1, sung.totalNum);
        assertEquals("1001", sung.songs.get(0).songId);
        // The singer name is the one opt put in the SongInfo when ordering, so the sung list keeps
        // what was sent with the order.
        assertEquals("歌手", sung.songs.get(0).singerName);
    }
}
