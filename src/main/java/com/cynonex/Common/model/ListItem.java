package com.cynonex.Common.model;

/**
 * A category, topic or topic group of the song lists.
 */
public class ListItem {
    public String id = null;
    public String name = null;
    public String flag = null;
    public String typeCode = null;
    public String fid = null;
    public String date = null;
    public String description = null;
    public String picId = null;
    public String groupName = null;
    public String groupId = null;
}
