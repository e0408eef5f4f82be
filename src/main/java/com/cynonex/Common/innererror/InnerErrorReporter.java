/*
 * Builds an InnerErrorCodeReportData from the codes and the app state and hands it to
 * InnerErrCodeReportService with ACTION_ADD, which queues it for upload.
 */
package com.cynonex.Common.innererror;

import android.content.Context;
import android.content.Intent;

import com.cynonex.Common.utils.EvAppState;
import com.cynonex.EvUtils.ContextHolder;

/**
 * Queues an inner error code, with who and where it happened, for InnerErrCodeReportService to
 * upload.
 */
public class InnerErrorReporter {

    public static void report(String innerErrorCode) {
        // Short form for codes raised in the app: error code 0, no message and the current session
        // id.
        report(innerErrorCode, 0, null, EvAppState.getInstance().getSession().getSessionId());
    }

    public static void report(String innerErrorCode, int errorCode, String errorMessage, String sessionId) {
        Context context = ContextHolder.getContext();
        // Without an application context nothing is queued and the code is dropped.
        if (context == null) {
            return;
        }
        InnerErrorCodeReportData data = new InnerErrorCodeReportData();
        data.a = String.valueOf(System.currentTimeMillis());
        data.b = innerErrorCode;
        // From InnerErrorPrompt a non-numeric code arrives as Integer.MAX_VALUE and is stored as
        // the text 2147483647.
        data.c = String.valueOf(errorCode);
        data.d = errorMessage;
        data.e = EvAppState.getInstance().getProfile().getCustomerId();
        data.f = EvAppState.getInstance().getSession().getCompanyCode();
        data.g = EvAppState.getInstance().getSession().getRoomId();
        data.i = sessionId;
        Intent intent = new Intent(context, InnerErrCodeReportService.class);
        intent.setAction(InnerErrCodeReportService.ACTION_ADD);
        intent.putExtra(InnerErrCodeReportService.EXTRA_DATA, data);
        context.startService(intent);
    }
}
