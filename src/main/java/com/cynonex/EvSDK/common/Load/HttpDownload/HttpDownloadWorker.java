package com.cynonex.EvSDK.common.Load.HttpDownload;

import com.cynonex.EvSDK.common.Load.Core.Download.BaseDownloadParam;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Runs HttpDownloadManager's downloads, each through its own BaseHttpDownloadCore: download on a background
 * thread with the results to param.listener on the main thread, downloadSync on the caller's thread.
 * cancel(url) stops the download of that url; release stops them all.
 */
public class HttpDownloadWorker
{
    private final ExecutorService executor = Executors.newCachedThreadPool();
    private final Map<String, BaseHttpDownloadCore> running = new ConcurrentHashMap<String, BaseHttpDownloadCore>();

    public void download(final BaseDownloadParam param)
    {
        final BaseHttpDownloadCore core = new BaseHttpDownloadCore();
        running.put(String.valueOf(param.url), core);
        executor.execute(new Runnable()
        {
            @Override
            public void run()
            {
                try
                {
                    core.download(param, param.listener);
                }
                finally
                {
                    running.remove(String.valueOf(param.url), core);
                }
            }
        });
    }

    public String downloadSync(BaseDownloadParam param)
    {
        BaseHttpDownloadCore core = new BaseHttpDownloadCore();
        running.put(String.valueOf(param.url), core);
        try
        {
            return core.downloadSync(param);
        }
        finally
        {
            running.remove(String.valueOf(param.url), core);
        }
    }

    public void cancel(String url)
    {
        BaseHttpDownloadCore core = running.get(String.valueOf(url));
        if (core != null)
        {
            core.cancel();
        }
    }

    public void release()
    {
        for (BaseHttpDownloadCore core : running.values())
        {
            core.cancel();
        }
        executor.shutdown();
    }
}
