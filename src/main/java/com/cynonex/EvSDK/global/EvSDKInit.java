/*
 * Checks the caller's parameters and then starts the SDK's subsystems in a fixed order: the device
 * tag utility, the network layer (given app id, app key and dcUrl), the download manager, the
 * upload user agent built from the app's version name, and the upload manager. A static flag
 * limits the work to one run per process, and later calls return early.
 */
package com.cynonex.EvSDK.global;

import android.content.Context;
import android.content.pm.PackageManager;

import com.cynonex.EvSDK.EvSDKNetImpl.Common.UniqueDeviceTagUtil;
import com.cynonex.EvSDK.EvSDKNetImpl.EvSDKNetImplInit;
import com.cynonex.Common.utils.StringUtils;
import com.cynonex.EvSDK.common.Load.Core.Upload.UploadUtil;
import com.cynonex.EvSDK.common.Load.HttpDownload.HttpDownloadManager;
import com.cynonex.EvSDK.common.Load.HttpUpload.HttpUploadManager;
import com.cynonex.EvUtils.Logger;

public class EvSDKInit
{

    public static class EvSDKParam
    {
        public Context context = null;
        public String appId = null;
        public String appKey = null;
        public String dcUrl = null;

        public EvSDKParam()
        {

        }

        public EvSDKParam(Context context)
        {
            this.context = context;
        }

        /**
         * A null context fails. An appId or appKey that StringUtils.isEmpty reports as empty also
         * fails. dcUrl is never checked, so a null dcUrl still passes.
         */
        public boolean isValid()
        {
            if (context == null)
            {
                return false;
            }

            if (StringUtils.isEmpty(appId))
            {
                return false;
            }

            if (StringUtils.isEmpty(appKey))
            {
                return false;
            }

            return true;

        }
    }

    /**
     * Becomes true on the first call that passes validation and is never reset. A second call with
     * different parameters is therefore ignored.
     */
    private static boolean _initFlag = false;

    /**
     * Returns this app's own versionName from PackageManager. If the lookup throws
     * NameNotFoundException, it prints the trace and returns null.
     */
    private static String getAPPVersionInfo(Context context)
    {
        PackageManager pm = context.getPackageManager();

        String pkName = context.getPackageName();
        String versionName = null;

        try
        {
            versionName = pm.getPackageInfo(pkName, 0).versionName;
        }
        catch (PackageManager.NameNotFoundException e)
        {
            e.printStackTrace();
        }

        return versionName;
    }

    public static void initSDK(EvSDKParam param)
    {

        // Invalid parameters are only logged and leave the flag unset, so a later call with valid
        // parameters can still initialize.
        if (param == null || !param.isValid())
        {
            Logger.i0("EvSDKInit", "param invalid!!!" + param);
            return;
        }
        if (_initFlag)
        {
            return;
        }
        // The flag is set before any subsystem starts. If a later step throws, repeated calls will
        // not retry.
        _initFlag = true;

        // Subsystems receive the application-wide context rather than whatever context the caller
        // supplied.
        Context context = param.context.getApplicationContext();

        // The device tag utility starts before the network layer. Auto registration later reads
        // the IMEI, Android ID and random string from it.
        UniqueDeviceTagUtil.init(context);

        EvSDKNetImplInit.SdkInitConfig config = new EvSDKNetImplInit.SdkInitConfig(context);
        config.appId = param.appId;
        config.appKey = param.appKey;
        config.dcUrl = param.dcUrl;
        EvSDKNetImplInit.initSDK(config);

        // The upload user agent is set up after this call and before HttpUploadManager.init. The
        // version name passed to it may be null if lookup failed.
        HttpDownloadManager.init();

        // 初始化UA头
        UploadUtil.initUserAgent(getAPPVersionInfo(context));

        // 初始化http上传
        HttpUploadManager.init();

    }

}
