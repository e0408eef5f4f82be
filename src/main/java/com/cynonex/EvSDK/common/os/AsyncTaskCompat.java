package com.cynonex.EvSDK.common.os;

import android.os.AsyncTask;

/**
 * An AsyncTask that can also run on the shared thread pool, so that several tasks run at once
 * instead of one after another on the serial executor.
 */
public abstract class AsyncTaskCompat<Params, Progress, Result> extends AsyncTask<Params, Progress, Result>
{
    @SafeVarargs
    public final AsyncTaskCompat<Params, Progress, Result> executeParallely(Params... params)
    {
        executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
        return this;
    }
}
