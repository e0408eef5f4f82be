package com.cynonex.Common.utils;

import com.cynonex.EvSDK.EvSDKNetImpl.Net.netcore.NetManager;

/**
 * The room box the phone links to: the box last bound (DeviceInfo), and the link's pause while the
 * app is away from the front.
 */
public final class StbStateUtil {

    /** A bound box: its room id and what binds to it again. */
    public static class DeviceInfo {
        public String deviceId = null;
        public String bindingCode = null;
        public String boxAddress = null;
        public String companyCode = null;
    }

    private StbStateUtil() {
    }

    /** The app left the front: the idle connections are closed; the next request opens new ones. */
    public static void pauseSync() {
        NetManager.getInstance().reset();
    }
}
