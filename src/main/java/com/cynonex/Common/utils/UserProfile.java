package com.cynonex.Common.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.cynonex.EvSDK.data.User.EvSDKUserGender;
import com.cynonex.EvSDK.operation.User.EvSDKUserLoginState;
import com.cynonex.EvSDK.operation.User.EvSDKUserLogout;
import com.cynonex.EvUtils.ContextHolder;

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
    private boolean phoneBound = false;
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
        if (!StringUtils.isEmpty(userName) && null != ContextHolder.getContext()) {
            prefs(ContextHolder.getContext()).edit().putString(KEY_USER_NAME, userName).apply();
        }
    }

    private static final String KEY_USER_NAME = "user_name";
    private static final String KEY_PENDING_LOGIN = "pending_login";

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("user_profile", Context.MODE_PRIVATE);
    }

    /** The account name of the last user logged in on this phone (the login page fills it in). */
    public static String getUserName(Context context) {
        return prefs(context).getString(KEY_USER_NAME, null);
    }

    /** A login made elsewhere (the web pages) while the login page was covered. */
    public static boolean hasPendingLogin(Context context) {
        return prefs(context).getBoolean(KEY_PENDING_LOGIN, false);
    }

    public static void setPendingLogin(Context context, boolean pending) {
        prefs(context).edit().putBoolean(KEY_PENDING_LOGIN, pending).apply();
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

    public String getPhoneNumber() {
        return phoneNumber;
    }

    public void setPhoneNumber(String phoneNumber) {
        this.phoneNumber = phoneNumber;
        this.phoneBound = !StringUtils.isEmpty(phoneNumber);
    }

    public boolean isPhoneBound() {
        return phoneBound;
    }

    public void setPhoneBound(boolean bound) {
        this.phoneBound = bound;
    }

    /** Forgets the phone and the SNS bindings until they are loaded again. */
    public void clearCache() {
        phoneNumber = null;
        phoneBound = false;
        sinaWeiboConnected = false;
        weChatConnected = false;
        qqConnected = false;
    }

    /** Forgets the user: nobody is logged in. */
    public void clear() {
        clearCache();
        userId = null;
        userName = null;
        nickName = null;
        avatarUrl = null;
        gender = null;
        autoRegister = false;
        setLoggedIn(false);
    }

    /** Logs the user out: the cloud is told (its answer also forgets the saved login), then the user is forgotten. */
    public void logout() {
        EvSDKUserLogout.EvSDKUserLogoutParam param = new EvSDKUserLogout.EvSDKUserLogoutParam();
        param.userId = userId;
        EvSDKUserLogout.getInstance().start(param);
        clear();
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
