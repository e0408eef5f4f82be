/*
 * Storage helpers over Android external storage: getSDCardDir returns the root path only while the
 * state is mounted, checkExternalRemainVolumeEnough uses it to compare free bytes with a requested
 * size, and makeDir creates a directory chain when it is missing.
 */
package com.cynonex.EvSDK.common;

import android.os.Environment;
import android.os.StatFs;

import com.cynonex.EvUtils.Logger;

import java.io.File;

/**
 * 目录操作工具类
 *
 */
public class EvPathUtils {

    /**
     * 检查外部存储剩余空间是否充足
     * 
     * @param needSize 预计存储的空间大小
     * @return true--空间足够; false--空间不足 */
    public static boolean checkExternalRemainVolumeEnough(long needSize) {
        long AvailableSize = 0;
        long TotalSize = 0;
        String sSdCardDir = getSDCardDir();
        if (sSdCardDir == null || sSdCardDir.length() == 0) {
            Logger.logWarning("no sdcard!!!");
            return false;
        } else {
            StatFs sf;
            sf = new StatFs(sSdCardDir);
            // Sizes are block count times block size in bytes; the log divides them by 1024 to
            // show KB.
            long blocksize = sf.getBlockSize();
            long totalblocks = sf.getBlockCount();
            long availableblocks = sf.getAvailableBlocks();
            TotalSize = totalblocks * blocksize;
            AvailableSize = availableblocks * blocksize;
            boolean flag = true;
            // Equality counts as not enough: with 4096-byte blocks and 10 free blocks, 40960
            // available bytes fail a request for 40960.
            if (AvailableSize <= needSize) {
                flag = false;
            }

            Logger.logDebug("总共" + TotalSize / 1024 + "KB,可用" + AvailableSize / 1024 + "KB; 容量  " + (flag ? "足够" : "不足"));
            return flag;
        }
    }

    /**
     * 获得SD卡目录, 没有则返回null
     */
    public static String getSDCardDir() {
        String sSDPath = null;
        boolean sSDCardExist = Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
        if (sSDCardExist) {
            sSDPath = Environment.getExternalStorageDirectory().getPath();
        }
        return sSDPath;
    }

    /**
     * 传递参数为字符串，包括目录名和文件名
     * @param fileName 目录名和文件名
     * */
    public static void makeDir(String fileName) {
        File file = new File(fileName);
        if (!file.exists()) {
            // mkdirs also creates missing parent directories; a failure is only logged, so callers
            // get no result.
            if (file.mkdirs()) {
                Logger.logInfo("create dir[" + fileName + "] ok");
            } else {
                Logger.logInfo("create dir[" + fileName + "] fail");
            }
        }
    }
}
