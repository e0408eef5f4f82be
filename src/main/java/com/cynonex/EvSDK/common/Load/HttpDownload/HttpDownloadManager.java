/*
 * Holds one HttpDownloadWorker and passes download, synchronous download and cancel-by-URL calls
 * to it. getInstance and init create a shared instance on first use; finish releases its worker
 * and drops the instance, so the next getInstance builds a fresh one.
 */
package com.cynonex.EvSDK.common.Load.HttpDownload;

import com.cynonex.EvSDK.common.Load.Core.Download.BaseDownloadParam;

public class HttpDownloadManager{
    private final static String TAG = null;
    private static HttpDownloadManager instance = null;

    private HttpDownloadWorker worker = null;


    /**
     * Public, so callers can also create separate managers, each with its own worker.
     */
    public HttpDownloadManager() {
        worker = new HttpDownloadWorker();
    }

    private void releaseWorker() {
        if(worker!=null){
            worker.release();
        }
    }

    public static HttpDownloadManager getInstance() {
        if (instance == null) {
            instance = new HttpDownloadManager();
        }
        return instance;
    }

    public static void init() {
        if (instance == null) {
            instance = new HttpDownloadManager();
        }
    }

    public static void finish()
    {
        if(instance!=null)
        {
            if( instance.worker != null )
            {
                instance.worker.release();
            }
            // Clearing the reference after release means getInstance no longer returns a manager
            // whose worker has been released.
            instance = null ;
        }
    }

    public void cancelDownload(String url){
        worker.cancel(url);
    }


    public void download(BaseDownloadParam downloadParam){
        worker.download(downloadParam);
    }

    public String downloadSync( final BaseDownloadParam param )
    {

        return worker.downloadSync( param );
    }
}
