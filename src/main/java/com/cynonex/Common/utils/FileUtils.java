package com.cynonex.Common.utils;

import java.io.File;

/**
 * File helpers.
 */
public class FileUtils {

    /** Renames a file or folder; false when the source is missing or the target exists. */
    public static boolean rename(String from, String to) {
        File src = new File(from);
        return src.exists() && !new File(to).exists() && src.renameTo(new File(to));
    }

    /** Deletes a file, or a folder with everything in it. */
    public static boolean delete(String path) {
        return path != null && delete(new File(path));
    }

    private static boolean delete(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                delete(child);
            }
        }
        return file.delete();
    }
}
