/*
 * Serves app version data to JavaScript and records privacy-policy consent. Both version methods
 * read the PackageInfo of the app's own package through the context stored at construction. Each
 * resolves a string, or rejects the promise with the caught exception. Consent is saved before the
 * MainApplication initialization calls run.
 */
package com.cynonex.duochang.phone.version2;

import android.content.pm.PackageInfo;
import android.os.Build;
import android.util.Log;

import androidx.annotation.NonNull;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;

import cynonex.data.common.core.settings.SettingsStore;

public class VersionModule extends ReactContextBaseJavaModule {
    /**
     * Static, so every instance uses the context of the most recently constructed module.
     */
    private static ReactApplicationContext sReactApplicationContext;

    public VersionModule(ReactApplicationContext context) {
        super(context);
        sReactApplicationContext = context;
    }

    @NonNull
    @Override
    public String getName() {
        return "VersionModule";
    }

    @ReactMethod
    public void getVersion(Promise promise) {
        try {
            PackageInfo packageInfo = sReactApplicationContext.getPackageManager().getPackageInfo(sReactApplicationContext.getPackageName(), 0);
            String versionName = packageInfo.versionName;
            promise.resolve(versionName);
        } catch (Exception e) {
            Log.e("VersionInfo", "Exception", e);
            promise.reject(e);
        }
    }

    //适配android pie (Android 9)之后版本的另一个参数打包编号
    @ReactMethod
    public void getBuildVersion(Promise promise) {
        try {
            PackageInfo packageInfo = sReactApplicationContext.getPackageManager().getPackageInfo(sReactApplicationContext.getPackageName(), 0);
            long buildVersion;
            // getLongVersionCode is available only from API 28 (P). Below that, the int
            // versionCode is widened to long.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                buildVersion = packageInfo.getLongVersionCode();

            } else {
                // 处理旧版本的逻辑
                buildVersion = packageInfo.versionCode;
            }
            // Resolved as a decimal string, e.g. code 10203 becomes "10203", not as a number.
            promise.resolve(String.valueOf(buildVersion));
        } catch (Exception e) {
            Log.e("getBuildVersion", "Exception", e);
            promise.reject(e);
        }
    }

    @ReactMethod
    public void agreePrivacyPolicy() {
        // The consent flag is written first, then init and initThirdSDK run in that order on the
        // calling thread.
        SettingsStore.getInstance().putBoolean("key_privacy_policy_agreed", true);
        MainApplication.init();
        MainApplication.initThirdSDK();
    }


}
