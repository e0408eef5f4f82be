package com.cynonex.duochang.phone.version2;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import com.cynonex.Common.server.host.ServerHost;
import com.cynonex.EvSDK.global.EvSDKInit;
import com.cynonex.MobileKTV.MobileKTVApplication;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.cynonex.duochang.phone.R;

/**
 * The application. MobileKTVApplication's start runs first; then this class keeps the activity on
 * top (for the React Native modules that ask for permissions) and starts the app's own SDKs
 * ({@link #init}) and the third-party ones ({@link #initThirdSDK}), each once.
 */
public class MainApplication extends MobileKTVApplication
{
    private static MainApplication sInstance;

    /** The activity last resumed, or null. */
    public static Activity topActivity;

    /** True once the JavaScript app has loaded, so pushed messages can go straight to it. */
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

    /** Starts the third-party SDKs. */
    public static synchronized void initThirdSDK()
    {
        if (sThirdSdkDone || sInstance == null)
        {
            return;
        }
        sThirdSdkDone = true;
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
