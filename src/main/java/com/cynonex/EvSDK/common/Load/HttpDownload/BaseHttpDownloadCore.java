/*
 * Downloads a URL into a local file in one of two ways: it replaces the file (deleteIfFailEnable),
 * or it resumes from the file's current length with an HTTP Range request after comparing that
 * length with the size the server reports. download reads the body in 1 KB chunks and polls the
 * cancel flag between reads. It posts its results as Messages to a Handler on the main looper: an
 * update on each new whole percent, then a finish, cancel or error result. downloadSync follows
 * the same steps but calls param.listener directly and returns the path or null; with withProgress
 * off it uses downloadToFile, a plain full copy with timeouts. The cancel flag, loading flag and
 * listener list are instance fields, and each download call resets them at its start.
 */
package com.cynonex.EvSDK.common.Load.HttpDownload;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import com.cynonex.Common.utils.StringUtils;
import com.cynonex.EvSDK.common.EvPathUtils;
import com.cynonex.EvSDK.common.Load.Core.BaseLoadResult;
import com.cynonex.EvSDK.common.Load.Core.Download.BaseDownloadCore;
import com.cynonex.EvSDK.common.Load.Core.Download.BaseDownloadParam;
import com.cynonex.EvSDK.common.Load.Core.Download.DownloadUtil;
import com.cynonex.EvSDK.common.Load.Core.IOnLoadListener;
import com.cynonex.EvSDK.common.Load.Core.LoadStatus;
import com.cynonex.EvUtils.Logger;

import java.io.Closeable;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;

public class BaseHttpDownloadCore extends BaseDownloadCore
{
    private static final String TAG = "BaseHttpDownloadCore";
    /**
     * Chunk size for CopyStream; the two progress loops use their own 1 KB buffers instead.
     */
    public static final int BUFFER_SIZE = 32768;
    /**
     * Listener list for the current download call; download replaces its contents and
     * notifyListeners reads it.
     */
    ArrayList<IOnLoadListener> listeners = null;
    private Handler.Callback callback;
    private Handler handler = null;
    public BaseHttpDownloadCore()
    {
        // Results posted by sendResult are delivered on the main thread's looper, whatever thread
        // runs download.
        handler = new Handler(Looper.getMainLooper(), new CoreEventHandler(this));
        listeners = new ArrayList<IOnLoadListener>();
    }

    /**
     * Volatile so that a cancel() from another thread is seen by the read loop in download on its
     * next pass.
     */
    private volatile boolean cancelled = false;
    private boolean loading = false;

    /**
     * Only sets the flag; download checks it before opening the stream and before each read, and
     * the next download or downloadSync call clears it.
     */
    public void cancel()
    {
        this.cancelled = true;
    }

    /**
     * Wraps a single listener and skips null, so a null listener gives an empty list.
     */
    public boolean download(BaseDownloadParam param, IOnLoadListener listener)
    {
        ArrayList<IOnLoadListener> listeners = new ArrayList<IOnLoadListener>();
        if (listener != null) {
            listeners.add(listener);
        }
        return download(param, listeners);
    }

    public boolean download(BaseDownloadParam param)
    {
        return download(param, new ArrayList<IOnLoadListener>());
    }

    /**
     * Runs on the calling thread; returns true only for a completed transfer or a file that
     * already matches the server size, and false for every error and cancellation.
     */
    @Override
    public boolean download(final BaseDownloadParam param,
            final ArrayList<IOnLoadListener> listeners) {
        // Reset per call, so a cancel() issued before this call has no effect on it.
        cancelled = false;
        loading = true;
        this.listeners.clear();
        if (listeners != null) {
            this.listeners.addAll(listeners);
        }
        final String localPath = param.localPath;
        Logger.d0( TAG, "download file:" + param.url + ","+param.encodeUrlEnable );
        // A missing URL or path is reported as an error result without touching the file system.
        if (TextUtils.isEmpty(param.url) || TextUtils.isEmpty(localPath)) {
            sendResult(BaseLoadResult.CreateErrorResult(param.url, localPath, "参数出错", param.exParam));
            loading = false;
            return false;
        }

        InputStream input = null;
        FileOutputStream output = null;
        try {
            URL url = new URL(DownloadUtil.getEncodedUrl(param.url,param.encodeUrlEnable));
            File file = new File(localPath);
            int endPoint = 0;
            int contentLen = -1;
            URLConnection urlConnection;

            // Replace mode: any existing file is discarded and the whole body is fetched; a
            // missing or zero Content-Length counts as an error and the empty file is removed.
            if (param.deleteIfFailEnable) {
                if (file.exists()) {
                    file.delete();
                }
                file.createNewFile();
                urlConnection = url.openConnection();
                contentLen = urlConnection.getContentLength();
                if (contentLen <= 0) {

                    Log.w(TAG, "size <= 0 !!!");

                    if (file.exists()) {
                        file.delete();
                    }
                    sendResult(BaseLoadResult.CreateErrorResult(param.url, localPath, "资源文件出错", param.exParam));
                    loading = false;
                    return false;
                }
            } else {
                File fileIs = new File(localPath);
                // 文件已存在时，与服务器大小比较以决定续传、完成或重建
                if (fileIs.exists()) {
                    long realSize = fileIs.length();
                    // Example: local file 400 bytes and server 1000 gives endPoint 400 and a
                    // request for bytes=400-. A local file of 1000 posts a finish result and sets
                    // endPoint -2. A local file of 1200 is recreated and endPoint stays 0. A
                    // server size of 0 or unknown sets endPoint -1.
                    int serverSize = (int) DownloadUtil.getFileSizeWithUrl(param.url,param.encodeUrlEnable);
                    if (serverSize <= 0) {
                        Logger.i0( TAG, "file size error!!!" );
                        endPoint = -1;
                    } else if (realSize == serverSize) {
                        Logger.d0( TAG, "file exists!" );
                        BaseLoadResult r = BaseLoadResult.CreateFinishResult(param.url, localPath, serverSize, serverSize, null, param.exParam);
                        r.filePath = localPath;
                        sendResult(r);
                        endPoint = -2;
                    } else if (realSize < serverSize) {
                        endPoint = (int) realSize;
                    } else { //异常，重新建个新文件
                        fileIs.delete();
                        File fileOs = new File(localPath);
                        fileOs.createNewFile();
                    }
                } else { //文件不存在建个新文件
                    fileIs.createNewFile();
                }
                // -2 means the finish result has already been posted, so the call succeeds without
                // any transfer.
                if (endPoint == -2) {
                    loading = false;
                    return true;
                }
                if (endPoint < 0) {
                    sendResult(BaseLoadResult.CreateErrorResult(param.url, localPath,
                            "资源文件出错", param.exParam));

                    loading = false;
                    return false;
                }
                urlConnection = url.openConnection();
                // With endPoint 0 the range covers the whole file; contentLen is then the length
                // of what is left to send, not the full file size.
                urlConnection.setRequestProperty("Range", "bytes=" + endPoint + "-");
                contentLen = urlConnection.getContentLength();
                // Unlike replace mode, a length of 0 passes here; the loop then does not run and a
                // finish result is posted.
                if (contentLen < 0) {

                    Logger.i0( TAG, "file size error!!!" );

                    sendResult(BaseLoadResult.CreateErrorResult(param.url,
                            localPath, "资源文件出错", param.exParam));

                    loading = false;
                    return false;
                }
            }
            long totalContentLen = contentLen;
            // The space check uses only the bytes still to be transferred.
            if (!EvPathUtils.checkExternalRemainVolumeEnough(totalContentLen)) {

                Logger.i0( TAG, "no more volume!!!" );

                sendResult(BaseLoadResult.CreateErrorResult(param.url, localPath, "存储空间不足", param.exParam));
                loading = false;
                return false;
            }
            if (cancelled) {
                sendResult(BaseLoadResult.CreateCancelResult(param.url, localPath, 0 + endPoint, totalContentLen + endPoint, null, param.exParam));
                loading = false;
                return false;
            }
            input = urlConnection.getInputStream();
            // Append mode puts the new bytes after the resumed prefix; in replace mode the file
            // was just recreated empty, so writing starts at offset 0.
            output = new FileOutputStream(localPath, true);

            Logger.h0( "here," + totalContentLen );

            byte[] data = new byte[1024];
            int count = 0;
            int nReaded = 0;
            int nPreProcess = 0;

            // The count check never ends the loop by itself, because end of stream returns inside
            // the loop; the normal exit is nReaded reaching totalContentLen.
            while (nReaded < totalContentLen
                    && count != -1) {
                // Cancellation is checked only between reads, so a blocking read delays it; the
                // cancel result carries the absolute position nReaded + endPoint.
                if (cancelled) {
                    input.close();
                    output.close();
                    sendResult(BaseLoadResult.CreateCancelResult(param.url, localPath, nReaded + endPoint, totalContentLen + endPoint, null, param.exParam));
                    loading = false;
                    return false;
                } else {

                    count = input.read(data);
                    if (count >= 0) {

                        output.write(data, 0, count);
                        nReaded = nReaded + count;

                        // Percent of this transfer only; 100L forces long arithmetic so nReaded *
                        // 100 cannot overflow an int. Example: with totalContentLen 600, after 6
                        // bytes nProgress is 1 and an update goes out.
                        int nProgress = (int) (nReaded * 100L / totalContentLen);
                        // An update is sent only when the whole percent rises, so there are at
                        // most about one hundred per transfer, each reporting absolute positions
                        // that include endPoint.
                        if (nProgress > nPreProcess) {

                            nPreProcess = nProgress;
                            sendResult(BaseLoadResult.CreateUpdateResult(param.url, localPath, nReaded + endPoint, totalContentLen + endPoint, "资源文件出错", param.exParam));
                        }
                    } else {
                        // The stream ended before the expected length: this counts as a failure,
                        // and in replace mode the partial file is removed.
                        input.close();
                        output.close();
                        if (param.deleteIfFailEnable) {
                            new File(param.localPath).delete();
                        }
                        sendResult(BaseLoadResult.CreateErrorResult(param.url, localPath, null, param.exParam));
                        loading = false;
                        return false;
                    }
                }
            }


            input.close();
            output.close();

            Logger.d0("BaseHttpDownloadCore", "item complete");

            // The finish result carries absolute file sizes; for example, 600 bytes transferred
            // after a 400-byte prefix reports 1000 of 1000.
            BaseLoadResult r = BaseLoadResult.CreateFinishResult(param.url, localPath, totalContentLen + endPoint, totalContentLen + endPoint, null, param.exParam);
            r.filePath = localPath;
            sendResult(r);
            loading = false;
            return true;
        } catch (MalformedURLException e) {

            Logger.i0( TAG, "error .............." + e );
            e.printStackTrace();
        } catch (SecurityException e) {

            Logger.i0( TAG, "error .............." + e);
            e.printStackTrace();
        } catch (IllegalStateException e) {

            Logger.i0( TAG, "error .............." + e );
            e.printStackTrace();
        } catch (NullPointerException e) {

            Logger.i0( TAG, "error .............." + e );
            e.printStackTrace();
        } catch (FileNotFoundException e) {

            Logger.i0( TAG, "error .............." + e );
            e.printStackTrace();
        } catch (Exception e) {

            Logger.i0( TAG, "error .............." + e );
            e.printStackTrace();
        }
        // Reached only from the catch blocks above; each one logs and falls through to this shared
        // cleanup and error report.
        closeQuietly(input);
        closeQuietly(output);
        // Only replace mode deletes; in resume mode the partial file is kept, so a later call can
        // continue from its length.
        if (param.deleteIfFailEnable) {
            File fileIs = new File(param.localPath);
            if (fileIs.exists()) {
                fileIs.delete();
            }
        }
        sendResult(BaseLoadResult.CreateErrorResult(param.url, localPath, "加载出错", param.exParam));
        loading = false;
        return false;
    }

    /**
     * Results are dropped while the handler is null; setHandler can send them to a different
     * handler.
     */
    private void sendResult(BaseLoadResult r)
    {
        Message msg = new Message();
        msg.obj = r;
        if ( handler != null )
            handler.sendMessage(msg);
    }

    /**
     * Same file rules as download, but results go straight to param.listener on the calling thread
     * and carry no exParam; returns localPath on success or when the file already matches, and
     * null otherwise.
     */
    @Override
    public String downloadSync( final BaseDownloadParam param )
    {
        // Without progress, the plain full copy in downloadToFile is used instead, with no
        // listener calls and no resume.
        if(!param.withProgress)
        {
            return downloadToFile(param);
        }

        cancelled = false;
        loading = true;
        final String localPath = param.localPath;
        Logger.c0("downloadSync file:" + param.url);
        if (StringUtils.isEmpty( param.url ) || StringUtils.isEmpty( localPath )) {
            if(null!=param.listener) {
                param.listener.onLoad( BaseLoadResult.CreateErrorResult( param.url , param.localPath , "参数出错", null  ) );
            }
            loading = false ;
            return null;
        }
        // A ready result is sent before any I/O, which download does not do.
        if(null!=param.listener) {
            param.listener.onLoad( BaseLoadResult.CreateReadyResult( param.url, localPath, null ) );
        }

        InputStream input = null;
        FileOutputStream output = null;
        try {
            URL url = new URL(DownloadUtil.getEncodedUrl(param.url,param.encodeUrlEnable));
            File file = new File(localPath);
            int endPoint = 0;
            int contentLen = -1;
            URLConnection urlConnection;

            if (param.deleteIfFailEnable) {
                if (file.exists()) {
                    file.delete();
                }
                file.createNewFile();
                urlConnection = url.openConnection();
                contentLen = urlConnection.getContentLength();
                if (contentLen <= 0) {

                    Logger.i0( TAG, "size <= 0 !!!" );
                    // 存在，异常，则删除
                    if (file.exists()) {
                        file.delete();
                    }
                    if(null!=param.listener) {
                        param.listener
                                .onLoad(BaseLoadResult.CreateErrorResult(param.url, param.localPath, "资源文件出错", null));
                    }
                    loading = false;
                    return null;
                }
            } else {
                if (file.exists()) {
                    long realSize = file.length();
                    int serverSize = (int) DownloadUtil.getFileSizeWithUrl(param.url,param.encodeUrlEnable);
                    if (serverSize <= 0) {
                        Logger.i0( TAG, "file size error!!!" );
                        loading = false ;
                        if(null!=param.listener) {
                            param.listener
                                    .onLoad(BaseLoadResult.CreateErrorResult(param.url, param.localPath, "资源文件出错", null));
                        }
                        return null;
                    } else if ( realSize == serverSize ) {

                        Logger.d0("BaseHttpDownloadCore", "file exists!");

                        if(null!=param.listener) {
                            param.listener
                                    .onLoad(BaseLoadResult.CreateFinishResult(param.url, localPath, serverSize, serverSize, null, null));
                        }
                        loading = false ;
                        return param.localPath;
                    } else if ( realSize < serverSize ) {
                        endPoint = (int) realSize;
                    } else {
                        file.delete();
                        File os = new File(localPath);
                        os.createNewFile();
                    }
                } else {
                    // Only this path creates missing parent directories; download and prepareFile
                    // do not.
                    if (!file.getParentFile().exists()) {
                        file.getParentFile().mkdirs();
                    }
                    file.createNewFile();
                }
                urlConnection = url.openConnection();
                urlConnection.setRequestProperty("Range", "bytes=" + endPoint + "-");
                contentLen = urlConnection.getContentLength();
                if (contentLen < 0) {

                    Logger.i0( TAG, "file size error!!!" );
                    if(null!=param.listener) {
                        param.listener
                                .onLoad(BaseLoadResult.CreateErrorResult(param.url, param.localPath, "资源文件出错", null));
                    }

                    loading = false ;
                    return null;
                }
            }
            long totalContentLen = contentLen;
            if (!EvPathUtils.checkExternalRemainVolumeEnough(totalContentLen)) {

                Logger.i0( TAG, "no more volume!!!" );

                if(null!=param.listener) {
                    param.listener
                            .onLoad(BaseLoadResult.CreateErrorResult(param.url, param.localPath, "存储空间不足", null));
                }
                loading = false;
                return null;
            }
            input = urlConnection.getInputStream();
            output = new FileOutputStream(localPath, true);

            Logger.h0( "here," + totalContentLen );

            byte[] data = new byte[1024];
            int count = 0;
            int nReaded = 0;
            int nPreProcess = 0;

            // This loop does not check cancelled, so cancel() cannot stop a transfer that
            // downloadSync has started.
            while (nReaded < totalContentLen
                    && count != -1)
            {
                count = input.read(data);
                if (count >= 0)
                {
                    output.write(data, 0, count);
                    nReaded = nReaded + count;

                    int nProgress = (int) (nReaded * 100L / totalContentLen);
                    if (nProgress > nPreProcess)
                    {
                        if(null!=param.listener) {
                            param.listener.onLoad(BaseLoadResult.CreateUpdateResult(param.url, param.localPath, nReaded + endPoint, totalContentLen + endPoint, null, null));
                        }
                        nPreProcess = nProgress;
                    }
                } else {
                    input.close();
                    output.close();
                    if (param.deleteIfFailEnable) {
                        new File(localPath).delete();
                    }

                    if(null!=param.listener) {
                        param.listener.onLoad(BaseLoadResult.CreateErrorResult(param.url, param.localPath, "加载出错", null));
                    }
                    loading = false;
                    return null;
                }
            }

            input.close();
            output.close();

            Logger.d0 ("BaseHttpDownloadCore", "item complete");

            if(null!=param.listener) {
                param.listener.onLoad(BaseLoadResult.CreateFinishResult(param.url, localPath, totalContentLen + endPoint, totalContentLen + endPoint, null, null));
            }
        } catch (Exception e) {
            Logger.d0 ("BaseHttpDownloadCore", "error .............." + e);
            closeQuietly(input);
            closeQuietly(output);

            if (param.deleteIfFailEnable) {
                File fileIs = new File(localPath);
                if (fileIs.exists()) {
                    fileIs.delete();
                }
            }

            if(null!=param.listener) {
                param.listener.onLoad( BaseLoadResult.CreateErrorResult( param.url, param.localPath, "加载出错", null ) );
            }
            loading = false ;
            return null;
        }

        loading = false;
        return localPath;
    }
    /**
     * True from the start of any download path until it returns; it is set on the thread doing the
     * download.
     */
    public boolean isLoading()
    {
        return loading;
    }

    public void setHandler(Handler mHandle) {
        this.handler = mHandle;
    }

    /**
     * Replaces the list contents while keeping the same list object.
     */
    private void setListeners(ArrayList<IOnLoadListener> listeners) {
        this.listeners.clear();
        if (listeners != null) {
            this.listeners.addAll(listeners);
        }
    }

    private boolean isCancelled() {
        return cancelled;
    }

    /**
     * Loops over a copy so a listener that changes the list from onLoad does not break the loop,
     * while the contains check skips any listener removed from the live list in the meantime.
     */
    void notifyListeners(BaseLoadResult result) {
        if (listeners != null) {
            ArrayList<IOnLoadListener> listeners = new ArrayList<IOnLoadListener>(
                    this.listeners);
            LoadStatus status = result.status;

            for (IOnLoadListener listener : listeners) {
                if (listener != null
                        && this.listeners.contains(listener)) {
                    listener.onLoad( result );
                }
            }
        }
    }

    /**
     * The resume decision of download as a helper: returns -1 after posting an error when the
     * server size is unknown, and -2 after posting a finish result when the file already matches.
     * Otherwise it returns the byte offset to resume from, which is 0 for a new or recreated file.
     */
    private int prepareFile( BaseDownloadParam param , String filePath ) throws FileNotFoundException, IOException {
        int endPoint = 0;
        File file = new File( filePath );
        if (file.exists()) {
            long realSize = file.length();
            int serverSize = (int) DownloadUtil.getFileSizeWithUrl(param.url, param.encodeUrlEnable);
            if (serverSize <= 0) {
                Logger.i0( TAG, "file size error!!!" );
                sendResult( BaseLoadResult.CreateErrorResult(param.url, filePath, "资源文件出错", param.exParam));
                return -1;
            } else if ( realSize == serverSize ) {

                Logger.d0("BaseHttpDownloadCore", "file exists!");

                BaseLoadResult r = BaseLoadResult.CreateFinishResult(param.url, filePath, serverSize, serverSize, null, param.exParam);
                r.filePath = filePath;
                sendResult(r);
                return -2;
            } else if ( realSize < serverSize ) {
                endPoint = (int) realSize;
            } else {
                file.delete();
                File os = new File( filePath );
                os.createNewFile();
            }
        } else {
            file.createNewFile();
        }
        return endPoint;
    }

    /**
     * Copies in 32 KB chunks until end of stream. It closes neither stream, and a read or write
     * error reaches the caller.
     */
    public static void CopyStream(InputStream input, OutputStream output) throws IOException
    {
        byte[] buffer = new byte[BUFFER_SIZE];
        int iLen = 0;
        // A zero-length read just loops again; only -1 stops the copy.
        while ((iLen = input.read(buffer, 0, buffer.length)) != -1)
        {
            output.write(buffer, 0, iLen);
        }
    }

    private static void closeQuietly(Closeable c)
    {
        // Null is ignored and a failing close is swallowed, so cleanup of the second stream still
        // runs.
        if (c == null) return;
        try { c.close(); } catch (IOException ignored) { }
    }

    /**
     * Always starts from an empty file and fetches the whole body in one copy; returns localPath
     * or null, and sends no results to any listener.
     */
    private String downloadToFile( final BaseDownloadParam param )
    {
        cancelled = false;
        loading = true;
        final String localPath = param.localPath;
        Logger.c0("download file:" + param.url);
        if (TextUtils.isEmpty( param.url ) || TextUtils.isEmpty( localPath )) {
            loading = false;
            return null;
        }

        try
        {
            File fileMade = new File( localPath );
            if( fileMade.exists() )
            {
                fileMade.delete() ;
            }
            fileMade.createNewFile();
            URL url = new URL(DownloadUtil.getEncodedUrl(param.url,param.encodeUrlEnable));
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            // Both connect and read time out after 8000 ms, so a stalled server ends in the catch
            // block with null.
            conn.setConnectTimeout(8000);
            conn.setReadTimeout(8000);
            // Redirects are followed by HttpURLConnection itself, so the copy reads the final
            // response body.
            conn.setInstanceFollowRedirects(true);
            InputStream inputStream = conn.getInputStream();
            FileOutputStream out = new FileOutputStream(fileMade);
            try {
                CopyStream( inputStream, out );
            } finally {
                out.close();
                inputStream.close();
            }
        }catch( Exception e )
        {
            Logger.i0(TAG, e.toString());
            loading = false ;
            return null;
        }

        loading = false;
        return localPath;
    }
}
