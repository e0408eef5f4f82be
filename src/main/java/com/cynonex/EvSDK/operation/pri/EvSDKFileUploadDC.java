/*
 * Uploads a file to the file server over HTTP, either from a file path or from an in-memory byte
 * array. Starting an operation validates the parameters and builds a BaseUploadParam. It then
 * attaches a FileUploadLoadListener and hands the upload to the shared HttpUploadManager. Progress
 * reaches the caller only through an EvSDKFileUploadDCObserver. A cancelled operation cancels its
 * upload by file path.
 */
package com.cynonex.EvSDK.operation.pri;

import com.cynonex.Common.utils.StringUtils;
import com.cynonex.EvSDK.common.Load.Core.IOnLoadListener;
import com.cynonex.EvSDK.common.Load.Core.Upload.BaseUploadParam;
import com.cynonex.EvSDK.common.Load.HttpUpload.HttpUploadManager;
import com.cynonex.EvSDK.operation.common.EvSDKOperation;
import com.cynonex.EvSDK.operation.common.EvSDKOperationParam;
import com.cynonex.EvSDK.operation.common.EvSDKOperationResult;

//  功能描述：文件上传到文件服务器

public class EvSDKFileUploadDC extends EvSDKOperation {

    private static final String TAG = "EvSDKFileUploadDC";

    /**
     * fileUploadDC请求接口的请求结果
     */
    public static class EvSDKFileUploadDCResult extends EvSDKOperationResult {
        // 文件上传到文件服务后，文件服务对文件的标识符
        public String fileId;

        public EvSDKFileUploadDCResult() {
            fileId = null;
        }
    }

    /**
     * fileUploadDC请求接口的外部监听接口
     *
     * 使用该接口监听文件上传过程中的进度更新状态值
     */
    public static interface OnProgressUpdateListener {
        /**
         * Receives the upload's progress for the given operation, as reported by the upload
         * listener.
         */
        public void onProgressUpdate(OperationEvent eventInfo, float sizePercent);
    }

    /**
     * Callers pass this observer type when they want progress callbacks. Any other observer gets
     * none.
     */
    public static class EvSDKFileUploadDCObserver extends OperationObserver {
        public OnProgressUpdateListener onProgressUpdateListener = null;
    }
    
    /**
     * 文件上传接口的请求必要信息
     *
     * 	可指定文件路径上传，或直接上传文件字节数组；两者都指定时使用文件路径。
     */
    public static class EvSDKFileUploadDCParam extends EvSDKOperationParam {
        // 文件内容字节数组
        public byte[] fileContent;

        // fileFormatCode 文件格式代码
        public String fileFormatCode;
        // 文件路径
        public String filePath;
        // 文件后缀（类型）
        public String fileType;

        // 文件服务器的URL
        public String fileServerURL;

        public IOnLoadListener listener;
    }

    private static EvSDKFileUploadDC mInstance;
    /**
     * Lazily created on first call and shared by all callers.
     */
    public static EvSDKFileUploadDC getInstance() {
        if (mInstance == null) {
            mInstance = new EvSDKFileUploadDC();
        }
        return mInstance;
    }

    /**
     * Each upload gets its own listener, bound to this operation, its event and the optional
     * progress listener, which may be null.
     */
    private IOnLoadListener getUploadListener(OperationEvent eventInfo, final OnProgressUpdateListener listener) {
        return new FileUploadLoadListener(this, listener, eventInfo);
    }

    private void uploadAvatar(OperationEvent eventInfo) {
        //1. 判断参数的有效性
        EvSDKFileUploadDCParam param = (EvSDKFileUploadDCParam)eventInfo.param;
        // Fails at once when there is neither a path nor bytes. The operation finishes with a
        // Failed result and no upload is started. An empty path with non-null bytes passes this
        // check.
        if (StringUtils.isEmpty(param.filePath) && param.fileContent == null) {
            EvSDKFileUploadDCResult result = (EvSDKFileUploadDCResult)createResult();
            result.resultType = OperationResult.ResultType.Failed;
            notifyFinish(eventInfo.taskId, result);
            return;
        }

        //2.构建httpload所需要的参数对象
        BaseUploadParam uploadParam = new BaseUploadParam();
        uploadParam.suffixName = param.fileType;
        uploadParam.fileType = param.fileFormatCode;
        uploadParam.serverAddr = param.fileServerURL;

        // A non-empty URL turns off the default server address. Otherwise BaseUploadParam keeps
        // its own default for usingDefaultServerAddr.
        if (!StringUtils.isEmpty(uploadParam.serverAddr)) {
            uploadParam.usingDefaultServerAddr = false;
        }

        //3.参数有效性判断，构建httpload所需参数
        if (!StringUtils.isEmpty(param.filePath)){
            uploadParam.filePath = param.filePath;
            uploadParam.usingFilePath = true;
        } else {
            uploadParam.srcBytes = param.fileContent;
            uploadParam.usingFilePath = false;
        }

        OperationObserver oo = eventInfo.observer;
        OnProgressUpdateListener onProgressUpdateListener = null;
        // The progress listener is read only from the specialised observer. A plain or null
        // observer leaves it null.
        if (oo != null && oo instanceof EvSDKFileUploadDCObserver) {
            onProgressUpdateListener = ((EvSDKFileUploadDCObserver)oo).onProgressUpdateListener;
        }
        uploadParam.listener = getUploadListener(eventInfo, onProgressUpdateListener);

        //4.上传文件
        HttpUploadManager.getInstance().upload(uploadParam);

    }

    @Override
    protected void onStart(OperationEvent eventInfo) {
        super.onStart(eventInfo);
        uploadAvatar(eventInfo);
    }

    @Override
    protected void onStop(OperationEvent eventInfo) {
        super.onStop(eventInfo);
        // 被取消时，按文件路径取消上传
        if (eventInfo.result.resultType == OperationResult.ResultType.Canceled) {
            // The upload is identified by its path, so only uploads started from a file path are
            // cancelled here.
            EvSDKFileUploadDCParam param = (EvSDKFileUploadDCParam) eventInfo.param;
            if (!StringUtils.isEmpty(param.filePath)) {
                HttpUploadManager.getInstance().cancelUpload(param.filePath);
            }
        }
    }
}
