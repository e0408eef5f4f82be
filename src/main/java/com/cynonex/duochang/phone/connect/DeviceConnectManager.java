package com.cynonex.duochang.phone.connect;

import com.cynonex.Common.utils.StbStateUtil;

/**
 * The phone's connections to the room's box: once a transfer is done they are let go (the next
 * request opens new ones).
 */
public class DeviceConnectManager {

    private static final DeviceConnectManager instance = new DeviceConnectManager();

    public static DeviceConnectManager getInstance() {
        return instance;
    }

    public void release() {
        StbStateUtil.pauseSync();
    }
}
