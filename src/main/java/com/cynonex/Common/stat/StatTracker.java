package com.cynonex.Common.stat;

import com.cynonex.EvUtils.Logger;

/**
 * Notes what the user does, per kind, in the log.
 */
public class StatTracker {

    public static void track(StatEvent.Type type) {
        Logger.info("StatTracker", type.name());
    }
}
