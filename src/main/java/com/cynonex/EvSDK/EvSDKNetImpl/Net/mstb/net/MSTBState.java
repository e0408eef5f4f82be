/*
 * Keeps one shared record of the set-top link: connection state, whether the room is open or
 * closed, authentication type and state, master type, and a single-version flag, each read and
 * written through getters and setters. Storing ROOM_CLOSE can fire the static close-room listener.
 * checkSendable reads the room and connection fields to decide whether a message may go out, and
 * asks UDPService to register again when the link is unconnected. Only the master type is guarded
 * by a lock; the other fields are plain, so a value set on one thread has no visibility guarantee
 * on another.
 */
package com.cynonex.EvSDK.EvSDKNetImpl.Net.mstb.net;

import com.cynonex.EvSDK.EvSDKNetImpl.Common.Interfaces.IOnEventListener;
import com.cynonex.EvSDK.EvSDKNetImpl.Net.EvNetUtil;
import com.cynonex.EvSDK.EvSDKNetImpl.Net.mstb.net.protocol.HotMoveProtocolDef;
import com.cynonex.EvSDK.EvSDKNetImpl.Net.mstb.net.protocol.MSTBProtocolDef;
import com.cynonex.EvSDK.EvSDKNetImpl.Net.mstb.service.UDPService;
import com.cynonex.EvUtils.Logger;

public class MSTBState {

    public static final int MSTB_STATE_CONNECTING = 0;
    public static final int MSTB_STATE_CONNECTED = 1;
    public static final int MSTB_STATE_UNCONNECTED = 2;
    public static final int MSTB_STATE_UNKNOWN = -1;

    public static final int ROOM_OPEN = 0;
    public static final int ROOM_CLOSE = 1;

    public static final int AUTH_STATE_UNKONWN = 0;
    public static final int AUTH_STATE_NET_ERROR = 1;// 连接(或连接超时)TS出错
    public static final int AUTH_STATE_IDENTIFYCHECK_FAIL = 2;// 终端验证失败
    public static final int AUTH_STATE_COUNTCHECK_FAIL = 3;// 终端注册数超限
    public static final int AUTH_STATE_CHECK_SUCESS = 4;// 终端验证成功

    public static final int AUTH_TYPE_NONE = 0;
    public static final int AUTH_TYPE_IDENTIFY_CHECK = 1;// 终端验证
    public static final int AUTH_TYPE_COUNT_CHECK = 2;// 终端注册数

    /**
     * Starts at 0xFF, which is neither 0x01 nor 0x02, the two type codes checkSendable tells
     * apart; every access goes through mMstbMasterTypeLock.
     */
    private Integer mMstbMasterType = 0xFF;// MSTB类型(master/slave)

    private final Object mMstbMasterTypeLock = new Object();

    private int mMstbState = MSTB_STATE_UNKNOWN;

    /**
     * Starts at -1, which matches neither ROOM_OPEN nor ROOM_CLOSE, so checkSendable does not
     * refuse on room grounds until ROOM_CLOSE is stored.
     */
    private int mRoomState = -1;

    private int mAuthState = AUTH_STATE_UNKONWN;

    private int mAuthType = AUTH_TYPE_NONE;

    public static MSTBState _instance;

    /**
     * Static, so one listener serves the whole process; setting a new one replaces the old, and
     * null turns the close-room callback off.
     */
    private static IOnEventListener mOnProcessMSTBCloseRoomListener;

    private boolean mIsSingleVersion = false;

    /**
     * Builds the instance on the first call and returns that same object afterwards.
     */
    public static MSTBState getInstance() {
        if (_instance == null) {
            _instance = new MSTBState();
        }

        return _instance;
    }

    public static void setProcessMSTBCloseRoomListener(IOnEventListener l) {
        mOnProcessMSTBCloseRoomListener = l;
    }

    public int getMstbState() {
        return mMstbState;
    }

    public void setMstbState(int s) {
        mMstbState = s;
    }

    public int getRoomState() {
        return mRoomState;
    }

    /**
     * The value is stored before the listener runs, so a listener that reads getRoomState sees
     * ROOM_CLOSE. The callback fires on every ROOM_CLOSE store for which
     * EvNetUtil.getStateBoolean(1) is true, even when the room was already closed.
     */
    public void setRoomState(int s) {
        mRoomState = s;
        if (mRoomState == MSTBState.ROOM_CLOSE) {
            if (EvNetUtil.getStateBoolean(1)) {
                Logger.print("MSTBState", "包厢关房!!!");
                closeRoom_MSTB();
            }
        }
    }

    public void setAuthState(int s) {
    }

    public int getAuthState() {
        return mAuthState;
    }

    public void setAuthType(int at) {
        mAuthType = at;
    }

    public int getAuthType() {

        return mAuthType;
    }

    /**
     * Locked read that pairs with setMstbMasterType; the boxed Integer unboxes to int on return.
     */
    public int getMstbMasterType() {
        synchronized (mMstbMasterTypeLock) {
            return mMstbMasterType;
        }
    }

    public void setMstbMasterType(int mstbMasterType) {
        synchronized (mMstbMasterTypeLock) {
            mMstbMasterType = mstbMasterType;
        }
    }

    /**
     * Does nothing when no listener is set; otherwise it passes null as the event argument.
     */
    public static void closeRoom_MSTB() {
        if (mOnProcessMSTBCloseRoomListener != null)
            mOnProcessMSTBCloseRoomListener.onEvent(null);
    }

    public boolean isSingleVersion() {
        return mIsSingleVersion;
    }

    public void setSingleVersion(boolean isSingle) {
        mIsSingleVersion = isSingle;
    }

    /**
     * 是否可以发送数据到各终端
     */
    public boolean checkSendable(int masterType, int msgId) {
        // Starts permissive: a message is refused only by one of the checks further down.
        boolean result = true;
        int type = masterType;
        boolean regesterMsgFlag = false;
        // Type 0x01 skips every check below, so such messages are always sendable.
        if(type==0x01){
            regesterMsgFlag = true;
        }else if(type==0x02){
        	// For type 0x02, only the register replies and the slave-alive feedback bypass the
        	// checks; for any other type, no message does.
        	if(msgId == MSTBProtocolDef.S2M_REGISTER_R||
        			msgId == MSTBProtocolDef.S2M_SINGLE_REGISTER_R||
        			msgId == MSTBProtocolDef.S2M_SLAVE_ALIVE_FB){
        		regesterMsgFlag = true;
        	}
        }
        if (!regesterMsgFlag) {
            if (TSState.getInstance().getCurrentServer() == null && (0x01 == type && msgId != HotMoveProtocolDef.SERVER_LIST_R)) {
                // do nothing
            } else if (mRoomState == MSTBState.ROOM_CLOSE) {
                // A closed room refuses every message not exempted above.
                result = false;
            } else if (mMstbState != MSTBState.MSTB_STATE_CONNECTED) {
                // Example: type 0x02, an ordinary msgId, room open and state CONNECTING gives
                // false; state UNCONNECTED also gives false, but first triggers a new
                // registration.
                result = false;
                Logger.log("MSTBSTATE", "MSTB_STATE:" + mMstbState);
                // Only the unconnected state triggers registration; CONNECTING and UNKNOWN just
                // refuse, and each refused attempt while unconnected calls registerMSTB again.
                if(mMstbState == MSTB_STATE_UNCONNECTED){
                	UDPService.getInstance().registerMSTB();
                }
            }
        }
        return result;
    }
}
