package com.cynonex.Common.model;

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
}
