package com.cynonex.EvSDK.common.Load.HttpUpload;

import android.os.Handler;
import android.os.Message;

import com.cynonex.EvSDK.common.Load.Core.BaseLoadResult;

/**
 * The upload core's handler callback: hands each posted result to the core's listeners.
 */
class UploadCallback implements Handler.Callback
{
    private final BaseHttpUploadCore core;

    UploadCallback(BaseHttpUploadCore core)
    {
        this.core = core;
    }

    @Override
    public boolean handleMessage(Message msg)
    {
        if (msg.obj instanceof BaseLoadResult)
        {
            core.notifyListeners((BaseLoadResult) msg.obj);
        }
        return true;
    }
}
