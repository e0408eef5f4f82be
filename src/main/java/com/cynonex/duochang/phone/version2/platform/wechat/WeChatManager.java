/*
 * A singleton that holds one IWXAPI shared across the app. WeChatModule.regToWx stores its API
 * here, and getApi returns null until that has run.
 */
package com.cynonex.duochang.phone.version2.platform.wechat;

import com.tencent.mm.opensdk.openapi.IWXAPI;

/**
 * 微信的管理类。需要保证整个应用的api唯一
 */
public class WeChatManager {



    private IWXAPI api;

    private WeChatManager() {
    }

    private static WeChatManager ourInstance = new WeChatManager();

    public static WeChatManager getInstance() {
        return ourInstance;
    }

    public IWXAPI getApi() {
        return api;
    }

    public void setApi(IWXAPI api) {
        this.api = api;
    }
}
