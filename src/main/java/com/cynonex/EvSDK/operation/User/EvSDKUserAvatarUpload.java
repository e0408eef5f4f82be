/*
 * Uploads a user's avatar as a chain of three sub-operations. EvFileServerGetter returns a file
 * server URL, EvSDKFileUploadDC uploads the bitmap as JPEG and returns a file id, and
 * EvFileIdUploadDC links that file id to the user. Each sub-request carries the outer
 * OperationEvent in its extras, so its finish listener can either start the next step or end the
 * outer task with that step's failure. Three maps hold the sub-task id for the step in flight, so
 * onStop can cancel it. On success the cached user info, detail info and SNS info are cleared.
 */
package com.cynonex.EvSDK.operation.User;

import android.graphics.Bitmap;

import com.cynonex.Common.utils.StringUtils;
import com.cynonex.EvSDK.operation.User.SNS.EvSDKUserSNSInfoGetter;
import com.cynonex.EvSDK.operation.common.EvSDKOperation;
import com.cynonex.EvSDK.operation.common.EvSDKOperationParam;
import com.cynonex.EvSDK.operation.common.EvSDKOperationResult;
import com.cynonex.EvSDK.operation.pri.EvFileIdUploadDC;
import com.cynonex.EvSDK.operation.pri.EvFileServerGetter;
import com.cynonex.EvSDK.operation.pri.EvSDKFileUploadDC;
import com.cynonex.EvUtils.EvSDKRequest.OperationEvent;
import com.cynonex.EvUtils.EvSDKRequest.OperationListener;
import com.cynonex.EvUtils.EvSDKRequest.OperationObserver;
import com.cynonex.EvUtils.EvSDKRequest.OperationRequest;
import com.cynonex.EvUtils.EvSDKRequest.OperationResult.ResultType;

import java.io.ByteArrayOutputStream;
import java.util.HashMap;
import java.util.Map;

/**
 * 用户头像上传
 * 
 */
public class EvSDKUserAvatarUpload extends EvSDKOperation
{
    /**
     * 操作参数
     * 
     */
    public static class EvSDKUserAvatarUploadParam extends EvSDKOperationParam
    {
        /**
         * Sent to the server getter and the file-id step. It also selects which user's cached info
         * is cleared on success.
         */
        public String userId;

        /**
         * 用户头像
         */
        public Bitmap userAvatar;
    }

    /**
     * 操作结果
     * 
     */
    public static class EvSDKUserAvatarUploadResult extends EvSDKOperationResult
    {

    }

    /**
     * Private, so the only instance comes from getInstance.
     */
    private EvSDKUserAvatarUpload()
    {

    }

    private static EvSDKUserAvatarUpload mInstance = null;

    /**
     * Each map pairs an outer taskId with a sub-task id. An entry is added after its step starts
     * and removed when that step finishes or the outer task is canceled. One map exists per stage.
     */
    final Map<Long, Long> mIdsMap_GetServerUrl = new HashMap<Long, Long>();
    final Map<Long, Long> mIdsMap_UploadData = new HashMap<Long, Long>();
    final Map<Long, Long> mIdsMap_UploadFileId = new HashMap<Long, Long>();

    public static EvSDKUserAvatarUpload getInstance()
    {
        if (mInstance == null)
        {
            mInstance = new EvSDKUserAvatarUpload();
        }

        return mInstance;
    }

    /**
     * Key under which the outer OperationEvent rides in each sub-request's extras.
     */
    private static final String OPERATION_DATA = "operationdata";

    /**
     * Key that carries the file server URL from the upload step into the file-id step.
     */
    private static final String SERVER_URL = "serverurl";

    private void getServerAddr(OperationEvent event)
    {
        EvFileServerGetter.EvFileServerGetterParam param = new EvFileServerGetter.EvFileServerGetterParam();
        param.userId = ((EvSDKUserAvatarUploadParam) event.param).userId;

        OperationObserver observer = new OperationObserver();
        observer.onFinishListener = new OperationListener() {

            @Override
            public void onEvent(OperationEvent event)
            {
                // The listener's own event belongs to the sub-operation. The outer event is read
                // back from extras to get the outer taskId.
                OperationEvent originEvent = (OperationEvent) event.extras.get(OPERATION_DATA);
                mIdsMap_GetServerUrl.remove(originEvent.taskId);

                EvFileServerGetter.EvFileServerGetterResult result = (EvFileServerGetter.EvFileServerGetterResult) event.result;

                // A null or empty URL ends the outer task as Failed without attempting any upload.
                if (StringUtils.isEmpty(result.serverUrl))
                {
                    EvSDKUserAvatarUploadResult finishResult = (EvSDKUserAvatarUploadResult) createResult();
                    finishResult.resultType = ResultType.Failed;
                    notifyFinish(originEvent.taskId, finishResult);
                    return;
                }

                uploadAvatar(originEvent, result.serverUrl);
            }
        };

        OperationRequest request = new OperationRequest();
        request.param = param;
        request.observer = observer;

        request.extras.put(OPERATION_DATA, event);

        long taskId = EvFileServerGetter.getInstance().start(request);

        // Recorded so onStop can stop this lookup if the outer task is canceled while it runs.
        mIdsMap_GetServerUrl.put(event.taskId, taskId);
    }

    final void uploadAvatar(OperationEvent event, String fileServerURL)
    {
        EvSDKUserAvatarUploadParam userParam = (EvSDKUserAvatarUploadParam) event.param;

        Bitmap bitmap = userParam.userAvatar;

        // The bitmap is checked only after the server URL arrives. A null or recycled bitmap ends
        // the task as Failed, with no bytes sent.
        if (bitmap == null || bitmap.isRecycled())
        {
            EvSDKUserAvatarUploadResult finishResult = (EvSDKUserAvatarUploadResult) createResult();
            finishResult.resultType = ResultType.Failed;
            notifyFinish(event.taskId, finishResult);
            return;
        }

        EvSDKFileUploadDC.EvSDKFileUploadDCParam param = new EvSDKFileUploadDC.EvSDKFileUploadDCParam();

        param.fileServerURL = fileServerURL;
        // Declared as "jpg" to match the JPEG compression below.
        param.fileType = "jpg";

        ByteArrayOutputStream baos = new ByteArrayOutputStream();

        // Compresses at quality 100 into memory. The whole encoded image is held as one byte array
        // in fileContent.
        userParam.userAvatar.compress(Bitmap.CompressFormat.JPEG, 100, baos);
        param.fileContent = baos.toByteArray();

        OperationObserver observer = new EvSDKFileUploadDC.EvSDKFileUploadDCObserver();
        observer.onFinishListener = new OperationListener() {

            @Override
            public void onEvent(OperationEvent event)
            {
                OperationEvent originEvent = (OperationEvent) event.extras.get(OPERATION_DATA);
                mIdsMap_UploadData.remove(originEvent.taskId);

                // Read back from the extras where it was stored below, then forwarded to the
                // file-id step.
                String serverUrl = (String) event.extras.get(SERVER_URL);

                EvSDKFileUploadDC.EvSDKFileUploadDCResult result = (EvSDKFileUploadDC.EvSDKFileUploadDCResult) event.result;

                // Any non-Success type, Canceled included, is passed through unchanged as the
                // outer result.
                if (result.resultType != ResultType.Success)
                {
                    EvSDKUserAvatarUploadResult finishResult = (EvSDKUserAvatarUploadResult) createResult();
                    finishResult.resultType = result.resultType;
                    notifyFinish(originEvent.taskId, finishResult);
                    return;
                }

                uploadFileId(originEvent, result.fileId, serverUrl);
            }
        };

        OperationRequest request = new OperationRequest();
        request.param = param;
        request.observer = observer;

        request.extras.put(OPERATION_DATA, event);
        request.extras.put(SERVER_URL, fileServerURL);

        long taskId = EvSDKFileUploadDC.getInstance().start(request);

        // Replaces the finished server-lookup stage; that stage's entry was already removed in its
        // listener.
        mIdsMap_UploadData.put(event.taskId, taskId);
    }

    final void uploadFileId(OperationEvent event, String fileId, String serverUrl)
    {
        EvFileIdUploadDC.EvFileIdUploadDCParam param = new EvFileIdUploadDC.EvFileIdUploadDCParam();

        param.userId = ((EvSDKUserAvatarUploadParam) event.param).userId;
        param.fileId = fileId;
        param.serverUrl = serverUrl;

        OperationObserver observer = new OperationObserver();
        observer.onFinishListener = new OperationListener() {

            @Override
            public void onEvent(OperationEvent event)
            {
                OperationEvent originEvent = (OperationEvent) event.extras.get(OPERATION_DATA);
                mIdsMap_UploadFileId.remove(originEvent.taskId);

                EvFileIdUploadDC.EvFileIdUploadDCResult result = (EvFileIdUploadDC.EvFileIdUploadDCResult) event.result;

                // Caches are cleared only after a successful link, so later getters for this user
                // fetch fresh data.
                if (result.resultType == ResultType.Success)
                {
                    // 清除缓存
                    EvSDKUserInfoGetter.getInstance().clearIdCache(((EvSDKUserAvatarUploadParam) originEvent.param).userId);
                    EvSDKUserDetailInfoGetter.getInstance().clearIdCache(((EvSDKUserAvatarUploadParam) originEvent.param).userId);
                    EvSDKUserSNSInfoGetter.getInstance().clearCache();
                }

                // The outer result copies the file-id step's result type, whether Success or not.
                EvSDKUserAvatarUploadResult finishResult = (EvSDKUserAvatarUploadResult) createResult();
                finishResult.resultType = result.resultType;
                notifyFinish(originEvent.taskId, finishResult);
            }
        };

        OperationRequest request = new OperationRequest();
        request.param = param;
        request.observer = observer;

        request.extras.put(OPERATION_DATA, event);

        long taskId = EvFileIdUploadDC.getInstance().start(request);

        mIdsMap_UploadFileId.put(event.taskId, taskId);
    }

    @Override
    protected void onStart(OperationEvent event)
    {
        super.onStart(event);

        getServerAddr(event);
    }

    @Override
    protected void onStop(OperationEvent event)
    {
        super.onStop(event);

        // Sub-tasks are stopped only when the outer task ends as Canceled. Each stage's map is
        // checked, and -1 marks "no sub-task in this stage". Because each listener removes its own
        // entry before starting the next step, normally only the stage in flight has an entry.
        if (event.result.resultType == ResultType.Canceled)
        {
            long taskId = -1;

            if (mIdsMap_GetServerUrl.containsKey(event.taskId))
            {
                // remove returns the stored Long, which is unboxed into taskId; the entry is
                // dropped at the same time.
                taskId = mIdsMap_GetServerUrl.remove(event.taskId);
            }

            if (taskId >= 0)
            {
                // Each step is stopped through its own operation, which cancels its network task.
                EvFileServerGetter.getInstance().stop(taskId);
            }

            // Reset so the id found for the previous stage is not used to stop the wrong
            // operation.
            taskId = -1;

            if (mIdsMap_UploadData.containsKey(event.taskId))
            {
                taskId = mIdsMap_UploadData.remove(event.taskId);
            }

            if (taskId >= 0)
            {
                EvSDKFileUploadDC.getInstance().stop(taskId);
            }

            taskId = -1;

            if (mIdsMap_UploadFileId.containsKey(event.taskId))
            {
                taskId = mIdsMap_UploadFileId.remove(event.taskId);
            }

            if (taskId >= 0)
            {
                EvFileIdUploadDC.getInstance().stop(taskId);
            }
        }
    }

}
