package com.cynonex.Common.state.config;

/**
 * A flag of the SDK's state; RoomBindModule clears it before its LAN check of a box.
 */
public final class StateConfig
{
    private static volatile boolean sFlag = false;

    private StateConfig()
    {
    }

    public static void setFlag(boolean flag)
    {
        sFlag = flag;
    }
}
