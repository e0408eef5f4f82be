/*
 * Uploads a file or byte array to an HTTP server in fixed-size chunks, resuming from a
 * server-indicated chunk and retrying a limited number of times. The main upload method checks the
 * server address, MD5 and size, then loops over attempts; each attempt walks the chunks from
 * currentChunk and posts one request per chunk through UploadUtil. Progress, cancel, finish and
 * error results are wrapped in Messages and sent to a Handler on the main looper, while the
 * uploading thread blocks until it returns the file id or null. The cancelled flag is shared
 * state: cancel() or removeListener may set it from another thread, and the loops check it between
 * chunks. The two uploadSync methods repeat the same chunk protocol with a fixed two attempts and
 * post no results.
 */
package com.cynonex.EvSDK.common.Load.HttpUpload;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.cynonex.Common.utils.StringUtils;
import com.cynonex.EvSDK.EvSDKNetImpl.Utils.MD5Util;
import com.cynonex.EvSDK.common.Load.Core.BaseLoadResult;
import com.cynonex.EvSDK.common.Load.Core.IOnLoadListener;
import com.cynonex.EvSDK.common.Load.Core.LoadStatus;
import com.cynonex.EvSDK.common.Load.Core.Upload.BaseUploadCore;
import com.cynonex.EvSDK.common.Load.Core.Upload.BaseUploadParam;
import com.cynonex.EvSDK.common.Load.Core.Upload.UploadUtil;
import com.cynonex.EvUtils.Logger;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;

import org.apache.http.HttpResponse;

/**
 * Chunked uploader whose upload calls run synchronously on the caller's thread; only result
 * delivery goes through the handler.
 */
public class BaseHttpUploadCore extends BaseUploadCore {
    private final static String       TAG                             = "BaseHttpUploadCore";

    /**
     * Volatile so that a cancel() or removeListener from another thread is seen by an upload loop
     * running on the uploading thread; the loops read it only between chunks, so a request already
     * in flight completes first.
     */
    private volatile boolean    cancelled                       = false;       // 请求是否已经取消
    /**
     * Set to true at the start of every upload call and reset to false on each return path of
     * those methods.
     */
    private boolean             loading                         = false;       // 是否正在请求
    
    /**
     * Live listener list, replaced by the list passed to upload; add and remove change it
     * directly.
     */
    ArrayList<IOnLoadListener>  listeners                       = null;
    private Handler             handler                         = null;       // 回调
    
    private Handler.Callback callback;
    
    public BaseHttpUploadCore() {
        // Results posted by postResult are handled on the main thread through this handler,
        // whatever thread runs the upload.
        handler = new Handler(Looper.getMainLooper(), new UploadCallback(this));
        listeners = new ArrayList<IOnLoadListener>();
    }
    
    /**
     * A true usingDefaultServerAddr makes the shared address from UploadUtil win over
     * params.serverAddr. On a null address an error result is posted here, and the caller only has
     * to reset loading and return null.
     */
    private String resolveServerAddr(BaseUploadParam params) {
        String serverAddr = params.serverAddr;
        if (params.usingDefaultServerAddr) {
            serverAddr = UploadUtil.getServerAddr();
        }

        if (serverAddr == null) {
            Logger.i(TAG, "serverAddress is null !!!");
            postResult(BaseLoadResult.CreateErrorResult(params.url, params.filePath,
                    "serverAddr Error!!!", params.owner));

            return null;
        }
        
        return serverAddr;
    }
    
    /**
     * The MD5 comes from the file content when usingFilePath is set, otherwise from srcBytes. A
     * null or empty digest posts an error result and returns null, so the caller can stop without
     * posting again.
     */
    private String computeMd5(BaseUploadParam params, final boolean usingFilePath) {
        String md5String = null;

        if (usingFilePath) {
            md5String = MD5Util.getMD5WithFilePath(params.filePath);
        } else {
            md5String = MD5Util.getMD5String(params.srcBytes);
        }
    
        if (md5String == null || md5String.length() == 0) {
            Logger.i(TAG, "md5 error!");
            postResult(BaseLoadResult.CreateErrorResult(params.url, params.filePath,
                    "file MD5 Error!!!", params.owner));
            return null;
        }

        return md5String;
    }
    
    /**
     * Results are queued on the handler in the order they are posted; when setHandler has cleared
     * the handler, the result is dropped.
     */
    private void postResult(BaseLoadResult result) {
        Message msg = new Message();
        msg.obj = result;
        
        if (handler != null) {
            handler.sendMessage(msg);
        }
    }
    
    /**
     * 设置回调监听器
     * 
     * @param listenerArrayList 回调监听器列表
     */
    private void setListeners(ArrayList<IOnLoadListener> listenerArrayList) {
        // Replaces the contents of the existing list rather than the list object; a null argument
        // leaves it empty.
        listeners.clear();
        if (listenerArrayList != null) {
            listeners.addAll(listenerArrayList);
        }
    }

    /**
     * 返回当前请求是否已经取消
     * 
     * @return 当前请求取消状态（true已取消，false未取消）
     */
    private boolean isCancelled() {
        return cancelled;
    }

    /**
     * Calls onLoad on each listener with the given result.
     */
    void notifyListeners(BaseLoadResult result) {
        if (listeners == null) {
            return;
        }

        ArrayList<IOnLoadListener> currentListeners;

        // 备份一份，防止遍历的时候listeners列表有变动
        {
            // Iterating over a copy means a listener that adds or removes listeners inside onLoad
            // does not disturb this loop.
            ArrayList<IOnLoadListener> listenersCopy = new ArrayList<IOnLoadListener>(listeners);
            currentListeners = listenersCopy;
        }

        final LoadStatus status = result.status;

        for (IOnLoadListener listener : currentListeners) {
            // The contains check on the live list skips a listener that an earlier listener
            // removed during this same pass.
            if ((null != listener) && listeners.contains(listener)) {
                listener.onLoad(result);
            }
        }

        // 下载请求是否完成（包括下载成功，下载失败，或取消下载）
        boolean isDownloadCompleted = ((status == LoadStatus.LoadStatus_Complete)
                || (status == LoadStatus.LoadStatus_Cancel) || (status == LoadStatus.LoadStatus_Error));
    }

    /**
     * 添加监听器
     * 
     * @param listener 添加要添加的监听器
     * */
    public void addListener(IOnLoadListener listener) {
        // Null and already-registered listeners are ignored, so one listener is notified at most
        // once per result.
        if ((null != listener) && (!listeners.contains(listener))) {
            listeners.add(listener);
        }
    }

    public void cancel() {
        // Only raises the flag; the running upload stops at its next check, between chunks or
        // between attempts.
        cancelled = true;
    }

    public boolean isLoading() {
        return loading;
    }

    public void removeListener(IOnLoadListener listener) {
        removeListener(listener, false);
    }

    /**
     * With cancelIfNoListener true, removing the last listener also cancels the upload in
     * progress; removing an unknown or null listener changes nothing.
     */
    public void removeListener(IOnLoadListener listener, boolean cancelIfNoListener) {
        if ((null != listener) && listeners.contains(listener)) {
            listeners.remove(listener);

            // 没有监听器了，取消
            if (cancelIfNoListener && (listeners.size() == 0)) {
                cancelled = true;
            }
        }
    }
    
    /**
     * Replaces the main-looper handler created in the constructor; results posted afterwards go to
     * the new handler, or nowhere if it is null.
     */
    public void setHandler(Handler handler) {
        this.handler = handler;
    }

    public String upload(BaseUploadParam params) {
        // Uploads with an empty listener list, so the current listeners are cleared.
        return upload(params, new ArrayList<IOnLoadListener>());
    }
    
    /**
     * 上传文件（同步接口）
     * 
     * @param params 文件上传参数（包括文件源路径，服务器地址，上传回调，用户参数等）
     * @param listener 上传回调监听器
     * @return 返回文件Id，失败返回null
     */
    public String upload(BaseUploadParam params, IOnLoadListener listener) {
        ArrayList<IOnLoadListener> listenerArrayList = new ArrayList<IOnLoadListener>();
        if (listener != null) {
            listenerArrayList.add(listener);
        }

        return upload(params, listenerArrayList);
    }

    /**
     * Runs the whole upload on the calling thread and returns the server's file id, or null on
     * error, cancel or exhausted retries. Every exit posts a result (Finish, Cancel or Error), and
     * Update results are posted as the percentage rises.
     */
    @SuppressWarnings("deprecation")
    @Override
    public String upload(BaseUploadParam params, ArrayList<IOnLoadListener> listenerArrayList) {
        // Clears any cancel left from a previous upload, so cancel() must be called after this
        // method starts to take effect.
        cancelled = false;
        loading = true;
        
        // One buffer is reused for every chunk; only the last chunk is copied into an array of
        // exact size.
        byte[] chunkBuffer = new byte[UploadUtil.UPLOAD_CONTENT_SIZE];

        // The listener list passed in replaces all listeners registered before this call.
        listeners.clear();
        if (listenerArrayList != null) {
            listeners.addAll(listenerArrayList);
        }
        
        {
            final BaseLoadResult loadResult = new BaseLoadResult();
            loadResult.status = LoadStatus.LoadStatus_Ready;
            // The Ready result is posted before any validation, so listeners see Ready even when
            // the upload fails at once.
            postResult(loadResult);
        }

        // 服务器地址
        String serverAddr = resolveServerAddr(params);
        // resolveServerAddr has already posted the error result; this branch only ends the call.
        if (serverAddr == null) {
            loading = false;
            return null;
        }
        
        // 源文件md5值
        final boolean usingFilePath = params.usingFilePath;
        // The same digest goes with every chunk as fileMD5.
        String md5String = computeMd5(params, usingFilePath);
        if (md5String == null) {
            loading = false;
            return null;
        }

        String userAgent = params.userAgent;
        // An empty or null userAgent in the params falls back to the UploadUtil default.
        if (StringUtils.isEmpty(userAgent)) {userAgent = UploadUtil.USER_AGENT_KMDG;}

        // 源文件chunk个数计算
        long file_size = 0;
        // The size decides the chunk count and is reported as the total in Update, Cancel and
        // Finish results.
        if (usingFilePath) {
            final File inFile = new File(params.filePath);
            file_size = inFile.length();
        } else {
            file_size = params.srcBytes.length;
        }
        
        int currentChunk = 0;
        // Chunk count derived from the size and UPLOAD_CONTENT_SIZE; a count of zero or less goes
        // to the fileSize error branch at the end.
        final int chunks = (int) UploadUtil.getChunks(file_size, UploadUtil.UPLOAD_CONTENT_SIZE);

        if (chunks > 0) {
            String fileId = null;
            String fileUrl = null;
            String fileExtName = params.suffixName;

            // 未指定文件后缀名时，从文件路径获取
            if (usingFilePath && (fileExtName == null)) {
                // The suffix is taken from the path only when none is given and the source is a
                // file; for a byte array it stays null unless suffixName is set.
                fileExtName = UploadUtil.getFileExtName(params.filePath);
            }
            
            int percentBak = 0;
            int maxRetryTimes = params.max_retry_times;
            // A max_retry_times of zero or less means two attempts; times counts attempts, not
            // single chunk requests.
            if (maxRetryTimes <= 0) { maxRetryTimes = 2; }
            int times = 0;          // 次数
            FileInputStream inputStream = null;
            
            BaseLoadResult result = null;
            // Each pass is one attempt. It restarts from currentChunk, so chunks already accepted
            // are not sent again, and it ends by return, by break on cancel, or by break when
            // attempts run out.
            while (true) {
                // Reached after a failed attempt that did not return, such as an exception or a
                // negative read; the generic error result is posted after the loop.
                if (times >= maxRetryTimes) {
                    result = BaseLoadResult.CreateErrorResult(params.url, params.filePath,
                            "\u52a0\u8f7d\u51fa\u9519", params.owner);
                    break;
                }

                // A cancel seen between attempts reports currentChunk * UPLOAD_CONTENT_SIZE bytes
                // as done.
                if (isCancelled()) {
                    result = BaseLoadResult.CreateCancelResult(params.url, params.filePath,
                            currentChunk * UploadUtil.UPLOAD_CONTENT_SIZE, file_size, null, params.owner);
                    break;
                }

                times++;
                
                try {
                    // 断点续传
                    if (usingFilePath) {
                        // A new stream is opened on each attempt and moved to the resume offset;
                        // for example, resuming at chunk 3 skips 3 * UPLOAD_CONTENT_SIZE bytes.
                        inputStream = new FileInputStream(params.filePath);
                        if (currentChunk > 0) {  // 注：服务器从0开始计算
                            inputStream.skip(currentChunk * UploadUtil.UPLOAD_CONTENT_SIZE);
                        }
                    }

                    // 上传，直到全部上传完，或取消.
                    while (currentChunk < chunks) {
                        // A cancel seen between chunks posts its own Cancel result and returns at
                        // once, without reaching the post after the outer loop.
                        if (isCancelled()) {
                            if (inputStream != null) {
                                inputStream.close();
                                inputStream = null;
                            }

                            final BaseLoadResult loadResult = BaseLoadResult.CreateCancelResult(params.url, params.filePath,
                                    currentChunk * UploadUtil.UPLOAD_CONTENT_SIZE, file_size, null, params.owner);
                            postResult(loadResult);

                            loading = false;
                            return null;
                        }

                        // For a file, the length is whatever read returns. For a byte array it is
                        // the full chunk size, except on the last chunk, where it is the
                        // remainder: with chunk size 100 and 250 bytes, last chunk 2 carries 250 -
                        // 200 = 50 bytes.
                        final boolean bLastChunk = (currentChunk == (chunks - 1));
                        final long chunksBytesLen = usingFilePath ? (inputStream.read(chunkBuffer))
                                    : ((bLastChunk ? (params.srcBytes.length - currentChunk * UploadUtil.UPLOAD_CONTENT_SIZE)
                                            : UploadUtil.UPLOAD_CONTENT_SIZE));

                        // For a byte array the chunk is copied out of srcBytes at offset
                        // currentChunk * UPLOAD_CONTENT_SIZE.
                        if (!usingFilePath) {
                            System.arraycopy(params.srcBytes, currentChunk * UploadUtil.UPLOAD_CONTENT_SIZE, chunkBuffer, 0, ((int) chunksBytesLen));
                        }

                        // A negative read means end of stream; the break ends this attempt and the
                        // outer loop starts a new one.
                        if (chunksBytesLen < 0) {
                            break;
                        }
                        
                        HttpResponse httpResponse = null;
                        {
                            final UploadUtil.HttpUloadRequestParam httpUploadRequestParam = new UploadUtil.HttpUloadRequestParam();
                            httpUploadRequestParam.serverAddr = serverAddr;
                            // Non-last chunks send the whole shared buffer; the last chunk's data
                            // is replaced below.
                            httpUploadRequestParam.data = chunkBuffer;
                            httpUploadRequestParam.arg = fileExtName;
                            httpUploadRequestParam.chunk = currentChunk;
                            httpUploadRequestParam.chunks = chunks;
                            httpUploadRequestParam.userAgent = userAgent;
                            httpUploadRequestParam.fileMD5 = md5String;
                            httpUploadRequestParam.isFirst = false;
                            if (!StringUtils.isEmpty(params.fileType)) {
                                httpUploadRequestParam.fileType = params.fileType;
                            }
                            
                            // 最后一片，chunkBytesLen可能小于分片大小
                            if (bLastChunk) {
                                // 丢弃多余的Buffer
                                byte[] tbuffer = new byte[(int) chunksBytesLen];
                                // The last chunk is trimmed to its real length so that stale bytes
                                // from earlier chunks in the shared buffer are not sent.
                                System.arraycopy(chunkBuffer, 0, tbuffer, 0, ((int) chunksBytesLen));
                                
                                httpUploadRequestParam.data = tbuffer;
                                // With a single chunk, chunk 0 is also the last one, so it is
                                // trimmed, marked isFirst, and keeps the suffix.
                                if (currentChunk == 0) {
                                    httpUploadRequestParam.isFirst = true;
                                } else {
                                    // 除了第一片，丢弃文件后缀名
                                    httpUploadRequestParam.arg = null;
                                }
                            } else {
                                // The suffix travels only with chunk 0; every later chunk sends
                                // arg as null.
                                if (currentChunk == 0) {
                                    httpUploadRequestParam.isFirst = true;
                                } else {
                                    // 除了第一片，丢弃文件后缀名
                                    httpUploadRequestParam.arg = null;
                                }
                            }

                            // httpPost request
                            httpResponse = UploadUtil.HttpPostRequest(httpUploadRequestParam);
                        }

                        // response statics
                        final UploadUtil.HttpUploadResponseResult httpUploadResponseResult = new UploadUtil.HttpUploadResponseResult();
                        // A response counts as accepted only if it parses and carries one of four
                        // codes: block OK, file OK, default, or already uploaded. Anything else,
                        // including a parse failure, takes the error branch.
                        if (UploadUtil.ParseHttpResponse(httpResponse, httpUploadResponseResult) && ((httpUploadResponseResult.mErrorCode == UploadUtil.ERROR_CODE_BLOCK_OK) || (httpUploadResponseResult.mErrorCode == UploadUtil.ERROR_CODE_FILE_OK) || (httpUploadResponseResult.mErrorCode == UploadUtil.ERRORCODE_DEFAULT) || (httpUploadResponseResult.mErrorCode == UploadUtil.ERROR_CODE_BEEN_UPLOADED))) {
                            // Both file-level codes carry the id and url, but only
                            // already-uploaded ends the upload here; file OK waits for the
                            // last-chunk check.
                            if ((httpUploadResponseResult.mErrorCode == UploadUtil.ERROR_CODE_BEEN_UPLOADED) || (httpUploadResponseResult.mErrorCode == UploadUtil.ERROR_CODE_FILE_OK)) {
                                fileId = httpUploadResponseResult.mFileId;
                                fileUrl = httpUploadResponseResult.mFileUrl;
                                // The server already holds a file with this MD5, so the upload
                                // finishes at this chunk, even if chunks remain, and posts a
                                // Finish with the full size.
                                if (httpUploadResponseResult.mErrorCode == UploadUtil.ERROR_CODE_BEEN_UPLOADED) {
                                    Logger.E(TAG, "uploaded, COMPLETE,id=" + fileId + ",url=" + fileUrl);

                                    if (inputStream != null) {
                                        inputStream.close();
                                        inputStream = null;
                                    }

                                    final BaseLoadResult loadResult = BaseLoadResult.CreateFinishResult(fileUrl, params.filePath, file_size, file_size, fileId, params.owner);
                                    postResult(loadResult);
                                    
                                    loading = false;
                                    return fileId;
                                }
                            }

                            // After the last chunk is accepted the upload ends with Finish; fileId
                            // is null unless a file-level code was seen.
                            if (bLastChunk) {// right now is last ,read exit
                                if (inputStream != null) {
                                    inputStream.close();
                                    inputStream = null;
                                }

                                final BaseLoadResult loadResult = BaseLoadResult.CreateFinishResult(fileUrl, params.filePath, file_size, file_size, fileId, params.owner);
                                postResult(loadResult);

                                loading = false;
                                return fileId;
                            }

                            currentChunk++;

                            // Integer percentage of chunks sent: with 3 chunks, after the first it
                            // is 100 * 1 / 3 = 33, after the second 66.
                            int percent = 100 * currentChunk;
                            percent /= chunks;
                        
                            // Progress
                            if (percent > percentBak) {
                                percentBak = percent;
                                final BaseLoadResult loadResult = BaseLoadResult.CreateUpdateResult(params.url, params.filePath, currentChunk * UploadUtil.UPLOAD_CONTENT_SIZE, file_size, null, params.owner);
                                postResult(loadResult);
                            }
                        } else {
                            Logger.i(TAG, "request error!");
                            if (inputStream != null) {
                                inputStream.close();
                                inputStream = null;
                            }
                            // 服务器返回需要续传的分片
                            if (httpUploadResponseResult.mErrorCode == UploadUtil.ERROR_CODE_CUR_CHUNK_ERROR) {
                                // The server names the chunk it expects next; the next attempt
                                // reopens the file and skips to it. A negative value keeps the
                                // current position.
                                int chunk = httpUploadResponseResult.mChunk;
                                if (chunk >= 0) {
                                    Logger.i(TAG, "chunk:" + chunk);
                                    currentChunk = chunk;
                                }
                            }
                            
                            // When this was the final attempt, the server's message goes into the
                            // error result and the call ends here.
                            if (times >= maxRetryTimes) {
                                final BaseLoadResult loadResult = BaseLoadResult.CreateErrorResult(params.url, params.filePath, httpUploadResponseResult.mMessage, params.owner);
                                postResult(loadResult);
                                
                                loading = false;
                                return null;
                            }
                            // Leaves the chunk loop; the outer loop starts the next attempt from
                            // currentChunk.
                            break;
                        }
                    }
                } catch (Exception e) {
                    // An exception, from I/O or from the request, is counted as a spent attempt;
                    // currentChunk is kept, so the next attempt resumes at the chunk that failed.
                    e.printStackTrace();
                }

                // Closes a stream left open by an exception or by a break, before the next attempt
                // reopens it.
                if (inputStream != null) {
                    try {
                        inputStream.close();
                        inputStream = null;
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
            
            // result was set by one of the two breaks above, either attempts exhausted or
            // cancelled.
            postResult(result);
            loading = false;
            return null;
        } else {
            // No chunks to send; this error is posted after Ready like every other early failure.
            Logger.i(TAG, "fileSize error!!!");
            postResult(BaseLoadResult.CreateErrorResult(params.url, params.filePath, "fileSize error!!!", params.owner));
            
            loading = false;
            return null;
        }
    }

    /**
     * 上传文件（同步接口）
     * 
     * @param srcFileName 文件源路径（绝对路径）
     * @param fileExtName 文件后缀名（比如aac）
     * @return 返回文件Id，失败返回null
     */
    @Override
    public String uploadSync(final String srcFileName, final String fileExtName) {
        // File variant with the same chunk protocol as upload, but it uses the default server
        // address and user agent, makes two attempts, and posts no results; only the returned id
        // tells success from failure.
        cancelled = false;
        loading = true;
        
        byte[] chunkBuffer = new byte[UploadUtil.UPLOAD_CONTENT_SIZE];
        
        // 服务器地址
        String serverAddr = UploadUtil.getServerAddr();
        // Unlike upload, a missing server address posts nothing and simply returns null.
        if (serverAddr == null) {
            loading = false;
            return null;
        }
        
        // Checked after the server address, so an empty path with no address also returns null.
        if (StringUtils.isEmpty(srcFileName)) {
            Logger.i(TAG, "data src is null !!!");
            loading = false;
            return null;
        }
        // 源文件md5值
        String md5String = MD5Util.getMD5WithFilePath(srcFileName);
        // Only null is tested here; an empty digest is still sent.
        if (md5String == null) {
            loading = false;
            return null;
        }
        
        // This variant always sends the default user agent.
        String userAgent = UploadUtil.USER_AGENT_KMDG;

        // 源文件chunk个数计算
        final File inFile = new File(srcFileName);
        long file_size = inFile.length();
        
        // Zero or fewer chunks return null.
        final int chunks = (int) UploadUtil.getChunks(file_size, UploadUtil.UPLOAD_CONTENT_SIZE);

        if (chunks > 0) {
            String fileExtTmp = fileExtName;
            String fileId = null;

            // 未指定文件后缀名时，从文件路径获取
            if (StringUtils.isEmpty(fileExtTmp)) {
                // Here an empty suffix, not only a null one, is replaced by the one taken from the
                // path.
                fileExtTmp = UploadUtil.getFileExtName(srcFileName);
            }

            int currentChunk = 0;
            int times = 0; // 次数
            FileInputStream inputStream = null;
            // Fixed at two attempts; the inner error branch breaks only while times is below 2, so
            // the second failure returns null.
            while (times < 2) {
                if (isCancelled()) {
                    break;
                }

                times++;

                try {
                    // 断点续传
                    inputStream = new FileInputStream(srcFileName);
                    // Resumes at the chunk the server named or at the one that failed, as in
                    // upload.
                    if (currentChunk > 0) { // 注：服务器从0开始计算
                        inputStream.skip(currentChunk * UploadUtil.UPLOAD_CONTENT_SIZE);
                    }

                    // 上传，直到全部上传完，或取消.
                    while (currentChunk < chunks) {
                        // Cancelling closes the stream and leaves the chunk loop; the outer loop
                        // then sees the flag and the method returns null.
                        if (isCancelled()) {
                            if (inputStream != null) {
                                inputStream.close();
                                inputStream = null;
                            }

                            break;
                        }

                        final boolean bLastChunk = (currentChunk == (chunks - 1));
                        // The read length is used only to trim the last chunk; earlier chunks send
                        // the full buffer.
                        final long chunksBytesLen = inputStream.read(chunkBuffer);
                        if (chunksBytesLen < 0) {
                            break;
                        }

                        HttpResponse httpResponse = null;
                        {
                            final UploadUtil.HttpUloadRequestParam httpUploadRequestParam = new UploadUtil.HttpUloadRequestParam();
                            httpUploadRequestParam.serverAddr = serverAddr;
                            httpUploadRequestParam.data = chunkBuffer;
                            httpUploadRequestParam.arg = fileExtTmp;
                            httpUploadRequestParam.chunk = currentChunk;
                            httpUploadRequestParam.chunks = chunks;
                            httpUploadRequestParam.userAgent = userAgent;
                            httpUploadRequestParam.fileMD5 = md5String;
                            httpUploadRequestParam.isFirst = false;

                            // 最后一片，chunkBytesLen可能小于分片大小
                            if (bLastChunk) {
                                // 丢弃多余的Buffer
                                int llength = (int) chunksBytesLen;
                                byte[] tbuffer = new byte[llength];
                                System.arraycopy(chunkBuffer, 0, tbuffer, 0, llength);
                                httpUploadRequestParam.data = tbuffer;
                                if (currentChunk == 0) {
                                    httpUploadRequestParam.isFirst = true;
                                } else {
                                    // 除了第一片，丢弃文件后缀名
                                    httpUploadRequestParam.arg = null;
                                }
                            } else {
                                if (currentChunk == 0) {
                                    httpUploadRequestParam.isFirst = true;
                                } else {
                                    // 除了第一片，丢弃文件后缀名
                                    httpUploadRequestParam.arg = null;
                                }
                            }

                            // httpPost request
                            httpResponse = UploadUtil.HttpPostRequest(httpUploadRequestParam);
                        }

                        // response statics
                        final UploadUtil.HttpUploadResponseResult httpUploadResponseResult = new UploadUtil.HttpUploadResponseResult();
                        // Accepts the same four codes as upload; any other code, or a response
                        // that fails to parse, takes the retry path.
                        if (UploadUtil.ParseHttpResponse(httpResponse,
                                        httpUploadResponseResult)
                                && ((httpUploadResponseResult.mErrorCode == UploadUtil.ERROR_CODE_BLOCK_OK)
                                        || (httpUploadResponseResult.mErrorCode == UploadUtil.ERROR_CODE_FILE_OK)
                                        || (httpUploadResponseResult.mErrorCode == UploadUtil.ERRORCODE_DEFAULT) || (httpUploadResponseResult.mErrorCode == UploadUtil.ERROR_CODE_BEEN_UPLOADED))) {
                            if ((httpUploadResponseResult.mErrorCode == UploadUtil.ERROR_CODE_BEEN_UPLOADED)
                                    || (httpUploadResponseResult.mErrorCode == UploadUtil.ERROR_CODE_FILE_OK)) {
                                fileId = httpUploadResponseResult.mFileId;
                                // Already-uploaded returns the server's id at once, even before
                                // the last chunk.
                                if (httpUploadResponseResult.mErrorCode == UploadUtil.ERROR_CODE_BEEN_UPLOADED) {
                                    Logger.E(TAG, "uploaded, COMPLETE");
                                    inputStream.close();
                                    loading = false;
                                    return fileId;
                                }
                            }

                            // After the last chunk this returns fileId, which is null unless a
                            // file-level code was received.
                            if (bLastChunk) {// right now is last ,read exit
                                inputStream.close();
                                loading = false;
                                return fileId;
                            }

                            currentChunk++;
                        } else {
                            Logger.i(TAG, "request error!");
                            inputStream.close();
                            // 服务器返回需要续传的分片
                            if (httpUploadResponseResult.mErrorCode == UploadUtil.ERROR_CODE_CUR_CHUNK_ERROR) {
                                int chunk = httpUploadResponseResult.mChunk;
                                if (chunk >= 0) {
                                    Logger.i(TAG, "chunk:" + chunk);
                                    currentChunk = chunk;
                                }
                            }
                            // On the first failed attempt the stream is already closed, and the
                            // break lets the outer loop reopen it at the resumed chunk.
                            if (times < 2) {
                                break;
                            }

                            loading = false;
                            return null;
                        }

                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                if (inputStream != null) {
                    try {
                        inputStream.close();
                        inputStream = null;
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
            
            // Reached when the attempts ran out through exceptions or end of stream, or after a
            // cancel.
            loading = false;
            return null;
        } else {
            Logger.i(TAG, "fileSize error!!!");
            loading = false;
            return null;
        }
    }

    /**
     * 根据源文件二进制流同步获取文件Id
     * 
     * @param srcBytes 文件源文件（二进制）
     * @param fileExtName 文件后缀名（比如aac）
     * @return 返回文件Id，失败返回null
     */
    @Override
    public String uploadSync(byte[] srcBytes, String fileExtName) {
        // Byte-array variant that copies chunks from srcBytes instead of reading a stream; it
        // computes the MD5 before resolving the server address, makes two attempts, and posts no
        // results.
        cancelled = false;
        loading = true;
        
        byte[] chunkBuffer = new byte[UploadUtil.UPLOAD_CONTENT_SIZE];
        // A null array is rejected before hashing, so MD5Util never receives null from this path.
        if (srcBytes == null) {
            Logger.i(TAG, "data src is null !!!");
            loading = false;
            return null;
        }
        
        // 源文件md5值
        final String md5String = MD5Util.getMD5String(srcBytes);
        // Only null is tested; an empty digest is still used.
        if (md5String == null) {
            loading = false;
            return null;
        }

        // 服务器地址
        String serverAddr = UploadUtil.getServerAddr();
        // The server address is resolved after the MD5, the reverse of the file variant.
        if (serverAddr == null) {
            loading = false;
            return null;
        }

        String userAgent = UploadUtil.USER_AGENT_KMDG;

        // 源文件chunk个数计算
        final int chunks = (int) UploadUtil
                .getChunks(srcBytes.length, UploadUtil.UPLOAD_CONTENT_SIZE);
        if (chunks > 0) {
            String fileId = null;

            int currentChunk = 0;
            int times = 0; // 次数
            // Two attempts at most; each resumes at currentChunk without reopening anything, since
            // the data is in memory.
            while (times < 2) {
                if (isCancelled()) {
                    break;
                }

                times++;

                try {
                    // 上传，直到全部上传完，或取消.
                    while (currentChunk < chunks) {
                        // A cancel leaves the chunk loop, and the outer loop's check then ends the
                        // method with null.
                        if (isCancelled()) {
                            break;
                        }

                        final boolean bLastChunk = (currentChunk == (chunks - 1));
                        // The last chunk carries the remainder of the array; every other chunk
                        // carries a full UPLOAD_CONTENT_SIZE bytes.
                        final long chunksBytesLen = bLastChunk ? (srcBytes.length - currentChunk
                                * UploadUtil.UPLOAD_CONTENT_SIZE) : UploadUtil.UPLOAD_CONTENT_SIZE;
                        // Copies from offset currentChunk * UPLOAD_CONTENT_SIZE into the start of
                        // the shared buffer.
                        System.arraycopy(srcBytes, currentChunk
                                * UploadUtil.UPLOAD_CONTENT_SIZE, chunkBuffer, 0,
                                (int) chunksBytesLen);

                        if (chunksBytesLen < 0) {
                            continue;
                        }

                        HttpResponse httpResponse = null;
                        {
                            final UploadUtil.HttpUloadRequestParam httpUploadRequestParam = new UploadUtil.HttpUloadRequestParam();
                            httpUploadRequestParam.serverAddr = serverAddr;
                            httpUploadRequestParam.data = chunkBuffer;
                            httpUploadRequestParam.arg = fileExtName;
                            httpUploadRequestParam.chunk = currentChunk;
                            httpUploadRequestParam.chunks = chunks;
                            httpUploadRequestParam.userAgent = userAgent;
                            httpUploadRequestParam.fileMD5 = md5String;
                            httpUploadRequestParam.isFirst = false;

                            // 最后一片，chunkBytesLen可能小于分片大小
                            if (bLastChunk) {
                                // 丢弃多余的Buffer
                                int llength = (int) chunksBytesLen;
                                byte[] tbuffer = new byte[llength];
                                System.arraycopy(chunkBuffer, 0, tbuffer, 0, llength);
                                httpUploadRequestParam.data = tbuffer;
                                if (currentChunk == 0) {
                                    httpUploadRequestParam.isFirst = true;
                                } else {
                                    // 除了第一片，丢弃文件后缀名
                                    httpUploadRequestParam.arg = null;
                                }
                            } else {
                                if (currentChunk == 0) {
                                    httpUploadRequestParam.isFirst = true;
                                } else {
                                    // 除了第一片，丢弃文件后缀名
                                    httpUploadRequestParam.arg = null;
                                }
                            }

                            // httpPost request
                            httpResponse = UploadUtil.HttpPostRequest(httpUploadRequestParam);
                        }

                        // response statics
                        final UploadUtil.HttpUploadResponseResult httpUploadResponseResult = new UploadUtil.HttpUploadResponseResult();
                        // Same accepted codes as the other two methods; a failed parse or any
                        // other code goes to the retry branch.
                        if (UploadUtil.ParseHttpResponse(httpResponse,
                                        httpUploadResponseResult)
                                && ((httpUploadResponseResult.mErrorCode == UploadUtil.ERROR_CODE_BLOCK_OK)
                                        || (httpUploadResponseResult.mErrorCode == UploadUtil.ERROR_CODE_FILE_OK)
                                        || (httpUploadResponseResult.mErrorCode == UploadUtil.ERRORCODE_DEFAULT) || (httpUploadResponseResult.mErrorCode == UploadUtil.ERROR_CODE_BEEN_UPLOADED))) {
                            // A file-level code stores the id; already-uploaded also ends the call
                            // at once.
                            if ((httpUploadResponseResult.mErrorCode == UploadUtil.ERROR_CODE_BEEN_UPLOADED)
                                    || (httpUploadResponseResult.mErrorCode == UploadUtil.ERROR_CODE_FILE_OK)) {
                                fileId = httpUploadResponseResult.mFileId;
                                if (httpUploadResponseResult.mErrorCode == UploadUtil.ERROR_CODE_BEEN_UPLOADED) {
                                    Logger.E(TAG, "uploaded, COMPLETE");
                                    loading = false;
                                    return fileId;
                                }
                            }

                            // The last accepted chunk ends the upload and returns whatever id has
                            // been received, possibly null.
                            if (bLastChunk) {// right now is last ,read exit
                                loading = false;
                                return fileId;
                            }

                            currentChunk++;
                        } else {
                            Logger.i(TAG, "request error!");
                            // 服务器返回需要续传的分片
                            if (httpUploadResponseResult.mErrorCode == UploadUtil.ERROR_CODE_CUR_CHUNK_ERROR) {
                                int chunk = httpUploadResponseResult.mChunk;
                                if (chunk >= 0) {
                                    Logger.i(TAG, "chunk:" + chunk);
                                    currentChunk = chunk;
                                }
                            }
                            // The first failure retries from the chunk the server named or from
                            // the failed one; the second failure returns null.
                            if (times < 2) {
                                break;
                            }

                            loading = false;
                            return null;
                        }

                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            // Reached after a cancel or when the attempts ran out through exceptions; no id is
            // returned.
            loading = false;
            return null;
        } else {
            Logger.i(TAG, "fileSize error!!!");
            loading = false;
            return null;
        }
    }
}
