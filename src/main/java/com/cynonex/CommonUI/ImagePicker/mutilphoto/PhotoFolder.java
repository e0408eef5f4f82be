package com.cynonex.CommonUI.ImagePicker.mutilphoto;

import java.io.File;

/**
 * A folder of photos in the album list: its path (or the camera roll's name), how many images it
 * holds, and the image shown as its cover.
 */
public class PhotoFolder {

    private final String path;
    private final int count;
    private final String firstImagePath;

    public PhotoFolder(String path, int count, String firstImagePath) {
        this.path = path;
        this.count = count;
        this.firstImagePath = firstImagePath;
    }

    public String getPath() {
        return path;
    }

    /** The last segment of the path, e.g. "Camera" for "/sdcard/DCIM/Camera". */
    public String getName() {
        return path.substring(path.lastIndexOf(File.separator) + 1);
    }

    public int getCount() {
        return count;
    }

    public String getFirstImagePath() {
        return firstImagePath;
    }
}
