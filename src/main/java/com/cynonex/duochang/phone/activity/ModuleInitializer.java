package com.cynonex.duochang.phone.activity;

import android.content.Context;

import com.cynonex.Common.utils.EvAppState;
import com.cynonex.duochang.phone.utils.location.LocationHelper;

/**
 * Sets up the home screen's local modules: init when the home screen starts (the location that
 * the app state reports), start once the network check has answered (locating, when no location
 * is known yet).
 */
class ModuleInitializer {

    private static Context appContext = null;

    private ModuleInitializer() {
    }

    static void init(Context context) {
        appContext = context.getApplicationContext();
        EvAppState.getInstance().setLocationProvider(LocationHelper.PROVIDER);
    }

    static void start() {
        if (appContext != null && LocationHelper.getLastLocation() == null) {
            LocationHelper.startLocating(appContext);
        }
    }
}
