/*
 * A React Native module that forwards push message text to JavaScript as onReceivePushMsg events.
 * It keeps MainApplication.appLoaded true while its React context is live, and WXEntryActivity
 * reads that flag to decide whether to deliver a message at once. The static instance and context
 * let non-React code reach the module through getInstance.
 */
package com.cynonex.duochang.phone.version2.push;

import android.util.Log;

import com.cynonex.duochang.phone.version2.MainApplication;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;

public class PushModule extends ReactContextBaseJavaModule {

    private static final String TAG = "PushModule";
    /**
     * The module React created; getInstance builds one only when none has been created yet.
     */
    private static PushModule instance;
    /**
     * Overwritten by each new module instance; handlePushMsg emits through whichever context was
     * stored last.
     */
    public static ReactApplicationContext sReactApplicationContext;

    public PushModule(ReactApplicationContext reactContext) {
        super(reactContext);
        sReactApplicationContext = reactContext;
        // Records itself so that getInstance returns the instance React created instead of
        // building a second one.
        instance = this;
    }

    @Override
    public String getName() {
        return "PushModule";
    }

    /** The script has loaded with this module's context: pushed messages can go straight to it. */
    @Override
    public void initialize() {
        MainApplication.appLoaded = true;
    }

    @Override
    public void invalidate() {
        // Clears the flag when React tears the module down, so later WeChat messages are not
        // forwarded to a dead context.
        MainApplication.appLoaded = false;
    }

    @ReactMethod
    public void init(String testId){
        Log.i(TAG, "init");

    }


    public static PushModule getInstance(){
        if (instance == null){
            instance = new PushModule(sReactApplicationContext);
        }
        return instance;
    }


    /**
     * 处理推送消息
     * @param pushContent  推送内容
     */
    @ReactMethod
    public void handlePushMsg(String pushContent){
        WritableMap params = Arguments.createMap();
        params.putString("msg", pushContent);

        // Without a React context the message is dropped. WXEntryActivity has already saved it
        // under push_content before calling this.
        if(sReactApplicationContext == null){
            return;
        }
        sReactApplicationContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class).emit("onReceivePushMsg", params);
    }




}
