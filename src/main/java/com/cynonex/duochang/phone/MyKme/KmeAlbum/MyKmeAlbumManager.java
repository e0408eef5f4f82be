/*
 * Queues album photo uploads and runs them one at a time through a single shared instance. A
 * caller registers a DynamicItem with addUploadStatusListener, which queues it by file path or
 * swaps its listener, then calls startNextUpload to begin the entry at index 0.
 * AsyncTaskCompatInner starts MyKmeAlbumPhotoUploadOperation for that entry; its finish callback
 * updates the item, reports a status, removes the entry, clears mUploadTask and starts the next
 * one. mUploadTask is the shared guard that keeps a second upload from starting, and listeners
 * receive either a 0–100 percentage or one of the STATUS_ codes.
 */
package com.cynonex.duochang.phone.MyKme.KmeAlbum;

import android.text.TextUtils;

import com.cynonex.Common.Operation.MyKmeAlbumOperation.MyKmeAlbumPhotoUploadOperation;
import com.cynonex.Common.model.DynamicItem;
import com.cynonex.Common.utils.EvAppState;
import com.cynonex.EvSDK.common.os.AsyncTaskCompat;
import com.cynonex.EvSDK.operation.pri.EvSDKFileUploadDC;
import com.cynonex.EvUtils.EvSDKRequest.OperationEvent;
import com.cynonex.EvUtils.EvSDKRequest.OperationListener;
import com.cynonex.EvUtils.EvSDKRequest.OperationObserver;
import com.cynonex.EvUtils.EvSDKRequest.OperationResult.ResultType;
import com.cynonex.EvUtils.Logger;

import java.util.ArrayList;
import java.util.List;

public class MyKmeAlbumManager {

    private static final String TAG = "MyKmeAlbumManager";
    /**
     * The status codes lie outside 0–100 so they can share the progress argument with percentages;
     * ProcessImageView draws no overlay at 101 and above, so STATUS_COMPLETE hides it.
     */
    public static final int STATUS_WAITING = -1;
    public static final int STATUS_COMPLETE = 101;
    public static final int STATUS_UPLOAD_FAILED = -2;

    private static MyKmeAlbumManager instance = null;
    /**
     * Queue in upload order, with entries matched by item.filePath; the code treats index 0 as the
     * entry being uploaded or about to start.
     */
    private List<UploadData> mUploadDatas = null;
    /**
     * Non-null while an upload is in flight. startNextUpload returns early while it is set, and
     * the finish callback and removeUploadData clear it.
     */
    private AsyncTaskCompat<Object, Object, Boolean> mUploadTask = null;

    private MyKmeAlbumManager() {
        mUploadDatas = new ArrayList<>();
    }

    public static MyKmeAlbumManager getInstance() {
        if (instance == null) {
            instance = new MyKmeAlbumManager();
        }
        return instance;
    }

    public interface UploadStatusListener {
        /**
         * 上传状态回调
         *
         * @param filePath 文件全路径
         * @param progress 上传进度：[-2, 0, 100]
         *                 STATUS_UPLOAD_FAILED 表示上传失败
         *                 STATUS_WAITING 表示等待状态
         */
        void onProgress(String filePath, int progress);
    }

    public static class UploadData {
        public DynamicItem item = null;
        public UploadStatusListener listener = null;
    }

    /**
     * Linear search that returns the first entry with an equal path, or null. TextUtils.equals
     * also matches two null paths.
     */
    private UploadData findUploadData(DynamicItem item) {
        for (UploadData data : mUploadDatas) {
            if (TextUtils.equals(data.item.filePath, item.filePath)) {
                return data;
            }
        }
        return null;
    }

    /**
     * 添加上传数据监听 ，数据更新会以 UploadData 的 StatusListener返回状态
     */
    public void addUploadStatusListener(DynamicItem item, UploadStatusListener listener) {
        Logger.info(TAG, "addUploadStatusListener -- " + item.filePath);
        // Re-adding a path already queued keeps the entry's place and item and only replaces its
        // listener, so the path is not queued twice. Nothing here starts an upload;
        // startNextUpload must be called.
        UploadData data = findUploadData(item);
        if (data == null) {
            Logger.info(TAG, "data is null");
            data = new UploadData();
            data.item = item;
            data.listener = listener;
            mUploadDatas.add(data);
        } else {
            Logger.info(TAG, "data is no null");
            data.listener = listener;
        }
        // Each registration reports STATUS_WAITING at once, even for an entry that is already
        // uploading; the next progress callback overwrites it.
        if (listener != null) {
            listener.onProgress(item.filePath, STATUS_WAITING);
        }
    }

    public void removeUploadData(DynamicItem item) {
        UploadData data = findUploadData(item);
        if (data == null) {
            return;
        }
        // Index 0 is the entry being uploaded. Its listener is dropped so no further progress
        // reaches the caller, and the running task and its upload are cancelled so
        // startNextUpload can launch the new head.
        if (mUploadDatas.indexOf(data) == 0) {
            data.listener = null;
            if (mUploadTask != null) {
                mUploadTask.cancel(true);
                mUploadTask = null;
                MyKmeAlbumPhotoUploadOperation.getInstance().stop(data);
            }
        }
        mUploadDatas.remove(data);
        Logger.debug(TAG, "mUploadDatas size = " + mUploadDatas.size());
        // Also runs when a waiting entry is removed. It returns early while an upload is still
        // running.
        startNextUpload();
    }

    /**
     * Returns the live queue, not a copy, so any change a caller makes alters what gets uploaded.
     */
    public List<UploadData> getUploadDatas() {
        return mUploadDatas;
    }
    /**
     * Entries stay queued and uploads keep running; only the callbacks stop, because every report
     * checks for a null listener.
     */
    public void clearAllListeners() {
        for (int i = 0; i < mUploadDatas.size(); i++) {
            mUploadDatas.get(i).listener = null;
        }
    }

    /**
     * Only the first entry with a matching path loses its listener.
     */
    public void clearListener(DynamicItem item) {
        for (int i = 0; i < mUploadDatas.size(); i++) {
            if (TextUtils.equals(mUploadDatas.get(i).item.filePath, item.filePath)) {
                mUploadDatas.get(i).listener = null;
                break;
            }
        }
    }

    /**
     * A new task starts only when there is none; the finish callback clears the current one.
     */
    public void startNextUpload() {
        if (mUploadTask != null) {
            return;
        }
        if (mUploadDatas.size() <= 0) {
            return;
        }
        // The head reports STATUS_WAITING before its task starts, covering the gap until the first
        // progress update.
        UploadData data = mUploadDatas.get(0);
        if (data.listener != null) {
            data.listener.onProgress(data.item.filePath, STATUS_WAITING);
        }
        if (data != null) {
            mUploadTask = new AsyncTaskCompatInner(data);
            mUploadTask.executeParallely();
        }
    }

    /**
     * doInBackground only starts the operation and returns null, so the task ends almost at once.
     * mUploadTask stays set until the operation's finish callback clears it.
     */
    private class AsyncTaskCompatInner extends AsyncTaskCompat<Object, Object, Boolean> {

        private UploadData uploadData = null;

        public AsyncTaskCompatInner(UploadData data) {
            uploadData = data;
        }

        @Override
        protected Boolean doInBackground(Object... params) {

            MyKmeAlbumPhotoUploadOperation.MyKmeAlbumPhotoUploadOperationParam param = new MyKmeAlbumPhotoUploadOperation.MyKmeAlbumPhotoUploadOperationParam();
            param.userId = EvAppState.getInstance().getProfile().getUserId();
            param.filePath = uploadData.item.filePath;
            param.progressListener = progressListener;
            OperationObserver observer = new OperationObserver();
            // The same UploadData object is passed to stop() in removeUploadData when this upload
            // is cancelled.
            observer.setOwner(uploadData);
            observer.onFinishListener = new OperationListener() {
                @Override
                public void onEvent(OperationEvent arg1) {
                    MyKmeAlbumPhotoUploadOperation.MyKmeAlbumPhotoUploadOperationResult result = (MyKmeAlbumPhotoUploadOperation.MyKmeAlbumPhotoUploadOperationResult) arg1.result;
                    // Once removeUploadData has cancelled this task, mUploadTask no longer points
                    // at it. The late result is then ignored, so the queue is not removed from or
                    // advanced twice.
                    if (mUploadTask != AsyncTaskCompatInner.this) {
                        return;
                    }
                    // Success needs all three: a Success result, at least one item, and a first
                    // item marked isOk. Anything else counts as a failure.
                    if (result.resultType == ResultType.Success && result.items.size() > 0
                            && result.items.get(0).isOk) {
                        // The path is saved before item.filePath is nulled, so the listener still
                        // gets the path it registered with. After this, findUploadData can no
                        // longer match this item by path.
                        String filePath = uploadData.item.filePath;
                        uploadData.item.filePath = null;
                        uploadData.item.uploadStatus = DynamicItem.UploadStatus.Upload_Success;
                        uploadData.item.picId = result.items.get(0).picId;
                        uploadData.item.picUrl = result.items.get(0).picUrl;
                        uploadData.item.thumbnailUrl = result.items.get(0).thumbnailUrl;
                        if (uploadData.listener != null) {
                            uploadData.listener.onProgress(filePath, STATUS_COMPLETE);
                        }
                    } else {
                        // A failed entry is also removed from the queue below; it is not retried.
                        uploadData.item.uploadStatus = DynamicItem.UploadStatus.Upload_Fail;
                        if (uploadData.listener != null) {
                            uploadData.listener.onProgress(uploadData.item.filePath, STATUS_UPLOAD_FAILED);
                        }
                        Logger.debug(TAG, "upload fail - " + uploadData.item.filePath);
                    }
                    mUploadDatas.remove(uploadData);
                    Logger.debug(TAG, "mUploadDatas size = " + mUploadDatas.size());
                    // Must be cleared before startNextUpload, or its guard would return early and
                    // the queue would stall.
                    mUploadTask = null;
                    startNextUpload();
                }
            };
            MyKmeAlbumPhotoUploadOperation.getInstance().start(param, observer);
            return null;
        }

        /**
         * The float progress is truncated to int, for example 45.9 is reported as 45.
         */
        public EvSDKFileUploadDC.OnProgressUpdateListener progressListener = new EvSDKFileUploadDC.OnProgressUpdateListener() {

            @Override
            public void onProgressUpdate(OperationEvent e, float progress) {
                if (uploadData.listener != null) {
                    Logger.debug(TAG, "progress = " + progress);
                    uploadData.listener.onProgress(uploadData.item.filePath, (int) progress);
                }
            }
        };
    }
}
