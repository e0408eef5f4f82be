package com.cynonex.duochang.phone.version2;

import java.io.File;

/**
 * The application as the tests run it (robolectric.properties names it): MainApplication with the
 * native library folder that Android gives every installed app and Robolectric leaves unset, so
 * SoLoader starts as it does on a device.
 */
public class TestMainApplication extends MainApplication {
    @Override
    public void onCreate() {
        File lib = new File(getFilesDir().getParentFile(), "lib");
        lib.mkdirs();
        getApplicationInfo().nativeLibraryDir = lib.getPath();
        super.onCreate();
    }
}
