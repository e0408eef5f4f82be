package com.cynonex.duochang.phone.version2;

import android.app.Activity;
import android.app.Application;
import android.content.pm.ApplicationInfo;
import android.os.Bundle;

import com.cynonex.Common.server.host.ServerHost;
import com.cynonex.EvSDK.global.EvSDKInit;
import com.cynonex.MobileKTV.MobileKTVApplication;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.cynonex.duochang.phone.R;
import com.facebook.react.ReactApplication;
import com.facebook.react.ReactNativeHost;
import com.facebook.react.ReactPackage;

import java.util.Collections;
import java.util.List;

import cn.jpush.android.api.JPushInterface;
import cynonex.data.common.core.settings.SettingsStore;

/**
 * The application. MobileKTVApplication's start runs first; then this class keeps the activity on
 * top (for the React Native modules that ask for permissions) and starts the app's own SDKs
 * ({@link #init}) and the third-party ones ({@link #initThirdSDK}), each once, and only after the
 * user has agreed to the privacy policy. It is the React host's application: its host registers
 * the app's native modules ({@link AppReactPackage}).
 */
public class MainApplication extends MobileKTVApplication implements ReactApplication
{
    /** Stored by VersionModule.agreePrivacyPolicy once the user has agreed. */
    public static final String KEY_PRIVACY_POLICY_AGREED = "key_privacy_policy_agreed";

    private static MainApplication sInstance;

    /** The activity last resumed, or null. */
    public static Activity topActivity;

    /** True while the JavaScript app runs (PushModule sets it), so pushed messages can go straight to it. */
    public static boolean appLoaded = false;

    private static boolean sInitDone = false;
    private static boolean sThirdSdkDone = false;

    public static MainApplication getInstance()
    {
        return sInstance;
    }

    @Override
    public void onCreate()
    {
        sInstance = this;
        super.onCreate();
        // The drawee views (EvDraweeView and the pages' images) need Fresco set up before any is made.
        Fresco.initialize(this);
        registerActivityLifecycleCallbacks(new TopActivityTracker());
        SoLoaderHelper.INSTANCE.initSoLoader(this);
        if (SettingsStore.getInstance().getBoolean(KEY_PRIVACY_POLICY_AGREED, false))
        {
            init();
            initThirdSDK();
        }
    }

    private final ReactNativeHost mReactNativeHost = new ReactNativeHost(this)
    {
        @Override
        public boolean getUseDeveloperSupport()
        {
            return (getApplication().getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
        }

        @Override
        public List<ReactPackage> getPackages()
        {
            return Collections.<ReactPackage>singletonList(new AppReactPackage());
        }
    };

    @Override
    public ReactNativeHost getReactNativeHost()
    {
        return mReactNativeHost;
    }

    /** Starts the app's own SDKs: the cloud link, with the cloud's address and the app's identity from the settings. */
    public static synchronized void init()
    {
        if (sInitDone || sInstance == null)
        {
            return;
        }
        sInitDone = true;

        EvSDKInit.EvSDKParam param = new EvSDKInit.EvSDKParam(sInstance);
        param.appId = ServerHost.get("app_id", R.string.setting_app_id);
        param.appKey = ServerHost.get("app_key", R.string.setting_app_key);
        param.dcUrl = ServerHost.getCloudUrl();
        EvSDKInit.initSDK(param);
    }

    /** Starts the third-party SDKs: push (JPush). */
    public static synchronized void initThirdSDK()
    {
        if (sThirdSdkDone || sInstance == null)
        {
            return;
        }
        sThirdSdkDone = true;
        JPushInterface.init(sInstance);
    }

    private static class TopActivityTracker implements Application.ActivityLifecycleCallbacks
    {
        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState)
        {
        }

        @Override
        public void onActivityStarted(Activity activity)
        {
        }

        @Override
        public void onActivityResumed(Activity activity)
        {
            topActivity = activity;
        }

        @Override
        public void onActivityPaused(Activity activity)
        {
        }

        @Override
        public void onActivityStopped(Activity activity)
        {
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState)
        {
        }

        @Override
        public void onActivityDestroyed(Activity activity)
        {
            if (topActivity == activity)
            {
                topActivity = null;
            }
        }
    }
}
