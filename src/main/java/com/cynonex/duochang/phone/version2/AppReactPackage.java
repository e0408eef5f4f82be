/*
 * Hands the React host the app's native modules and adds no native views of its own; the host
 * calls these two methods while it builds its React context, and the script then reaches each
 * module by the name that module reports.
 */
package com.cynonex.duochang.phone.version2;

import androidx.annotation.NonNull;

import com.calnovel.QuickMd5Module;
import com.cynonex.duochang.phone.version2.AMap.AMapModule;
import com.cynonex.duochang.phone.version2.Aliyun.AliyunModule;
import com.cynonex.duochang.phone.version2.platform.wechat.WeChatModule;
import com.cynonex.duochang.phone.version2.push.PushModule;
import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * The app's native modules, registered with the React host by {@link MainApplication}.
 */
public class AppReactPackage implements ReactPackage {

    @NonNull
    @Override
    public List<NativeModule> createNativeModules(@NonNull ReactApplicationContext reactContext) {
        // Each call builds eleven new modules, all bound to the given context; Arrays.asList gives
        // a fixed-size list, so a caller cannot add or remove entries.
        return Arrays.<NativeModule>asList(
                new CommonModule(reactContext),
                new VersionModule(reactContext),
                new PermissionModule(reactContext),
                new RoomBindModule(reactContext),
                new MDNSModule(reactContext),
                new DownloadManagerModule(reactContext),
                new AMapModule(reactContext),
                new AliyunModule(reactContext),
                new WeChatModule(reactContext),
                new PushModule(reactContext),
                new QuickMd5Module(reactContext));
    }

    @NonNull
    @Override
    public List<ViewManager> createViewManagers(@NonNull ReactApplicationContext reactContext) {
        // No native views are offered here; the shared empty list cannot be changed by the host.
        return Collections.emptyList();
    }
}
