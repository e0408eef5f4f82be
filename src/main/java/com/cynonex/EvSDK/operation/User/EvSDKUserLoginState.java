/*
 * Exposes the current and previous user ids read from InnerUserLoginState. They are loaded once
 * when the single instance is built, and again only when updateUserId is called.
 */
package com.cynonex.EvSDK.operation.User;

/**
 * 用户登录状态
 */
public class EvSDKUserLoginState {

    private String userId; // 用户标识
    private String userIdLast; // 上一次登录用户的标识

    /**
     * 获取实例
     */
    public static EvSDKUserLoginState getInstance() {
        if (null == mInstance) {
            mInstance = new EvSDKUserLoginState();
        }
        return mInstance;
    }

    private EvSDKUserLoginState() {
        updateUserId(); // 获取存储的userId
    }

    /**
     * The getters return the cached values until this runs again. It is protected, so other
     * classes in this package can call it.
     */
    protected void updateUserId() {
        this.userId = InnerUserLoginState.getSavedUserId();
        this.userIdLast = InnerUserLoginState.getSavedLastUserId();
    }

    /**
     * 用户的标识
     * 
     * @return 空：未登录用户，非空：已登录用户
     */
    public String userId() {
        return userId;
    }

    /**
     * 上次用户的标识
     * 
     * @return 空：该用户无登录历史，非空：该用户最近登录人
     */
    public String userIdLast() {
        return userIdLast;
    }

    private static EvSDKUserLoginState mInstance = null;
}
