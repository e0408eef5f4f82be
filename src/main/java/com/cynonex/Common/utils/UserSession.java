package com.cynonex.Common.utils;

import com.cynonex.EvSDK.EvSDKNetImpl.Common.Interfaces.IOnEventListener;
import com.cynonex.EvSDK.EvSDKNetImpl.Common.NetState;
import com.cynonex.EvSDK.EvSDKNetImpl.Net.mstb.service.UDPService;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * The login session and the room binding: who is logged in, the session id and token, and the
 * room the phone is bound to (its binding code, room id, the box's address and the company code
 * of the venue), with the flags the net layer asks for. RoomBindManager writes the binding.
 */
public class UserSession {

    /** Told when the room is closed, bound or unbound. */
    public interface RoomStateListener {
        void onRoomStateChanged(boolean roomOpen, boolean roomConnected, Object reason);
    }

    private String sessionId = null;
    private String sessionToken = null;

    private String roomBindingCode = null;
    private String roomId = null;
    private String boxAddress = null;
    private String companyCode = null;
    private String deviceName = null;

    private boolean loginTypeEnabled = false;
    private boolean requestWithLink = false;
    private boolean requestWithSecret = false;
    private String gateAddress = null;
    private String requestKmid = null;

    private final List<IOnEventListener> stateListeners = new ArrayList<IOnEventListener>();
    private final List<RoomStateListener> roomStateListeners = new ArrayList<RoomStateListener>();

    /** The logged-in user, as the profile keeps it. */
    public String getUserId() {
        return EvAppState.getInstance().getProfile().getUserId();
    }

    public boolean isLoggedIn() {
        return EvAppState.getInstance().getProfile().isLoggedIn();
    }

    /** Marks the user logged in or out (a token error logs out); with notify the state listeners are told. */
    public void setLoginState(boolean loggedIn, boolean notify) {
        EvAppState.getInstance().getProfile().setLoggedIn(loggedIn);
        if (notify) {
            for (IOnEventListener l : new ArrayList<IOnEventListener>(stateListeners)) {
                l.onEvent(loggedIn);
            }
        }
    }

    public void addStateListener(IOnEventListener listener) {
        if (!stateListeners.contains(listener)) {
            stateListeners.add(listener);
        }
    }

    public void removeStateListener(IOnEventListener listener) {
        stateListeners.remove(listener);
    }

    public String getSessionId() {
        return sessionId;
    }

    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }

    public String getSessionToken() {
        return sessionToken;
    }

    public void setSessionToken(String sessionToken) {
        this.sessionToken = sessionToken;
    }

    public boolean isSessionValid() {
        return !StringUtils.isEmpty(sessionId);
    }

    public String getRoomBindingCode() {
        return roomBindingCode;
    }

    public String getRoomId() {
        return roomId;
    }

    /** The box's address on the LAN, as the binding gave it. */
    public String getBoxAddress() {
        return boxAddress;
    }

    public boolean isRoomBound() {
        return !StringUtils.isEmpty(roomBindingCode);
    }

    /** The bound room's name, as the box answered the bind. */
    public String getDeviceName() {
        return deviceName;
    }

    public void setDeviceName(String deviceName) {
        this.deviceName = deviceName;
    }

    public String getCompanyCode() {
        return companyCode;
    }

    public boolean hasCompanyCode() {
        return !StringUtils.isEmpty(companyCode);
    }

    // MARK: what the room lets the user do

    /** Topping and skipping songs need a login where the venue asks for one (its login type). */
    public boolean canTopSong() {
        return !isLoginTypeEnabled() || isLoggedIn();
    }

    public boolean canCutSong() {
        return canTopSong();
    }

    /** The venue turns off collecting songs from the room (no venue here does). */
    public boolean isVenueLimited() {
        return false;
    }

    /** The phone is on Wi-Fi (photo MVs go only over it). */
    public boolean isWifiConnected() {
        return NetState.getInstance().getNetworkType() == NetState.NETWORK_WIFI;
    }

    /** The venue lets phones send texts to the big screen (every venue here does). */
    public boolean isBlessingAllowed() {
        return true;
    }

    // MARK: what the bound box can do: its support flags (a decimal number) from the bind's answer

    /** The box plays magic emoticons (E434). */
    public static final int SUPPORT_MAGIC_FACE = 0x1;
    /** The box shows pictures sent to it (E430). */
    public static final int SUPPORT_PICTURE = 0x2;
    /** The box fetches pictures from the cloud when the phone is not on the room's network. */
    public static final int SUPPORT_EXTERNAL_PICTURE = 0x4;
    /** Phones may upload to the cloud from this room. */
    public static final int SUPPORT_UPLOAD = 0x8;
    /** The box records MVs of the singing (its MV control). */
    public static final int SUPPORT_MV_RECORD = 0x40;
    /** The box grades the singing (its grade mode). */
    public static final int SUPPORT_GRADE_MODE = 0x80;

    private String supportFlags = "0";

    public String getSupportFlags() {
        return supportFlags;
    }

    public void setSupportFlags(String supportFlags) {
        this.supportFlags = StringUtils.isEmpty(supportFlags) ? "0" : supportFlags;
    }

    private boolean supports(int flag) {
        try {
            return isRoomBound() && (Integer.parseInt(supportFlags) & flag) != 0;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    public boolean isMagicFaceSupported() {
        return supports(SUPPORT_MAGIC_FACE);
    }

    public boolean isPicSupported() {
        return supports(SUPPORT_PICTURE);
    }

    public boolean isExternalPicSupported() {
        return supports(SUPPORT_EXTERNAL_PICTURE);
    }

    public boolean isUploadEnabled() {
        return supports(SUPPORT_UPLOAD);
    }

    public boolean isMvEnabled() {
        return supports(SUPPORT_MV_RECORD);
    }

    public boolean isGradeModeEnabled() {
        return supports(SUPPORT_GRADE_MODE);
    }

    /** Keeps a binding and tells the room listeners the room is open and bound. */
    public void setRoomBinding(String roomBindingCode, String roomId, String boxAddress, String companyCode) {
        this.roomBindingCode = roomBindingCode;
        this.roomId = roomId;
        this.boxAddress = boxAddress;
        this.companyCode = companyCode;
        notifyRoomState(true, true, null);
    }

    /** Forgets the binding and tells the room listeners the room is gone. */
    public void clearRoomBinding() {
        supportFlags = "0";
        roomBindingCode = null;
        roomId = null;
        boxAddress = null;
        companyCode = null;
        deviceName = null;
        notifyRoomState(false, false, null);
    }

    /** Tells the room listeners the binding as it stands. */
    public void refresh() {
        notifyRoomState(isRoomBound(), isRoomBound(), null);
    }

        /** The user leaves the room (the bind pages' unbind). */
    public void unbind() {
        clearRoomBinding();
    }

    /** The box closed the room: the binding ends. */
    public void resetSession() {
        clearRoomBinding();
    }

    public void addRoomStateListener(RoomStateListener listener) {
        if (!roomStateListeners.contains(listener)) {
            roomStateListeners.add(listener);
        }
    }

    public void removeRoomStateListener(RoomStateListener listener) {
        roomStateListeners.remove(listener);
    }

    private void notifyRoomState(boolean open, boolean connected, Object reason) {
        for (RoomStateListener l : new ArrayList<RoomStateListener>(roomStateListeners)) {
            l.onRoomStateChanged(open, connected, reason);
        }
    }

    public boolean isLoginTypeEnabled() {
        return loginTypeEnabled;
    }

    public boolean isRequestWithLink() {
        return requestWithLink;
    }

    public boolean isRequestWithSecret() {
        return requestWithSecret;
    }

    public String getGateAddress() {
        return gateAddress;
    }

    public String getRequestKmid() {
        return requestKmid;
    }

    // MARK: the room's modes, as the pick-song screens ask for them

    /**
     * The room is worked over the LAN link to the box, while the link runs and the box took it
     * (the box's own song library, no cloud):
     * collecting songs is not offered, singers' pictures are found by name, and an order that
     * gets no answer times out.
     */
    public boolean isLocalMode() {
        return UDPService.isSTBConnected();
    }

    /** An order the box refused with code 113 is sent once more as a normal song (kp "0"). */
    public boolean isAutoRetry() {
        return true;
    }

    /** The LAN panel offers the venue's talent ranking (达人榜); no venue here runs one. */
    public boolean isTopListAvailable() {
        return false;
    }

    /** The box plays songs sent from the phone (手机传歌). */
    public boolean isLocalMusicAllowed() {
        return true;
    }

    /** The box answers its status (E424); otherwise its queue is asked for its count. */
    public boolean supportsStbStatus() {
        return isRoomBound();
    }

    public boolean supportsStbRecordList() {
        return false;
    }

    /** The box keeps the recordings it made (E426); otherwise the recorded songs are found in its sung list (E412). */
    public boolean supportsStbRecord() {
        return isMvEnabled();
    }

    /** The venue's name; the bind does not tell it here (the recording's source then shows the app's name). */
    public String getCompanyName() {
        return null;
    }

    /** Rooms are bound here through their box: none is a cloud room (云包厢) with a notice of its own. */
    public boolean isCloudRoom() {
        return false;
    }

    public String getCloudNotice() {
        return null;
    }

    /** The box's feature switches as JSON; the box here tells its features by its support flags. */
    public JSONObject getStbInfo() {
        return null;
    }
}
