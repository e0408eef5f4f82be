/*
 * Process-wide startup: onCreate copies build flags into debug options and environment settings,
 * then initializes the app holder, crash handling, roaming, the app environment, a data cache,
 * error prompts, the network checker and a gallery picker, in that order. configureSettings runs
 * first, so PathUtils.setRootDir has been called before initDataCache builds its path from
 * PathUtils.getCacheDir. The other steps take either this application or its application context.
 */
package com.cynonex.MobileKTV;

import android.os.Build;
import android.os.StrictMode;
import android.support.multidex.MultiDexApplication;

import cn.finalteam.galleryfinal.CoreConfig;
import cn.finalteam.galleryfinal.FunctionConfig;
import cn.finalteam.galleryfinal.GalleryFinal;
import cn.finalteam.galleryfinal.ThemeConfig;

import com.cynonex.Common.utils.DebugOptions;
import com.cynonex.Common.utils.PathUtils;
import com.cynonex.EvSDK.EvSDKNetImpl.Common.DataCache.DataCache;
import com.cynonex.EvSDK.EvSDKNetImpl.NetworkCheck.EvNetworkChecker;
import com.cynonex.EvSDK.common.os.AsyncTaskCompat;
import com.cynonex.EvUtils.Logger;
import com.cynonex.MobileKTV.activity.AppEnvironment;
import com.cynonex.MobileKTV.utils.GalleryImageLoader;
import com.cynonex.duochang.AppHolder;
import com.cynonex.duochang.phone.R;

import java.io.File;

public class MobileKTVApplication extends MultiDexApplication {
    private static final String TAG = MobileKTVApplication.class.getSimpleName();
    private static boolean initialized = false;

    /**
     * Every debug switch follows IS_TEST_MODEL, so one flag turns them all on or off together; the
     * internal-model flag goes to both AppEnvironment and ServerHost so the two agree.
     */
    private void configureSettings() {
        DebugOptions.debugLoggingEnabled = BuildConfig.IS_TEST_MODEL;
        DebugOptions.netLogEnabled = BuildConfig.IS_TEST_MODEL;
        DebugOptions.netDebugShowEnabled = BuildConfig.IS_TEST_MODEL;
        DebugOptions.browseLoggingEnabled = BuildConfig.IS_TEST_MODEL;
        DebugOptions.testSingerEnabled = BuildConfig.IS_TEST_MODEL;

        AppEnvironment.setModel(BuildConfig.IS_TEST_MODEL, BuildConfig.IS_INTERNAL_MODEL);
        PathUtils.setRootDir(BuildConfig.APP_STORAGE_ROOT_DIR);
        com.cynonex.Common.server.host.ServerHost.setInternalModel(BuildConfig.IS_INTERNAL_MODEL);
    }

    /**
     * The file name is appended to PathUtils.getCacheDir without a separator, so that path must
     * end with one. If the directory is missing and mkdirs fails, the bare name data_cache.db is
     * passed to DataCache.init unchanged.
     */
    private void initDataCache() {
        String dbPath = "data_cache.db";
        File dir = new File(PathUtils.getCacheDir());
        if (!dir.exists()) {
            if (dir.mkdirs()) {
                dbPath = PathUtils.getCacheDir() + dbPath;
            }
        } else {
            dbPath = PathUtils.getCacheDir() + dbPath;
        }
        DataCache.init(this, dbPath);
    }

    /**
     * Logs disk and network access on the calling thread, and leaked SQLite and closable objects
     * process-wide; the penalties only log, so nothing is stopped. The closable check is added
     * only from HONEYCOMB on.
     */
    private void enableStrictMode() {
        StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder()
                .detectDiskReads()
                .detectDiskWrites()
                .detectNetwork()   // or .detectAll() for all detectable problems
                .penaltyLog()
                .build());
        StrictMode.VmPolicy.Builder oldPolicies = new StrictMode.VmPolicy.Builder()
                .detectLeakedSqlLiteObjects()
                .penaltyLog();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            oldPolicies.detectLeakedClosableObjects();
        }
        StrictMode.setVmPolicy(oldPolicies.build());
    }

    private void initGallery() {
        ThemeConfig threadConfig = new ThemeConfig.Builder().build();
        FunctionConfig functionConfig = new FunctionConfig.Builder()
                .e(false)
                .b(false)
                .c(true)
                .d(false)
                .f(true)
                .k(false)
                .build();

        // The loader and the core config are built on the application context, so the gallery
        // holds no activity.
        GalleryImageLoader imageloader = new GalleryImageLoader(getApplicationContext());
        GalleryFinal.init(new CoreConfig.Builder(getApplicationContext(), imageloader, threadConfig)
                .setFunctionConfig(functionConfig)
                .setAnimation(R.anim.image_load_anim)
                .build());

    }

    @Override
    public void onCreate() {
        com.mob.tools.log.c_2.a();

        super.onCreate();

        Logger.log("here to create application...");

        // Class.forName initializes AsyncTaskCompat here, so its static setup runs on the thread
        // calling onCreate before other code touches it; a missing class is only printed and
        // startup goes on.
        try {
            Class.forName(AsyncTaskCompat.class.getName());
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }
        configureSettings();

        AppHolder.init(this);

        com.cynonex.duochang.crash.CrashHandler.init(getApplicationContext());

        com.cynonex.duochang.roaming.core.RoamingManager.init();

        // init comes before start, and both run after configureSettings has passed the model flags
        // to AppEnvironment.
        AppEnvironment.init(getApplicationContext());
        AppEnvironment.start(getApplicationContext());

        initDataCache();

        com.cynonex.Common.innererror.InnerErrorPrompt.init(this);

        EvNetworkChecker.getInstance();

        initGallery();
    }
}
