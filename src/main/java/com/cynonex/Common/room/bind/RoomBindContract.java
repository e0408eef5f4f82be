package com.cynonex.Common.room.bind;

/**
 * What a room binding answers, and who is told.
 */
public class RoomBindContract {

    public enum RoomBindResult {
        RESULT_SUCCESS, // 绑定成功
        RESULT_AUTH, // 需要授权
        RESULT_FAIL, // 绑定失败
    }

    public interface RoomBindListener {
        void onBindResult(RoomBindResult result, Object desc);
    }
}
