/*
 * Holds constant app keys and secrets for Weibo, WeChat and QQ. WECHAT_APP_ID is the only one not
 * final, so code can reassign it at runtime.
 */
package com.cynonex.duochang.phone.version2.platform;

/**
 * 第三方平台 appid appsecret
 */
public class PlatformInfo {

    //微博
    public final static String WEIBO_APP_KEY = "YOUR_WEIBO_APP_KEY";
    public final static String WEIBO_APP_SECRET = "YOUR_WEIBO_APP_SECRET";

    //微信
    public  static String WECHAT_APP_ID = "YOUR_WECHAT_APP_ID";
        public static final String QQ_APP_ID = "YOUR_QQ_APP_ID";

}
