/*
 * Connects React Native JavaScript to the WeChat open SDK. init registers the app with WeChat and
 * adds a broadcast receiver that registers it again whenever WeChat sends its refresh broadcast.
 * isWXAppInstalled, login, pay and the two share methods each build an SDK request and send it
 * through one IWXAPI, creating that API on first use if init has not run; that path calls neither
 * registerApp nor adds the receiver. Login and share results do not come back from these calls.
 * WXEntryActivity emits them as JavaScript events, using the static context that this constructor
 * stores.
 */
package com.cynonex.duochang.phone.version2.platform.wechat;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.util.Log;

import com.cynonex.duochang.phone.R;
import com.cynonex.duochang.phone.version2.WxUtil;
import com.cynonex.duochang.phone.version2.platform.PlatformInfo;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;
import com.facebook.react.uimanager.IllegalViewOperationException;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

public class WeChatModule extends ReactContextBaseJavaModule {

    private static final String TAG = "WeChatModule";

    /**
     * The SDK handle for this module instance. regToWx creates it, or else the first method that
     * needs it creates it; only regToWx also hands it to WeChatManager.
     */
    private IWXAPI api;
    /**
     * Static so that WXEntryActivity, a separate Activity, can emit JavaScript events. Each new
     * module instance overwrites it with the latest React context.
     */
    public static ReactApplicationContext sReactApplicationContext;
    /**
     * Static so that a later init, even from a new module instance, can unregister the previous
     * receiver first, which leaves at most one registered.
     */
    private static BroadcastReceiver sRefreshReceiver;
    public WeChatModule(ReactApplicationContext reactContext) {
        super(reactContext);
        sReactApplicationContext = reactContext;
    }

    @Override
    public String getName() {
        // The name JavaScript uses to look up this module in NativeModules.
        return "WeChatModule";
    }

    /**
     * testId is ignored. Each call creates and registers a fresh API and replaces the refresh
     * receiver.
     */
    @ReactMethod
    public void init(String testId){
        Log.i(TAG, "init");
        regToWx();
    }

    /**
     * 向微信注册
     */
    private void regToWx() {
        //注册到微信
        api = WXAPIFactory.createWXAPI(sReactApplicationContext, PlatformInfo.WECHAT_APP_ID, true);
        // WeChatManager gets the same instance, so code outside this module reaches the API that
        // was registered here.
        api.registerApp(PlatformInfo.WECHAT_APP_ID);
        WeChatManager.getInstance().setApi(api);
        // Drops the receiver from an earlier init; without this, repeated init calls would leave
        // several receivers, each calling registerApp.
        if (sRefreshReceiver != null) {
            sReactApplicationContext.getApplicationContext().unregisterReceiver(sRefreshReceiver);
        }
        //将应用的appId注册到微信
        //建议动态监听微信启动广播进行注册到微信
        if (Build.VERSION.SDK_INT >= 33){
            // Context.RECEIVER_EXPORTED exists only from API 33. Older versions use the
            // overload without flags.
            sReactApplicationContext.getApplicationContext().registerReceiver(sRefreshReceiver = new BroadcastReceiver() {

                @Override
                public void onReceive(Context context, Intent intent) {
                    // 将该app注册到微信
                    api.registerApp(PlatformInfo.WECHAT_APP_ID);
                }
            }, new IntentFilter("com.tencent.mm.plugin.openapi.Intent.ACTION_REFRESH_WXAPP"), Context.RECEIVER_EXPORTED);
        }else {
            // Below API 33 the overload without an export flag is used. The receiver's onReceive
            // reads the module's api field when the broadcast arrives, not the value it had when
            // registered.
            sReactApplicationContext.getApplicationContext().registerReceiver(sRefreshReceiver = new BroadcastReceiver() {

                @Override
                public void onReceive(Context context, Intent intent) {
                    // 将该app注册到微信
                    api.registerApp(PlatformInfo.WECHAT_APP_ID);
                }
            }, new IntentFilter("com.tencent.mm.plugin.openapi.Intent.ACTION_REFRESH_WXAPP"));
        }
        // Debug log marking the end of WeChat initialization.
        Log.d("zcxzcx", "微信初始化");
    }

    /**
     * 判断是否安装了微信客户端
     */
    @ReactMethod
    public void isWXAppInstalled(Promise promise){
        Log.i(TAG, "isWXAppInstalled");
        // Lazy creation for callers that skipped init. This instance is not passed to registerApp
        // or to WeChatManager.
        if (api == null) {
            api = WXAPIFactory.createWXAPI(sReactApplicationContext, PlatformInfo.WECHAT_APP_ID, true);
        }
        boolean isInstall = api.isWXAppInstalled();
        Log.i(TAG, "isInstall:" + isInstall);
        // The promise is rejected only if resolving throws IllegalViewOperationException;
        // otherwise it resolves with true or false.
        try {
            promise.resolve(isInstall);
        } catch (IllegalViewOperationException e) {
            promise.reject("isWXAppInstalled", e);
        }

    }


    /**
     * 微信登录
     */
    @ReactMethod
    public void login(String reqId){
        // A null reqId never reaches WeChat. The failure goes out on the same WechatLoginCodeEvent
        // channel that WXEntryActivity uses, with result false, errCode -1 and empty code and
        // reqId, so JavaScript handles a single event shape.
        if(reqId == null){
            WritableMap params = Arguments.createMap();
            params.putBoolean("result", false);
            params.putString("code", "");
            params.putInt("errCode", -1);
            params.putString("errStr", "reqId不能为空");
            params.putString("reqId", "");

            // With no React context nothing can receive the event, so the error is dropped without
            // a message.
            if(sReactApplicationContext == null){
                return;
            }
            sReactApplicationContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class).emit("WechatLoginCodeEvent", params);

        }else{
            Log.i(TAG, "login");
            SendAuth.Req req = new SendAuth.Req();
            // The state field carries reqId. WeChat returns it in SendAuth.Resp.state, and
            // WXEntryActivity sends it back as reqId, so JavaScript can match each response to its
            // request.
            req.scope = "snsapi_userinfo";
            req.state = reqId;
            if (api == null) {
                api = WXAPIFactory.createWXAPI(sReactApplicationContext, PlatformInfo.WECHAT_APP_ID, true);
            }
            // The boolean that sendReq returns is ignored. The login outcome arrives later in
            // WXEntryActivity.onResp as response type 1.
            api.sendReq(req);
        }

    }

    /**
     * 支付
     * @param appId 微信平台appId
     * @param partnerId 微信支付分配的商户号
     * @param prepayId 微信返回的支付交易prepayId
     * @param nonceStr 随机字符串
     * @param timeStamp 时间戳
     * @param sign 签名
     */
    @ReactMethod
    public void pay(String appId, String partnerId, String prepayId,String nonceStr,String timeStamp,String sign){
        Log.i(TAG, "pay");
        PayReq payReq = new PayReq();
        payReq.appId = appId;
        payReq.partnerId = partnerId;
        payReq.prepayId = prepayId;
        // The caller supplies every field except packageValue, which is fixed here. The sign
        // passed in therefore has to match these exact values.
        payReq.packageValue = "Sign=WXPay";
        payReq.nonceStr = nonceStr;
        payReq.timeStamp = timeStamp;
        payReq.sign = sign;

        // Same lazy creation as in login; the payment request goes out even if init never ran.
        if (api == null) {
            api = WXAPIFactory.createWXAPI(sReactApplicationContext, PlatformInfo.WECHAT_APP_ID, true);
        }
        api.sendReq(payReq);
    }

    @ReactMethod
    public void shareToSession(String title,String description,String url){
        Log.i(TAG, "shareWebpage");
        WXWebpageObject wxWebpageObject = new WXWebpageObject();
        wxWebpageObject.webpageUrl = url;
        WXMediaMessage wxMediaMessage = new WXMediaMessage(wxWebpageObject);
        wxMediaMessage.title = title;
        wxMediaMessage.description = description;
        // The app launcher icon is decoded on every share and converted to bytes to serve as the
        // link's thumbnail.
        Bitmap bmp = BitmapFactory.decodeResource(sReactApplicationContext.getResources(), R.mipmap.ic_launcher);
        wxMediaMessage.thumbData = WxUtil.bmpToByteArray(bmp, true);
        SendMessageToWX.Req req = new SendMessageToWX.Req();
        // A unique tag for the request: "webpage" plus the current milliseconds, for example
        // "webpage" + 1234567890 gives "webpage1234567890".
        req.transaction = buildTransaction("webpage");
        req.message = wxMediaMessage;
        // The session scene sends the link to a single chat. shareToTimeline builds the same
        // request and differs only in its scene.
        req.scene = SendMessageToWX.Req.WXSceneSession;
        req.userOpenId = PlatformInfo.WECHAT_APP_ID;
        if (api == null) {
            api = WXAPIFactory.createWXAPI(sReactApplicationContext, PlatformInfo.WECHAT_APP_ID, true);
        }
        // The share outcome arrives in WXEntryActivity.onResp as response type 2, not as a return
        // value here.
        api.sendReq(req);
    }



    @ReactMethod
    public void shareToTimeline(String title,String description,String url){
        Log.i(TAG, "shareWebpage");
        WXWebpageObject wxWebpageObject = new WXWebpageObject();
        wxWebpageObject.webpageUrl = url;
        WXMediaMessage wxMediaMessage = new WXMediaMessage(wxWebpageObject);
        wxMediaMessage.title = title;
        wxMediaMessage.description = description;
        Bitmap bmp = BitmapFactory.decodeResource(sReactApplicationContext.getResources(), R.mipmap.ic_launcher);
        wxMediaMessage.thumbData = WxUtil.bmpToByteArray(bmp, true);
        SendMessageToWX.Req req = new SendMessageToWX.Req();
        req.transaction = buildTransaction("webpage");
        req.message = wxMediaMessage;
        // The timeline scene posts the link to the user's Moments instead of a chat.
        req.scene = SendMessageToWX.Req.WXSceneTimeline;
        req.userOpenId = PlatformInfo.WECHAT_APP_ID;
        if (api == null) {
            api = WXAPIFactory.createWXAPI(sReactApplicationContext, PlatformInfo.WECHAT_APP_ID, true);
        }
        api.sendReq(req);
    }

    /**
     * With a null type the ID is just the current milliseconds. Two calls with the same type in
     * the same millisecond give equal IDs.
     */
    private String buildTransaction(final String type) {
        return (type == null) ? String.valueOf(System.currentTimeMillis()) : type + System.currentTimeMillis();
    }

    /**
     * Emits WechatLoginCodeEvent with only a code field, without the result, errCode, errStr and
     * reqId fields that WXEntryActivity's version adds.
     */
    public void sendWechatLoginCodeEvent(String code) {
        Log.d(TAG, "sendWechatLoginCodeEvent");
        WritableMap params = Arguments.createMap();
        params.putString("code", code);
        sReactApplicationContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class).emit("WechatLoginCodeEvent", params);
    }





}
