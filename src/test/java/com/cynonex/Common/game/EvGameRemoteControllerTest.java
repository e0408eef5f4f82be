package com.cynonex.Common.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.cynonex.Common.game.operation.EvGameCtrlOperation.EvGameCtrlResult;
import com.cynonex.Common.game.operation.EvGameExitOperation.EvGameExitResult;
import com.cynonex.Common.game.operation.EvGameJoinOperation.EvGameJoinResult;
import com.cynonex.Common.game.operation.EvGameListOperation.EvGameListResult;
import com.cynonex.Common.game.operation.EvGameStatusOperation.EvGameStatusResult;
import com.cynonex.Common.game.operation.EvGameStopOperation.EvGameStopResult;
import com.cynonex.Common.utils.EvAppState;
import com.cynonex.EvSDK.BoxStandIn;
import com.cynonex.EvSDK.CloudStandIn;
import com.cynonex.EvUtils.EvSDKRequest.OperationResult;
import com.cynonex.EvUtils.EvSDKRequest.OperationResult.ResultType;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.atomic.AtomicReference;

import standin.box.Room;

/** Remote games on the box (E500-E510): list, join, status, control, exit, stop. */
@RunWith(RobolectricTestRunner.class)
public class EvGameRemoteControllerTest
{
    @After
    public void leaveTheRoom()
    {
        EvAppState.getInstance().getSession().unbind();
    }

    /**
     * Holds the newest callback result; the listener writes it and await takes it, one result at a
     * time.
     */
    private final AtomicReference<OperationResult> last = new AtomicReference<OperationResult>();

    @SuppressWarnings("unchecked")
    private <R extends OperationResult> R await() throws Exception
    {
        CloudStandIn.await(() -> last.get() != null);
        // getAndSet(null) empties the slot, so the next await waits for a new result and does not
        // return this one again.
        return (R) last.getAndSet(null);
    }

    @Test
    public void aGameIsJoinedPlayedAndEnded() throws Exception
    {
        Room room = BoxStandIn.bound().room;
        EvGameRemoteController games = new EvGameRemoteController();
        // Every callback writes the same slot, so a result of an unexpected kind would still end
        // the wait and would fail only at the cast or an assertion.
        games.setListener(new EvGameRemoteController.EvGameRemoteListener()
        {
            public void onList(EvGameListResult r) { last.set(r); }
            public void onJoin(EvGameJoinResult r) { last.set(r); }
            public void onStatus(EvGameStatusResult r) { last.set(r); }
            public void onStop(EvGameStopResult r) { last.set(r); }
            public void onCtrl(EvGameCtrlResult r) { last.set(r); }
            public void onExit(EvGameExitResult r) { last.set(r); }
        });

        games.requestList();
        EvGameListResult list = await();
        assertEquals(3, list.totalNum);
        assertEquals("猜歌名", list.gameItems.get(0).gameName);

        // Joins the second listed game; the status reply below echoes its type, 2.
        games.sendJoin(list.gameItems.get(1).gameType);
        EvGameJoinResult joined = await();
        assertEquals(ResultType.Success, joined.resultType);
        games.sendStatus(joined.gameId, joined.playerId);
        assertEquals("2", ((EvGameStatusResult) await()).gameType);
        games.sendCtrl(joined.gameId, joined.playerId, 7);
        assertEquals(ResultType.Success, await().resultType);
        assertEquals(7, room.games.get(joined.gameId).lastControl);

        games.sendExit(joined.gameId, joined.playerId);
        assertEquals(ResultType.Success, await().resultType);
        // After the exit, a status request for the same game and player fails.
        games.sendStatus(joined.gameId, joined.playerId);
        assertEquals(ResultType.Failed, await().resultType);

        games.sendJoin("1");
        EvGameJoinResult second = await();
        // Stop removes the game from the room's table, as the final assertion checks.
        games.sendStop(second.gameId, second.playerId);
        assertEquals(ResultType.Success, await().resultType);
        assertTrue(!room.games.containsKey(second.gameId));
    }
}
