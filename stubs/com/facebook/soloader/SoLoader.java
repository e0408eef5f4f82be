// Stand-in for SoLoader (com.facebook.soloader): loads React Native's native libraries. Nothing native ships
// here: init only keeps the application's context and the library mapping it is given.
package com.facebook.soloader;

import android.content.Context;

public class SoLoader
{
    private static Context sContext;
    private static ExternalSoMapping sExternalSoMapping;

    public static synchronized void init(Context context, ExternalSoMapping externalSoMapping)
    {
        sContext = context.getApplicationContext();
        sExternalSoMapping = externalSoMapping;
    }
}
