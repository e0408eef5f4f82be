/*
 * The Activity that WeChat launches to deliver its callbacks. onCreate and onNewIntent pass each
 * intent to the SDK, which calls back into onReq or onResp. onReq handles a WeChat show-message
 * request: it saves the content, forwards it to PushModule when the React app is loaded, and then
 * opens MainActivity. onResp turns login (type 1) and share (type 2) responses into JavaScript
 * events through WeChatModule's static context, and then closes this activity.
 */
package com.cynonex.duochang.phone.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import com.cynonex.duochang.phone.R;
import com.cynonex.duochang.phone.version2.CommonModule;
import com.cynonex.duochang.phone.MainActivity;
import com.cynonex.duochang.phone.version2.MainApplication;
import com.cynonex.duochang.phone.version2.platform.PlatformInfo;
import com.cynonex.duochang.phone.version2.platform.wechat.WeChatModule;
import com.cynonex.duochang.phone.version2.push.PushModule;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelmsg.ShowMessageFromWX;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

/**
 * 微信启动过来要添加该类
 * 要注意type不同要回调的地方是不一样的。
 * 此处设置是登录和分享
 */
public class WXEntryActivity extends Activity implements IWXAPIEventHandler {
    private static final String TAG = "WXEntryActivity";

    /**
     * Created with this activity as its context, separately from the API that WeChatModule holds.
     */
    private IWXAPI api;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.we_entry_layout);


        api = WXAPIFactory.createWXAPI(this, PlatformInfo.WECHAT_APP_ID, true);
        api.handleIntent(getIntent(), this);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        // Replacing the stored intent means later getIntent calls, as in goToGetMsg, see the
        // newest callback.
        setIntent(intent);
        //处理微信的回调
        if (api == null) {
            api = WXAPIFactory.createWXAPI(this, PlatformInfo.WECHAT_APP_ID, true);
        }
        api.handleIntent(intent, this);
    }

    @Override
    public void onReq(BaseReq req) {
        // 4：微信发来的展示消息请求
        if (req.getType() == 4 && req instanceof ShowMessageFromWX.Req) {
            String content = ((ShowMessageFromWX.Req) req).message.messageExt;
            Log.d("ShowMessageFromWX", content);
            // Saving the content first keeps it even when the direct delivery below is skipped
            // because the app is not loaded.
            CommonModule.getInstance().setAppStorageItem("push_content", content);

            // PushModule.initialize sets appLoaded and invalidate clears it.
            if(MainApplication.appLoaded){
                //app已经加载好了，直接通知app处理推送内容
                PushModule.getInstance().handlePushMsg(content);
            }
            // MainActivity is opened whether or not the message was delivered directly, and finish
            // removes this entry screen from the back stack.
            Intent intent = new Intent();
            intent.setClass(this, MainActivity.class);
            startActivity(intent);
            finish();
        }
    }
    /**
     * Forwards every extra from the intent that started or last reached this activity to
     * MainActivity.
     */
    private void goToGetMsg() {
        Intent i = new Intent(this, MainActivity.class);
        i.putExtras(getIntent());
        startActivity(i);
        finish();
    }

    @Override
    public void onResp(BaseResp resp) {

        Log.d(TAG, "onResp getType："+ resp.getType() +"，errCode："+ resp.errCode+ "，errStr:"+ resp.errStr);
        // type：1登录2分享
        if (resp.getType() == 1) {
            // 登录
            SendAuth.Resp authResp = (SendAuth.Resp) resp;
            // result is true only when errCode is 0, so a cancelled login sends false along with
            // WeChat's error code. state comes back as reqId.
            sendWechatLoginCodeEvent(resp.errCode == 0, authResp.code, resp.errCode, resp.errStr,authResp.state);

        }

        // A failed share shows a short toast, and the raw errCode still goes to JavaScript either
        // way.
        if (resp.getType() == 2) {
            if(resp.errCode != 0){
                Toast.makeText(this, "微信分享失败", Toast.LENGTH_SHORT).show();
            }
            // 分享
            sendWeChatShareResultEvent(resp.errCode, resp.errStr);

        }
        // Runs for every response. Types other than 1 and 2 emit nothing and just close the
        // activity.
        finish();
    }

    //type：1登录  result 由于success才有，对应getCode 只有ok的时候有code
    public void sendWechatLoginCodeEvent(boolean result,String code,int errCode, String errStr,String reqId) {
        WritableMap params = Arguments.createMap();
        params.putBoolean("result", result);
        params.putString("code", code);
        params.putInt("errCode", errCode);
        params.putString("errStr", errStr);
        params.putString("reqId", reqId);

        // If React has no context the event is dropped silently; the activity still finishes.
        if(WeChatModule.sReactApplicationContext == null){
            return;
        }
        WeChatModule.sReactApplicationContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class).emit("WechatLoginCodeEvent", params);
    }

    //type:2微信分享
    public void sendWeChatShareResultEvent(int errCode, String errStr) {
        WritableMap params = Arguments.createMap();
        params.putInt("errCode", errCode);
        params.putString("errStr", errStr);

        if(WeChatModule.sReactApplicationContext == null){
            return;
        }
        WeChatModule.sReactApplicationContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class).emit("WeChatShareResultEvent", params);
    }


}
