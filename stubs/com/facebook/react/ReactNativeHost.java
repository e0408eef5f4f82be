// Stand-in for React Native's ReactNativeHost (com.facebook.react): the app's React host, holding its packages
// and the one instance manager that runs them.
package com.facebook.react;

import android.app.Application;

import java.util.List;

public abstract class ReactNativeHost
{
    private final Application mApplication;
    private ReactInstanceManager mReactInstanceManager;

    protected ReactNativeHost(Application application)
    {
        mApplication = application;
    }

    public abstract List<ReactPackage> getPackages();

    public abstract boolean getUseDeveloperSupport();

    protected final Application getApplication()
    {
        return mApplication;
    }

    public synchronized ReactInstanceManager getReactInstanceManager()
    {
        if (mReactInstanceManager == null)
        {
            mReactInstanceManager = new ReactInstanceManager(mApplication, getPackages());
        }
        return mReactInstanceManager;
    }
}
