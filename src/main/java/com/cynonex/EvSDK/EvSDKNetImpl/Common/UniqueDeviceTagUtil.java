/*
 * Works out one device identifier and keeps it stable across calls by persisting whichever value
 * is first handed out. init takes effect only once: it sets the file-name prefix, then loads the
 * last-used tag, the IMEI, the Android ID, a random string, and any tag earlier stored through
 * setDeviceTagGotFromDC. Values are kept in two places, private SharedPreferences and hidden files
 * in the root of external storage. When only the file holds a value, the read copies it back to
 * both stores. getUniqueDeviceTag picks a source in fixed priority and records its pick as the
 * last-used tag, which outranks everything on later calls.
 */
package com.cynonex.EvSDK.EvSDKNetImpl.Common;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.cynonex.Common.utils.StringUtils;
import com.cynonex.EvSDK.EvSDKNetImpl.Utils.NetLogUtil;
import com.cynonex.EvUtils.Logger;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.UUID;

/*
 *=============================================================================
 功能：<br/>
 1.手机唯一标识sdk接口. <br/>
 =============================================================================
 */
public class UniqueDeviceTagUtil {
    private static String mDeviceIMEI = null;
    private static String mDeviceAndroidId = null;
    /**
     * Once set and non-empty, this is returned by getUniqueDeviceTag ahead of every other source.
     */
    private static String mLastUsingTag = null;
    private static String mRandString = null;
    private static String mDeviceTagGotFromDC = null;
    private static Context applicationContext = null;
    
    /**
     * Prepended to the external-storage file names rand, lasttag and dctag. init replaces it with
     * the package name between dots, unless the app has one particular package name, in which case
     * this default stays.
     */
    private static String filenamePrefix = ".sys.km.";
    
    private static final String PATH_DEVICE_TAG_LAST_USING = "LAST_USING_TAG";
    private static final String PATH_DEVICE_TAG_GOT_FROM_DC = "PATH_DC_DEVICE_TAG";
    private static final String KEY_DEVICE_TAG = "KEY_DEVICE_TAG";

    // 生成UUID
    private static String generateUUIDForKM(Context context) {
        // UUID text with its hyphens removed, 32 hex characters. It is returned only when no
        // stored value can be read.
        String input = UUID.randomUUID().toString().replaceAll("-", "");
        try {
            String dirString = getSDCardDir();
            if (dirString != null) {
                File file = new File(dirString + "/" + filenamePrefix + "rand");
                if (file.exists()) {
                    FileInputStream fis = new FileInputStream(file);
                    int maxLen = 200;
                    byte[] buf = new byte[maxLen];
                    // A single read of at most 200 bytes; the stored value is taken to be whatever
                    // that one read returns.
                    int len = (fis.read(buf));
                    fis.close();
                    // An existing file that yields no bytes falls through and is overwritten with
                    // the new UUID. Without mounted external storage nothing is stored, so each
                    // call yields a new random value.
                    if (len > 0) {
                        return new String(buf, 0, len);
                    }
                }
                else {
                    file.createNewFile();
                }
                FileOutputStream fos = new FileOutputStream(file);
                fos.write(input.getBytes());
                fos.close();
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        return input;
    }

    public static String getAndroidId() {
        return mDeviceAndroidId;
    }

    /**
     * 获得该特征码 需要权限:    <uses-permission android:name="android.permission.READ_PHONE_STATE"></uses-permission>
     * 
     * @param context
     * @return
     */
    private static String getDeviceIMEI(Context context) {
        try {
            TelephonyManager tm = (TelephonyManager)context
            .getSystemService(Context.TELEPHONY_SERVICE);
            if (null != tm) {
                // Any exception from the service, such as a missing permission, is swallowed below
                // and yields null.
                String strIMEI = tm.getDeviceId();
                if (strIMEI != null) {
                    strIMEI = strIMEI.trim();
                }
                if (isImeiValid(strIMEI)) {
                    return strIMEI;
                }
            }
        }
        catch (Exception e) {
        }
        return null;
    }

    /**
     * 获得该特征码
     * 
     * @param context
     * @return
     */
    private static String getDeviceToken(Context context) {
        try {
            // Returns the Android ID unchecked; initDeviceToken validates it.
            String strToken = android.provider.Settings.Secure.getString(context
            .getContentResolver(), android.provider.Settings.Secure.ANDROID_ID);
            return strToken;
        }
        catch (Exception e) {
        }
        return null;
    }

    public static String getIMEI() {
        return mDeviceIMEI;
    }

    /**
     * 获得最后一次使用的 device token
     * 
     * @param context
     */
    private static void getLastUsingTag(Context context) {
        if (context == null) {
            mLastUsingTag = null;
            return;
        }

        // 从sharedPreferences获得
        SharedPreferences sharedPreferences = context.getSharedPreferences(
        PATH_DEVICE_TAG_LAST_USING, Context.MODE_PRIVATE);
        // Preferences take precedence, and the external file is consulted only when they hold
        // nothing.
        mLastUsingTag = sharedPreferences.getString(KEY_DEVICE_TAG, null);
        if(!StringUtils.isEmpty(mLastUsingTag))
            return;
        
        // 从外部sdcard获得
        try {
            String dirString = getSDCardDir();
            if (dirString != null) {
                File file = new File(dirString + "/" + filenamePrefix + "lasttag");
                if (file.exists()) {
                    FileInputStream fis = new FileInputStream(file);
                    int maxLen = 200;
                    byte[] buf = new byte[maxLen];
                    int len = (fis.read(buf));
                    fis.close();
                    if (len > 0) {
                        mLastUsingTag = new String(buf, 0, len);
                        // Writes the value found on external storage back to both stores. The
                        // preferences half needs applicationContext, which init sets before this
                        // runs.
                        saveLastUsingDeviceTag(mLastUsingTag);
                    }
                }
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        
        return;
    }

    public static String getRandString() {
        return mRandString;
    }

    private static String getSDCardDir() {
        String path = null;
        // Returns null unless external storage is mounted, and every caller then skips its file
        // step.
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            // sdcard存在
            path = Environment.getExternalStorageDirectory().getPath();
        }
        return path;
    }

    /**
     * 获取从DC获得的唯一标识码
     * 
     * @param context
     */
    private static void getSavedDeviceTagGotFromDC(Context context) {
        if (context == null) {
            mDeviceTagGotFromDC = null;
            return;
        }

        // 从sharedPreferences获得
        SharedPreferences sharedPreferences = context.getSharedPreferences(
        PATH_DEVICE_TAG_GOT_FROM_DC, Context.MODE_PRIVATE);
        mDeviceTagGotFromDC = sharedPreferences.getString(KEY_DEVICE_TAG, null);
        if(!StringUtils.isEmpty(mDeviceTagGotFromDC))
            return;
        
        // 从外部sdcard获得
        try {
            String dirString = getSDCardDir();
            if (dirString != null) {
                File file = new File(dirString + "/" + filenamePrefix + "dctag");
                if (file.exists()) {
                    FileInputStream fis = new FileInputStream(file);
                    int maxLen = 200;
                    byte[] buf = new byte[maxLen];
                    int len = (fis.read(buf));
                    fis.close();
                    if (len > 0) {
                        mDeviceTagGotFromDC = new String(buf, 0, len);
                        // Same restore-to-both-stores step as for the last-used tag, here for the
                        // dctag file and its preferences.
                        saveDeviceTagGotFromDC(mDeviceTagGotFromDC);
                    }
                }
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        
        return;
    }

    /**
     * 获得设备的唯一标识 优先级：上次使用这个key 》 imei 》 androidId 》 DC标识 》 rand
     * 
     * @return
     */
    public static String getUniqueDeviceTag() {
        // 如果上次使用过唯一标识，返回上次的
        if (!StringUtils.isEmpty(mLastUsingTag)) {
            // Once a tag has been handed out, it is returned on every later call, even if a
            // higher-priority source appears afterwards.
            return mLastUsingTag;
        }
        // Each branch below saves its choice as the last-used tag, to preferences and to the
        // lasttag file, before returning it.
        if (!StringUtils.isEmpty(mDeviceIMEI)) {
            saveLastUsingDeviceTag(mDeviceIMEI);
            mLastUsingTag = mDeviceIMEI;
            return mDeviceIMEI;
        }
        if (!StringUtils.isEmpty(mDeviceAndroidId)) {
            mLastUsingTag = mDeviceAndroidId;
            saveLastUsingDeviceTag(mDeviceAndroidId);
            return mDeviceAndroidId;
        }
        if(!StringUtils.isEmpty(mDeviceTagGotFromDC))
        {
            mLastUsingTag = mDeviceTagGotFromDC;
            saveLastUsingDeviceTag(mLastUsingTag);
            return mLastUsingTag;
        }
        else {
            // The fallback random string. Before init has run every field is null, and so is the
            // result.
            mLastUsingTag = mRandString;
            saveLastUsingDeviceTag(mLastUsingTag);
            return mRandString;
        }
    }

    public static void init(Context context) {
        // Only the first call does any work. Later calls, even with another context, keep the
        // first setup.
        if(applicationContext != null)
            return;
        
        // 使用全局的context
        applicationContext = context.getApplicationContext();
        
        // 根据程序的包名判断
        if(StringUtils.isEqual(applicationContext.getPackageName(), "com.cynonex.MobileKTV", false))
        {
            filenamePrefix = ".sys.km.";
        }
        else
            filenamePrefix = "." + context.getPackageName() + ".";
        
        // The prefix must be chosen before these loads, because every file name they read or write
        // is built from it.
        initDeviceToken(applicationContext);
        getSavedDeviceTagGotFromDC(applicationContext);
    }

    private static void initDeviceToken(Context context) {
        getLastUsingTag(context);

        // All four sources are read, whatever the last-used tag holds; getUniqueDeviceTag decides
        // between them.
        mDeviceIMEI = getDeviceIMEI(context);

        mDeviceAndroidId = getDeviceToken(context);
        // 判断andorid id是否有效
        if (!isAndroidIdValid(mDeviceAndroidId)) {
            // An Android ID that is blank or made of one repeated character is dropped; for
            // example, "0000" becomes null.
            mDeviceAndroidId = null;
        }
        // Read from, or created in, the rand file, so it stays the same across runs while that
        // file survives.
        mRandString = generateUUIDForKM(context);

        if (NetLogUtil.isHttpLogoutEnable()) {
            Logger.E("===========", "rand=" + mRandString);
        }
    }

    /**
     * 判断android id是否有效 android id为空 或者 长度为0 或者 全部是同一个字符 认为无效
     * 
     * @param androidId
     * @return
     */
    private static boolean isAndroidIdValid(String androidId) {
        // Trimming first means surrounding spaces neither make an ID valid nor count as a
        // differing character.
        if (androidId != null) {
            // 去掉前后空格
            androidId = androidId.trim();
        }
        if (StringUtils.isEmpty(androidId)) {
            return false;
        }

        char c0 = 0;

        // The first character is remembered, and any later character that differs proves at least
        // two distinct ones. "aaaa" gives false, "aaab" gives true, and a single character gives
        // false.
        for (char c : androidId.toCharArray()) {
            if (c0 == 0) {
                c0 = c;
            }
            else {
                if (c != c0) {
                    // 所有字符不相同，认为ok
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * 判断IMEI是否有效 IMEI为空 或者 长度不等于15 或者 全部是同一个字符 认为无效
     * 
     * @param imei
     * @return
     */
    private static boolean isImeiValid(String imei) {
        if (StringUtils.isEmpty(imei)) {
            return false;
        }

        // Exactly 15 characters are required, then the same repeated-character test as for Android
        // IDs; fifteen zeros are rejected. Trimming happens in getDeviceIMEI before this check.
        if (imei.length() != 15) {
            return false;
        }

        char c0 = 0;

        for (char c : imei.toCharArray()) {
            if (c0 == 0) {
                c0 = c;
            }
            else {
                if (c != c0) {
                    // 所有字符不相同，认为ok
                    return true;
                }
            }
        }

        return false;
    }
    
    /**
     * 保存从DC获得的唯一标识码
     * 
     * @param tag
     */
    private static void saveDeviceTagGotFromDC(String tag) {
        try {
            String dirString = getSDCardDir();
            if (dirString != null) {
                File file = new File(dirString + "/" + filenamePrefix + "dctag");
                if (file.exists()) {
                    // Removes any earlier file so the tag is written into a freshly created one as
                    // its whole content.
                    file.delete();
                }
                file.createNewFile();
                FileOutputStream fos = new FileOutputStream(file);
                fos.write(tag.getBytes());
                fos.close();
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        Context context = applicationContext;

        // When init has not run, the preferences copy is skipped with a log line; the file copy
        // above needs no context.
        if (context == null) {
            Logger.i0("", "context is null");
            return;
        }

        SharedPreferences sharedPreferences = context.getSharedPreferences(
                PATH_DEVICE_TAG_GOT_FROM_DC, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString(KEY_DEVICE_TAG, tag);
        // commit writes synchronously, so the value is on disk before this method returns.
        editor.commit();
    }

    /**
     * 保存当前使用的device key
     * 
     * @param tag
     */
    private static void saveLastUsingDeviceTag(String tag) {
        // Mirrors saveDeviceTagGotFromDC but targets the lasttag file and the last-used
        // preferences file.
        try {
            String dirString = getSDCardDir();
            if (dirString != null) {
                File file = new File(dirString + "/" + filenamePrefix + "lasttag");
                if (file.exists()) {
                    file.delete();
                }
                file.createNewFile();
                FileOutputStream fos = new FileOutputStream(file);
                fos.write(tag.getBytes());
                fos.close();
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        Context context = applicationContext;

        if (context == null) {
            Logger.i0("", "context is null");
            return;
        }

        // SharedPreferences
        SharedPreferences sharedPreferences = context.getSharedPreferences(
        PATH_DEVICE_TAG_LAST_USING, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString(KEY_DEVICE_TAG, tag);
        editor.commit();
    }

    /**
     * 保存从DC获得的唯一标识码
     * 
     * @param tag
     */
    public static void setDeviceTagGotFromDC(String tag) {
        // Updates memory and both stores. getUniqueDeviceTag uses this tag only if no tag was
        // handed out before and neither the IMEI nor the Android ID is valid.
        mDeviceTagGotFromDC = tag;
        saveDeviceTagGotFromDC(tag);
    }

}
