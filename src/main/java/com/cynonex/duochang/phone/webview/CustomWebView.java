package com.cynonex.duochang.phone.webview;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.view.Gravity;
import android.view.View;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.cynonex.Common.Operation.InteractionOperation.InteractionOperation;
import com.cynonex.Common.data.json.JsUserAccountInfo;
import com.cynonex.Common.data.json.JsUserModifyAvatar;
import com.cynonex.Common.server.host.ServerHost;
import com.cynonex.Common.share.EvCommonShare;
import com.cynonex.Common.share.SnsAccount;
import com.cynonex.Common.share.SnsAuthListener;
import com.cynonex.Common.utils.EvAppState;
import com.cynonex.CommonUI.ImagePicker.singlephoto.ImagePickerActivity;
import com.cynonex.EvSDK.operation.User.EvSDKUserAvatarUpload;
import com.cynonex.EvSDK.operation.User.EvSDKUserInfoGetter;
import com.cynonex.EvSDK.operation.User.EvSDKUserLogin;
import com.cynonex.EvSDK.operation.User.SNS.EvSDKUserSNSLoginKmi;
import com.cynonex.EvSDK.operation.common.EvSDKUserUtil;
import com.cynonex.EvUIKit.page.ActivityResultHelper;
import com.cynonex.EvUIKit.view.widget.EvWebView;
import com.cynonex.EvUtils.EvSDKRequest;
import com.cynonex.EvUtils.Logger;
import com.cynonex.duochang.phone.MainActivity;
import com.cynonex.duochang.phone.R;
import com.cynonex.duochang.phone.Stb.Interaction.InteractionEvents;
import com.cynonex.duochang.phone.Stb.StbSyncUtil;
import com.cynonex.duochang.phone.connect.DeviceConnectManager;
import com.cynonex.duochang.phone.utils.EmojiSpanManager;
import com.cynonex.duochang.phone.utils.ThemeUtils;
import com.evtalix.downloadmanager.activity.DownloadManagerActivity;
import com.google.gson.Gson;

import cynonex.data.common.core.settings.SettingsStore;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * The web view of the home screen's web tabs: script and page storage on, a hint over the page
 * while it loads or when it could not be opened, and calls into the page's script (callJs) for
 * the answers the app gives it. The page's bridge (MobileObject) hands it what the app's screens
 * do for the page: the scanner, the bind page, the pickers, sign-in, the download manager; what
 * the home screen does (Facebook, the photo MV) goes to its activity as a Host.
 */
public class CustomWebView extends EvWebView {

    /** The name under which the page's script finds the app's bridge (MobileObject). */
    public static final String JS_NAME = "mobile";

    /** What the home screen does for the page (HomeActivity). */
    public interface Host {
        void loginWithFacebook();

        void shareToFacebook(Map<String, String> message);

        /** Opens the photo MV's photo picker (asking for the storage permission first). */
        void requestPhotoPermission();
    }

    private static final String TAG = "CustomWebView";
    static final int REQUEST_PICTURE = 1000;
    static final int REQUEST_PORTRAIT = 1001;

    private final TextView hintView;
    private boolean failed = false;
    private String currentPageName = null;

    @SuppressLint("SetJavaScriptEnabled")
    public CustomWebView(Context context) {
        super(context);
        WebSettings settings = getWebView().getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);

        hintView = new TextView(context);
        hintView.setGravity(Gravity.CENTER);
        hintView.setTextColor(0xFF888888);
        hintView.setTextSize(16);
        addView(hintView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        getWebView().setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                failed = false;
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                if (request.isForMainFrame()) {
                    failed = true;
                    showHint(R.string.home_web_failed);
                }
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                if (!failed) {
                    hintView.setVisibility(View.GONE);
                }
            }
        });
    }

    private void showHint(int textRes) {
        hintView.setText(textRes);
        hintView.setVisibility(View.VISIBLE);
    }

    @Override
    public void loadUrl(String url) {
        showHint(R.string.home_web_loading);
        super.loadUrl(url);
    }

    /** Calls the page's script function with the arguments (text quoted, numbers and booleans as they are). */
    public void callJs(String function, Object... args) {
        StringBuilder script = new StringBuilder(function).append('(');
        for (int i = 0; i < args.length; i++) {
            if (i > 0) {
                script.append(',');
            }
            Object a = args[i];
            script.append(a instanceof Number || a instanceof Boolean ? String.valueOf(a)
                    : JSONObject.quote(a == null ? "" : a.toString()));
        }
        getWebView().evaluateJavascript(script.append(')').toString(), null);
    }

    private Host getHost() {
        return getContext() instanceof Host ? (Host) getContext() : null;
    }

    private String text(int resId) {
        return getContext().getString(resId);
    }

    // MARK: what the page's bridge asks for

    public void showScanView() {
        ThemeUtils.startScanForResult(getContext(), ThemeUtils.REQUEST_SCAN, null);
    }

    public void showBindView() {
        ThemeUtils.openBindRoom((Activity) getContext());
    }

    /** Picks a picture (from the album, else the camera) and sends it to the room's big screen. */
    public void sendPicture(boolean fromAlbum) {
        pickPicture(REQUEST_PICTURE, fromAlbum ? 2 : 1, false, new PictureListener() {
            @Override
            public void onPicture(Bitmap bitmap) {
                new InteractionEvents.AsyncTaskHolder(getContext(), bitmap, false, "1").start(
                        new InteractionEvents.AsyncTaskHolder.PictureSendListener() {
                            @Override
                            public void onStart() {
                            }

                            @Override
                            public void onProgress(long progress, long max) {
                            }

                            @Override
                            public void onCanceled() {
                            }

                            @Override
                            public void onFinish(boolean success, String ret) {
                                ToastHelper.getInstance().show(success ? "success" : "error",
                                        success ? text(R.string.upload_pic_success_hint) : ret, 1000);
                            }
                        });
            }
        });
    }

    private interface PictureListener {
        void onPicture(Bitmap bitmap);
    }

    /** The photo picker (typeSelection 1 camera, 2 album); the picture comes back as JPEG bytes. */
    private void pickPicture(int requestCode, int typeSelection, boolean needClip, final PictureListener listener) {
        Intent intent = new Intent(getContext(), ImagePickerActivity.class);
        intent.putExtra("needClip", needClip);
        intent.putExtra("needFilter", true);
        intent.putExtra("typeSelection", typeSelection);
        ((ActivityResultHelper) getContext()).startActivityForResult(intent, requestCode,
                new ActivityResultHelper.ResultCallback() {
                    @Override
                    public void onResult(int requestCode, int resultCode, Intent data) {
                        byte[] bytes = data == null ? null : data.getByteArrayExtra(ImagePickerActivity.EXTRA_RESULT_OR_NULL);
                        Bitmap bitmap = bytes == null ? null : BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
                        if (bitmap != null) {
                            listener.onPicture(bitmap);
                        }
                    }
                });
    }

    /** Leaves this UI for the new one (the React Native screens). */
    public void switchNewVersion() {
        SettingsStore.getInstance().putBoolean("key_switch_old_version", false);
        Activity activity = (Activity) getContext();
        activity.startActivity(new Intent(activity, MainActivity.class));
        activity.finish();
    }

    /**
     * Logs in again with the account the page saved (saveUserLoginInfo): by name and the password's
     * MD5, as saved, or for an SNS account (isThirdAccount) by its SNS user id and token of the SNS
     * type accountType. The page gets the result "autoLogin" ({"result":…,"userid":…}).
     */
    public void autoLogin() {
        JsUserAccountInfo info = new Gson().fromJson(
                SettingsStore.getInstance().getString("key_user_account_info", ""), JsUserAccountInfo.class);
        if (info == null || info.account == null) {
            sendLoginResult(null);
            return;
        }
        EvSDKRequest.OperationListener listener = new EvSDKRequest.OperationListener() {
            @Override
            public void onEvent(EvSDKRequest.OperationEvent event) {
                String userId = event.result.resultType != EvSDKRequest.OperationResult.ResultType.Success ? null
                        : event.result instanceof EvSDKUserLogin.EvSDKUserLoginResult
                        ? ((EvSDKUserLogin.EvSDKUserLoginResult) event.result).userId
                        : ((EvSDKUserSNSLoginKmi.EvSDKUserSNSLoginKmiResult) event.result).userId;
                if (userId != null) {
                    EvAppState.getInstance().getProfile().setUserId(userId);
                    EvAppState.getInstance().getProfile().setLoggedIn(true);
                    // The user's name and the rest of the profile come with the user's info, which
                    // EvAppState keeps, as after the login page's login.
                    EvSDKUserInfoGetter.EvSDKUserInfoGetterParam userInfo = new EvSDKUserInfoGetter.EvSDKUserInfoGetterParam();
                    userInfo.userIdList.add(userId);
                    EvSDKUserInfoGetter.getInstance().start(userInfo);
                }
                sendLoginResult(userId);
            }
        };
        if (info.isThirdAccount) {
            EvSDKUserSNSLoginKmi.EvSDKUserSNSLoginKmiParam param = new EvSDKUserSNSLoginKmi.EvSDKUserSNSLoginKmiParam();
            param.snsAccessInfo.snsType = EvSDKUserUtil.getUserSNSTypeToEnum(info.accountType);
            param.snsAccessInfo.snsUserId = info.account;
            param.snsAccessInfo.snsAccessToken = info.password;
            EvSDKUserSNSLoginKmi.getInstance().start(param, EvSDKUserSNSLoginKmi.getInstance().createObserver(this, null, listener));
        } else {
            EvSDKUserLogin.EvSDKUserLoginParam param = new EvSDKUserLogin.EvSDKUserLoginParam();
            param.userName = info.account;
            param.userPhoneNumber = info.account;
            param.userPassword = info.password;
            EvSDKUserLogin.getInstance().start(param, EvSDKUserLogin.getInstance().createObserver(this, null, listener));
        }
    }

    private void sendLoginResult(String userId) {
        JSONObject json = new JSONObject();
        try {
            json.put("result", userId != null);
            json.put("userid", userId == null ? "" : userId);
        } catch (JSONException e) {
            Logger.warn(TAG, e.toString());
        }
        WebViewBridge.getInstance().sendResult("autoLogin", json.toString());
    }

    /** Disconnects the phone's LAN link to the box. */
    public void disconnectDevice() {
        DeviceConnectManager.getInstance().release();
    }

    /**
     * Signs in on the SNS platform ("facebook" through the home screen; "sina", "qq", "wechat"
     * through ShareSDK); the page gets the user as the result named after the platform.
     */
    public void thirdLogin(final String type) {
        if ("facebook".equals(type)) {
            if (getHost() != null) {
                getHost().loginWithFacebook();
            }
            return;
        }
        EvCommonShare.ShareType shareType = "sina".equals(type) ? EvCommonShare.ShareType.WEIBO_TYPE_SINA
                : "qq".equals(type) ? EvCommonShare.ShareType.WEIBO_TYPE_QZONE
                : "wechat".equals(type) ? EvCommonShare.ShareType.WEIBO_TYPE_WX_FRIEND
                : EvCommonShare.ShareType.WEIBO_TYPE_NONE;
        EvCommonShare.prepare(shareType);
        EvCommonShare.authorizeWithFlag(shareType, new SnsAuthListener() {
            @Override
            public void onAuthResult(SnsAccount.SnsUserInfo data, EvCommonShare.ShareType t, boolean isSuccess) {
                if (isSuccess) {
                    WebViewBridge.getInstance().sendResult(type, new Gson().toJson(data));
                } else {
                    ToastHelper.getInstance().show("error", text(R.string.Get_Third_Info_Fail), 3500);
                }
            }
        }, true);
    }

    /** Opens the download manager for the device (its chip id) and the user. */
    public void showDownloadManager(String from, String userId) {
        Intent intent = new Intent(getContext(), DownloadManagerActivity.class);
        intent.putExtra("chip_id", from);
        intent.putExtra("device_name", "");
        intent.putExtra("user_id", userId);
        getContext().startActivity(intent);
    }

    /** The photo MV's photo picker (the song the page gave is kept by LocalPhotoManager). */
    public void getLocalImage() {
        if (getHost() != null) {
            getHost().requestPhotoPermission();
        }
    }

    /** Shares the user's work (shareUrl, albumUrl, songName, singerName, score) on Facebook. */
    public void shareUserWork(Map<String, String> dataMap) {
        if (getHost() != null) {
            getHost().shareToFacebook(dataMap);
        }
    }

    /** Sends the emoji of this index (EmojiSpanManager's) to the room's big screen. */
    public void sendEmoji(int index) {
        InteractionOperation.InteractionOperationParam param = new InteractionOperation.InteractionOperationParam(
                InteractionOperation.InteractionOperationParam.InteractionType.MagicFace);
        param.magicFace = new InteractionOperation.InteractionOperationParam.MagicFaceInfo();
        param.magicFace.type = String.valueOf(index);
        List<EmojiSpanManager.EmojiItem> emojis = EmojiSpanManager.getInstance().getEmojiList();
        if (index >= 0 && index < emojis.size()) {
            param.magicFace.name = emojis.get(index).getName();
        }
        InteractionOperation operation = InteractionOperation.getInstance();
        operation.start(param, operation.createObserver(this, null, new EvSDKRequest.OperationListener() {
            @Override
            public void onEvent(EvSDKRequest.OperationEvent event) {
                boolean ok = event.result.resultType == EvSDKRequest.OperationResult.ResultType.Success;
                ToastHelper.getInstance().show(ok ? "success" : "error",
                        text(ok ? R.string.Send_Magic_Success : R.string.Send_Magic_Fail), 1000);
            }
        }));
    }

    /** The page's script is ready: the hint goes, and the page learns whether a room is bound. */
    public void onWindowLoad() {
        hintView.setVisibility(View.GONE);
        callJs("onBindResult", EvAppState.getInstance().getSession().isRoomBound());
    }

    public int getAndroidSDK() {
        return Build.VERSION.SDK_INT;
    }

    /** The phone's network: ConnectivityManager.TYPE_WIFI, TYPE_MOBILE…, or -1 when there is none. */
    public int getConnectType() {
        ConnectivityManager cm = (ConnectivityManager) getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        return info != null && info.isConnected() ? info.getType() : -1;
    }

    /** The user authorised a bind: it runs now. */
    public void onBindAuth() {
        ToastHelper.getInstance().show("loading", text(R.string.web_binding_room), 3500);
    }

    public void setCurrentPageName(String pageName) {
        currentPageName = pageName;
    }

    /** Tells the page how many songs the room has sung (the box's state). */
    public void updateSungListState() {
        String sung = StbSyncUtil.getSungNum();
        WebViewBridge.getInstance().sendResult("updateSungListState",
                "{\"sungnum\":" + JSONObject.quote(sung == null ? "0" : sung) + "}");
    }

    /**
     * Picks a new portrait for the logged-in user and uploads it; the page gets the result
     * "setUserPortrait" (JsUserModifyAvatar: errorcode, avatar_url).
     */
    public void setUserPortrait() {
        final String userId = EvAppState.getInstance().getProfile().getUserId();
        if (!EvAppState.getInstance().getProfile().isLoggedIn()) {
            ToastHelper.getInstance().show("error", text(R.string.hint_login_first), 1000);
            return;
        }
        pickPicture(REQUEST_PORTRAIT, 2, true, new PictureListener() {
            @Override
            public void onPicture(Bitmap bitmap) {
                EvSDKUserAvatarUpload.EvSDKUserAvatarUploadParam param = new EvSDKUserAvatarUpload.EvSDKUserAvatarUploadParam();
                param.userId = userId;
                param.userAvatar = bitmap;
                EvSDKUserAvatarUpload.getInstance().start(param, EvSDKUserAvatarUpload.getInstance().createObserver(
                        CustomWebView.this, null, new EvSDKRequest.OperationListener() {
                            @Override
                            public void onEvent(EvSDKRequest.OperationEvent event) {
                                if (event.result.resultType != EvSDKRequest.OperationResult.ResultType.Success) {
                                    sendPortrait("1", null);
                                    return;
                                }
                                EvSDKUserInfoGetter.EvSDKUserInfoGetterParam info = new EvSDKUserInfoGetter.EvSDKUserInfoGetterParam();
                                info.userIdList.add(userId);
                                EvSDKUserInfoGetter.getInstance().start(info, EvSDKUserInfoGetter.getInstance().createObserver(
                                        CustomWebView.this, null, new EvSDKRequest.OperationListener() {
                                            @Override
                                            public void onEvent(EvSDKRequest.OperationEvent event) {
                                                if (event.result.resultType != EvSDKRequest.OperationResult.ResultType.Success
                                                        || !(event.result instanceof EvSDKUserInfoGetter.EvSDKUserInfoGetterResult)) {
                                                    sendPortrait("1", null);
                                                    return;
                                                }
                                                EvSDKUserInfoGetter.EvSDKUserInfoGetterResult r = (EvSDKUserInfoGetter.EvSDKUserInfoGetterResult) event.result;
                                                String url = r.userInfoList.isEmpty() ? null : r.userInfoList.get(0).userAvatarURL;
                                                EvAppState.getInstance().getProfile().setAvatarUrl(url);
                                                sendPortrait("0", url);
                                            }
                                        }));
                            }
                        }));
            }
        });
    }

    private void sendPortrait(String errorCode, String avatarUrl) {
        JsUserModifyAvatar answer = new JsUserModifyAvatar();
        answer.errorcode = errorCode;
        answer.errormessage = "0".equals(errorCode) ? "" : text(R.string.web_portrait_failed);
        answer.avatar_url = avatarUrl;
        WebViewBridge.getInstance().sendResult("setUserPortrait", new Gson().toJson(answer));
    }

    /** The app's language as the page chose it (kept as the setting key_setting_language). */
    public void setLanguage(String language) {
        SettingsStore.getInstance().putString("key_setting_language", language);
        Context app = getContext().getApplicationContext();
        Configuration config = new Configuration(app.getResources().getConfiguration());
        config.setLocale(new Locale(language));
        app.getResources().updateConfiguration(config, app.getResources().getDisplayMetrics());
    }

    /** Shows the user agreement (the page at the setting ServerHost "user_protocol_url"). */
    public void showUserProtocol() {
        loadUrl(ServerHost.get("user_protocol_url", R.string.setting_user_protocol_url));
    }
}
