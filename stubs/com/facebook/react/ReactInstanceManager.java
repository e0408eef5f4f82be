// Stand-in for React Native's ReactInstanceManager (com.facebook.react): makes the React context with the
// native modules of every package and follows the host activity's life. The JavaScript bundle and its
// runtime are not part of this stand-in: whoever runs the script attaches it to the context.
package com.facebook.react;

import android.app.Activity;
import android.app.Application;

import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;

import java.util.List;

public class ReactInstanceManager
{
    private final Application mApplication;
    private final List<ReactPackage> mPackages;
    private ReactApplicationContext mCurrentReactContext;

    ReactInstanceManager(Application application, List<ReactPackage> packages)
    {
        mApplication = application;
        mPackages = packages;
    }

    public synchronized void createReactContextInBackground()
    {
        if (mCurrentReactContext != null)
        {
            return;
        }
        ReactApplicationContext context = new ReactApplicationContext(mApplication);
        for (ReactPackage reactPackage : mPackages)
        {
            for (NativeModule module : reactPackage.createNativeModules(context))
            {
                context.addNativeModule(module);
            }
        }
        mCurrentReactContext = context;
    }

    public ReactApplicationContext getCurrentReactContext()
    {
        return mCurrentReactContext;
    }

    public void onHostResume(Activity activity)
    {
        if (mCurrentReactContext != null)
        {
            mCurrentReactContext.onHostResume(activity);
        }
    }

    public void onHostDestroy(Activity activity)
    {
        if (mCurrentReactContext != null && mCurrentReactContext.getCurrentActivity() == activity)
        {
            mCurrentReactContext.onHostDestroy();
        }
    }
}
