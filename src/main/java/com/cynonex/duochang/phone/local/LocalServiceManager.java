package com.cynonex.duochang.phone.local;

import com.cynonex.Common.utils.StbStateUtil;
import com.cynonex.duochang.phone.bind.ConnectManager;
import com.cynonex.duochang.phone.validate.DeviceValidator;

/**
 * The local part of the start in the React Native version (what HomeActivity's initLocalModules does
 * before its box search): init takes the room the phone was last bound to (ConnectManager), when its
 * box id is usable, as the service to resume; start binds to it again.
 */
public class LocalServiceManager {

    private static LocalServiceManager instance = null;

    private StbStateUtil.DeviceInfo service = null;

    public static synchronized LocalServiceManager getInstance() {
        if (instance == null) {
            instance = new LocalServiceManager();
        }
        return instance;
    }

    public void init() {
        StbStateUtil.DeviceInfo last = ConnectManager.getInstance().getLastDevice();
        service = last != null && !DeviceValidator.isInvalid(last.deviceId) ? last : null;
    }

    /** The room to resume, or null. */
    public StbStateUtil.DeviceInfo getService() {
        return service;
    }

    public void start() {
        ConnectManager.getInstance().startAutoConnect();
    }
}
