// Stand-in for React Native's DefaultReactActivityDelegate (com.facebook.react.defaults): the delegate with the
// New Architecture's renderer on or off.
package com.facebook.react.defaults;

import com.facebook.react.ReactActivity;
import com.facebook.react.ReactActivityDelegate;

public class DefaultReactActivityDelegate extends ReactActivityDelegate
{
    private final boolean mFabricEnabled;

    public DefaultReactActivityDelegate(ReactActivity activity, String mainComponentName, boolean fabricEnabled)
    {
        super(activity, mainComponentName);
        mFabricEnabled = fabricEnabled;
    }
}
