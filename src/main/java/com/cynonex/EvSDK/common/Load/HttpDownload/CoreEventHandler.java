package com.cynonex.EvSDK.common.Load.HttpDownload;

import android.os.Handler;
import android.os.Message;

import com.cynonex.EvSDK.common.Load.Core.BaseLoadResult;

/**
 * The download core's handler callback: hands each posted result to the core's listeners.
 */
class CoreEventHandler implements Handler.Callback
{
    private final BaseHttpDownloadCore core;

    CoreEventHandler(BaseHttpDownloadCore core)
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
