package com.cynonex.duochang.phone.utils;

import com.cynonex.Common.stat.StatEvent;
import com.cynonex.Common.stat.StatTracker;
import com.cynonex.Common.utils.EvAppState;
import com.cynonex.Common.utils.StbStateUtil;
import com.cynonex.EvUtils.ContextHolder;

import android.content.Context;

/**
 * The room binding as the app's screens follow it: what the user does in the bound room is
 * counted, and when the app comes back to the front the screens are told the binding as it
 * stands (while away, the link's idle connections are closed).
 */
public final class RoomBindUtil {

    private RoomBindUtil() {
    }

    /** Counts an action done in the room (only while a room is bound). */
    public static void reportEvent(StatEvent.Type type) {
        if (EvAppState.getInstance().getSession().isRoomBound()) {
            StatTracker.track(type);
        }
    }

    public static void resume() {
        EvAppState.getInstance().getSession().refresh();
    }

    public static void pause() {
        StbStateUtil.pauseSync();
    }

    /** Forgets what the last bind left behind (how the room was bound, BindStateUtil's "bind" store). */
    public static void clearBindInfo() {
        ContextHolder.getContext().getSharedPreferences("bind", Context.MODE_PRIVATE).edit().clear().apply();
    }
}
