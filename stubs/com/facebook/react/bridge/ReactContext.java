// Stand-in for React Native's ReactContext (com.facebook.react.bridge): the Android context of a React
// instance. It knows the activity the host is resumed in, the instance's native modules, and the running
// script (a CatalystInstance), to which calls to JavaScript modules go; the modules are initialized when the
// script is attached and invalidated when the context is destroyed.
package com.facebook.react.bridge;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class ReactContext extends ContextWrapper
{
    private WeakReference<Activity> mCurrentActivity;
    private CatalystInstance mCatalystInstance;
    private final List<NativeModule> mNativeModules = new ArrayList<>();
    private final JavaScriptContextHolder mJavaScriptContextHolder = new JavaScriptContextHolder(0);

    public ReactContext(Context base)
    {
        super(base);
    }

    /** The script runs: the modules added so far are initialized. */
    public void initializeWithInstance(CatalystInstance catalystInstance)
    {
        mCatalystInstance = catalystInstance;
        for (NativeModule module : mNativeModules)
        {
            module.initialize();
        }
    }

    /** The script is gone: the modules are invalidated and calls to JavaScript end. */
    public void destroy()
    {
        mCatalystInstance = null;
        for (NativeModule module : mNativeModules)
        {
            module.invalidate();
        }
    }

    public boolean hasActiveReactInstance()
    {
        return mCatalystInstance != null;
    }

    public <T extends JavaScriptModule> T getJSModule(Class<T> jsInterface)
    {
        if (mCatalystInstance == null)
        {
            throw new IllegalStateException("Tried to access a JS module before the React instance was set up");
        }
        return mCatalystInstance.getJSModule(jsInterface);
    }

    public JavaScriptContextHolder getJavaScriptContextHolder()
    {
        return mJavaScriptContextHolder;
    }

    public void addNativeModule(NativeModule module)
    {
        mNativeModules.add(module);
    }

    public <T extends NativeModule> T getNativeModule(Class<T> moduleClass)
    {
        for (NativeModule module : mNativeModules)
        {
            if (moduleClass.isInstance(module))
            {
                return moduleClass.cast(module);
            }
        }
        return null;
    }

    public void onHostResume(Activity activity)
    {
        mCurrentActivity = new WeakReference<>(activity);
    }

    public void onHostDestroy()
    {
        mCurrentActivity = null;
    }

    public Activity getCurrentActivity()
    {
        return mCurrentActivity == null ? null : mCurrentActivity.get();
    }
}
