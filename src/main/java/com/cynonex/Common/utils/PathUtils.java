package com.cynonex.Common.utils;

import android.content.Context;

import com.cynonex.EvUtils.ContextHolder;

import java.io.File;

/**
 * The app's folders. The root is the storage root named at start (for example "/DuoChang") under
 * the app's external files folder, or its internal files folder when there is no external one.
 * Every folder path ends with a separator.
 */
public final class PathUtils
{
    private static String sRootDir = "/DuoChang";

    private PathUtils()
    {
    }

    public static void setRootDir(String rootDir)
    {
        if (rootDir != null && rootDir.length() > 0)
        {
            sRootDir = rootDir.startsWith("/") ? rootDir : "/" + rootDir;
        }
    }

    private static String base()
    {
        Context context = ContextHolder.getContext();
        if (context == null)
        {
            return System.getProperty("java.io.tmpdir");
        }
        File dir = context.getExternalFilesDir(null);
        if (dir == null)
        {
            dir = context.getFilesDir();
        }
        return dir.getAbsolutePath();
    }

    private static String folder(String name)
    {
        String path = getRootPath() + File.separator + name + File.separator;
        makeDirs(path);
        return path;
    }

    /** The storage root, without a trailing separator. */
    public static String getRootPath()
    {
        String path = base() + sRootDir;
        makeDirs(path);
        return path;
    }

    public static String getCacheDir()
    {
        return folder("cache");
    }

    public static String getPhotoDir()
    {
        return folder("photo");
    }

    /** Where a cropped photo is written. */
    public static String getClipSavePath()
    {
        return getCacheDir() + "clip.jpg";
    }

    public static boolean makeDirs(String path)
    {
        if (path == null)
        {
            return false;
        }
        File dir = new File(path);
        return dir.isDirectory() || dir.mkdirs();
    }
}
