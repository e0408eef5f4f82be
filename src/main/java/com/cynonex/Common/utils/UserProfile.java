package com.cynonex.Common.utils;

import com.cynonex.EvSDK.data.User.EvSDKUserGender;
import com.cynonex.EvSDK.operation.User.EvSDKUserLoginState;

import java.util.ArrayList;
import java.util.List;

/**
 * The logged-in user's profile: ids, names, avatar, phone and the SNS bindings, as the cloud's
 * user-info answers fill it (EvAppState). The cloud names the user id "customerid", so the
 * customer id is the user id. The login kept across a restart counts as logged in.
 */
public class UserProfile {

    /** Told when the user logs in or out. */
    public interface ProfileChangeListener {
        void onLoginStateChanged(boolean isLoggedIn);
    }

    private String userId = EvSDKUserLoginState.getInstance().userId();
    private boolean loggedIn = !StringUtils.isEmpty(userId);
    private String userName = null;
    private String nickName = null;
    private String avatarUrl = null;
    private EvSDKUserGender gender = null;
    private String phoneNumber = null;
    private boolean sinaWeiboConnected = false;
    private boolean weChatConnected = false;
    private boolean qqConnected = false;
    private boolean autoRegister = false;
    private final List<ProfileChangeListener> listeners = new ArrayList<ProfileChangeListener>();

    public boolean isLoggedIn() {
        return loggedIn;
    }

    public void setLoggedIn(boolean loggedIn) {
        this.loggedIn = loggedIn;
        for (ProfileChangeListener l : new ArrayList<ProfileChangeListener>(listeners)) {
            l.onLoginStateChanged(loggedIn);
        }
    }

    public void addListener(ProfileChangeListener listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void removeListener(ProfileChangeListener listener) {
        listeners.remove(listener);
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getCustomerId() {
        return userId;
    }

    /** The account name. */
    public String getCustomer() {
        return userName;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getNickname() {
        return nickName;
    }

    public void setNickName(String nickName) {
        this.nickName = nickName;
    }

    public String getAvatarUrl() {
        return avatarUrl;
    }

    public void setAvatarUrl(String avatarUrl) {
        this.avatarUrl = avatarUrl;
    }

    public void setGender(EvSDKUserGender gender) {
        this.gender = gender;
    }

    public void setPhoneNumber(String phoneNumber) {
        this.phoneNumber = phoneNumber;
    }

    public boolean isSinaBound() {
        return sinaWeiboConnected;
    }

    public void setSinaWeiboConnected(boolean connected) {
        this.sinaWeiboConnected = connected;
    }

    public boolean isWeixinBound() {
        return weChatConnected;
    }

    public void setWeChatConnected(boolean connected) {
        this.weChatConnected = connected;
    }

    public boolean isQqBound() {
        return qqConnected;
    }

    public void setQQConnected(boolean connected) {
        this.qqConnected = connected;
    }

    public void setAutoRegister(boolean autoRegister) {
        this.autoRegister = autoRegister;
    }
}
