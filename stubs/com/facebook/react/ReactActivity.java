// Stand-in for React Native's ReactActivity (com.facebook.react): an activity that shows the app's main
// component through its delegate.
package com.facebook.react;

import android.app.Activity;
import android.os.Bundle;

public abstract class ReactActivity extends Activity
{
    private ReactActivityDelegate mDelegate;

    protected String getMainComponentName()
    {
        return null;
    }

    protected ReactActivityDelegate createReactActivityDelegate()
    {
        return new ReactActivityDelegate(this, getMainComponentName());
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        mDelegate = createReactActivityDelegate();
        mDelegate.onCreate(savedInstanceState);
    }

    /**
     * Unlike React Native's ReactActivity, this stub passes no pause, back press or result to the
     * delegate.
     */
    @Override
    protected void onResume()
    {
        super.onResume();
        mDelegate.onResume();
    }

    @Override
    protected void onDestroy()
    {
        mDelegate.onDestroy();
        super.onDestroy();
    }
}
