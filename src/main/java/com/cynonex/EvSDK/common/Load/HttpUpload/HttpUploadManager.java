/*
 * Holds one shared upload manager, created on first use, and runs each upload as a task on a
 * thread pool that grows as needed. Each running core is recorded under its file path so that
 * cancelUpload can find it, and the task drops that record when the upload returns or throws.
 */
package com.cynonex.EvSDK.common.Load.HttpUpload;

import com.cynonex.EvSDK.common.Load.Core.Upload.BaseUploadParam;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Runs uploads on background threads, each through its own BaseHttpUploadCore; the results reach the param's
 * listener on the main thread. cancelUpload stops the upload of a file path.
 */
public class HttpUploadManager
{
    private static HttpUploadManager instance;
    private final ExecutorService executor = Executors.newCachedThreadPool();
    private final Map<String, BaseHttpUploadCore> running = new ConcurrentHashMap<String, BaseHttpUploadCore>();

    /**
     * Synchronized together with getInstance, so two threads arriving at once still create only
     * one instance.
     */
    public static synchronized void init()
    {
        if (instance == null)
        {
            instance = new HttpUploadManager();
        }
    }

    public static synchronized HttpUploadManager getInstance()
    {
        init();
        return instance;
    }

    public void upload(final BaseUploadParam param)
    {
        final BaseHttpUploadCore core = new BaseHttpUploadCore();
        if (param.filePath != null)
        {
            // A second upload of the same path replaces the first's entry, so cancelUpload then
            // reaches only the newer one; an upload with a null path is never recorded and cannot
            // be cancelled.
            running.put(param.filePath, core);
        }
        executor.execute(new Runnable()
        {
            @Override
            public void run()
            {
                try
                {
                    core.upload(param, param.listener);
                }
                finally
                {
                    if (param.filePath != null)
                    {
                        // The two-argument remove drops the entry only while it still maps to this
                        // core, so an older upload finishing does not erase a newer one's entry.
                        running.remove(param.filePath, core);
                    }
                }
            }
        });
    }

    public void cancelUpload(String filePath)
    {
        BaseHttpUploadCore core = filePath == null ? null : running.get(filePath);
        if (core != null)
        {
            core.cancel();
        }
    }
}
