package com.cynonex.Common.model;

import android.graphics.Bitmap;
/**
 * A photo of the user's album.
 */
public class DynamicItem {
    public String fileId = null;
    public String picId = null;
    public String picUrl = null;
    public String thumbnailUrl = null;
    public String serverAddress = null;
    public boolean isOk = false;

    /** How the upload of a photo added on this phone went. */
    public enum UploadStatus {
        Upload_Success, Upload_Fail
    }

    /** A photo added on this phone: its file while it waits for upload (null once uploaded), or its bitmap. */
    public String filePath = null;
    public Bitmap bitmap = null;
    public UploadStatus uploadStatus = null;
    /** Chosen in the album's edit mode. */
    public boolean selected = false;
}
