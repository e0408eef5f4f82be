package com.cynonex.Common.model;

/**
 * A venue's advertisement: its place, what it opens (type, target id or page address) and picture.
 */
public class CompanyAdInfo {
    public String id = null;
    public String index = null;
    public int type = 0;
    public String targetId = null;
    public String url = null;
    public String fileId = null;
    public String picUrl = null;
}
