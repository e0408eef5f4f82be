package com.cynonex.Common.share;

import android.os.Handler;
import android.os.Looper;

import com.cynonex.EvUtils.ContextHolder;
import com.cynonex.EvUtils.Logger;

import java.util.HashMap;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.framework.PlatformDb;
import cn.sharesdk.framework.ShareSDK;

/**
 * Sign-in through the SNS platforms (Sina Weibo, QQ, QZone, WeChat) over ShareSDK: authorizes the
 * app on a platform, then tells who signed in and keeps the platform's access token for the
 * cloud.
 */
public class EvCommonShare {

    private static final String TAG = "EvCommonShare";

    public enum ShareType {
        WEIBO_TYPE_NONE, WEIBO_TYPE_SINA, WEIBO_TYPE_QQ, WEIBO_TYPE_QZONE, WEIBO_TYPE_WX_FRIEND
    }

    private static String platformName(ShareType type) {
        switch (type) {
            case WEIBO_TYPE_SINA:
                return "SinaWeibo";
            case WEIBO_TYPE_QQ:
                return "QQ";
            case WEIBO_TYPE_QZONE:
                return "QZone";
            case WEIBO_TYPE_WX_FRIEND:
                return "Wechat";
            default:
                return null;
        }
    }

    private static Platform platform(ShareType type) {
        String name = null == type ? null : platformName(type);
        if (null == name) {
            return null;
        }
        ShareSDK.initSDK(ContextHolder.getContext());
        return ShareSDK.getPlatform(name);
    }

    /** Gets the platform ready for a sign-in: through the web page, not the platform's own app. */
    public static void prepare(ShareType type) {
        Platform platform = platform(type);
        if (null != platform) {
            platform.SSOSetting(true);
        }
    }

    public static void authorize(ShareType type, SnsAuthListener listener) {
        authorizeWithFlag(type, listener, false);
    }

    /** Signs in on the platform; with again, a sign-in kept from before is dropped first. */
    public static void authorizeWithFlag(final ShareType type, final SnsAuthListener listener, boolean again) {
        final Platform platform = platform(type);
        if (null == platform) {
            report(listener, null, type);
            return;
        }
        if (again) {
            platform.removeAccount(true);
        }
        platform.setPlatformActionListener(new PlatformActionListener() {
            @Override
            public void onComplete(Platform p, int action, HashMap<String, Object> result) {
                PlatformDb db = p.getDb();
                SnsAccount.SnsUserInfo info = new SnsAccount.SnsUserInfo();
                info.uid = db.getUserId();
                info.nickName = db.getUserName();
                info.gender = db.getUserGender();
                info.url = db.getUserIcon();
                report(listener, info, type);
            }

            @Override
            public void onError(Platform p, int action, Throwable error) {
                Logger.warn(TAG, "authorize " + p.getName() + " failed: " + error);
                report(listener, null, type);
            }

            @Override
            public void onCancel(Platform p, int action) {
                report(listener, null, type);
            }
        });
        platform.authorize();
    }

    /** Whether the platform holds a valid sign-in; with check, also its token must be there. */
    public static boolean isLoggedIn(ShareType type, boolean check) {
        Platform platform = platform(type);
        return null != platform && platform.isAuthValid() && (!check || null != platform.getDb().getToken());
    }

    /** The platform's access token of the signed-in user, or null. */
    public static String getAccessToken(ShareType type) {
        Platform platform = platform(type);
        return null == platform ? null : platform.getDb().getToken();
    }

    /** The app's id on QQ, which the cloud needs with a QQ token. */
    public static String getAppId() {
        return platform(ShareType.WEIBO_TYPE_QQ).getDevinfo("AppId");
    }

    private static void report(final SnsAuthListener listener, final SnsAccount.SnsUserInfo info, final ShareType type) {
        if (null == listener) {
            return;
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onAuthResult(info, type, null != info);
            }
        });
    }
}
