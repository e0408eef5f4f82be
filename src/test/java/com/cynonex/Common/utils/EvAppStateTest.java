/*
 * Checks that UserSession, RoomBindManager, MSTBState and EvNetUtil read and write one shared
 * state reached through EvAppState. A finished bind shows up in EvNetUtil's state getters, and
 * ROOM_CLOSE from MSTBState clears the binding and notifies room-state listeners. Session id and
 * token are kept apart, and EvNetUtil.processTokenError logs the user out.
 */
package com.cynonex.Common.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.cynonex.Common.room.bind.RoomBindContract.RoomBindResult;
import com.cynonex.Common.room.bind.RoomBindManager;
import com.cynonex.EvSDK.EvSDKNetImpl.Net.EvNetUtil;
import com.cynonex.EvSDK.EvSDKNetImpl.Net.mstb.net.MSTBState;
import com.cynonex.EvUtils.ContextHolder;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/** The session as the net layer and the screens see it: the room binding, the session id and token, the login. */
@RunWith(RobolectricTestRunner.class)
public class EvAppStateTest
{
    @Before
    public void setUp()
    {
        // Runs before each test so any code that reaches ContextHolder finds the test application.
        ContextHolder.init(RuntimeEnvironment.getApplication());
    }

    @Test
    public void bindingIsKeptInTheSessionUntilTheBoxClosesTheRoom()
    {
        UserSession session = EvAppState.getInstance().getSession();
        final List<Object> told = new ArrayList<Object>();
        // Both listeners append to one list so their order can be checked. Three entries are
        // expected in all, the last being false from the room-state listener after ROOM_CLOSE.
        RoomBindManager.getInstance().addListener((result, desc) -> told.add(result));
        session.addRoomStateListener((open, connected, reason) -> told.add(open));

        RoomBindManager.getInstance().onBindStarted(false);
        assertTrue(RoomBindManager.getInstance().isBinding());
        // The bind code, room id, box address and company code passed here are the values the
        // EvNetUtil getters below must return.
        RoomBindManager.getInstance().onBindFinished(RoomBindResult.RESULT_SUCCESS, null, "bind-77", "room-7",
                "192.0.2.7", "C100");
        assertFalse(RoomBindManager.getInstance().isBinding());
        assertTrue(EvNetUtil.getStateBoolean(EvNetUtil.StateType.TYPE_IS_BINDED));
        assertEquals("192.0.2.7", EvNetUtil.getStateString(EvNetUtil.StateType.TYPE_STB_IP));
        assertEquals("bind-77", EvNetUtil.getStateString(EvNetUtil.StateType.TYPE_STB_BINDCODE));
        assertEquals("C100", EvNetUtil.getStateString(EvNetUtil.StateType.TYPE_STB_COMPANYCODE));

        // Setting ROOM_CLOSE through MSTBState alone must end the session's binding.
        MSTBState.getInstance().setRoomState(MSTBState.ROOM_CLOSE);
        assertFalse(session.isRoomBound());
        assertEquals(3, told.size());
        assertEquals(false, told.get(2));
    }

    @Test
    public void sessionIdIsNotTheTokenAndATokenErrorLogsOut()
    {
        // Token and id get different values, so the test fails if either getter returns the other
        // field.
        EvAppState.getInstance().setSessionToken("token-1");
        EvAppState.getInstance().setSessionId("session-1");
        assertEquals("session-1", EvAppState.getInstance().getSession().getSessionId());
        assertEquals("token-1", EvAppState.getInstance().getSession().getSessionToken());

        final List<Object> told = new ArrayList<Object>();
        EvAppState.getInstance().getSession().addStateListener(told::add);
        EvAppState.getInstance().getProfile().setLoggedIn(true);
        // processTokenError must clear the login, and the state listener's first event must be
        // false.
        EvNetUtil.processTokenError();
        assertFalse(EvAppState.getInstance().getSession().isLoggedIn());
        assertEquals(false, told.get(0));
    }
}
