// Stand-in for React Native's module base (com.facebook.react.bridge.ReactContextBaseJavaModule): a native
// module that holds the React context it was created with. Only what the app's modules call.
package com.facebook.react.bridge;

import android.app.Activity;

public abstract class ReactContextBaseJavaModule implements NativeModule
{
    private final ReactApplicationContext mReactApplicationContext;

    public ReactContextBaseJavaModule(ReactApplicationContext reactContext)
    {
        mReactApplicationContext = reactContext;
    }

    public final ReactApplicationContext getReactApplicationContext()
    {
        return mReactApplicationContext;
    }

    /** The activity the React host is shown in, or null when none is resumed. */
    public final Activity getCurrentActivity()
    {
        return mReactApplicationContext == null ? null : mReactApplicationContext.getCurrentActivity();
    }
}
