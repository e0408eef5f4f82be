/*
 * Declares the param, result and observer types and the operation enum for ordering songs on the
 * box, plus one shared operation object. getInstance creates the online variant on first use
 * unless setInstance has already installed another subclass, such as the MSTB one; setInstance can
 * also replace the object later.
 */
package com.cynonex.Common.Operation.SongOptOperation.StbSongOpt;

import com.cynonex.Common.Operation.SongOptOperation.StbSongOpt.Online.StbSongOptOnlineOperation;
import com.cynonex.Common.model.SongInfo;
import com.cynonex.EvUtils.EvSDKRequest;

import java.util.Map;

/**
 * @brief 点歌相关操作
 */
public class StbSongOptOperation extends EvSDKRequest {
    public static class StbSongOptOperationParam extends OperationParam {

        /**
         * With None, the online subclass sends nothing and the MSTB subclass reports success
         * without sending.
         */
        public StbSongOptType optType = StbSongOptType.StbSongOptType_None;
        public String extraInfo = null;
        public String matchId = null;
        public String songId = null;
        public String kp = null;
        public String flowId = null;
        public String roomCode = null;
        public SongInfo songInfo;
        public Map<String, String> extraParams = null;
        public Object extraData = null;
        public String channelId = null;
        public String psid = null;
        /** Noted by the screens beside the order (the session, the user); the box is told by the binding. */
        public String sessionId = null;
        public String customerId = null;


        public String stageId = null;
    }

    public static class StbSongOptOperationResult extends OperationResult {
        /**
         * Reply code that the online listener treats as success rather than failure.
         */
        public static final int SONG_ALREADY_ORDERED = 118;

        public int errorCode = -1;
        public String errorMessage = null;
        public String susMsg = null;
        /**
         * Stays -1 unless an online reply carries a non-empty controltype.
         */
        public int controlType = -1;
        public String controlValue = null;
        public String innerErrorCode = null;
    }

    public static class StbSongOptOperationObserver extends OperationObserver {
    }

    /**
     * Order matters: Top=0, Add=1, Del=2, None=3. The MSTB subclass puts the ordinal plus one into
     * a message and compares it with Add's ordinal.
     */
    public enum StbSongOptType {
        StbSongOptType_Top,       // 优先点歌
        StbSongOptType_Add,          // 普通点歌
        StbSongOptType_Del,          // 取消点歌
        StbSongOptType_None
    }

    private static StbSongOptOperation instance;

    public static StbSongOptOperation getInstance() {
        if (instance == null) {
            instance = new StbSongOptOnlineOperation();
        }

        return instance;
    }

    public static void setInstance(StbSongOptOperation stbSongOptOperation) {
        instance = stbSongOptOperation;
    }
}
