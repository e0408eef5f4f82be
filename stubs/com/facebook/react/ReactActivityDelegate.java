// Stand-in for React Native's ReactActivityDelegate (com.facebook.react): loads the app's main component into
// the activity. Here the root is a plain view tagged with the component's name, since no JavaScript bundle
// draws it; the React instance is started and told when the activity resumes and ends.
package com.facebook.react;

import android.app.Activity;
import android.os.Bundle;
import android.widget.FrameLayout;

public class ReactActivityDelegate
{
    private final Activity mActivity;
    private final String mMainComponentName;

    public ReactActivityDelegate(Activity activity, String mainComponentName)
    {
        mActivity = activity;
        mMainComponentName = mainComponentName;
    }

    protected ReactNativeHost getReactNativeHost()
    {
        return ((ReactApplication) mActivity.getApplication()).getReactNativeHost();
    }

    public void onCreate(Bundle savedInstanceState)
    {
        if (mMainComponentName != null)
        {
            loadApp(mMainComponentName);
        }
    }

    protected void loadApp(String appKey)
    {
        getReactNativeHost().getReactInstanceManager().createReactContextInBackground();
        FrameLayout rootView = new FrameLayout(mActivity);
        rootView.setTag(appKey);
        mActivity.setContentView(rootView);
    }

    public void onResume()
    {
        getReactNativeHost().getReactInstanceManager().onHostResume(mActivity);
    }

    public void onDestroy()
    {
        getReactNativeHost().getReactInstanceManager().onHostDestroy(mActivity);
    }
}
