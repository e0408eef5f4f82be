package com.cynonex.Common.innererror;

import android.content.Context;

import com.cynonex.EvSDK.EvSDKNetImpl.Net.EvNetUtil;

/**
 * Joins the network layer's inner error codes to the reporter: EvNetProxy hands each reply's inner
 * error code, error code, message and session id to EvNetUtil, and they are queued here for upload.
 */
public final class InnerErrorPrompt
{
    private InnerErrorPrompt()
    {
    }

    public static void init(Context context)
    {
        EvNetUtil.setInnerErrorRecvListener(new EvNetUtil.IOnRecvInnerErrorCodeListener()
        {
            @Override
            public void upload(String innerErrorCode, String errorCode, String errorMessage, String sessionId)
            {
                int code = Integer.MAX_VALUE;
                try
                {
                    code = Integer.parseInt(errorCode);
                }
                catch (NumberFormatException e)
                {
                    // no numeric code
                }
                InnerErrorReporter.report(innerErrorCode, code, errorMessage, sessionId);
            }
        });
    }
}
