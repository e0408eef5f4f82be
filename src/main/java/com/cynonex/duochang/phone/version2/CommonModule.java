package com.cynonex.duochang.phone.version2;

import androidx.annotation.NonNull;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;

import cynonex.data.common.core.settings.SettingsStore;

/**
 * The script's storage that native code also writes: an item set here (for example "push_content",
 * the payload of an opened notification) waits in the settings until the script reads it.
 */
public class CommonModule extends ReactContextBaseJavaModule {
    private static final String KEY_PREFIX = "app_storage_";

    /** The module the React host created; until then, one made without a React context. */
    private static CommonModule instance;

    public CommonModule(ReactApplicationContext reactContext) {
        super(reactContext);
        instance = this;
    }

    @NonNull
    @Override
    public String getName() {
        return "CommonModule";
    }

    public static synchronized CommonModule getInstance() {
        if (instance == null) {
            instance = new CommonModule(null);
        }
        return instance;
    }

    @ReactMethod
    public void setAppStorageItem(String key, String value) {
        SettingsStore.getInstance().putString(KEY_PREFIX + key, value);
    }

    @ReactMethod
    public void getAppStorageItem(String key, Promise promise) {
        promise.resolve(SettingsStore.getInstance().getString(KEY_PREFIX + key, null));
    }
}
