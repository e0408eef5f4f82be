package com.cynonex.MobileKTV.activity;

import android.content.Context;

import com.cynonex.Common.utils.PathUtils;
import com.cynonex.EvUtils.ContextHolder;
import com.cynonex.EvUtils.Logger;

/**
 * The app's run-time environment: the build model (test, internal) and the context, set up once
 * at start; {@link #start} makes the storage folders the app writes to.
 */
public final class AppEnvironment
{
    private static final String TAG = "AppEnvironment";

    private static boolean sTestModel = false;
    private static boolean sInternalModel = false;
    private static boolean sStarted = false;

    private AppEnvironment()
    {
    }

    public static void setModel(boolean testModel, boolean internalModel)
    {
        sTestModel = testModel;
        sInternalModel = internalModel;
    }

    public static boolean isTestModel()
    {
        return sTestModel;
    }

    public static boolean isInternalModel()
    {
        return sInternalModel;
    }

    public static void init(Context context)
    {
        ContextHolder.init(context);
    }

    public static void start(Context context)
    {
        if (sStarted)
        {
            return;
        }
        sStarted = true;
        PathUtils.makeDirs(PathUtils.getRootPath());
        Logger.info(TAG, "storage root " + PathUtils.getRootPath());
    }
}
