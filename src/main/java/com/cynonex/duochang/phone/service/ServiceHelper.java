package com.cynonex.duochang.phone.service;

import android.content.Context;
import android.content.Intent;

import com.cynonex.Common.innererror.InnerErrCodeReportService;

/**
 * Starts the app's background services with the home screen: the inner error codes kept from
 * earlier runs go up to the cloud.
 */
public final class ServiceHelper {

    private ServiceHelper() {
    }

    public static void start(Context context) {
        Intent intent = new Intent(context, InnerErrCodeReportService.class);
        intent.setAction(InnerErrCodeReportService.ACTION_REPORT);
        context.startService(intent);
    }
}
