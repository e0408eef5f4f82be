package com.cynonex.Common.Operation.SongOptOperation.StbSongOpt;

import static org.junit.Assert.assertEquals;

import com.cynonex.Common.Operation.SongOptOperation.StbSongOpt.StbSongOptOperation.StbSongOptOperationParam;
import com.cynonex.Common.Operation.SongOptOperation.StbSongOpt.StbSongOptOperation.StbSongOptOperationResult;
import com.cynonex.Common.Operation.SongOptOperation.StbSongOpt.StbSongOptOperation.StbSongOptType;
import com.cynonex.Common.Ops;
import com.cynonex.Common.model.SongInfo;
import com.cynonex.Common.utils.EvAppState;
import com.cynonex.EvSDK.BoxStandIn;
import com.cynonex.EvUtils.EvSDKRequest.OperationResult.ResultType;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

import standin.box.BoxServer;

/** Ordering songs on the box, moving one to sing next, taking one off (E400 40/41/42). */
@RunWith(RobolectricTestRunner.class)
public class StbSongOptOperationTest
{
    @After
    public void leaveTheRoom()
    {
        EvAppState.getInstance().getSession().unbind();
    }

    public static StbSongOptOperationResult opt(StbSongOptType type, String songId) throws Exception
    {
        StbSongOptOperationParam param = new StbSongOptOperationParam();
        param.optType = type;
        param.songId = songId;
        // The id is set on the parameter and again inside songInfo; the name stored in the queue
        // entry (checked as 歌1003 below) comes from songInfo.
        param.songInfo = new SongInfo();
        param.songInfo.songId = songId;
        param.songInfo.songName = "歌" + songId;
        param.songInfo.singerName = "歌手";
        return Ops.run(StbSongOptOperation.getInstance(), param);
    }

    @Test
    public void songsAreOrderedToppedAndDeleted() throws Exception
    {
        BoxServer box = BoxStandIn.bound();
        for (String id : new String[]{"1001", "1002", "1003"})
        {
            assertEquals(ResultType.Success, opt(StbSongOptType.StbSongOptType_Add, id).resultType);
        }
        // Ordering a song that is already queued still reports Success, but errorCode is
        // SONG_ALREADY_ORDERED, so callers must check errorCode as well as resultType.
        StbSongOptOperationResult again = opt(StbSongOptType.StbSongOptType_Add, "1002");
        assertEquals(ResultType.Success, again.resultType);
        assertEquals(StbSongOptOperationResult.SONG_ALREADY_ORDERED, again.errorCode);

        // Top returns control type 41 with the song id as the control value. The queue goes from
        // 1001, 1002, 1003 to 1001, 1003, 1002, so the topped song goes in just behind the first
        // entry, not at the very front.
        StbSongOptOperationResult top = opt(StbSongOptType.StbSongOptType_Top, "1003");
        assertEquals(41, top.controlType);
        assertEquals("1003", top.controlValue);
        assertEquals(Arrays.asList("1001", "1003", "1002"), box.room.queueIds());

        assertEquals(ResultType.Success, opt(StbSongOptType.StbSongOptType_Del, "1002").resultType);
        // A second delete of the same id fails because the song is no longer in the queue.
        assertEquals(ResultType.Failed, opt(StbSongOptType.StbSongOptType_Del, "1002").resultType);
        assertEquals(Arrays.asList("1001", "1003"), box.room.queueIds());
        // After the delete, entry 1 is 1003, and it still carries the name opt sent.
        assertEquals("歌1003", box.room.queue.get(1).name);
    }
}
