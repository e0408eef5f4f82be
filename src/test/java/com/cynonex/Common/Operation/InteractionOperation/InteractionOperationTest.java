/*
 * Drives the room remote against a bound box and reads the effect of each command from the box's
 * Room fields. Two songs are queued first so that playback, skipping and the queue and sung lists
 * have something to act on. The run helpers pass one interaction type to a single Ops.run call.
 * Commands that carry data, such as a blessing or a magic face, go through a prepared param
 * instead.
 */
package com.cynonex.Common.Operation.InteractionOperation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.cynonex.Common.Operation.InteractionOperation.InteractionOperation.InteractionOperationParam;
import com.cynonex.Common.Operation.InteractionOperation.InteractionOperation.InteractionOperationParam.InteractionType;
import com.cynonex.Common.Operation.InteractionOperation.InteractionOperation.InteractionOperationResult;
import com.cynonex.Common.Operation.SongOptOperation.StbSongOpt.StbSongOptOperation.StbSongOptType;
import com.cynonex.Common.Operation.SongOptOperation.StbSongOpt.StbSongOptOperationTest;
import com.cynonex.Common.Ops;
import com.cynonex.Common.utils.EvAppState;
import com.cynonex.EvSDK.BoxStandIn;
import com.cynonex.EvUtils.EvSDKRequest.OperationResult.ResultType;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.Collections;

import standin.box.BoxServer;
import standin.box.Room;

/** The room remote online (E400, E408, E434): playback, volumes, sounds, blessing text, magic face. */
@RunWith(RobolectricTestRunner.class)
public class InteractionOperationTest
{
    @After
    public void leaveTheRoom()
    {
        // Unbinds the session after each test so a later test does not start already bound to this
        // box.
        EvAppState.getInstance().getSession().unbind();
    }

    static InteractionOperationResult run(InteractionType type) throws Exception
    {
        return run(new InteractionOperationParam(type));
    }

    static InteractionOperationResult run(InteractionOperationParam param) throws Exception
    {
        return Ops.run(InteractionOperation.getInstance(), param);
    }

    @Test
    public void theRemoteWorksTheRoom() throws Exception
    {
        BoxServer box = BoxStandIn.bound();
        Room room = box.room;
        for (String id : new String[]{"1001", "1002"})
        {
            StbSongOptOperationTest.opt(StbSongOptType.StbSongOptType_Add, id);
        }
        // The first switch leaves the room paused, and ReSong then sets it playing again.
        assertEquals(ResultType.Success, run(InteractionType.PausePlaySwitch).resultType);
        assertFalse(room.playing);
        run(InteractionType.ReSong);
        assertTrue(room.playing);
        run(InteractionType.OriAccSwitch);
        assertTrue(room.original);
        run(InteractionType.MuteSwitch);
        assertTrue(room.muted);
        run(InteractionType.MicVolumeInc);
        run(InteractionType.MicVolumeInc);
        run(InteractionType.MusicVolumeDec);
        // Mic is 12 after two increments and 11 after one decrement, so each step is 1 from a
        // start of 10. Music goes from 10 to 9 and back to 10 the same way.
        assertEquals(12, room.micVolume);
        assertEquals(9, room.musicVolume);
        run(InteractionType.MicVolumeDec);
        run(InteractionType.MusicVolumeInc);
        assertEquals(11, room.micVolume);
        assertEquals(10, room.musicVolume);
        // Each sound effect replaces the previous one in ambience, so only the latest is held.
        run(InteractionType.Cheer);
        assertEquals("cheer", room.ambience);
        run(InteractionType.Booing);
        assertEquals("boo", room.ambience);
        run(InteractionType.Drum);
        assertEquals("drum", room.ambience);
        // Skipping moves 1001 from the queue to the sung list and leaves 1002 queued.
        run(InteractionType.SkipSong);
        assertEquals(Collections.singletonList("1002"), room.queueIds());
        assertEquals(Collections.singletonList("1001"), room.sungIds());

        InteractionOperationParam blessing = new InteractionOperationParam(InteractionType.Blessings);
        blessing.blessingString = "生日快乐";
        assertEquals(ResultType.Success, run(blessing).resultType);
        InteractionOperationParam face = new InteractionOperationParam(InteractionType.MagicFace);
        face.magicFace = new InteractionOperationParam.MagicFaceInfo();
        face.magicFace.name = "笑脸";
        face.magicFace.image = "smile.png";
        assertEquals(ResultType.Success, run(face).resultType);
        // Blessings and magic faces are appended to lists. A magic face is recorded by its name,
        // not its image.
        assertEquals(Arrays.asList("生日快乐"), room.blessings);
        assertEquals(Arrays.asList("笑脸"), room.magicFaces);
    }
}
