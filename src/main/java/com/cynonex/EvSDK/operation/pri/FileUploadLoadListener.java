/*
 * Maps one upload's load results onto the owner's task. Loading results become progress fractions
 * for the optional listener. A complete, cancel or error result becomes the task's finished
 * result, and any other status is ignored.
 */
package com.cynonex.EvSDK.operation.pri;

import com.cynonex.EvSDK.common.Load.Core.BaseLoadResult;
import com.cynonex.EvSDK.common.Load.Core.IOnLoadListener;
import com.cynonex.EvSDK.common.Load.Core.LoadStatus;
import com.cynonex.EvUtils.EvSDKRequest.OperationEvent;
import com.cynonex.EvUtils.EvSDKRequest.OperationResult.ResultType;

/**
 * Follows one upload of EvSDKFileUploadDC: progress to the observer's listener, and the end (the file id, which
 * the upload core gives in msg) as the task's result.
 */
class FileUploadLoadListener implements IOnLoadListener
{
    final EvSDKFileUploadDC owner;
    final EvSDKFileUploadDC.OnProgressUpdateListener progressListener;
    final OperationEvent event;

    FileUploadLoadListener(EvSDKFileUploadDC owner, EvSDKFileUploadDC.OnProgressUpdateListener progressListener,
            OperationEvent event)
    {
        this.owner = owner;
        this.progressListener = progressListener;
        this.event = event;
    }

    @Override
    public void onLoad(BaseLoadResult result)
    {
        if (result.status == LoadStatus.LoadStatus_Loading)
        {
            // Progress is skipped when no listener is set or the total is not yet known; the check
            // also keeps a zero total out of the division.
            if (progressListener != null && result.totalSize > 0)
            {
                // The fraction runs from 0 to 1; for example 250 of 1000 gives 0.25.
                progressListener.onProgressUpdate(event, (float) result.curSize / result.totalSize);
            }
            return;
        }
        ResultType type;
        if (result.status == LoadStatus.LoadStatus_Complete)
        {
            type = ResultType.Success;
        }
        else if (result.status == LoadStatus.LoadStatus_Cancel)
        {
            type = ResultType.Canceled;
        }
        else if (result.status == LoadStatus.LoadStatus_Error)
        {
            type = ResultType.Failed;
        }
        else
        {
            // Any other status is neither progress nor an end, so nothing is reported.
            return;
        }
        EvSDKFileUploadDC.EvSDKFileUploadDCResult finish = (EvSDKFileUploadDC.EvSDKFileUploadDCResult) owner.createResult();
        finish.resultType = type;
        // The same msg field means two things: on success it is the file id, and on cancel or
        // error it becomes the error message.
        if (type == ResultType.Success)
        {
            finish.fileId = result.msg;
        }
        else
        {
            finish.logicErrorMessage = result.msg;
        }
        owner.notifyFinish(event.taskId, finish);
    }
}
