package com.cynonex.duochang.phone.bind;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.cynonex.Common.utils.EvAppState;
import com.cynonex.Common.utils.UserSession;
import com.cynonex.EvUtils.ContextHolder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The room last bound is kept while bound, bound again at the next start, and forgotten when left. */
@RunWith(RobolectricTestRunner.class)
public class ConnectManagerTest {

    @Test
    public void theLastBoundRoomIsBoundAgainAtTheNextStart() {
        ContextHolder.init(RuntimeEnvironment.getApplication());
        ConnectManager.getInstance();
        EvAppState.getInstance().getSession().setRoomBinding("836412", "room-7", "127.0.0.1", null);

        EvAppState.reset(); // the next start: a session without a binding
        ConnectManager connect = ConnectManager.getInstance();
        assertEquals("room-7", connect.getLastDevice().deviceId);
        connect.startAutoConnect();
        UserSession session = EvAppState.getInstance().getSession();
        assertEquals("836412", session.getRoomBindingCode());
        assertEquals("127.0.0.1", session.getBoxAddress());

        session.clearRoomBinding();
        assertNull(connect.getLastDevice());
    }
}
