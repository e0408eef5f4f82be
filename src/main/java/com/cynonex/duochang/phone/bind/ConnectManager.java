package com.cynonex.duochang.phone.bind;

import android.content.Context;
import android.content.SharedPreferences;

import com.cynonex.Common.room.bind.RoomBindManager;
import com.cynonex.Common.utils.EvAppState;
import com.cynonex.Common.utils.StbStateUtil;
import com.cynonex.Common.utils.UserSession;
import com.cynonex.EvUtils.ContextHolder;

/**
 * The link to the room the phone was last bound to: while a room is bound its binding is kept (in
 * the shared preferences "last_device"); it is forgotten when the room is left. At the next start
 * the home screen connects to it again.
 */
public class ConnectManager {

    private static ConnectManager instance = null;

    private final UserSession.RoomStateListener roomStateListener = new UserSession.RoomStateListener() {
        @Override
        public void onRoomStateChanged(boolean roomOpen, boolean roomConnected, Object reason) {
            UserSession session = EvAppState.getInstance().getSession();
            SharedPreferences.Editor editor = prefs().edit().clear();
            if (roomConnected && session.isRoomBound()) {
                editor.putString("device_id", session.getRoomId())
                        .putString("binding_code", session.getRoomBindingCode())
                        .putString("box_address", session.getBoxAddress())
                        .putString("company_code", session.getCompanyCode());
            }
            editor.apply();
        }
    };

    /** The manager, following the rooms of the session in use. */
    public static synchronized ConnectManager getInstance() {
        if (instance == null) {
            instance = new ConnectManager();
        }
        EvAppState.getInstance().getSession().addRoomStateListener(instance.roomStateListener);
        return instance;
    }

    private static SharedPreferences prefs() {
        return ContextHolder.getContext().getSharedPreferences("last_device", Context.MODE_PRIVATE);
    }

    /** The room last bound, or null. */
    public StbStateUtil.DeviceInfo getLastDevice() {
        SharedPreferences prefs = prefs();
        if (!prefs.contains("binding_code")) {
            return null;
        }
        StbStateUtil.DeviceInfo info = new StbStateUtil.DeviceInfo();
        info.deviceId = prefs.getString("device_id", null);
        info.bindingCode = prefs.getString("binding_code", null);
        info.boxAddress = prefs.getString("box_address", null);
        info.companyCode = prefs.getString("company_code", null);
        return info;
    }

    /** Puts the last room's binding back in the session and binds to it again. */
    public void startAutoConnect() {
        StbStateUtil.DeviceInfo info = getLastDevice();
        UserSession session = EvAppState.getInstance().getSession();
        if (info == null || session.isRoomBound() || RoomBindManager.getInstance().isBinding()) {
            return;
        }
        session.setRoomBinding(info.bindingCode, info.deviceId, info.boxAddress, info.companyCode);
        RoomBindManager.getInstance().rebind(session.getSessionId(), info.deviceId, 0);
    }
}
