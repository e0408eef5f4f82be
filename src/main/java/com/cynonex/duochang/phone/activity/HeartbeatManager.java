package com.cynonex.duochang.phone.activity;

import com.cynonex.Common.utils.EvAppState;
import com.cynonex.EvSDK.EvSDKNetImpl.NetProxy.EvNetPacket;
import com.cynonex.EvSDK.EvSDKNetImpl.NetProxy.EvNetProxy;

import java.util.Timer;
import java.util.TimerTask;

/**
 * The logged-in user's heartbeat to the cloud (D030 with the user id): one at once after a login,
 * then one every five minutes while the user stays logged in. The timer is InitActivity's, which
 * stops it when the home screen goes.
 */
public class HeartbeatManager {

    static final long PERIOD_MS = 5 * 60 * 1000L;

    public static void sendHeartBeatPacket() {
        synchronized (InitActivity.class) {
            if (InitActivity.sHeartBeatTimer == null) {
                InitActivity.sHeartBeatTimer = new Timer("heartbeat", true);
                InitActivity.sHeartBeatTimer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        send();
                    }
                }, PERIOD_MS, PERIOD_MS);
            }
        }
        send();
    }

    private static void send() {
        if (!EvAppState.getInstance().getProfile().isLoggedIn()) {
            return;
        }
        EvNetPacket packet = new EvNetPacket();
        packet.msgId = "D030";
        packet.retMsgId = "D031";
        packet.sendBodyAttrs.put("userid", EvAppState.getInstance().getProfile().getUserId());
        EvNetProxy.getInstance().send(packet);
    }
}
