/*
 * Keeps the current and last login user ids in LocalDataStore under two fixed keys, and every
 * method here that touches the store calls LocalDataStore.init first. setUserId is the write path
 * that registration uses. It reads the in-memory ids from EvSDKUserLoginState, stores the new id
 * as current and the previous id as last, and then calls updateUserId on that state object. When
 * isKmApp holds, getSavedUserId also migrates an id from an older SharedPreferences file.
 */
package com.cynonex.EvSDK.operation.User;

import android.content.Context;
import android.content.SharedPreferences;

import com.cynonex.Common.utils.StringUtils;
import com.cynonex.EvSDK.operation.pri.LocalDataStore;
import com.cynonex.EvUtils.ContextHolder;

/**
 * 用户登录状态信息
 * 涉及到本地存储用户信息相关操作
 */
public class InnerUserLoginState {

    private static final String KEY_LAST_USERID = "lastUserId";
    private static final String KEY_LOGIN_USERID = "loginUserId";

    /**
     * 获取保存的上次登录的用户ID
     */
    protected static String getSavedLastUserId() {

        LocalDataStore.init();

        String userId = LocalDataStore.get(KEY_LAST_USERID);
		
        return userId;
    }

    /**
     * 获取本地保存的当前登录的用户ID
     */
    protected static String getSavedUserId() {

        LocalDataStore.init();

        String userId = LocalDataStore.get(KEY_LOGIN_USERID);

        //SDK中没有登录状态时，将旧的本地登录状态迁移到SDK存储
        if(isKmApp() && StringUtils.isEmpty(userId)) {
            // On this path the old id sits under customerid in the private EvUserInfo preferences;
            // getString returns null when that key is absent, and then nothing is moved.
            SharedPreferences sp = ContextHolder.getContext().getSharedPreferences("EvUserInfo", Context.MODE_PRIVATE);
            userId = sp.getString("customerid", null);
            if(!StringUtils.isEmpty(userId)) {
                LocalDataStore.init();
                // The id is written to the new store before the old key is removed, so a failure
                // between the two steps leaves the id in both places rather than in neither.
                LocalDataStore.put(KEY_LOGIN_USERID, userId);

                //移除老的登录数据
                SharedPreferences.Editor ed = sp.edit();
                ed.remove("customerid");
                ed.commit();
            }
        }
        return userId;
    }

    protected static boolean isKmApp() {

        // Any exception while reading the package name makes the check answer false.
        try {

            String packageName = ContextHolder.getContext().getPackageName();
            if(packageName.equals("com.cynonex.MobileKTV")) {
                return true;
            }

        }catch(Exception e) {
            e.printStackTrace();
        }

        return false;
    }

    /**
     * 保存上次登录的用户ID
     */
    protected static void saveLastUserId(String id) {

        LocalDataStore.init();

        LocalDataStore.put(KEY_LAST_USERID, id);
    }

    /**
     * 保存当前登录的用户ID
     */
    protected static void saveUserId(String id) {

        LocalDataStore.init();

        LocalDataStore.put(KEY_LOGIN_USERID, id);
    }


    public static void setUserId(String id) {

        //1、先取得当前登录用户ID，然后保存为上次登录用户ID
        //   （当前登录用户ID存在时，用当前登录用户ID，否则用内存中上次登录状态的用户ID）
        String currentId = EvSDKUserLoginState.getInstance().userId();
        String lastId = EvSDKUserLoginState.getInstance().userIdLast();
        // The current id is preferred; the remembered last id is used only when nobody is logged
        // in (no id, or "" after a logout).
        String lastSaveId = !StringUtils.isEmpty(currentId) ? currentId : lastId;

        //将当前ID和上次登录ID进行保存
        saveUserId(id);
        // Example: with current "a" and new "b", last becomes "a"; with no current id and a
        // remembered last id "z", it stays "z"; with both null, it becomes "b". Only null falls
        // back to the new id, so an empty last id is saved as empty.
        if(lastSaveId == null) {
            lastSaveId = id;
        }
        saveLastUserId(lastSaveId);

        //需要更新EvSDKUserLoginState里面的用户登录信息
        EvSDKUserLoginState.getInstance().updateUserId();
    }
}
