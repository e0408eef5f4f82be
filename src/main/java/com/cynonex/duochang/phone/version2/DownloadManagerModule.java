/*
 * React Native module that opens the download manager screen from JavaScript. The constructor
 * stores the React context in a static field, which open() uses to build the intent. open() passes
 * the chip id, the URL-decoded device name and the user id as extras.
 */
package com.cynonex.duochang.phone.version2;

import android.content.Intent;

import androidx.annotation.NonNull;

import com.cynonex.EvUtils.Logger;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.evtalix.downloadmanager.activity.DownloadManagerActivity;

import java.net.URLDecoder;

/**
 * 下载管理器启动器
 */
public class DownloadManagerModule extends ReactContextBaseJavaModule {
    private static final String TAG = "DownloadManagerModule";
    /**
     * Static, so it holds the context from the most recently constructed module.
     */
    private static ReactApplicationContext sReactApplicationContext;

    public DownloadManagerModule(@NonNull ReactApplicationContext reactContext) {
        super(reactContext);
        sReactApplicationContext = reactContext;
    }

    @NonNull
    @Override
    public String getName() {
        return TAG;
    }

    /**
     * Any exception is logged and not rethrown, so JavaScript gets no error. This covers a failed
     * decode of device_name and a null current activity.
     */
    @ReactMethod
    public void open(String chip_id, String device_name, String user_id) {
        Logger.E(TAG, chip_id + ";" + device_name + ";" + user_id);
        try {
            Intent intent = new Intent(sReactApplicationContext, DownloadManagerActivity.class);
            intent.putExtra("chip_id", chip_id);
            intent.putExtra("device_name", URLDecoder.decode(device_name, "utf-8"));
            intent.putExtra("user_id", user_id);
            getCurrentActivity().startActivity(intent);
        } catch (Exception e) {
            Logger.E(TAG, e.getMessage());
            e.printStackTrace();
        }
    }

}
