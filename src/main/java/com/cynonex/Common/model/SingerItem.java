package com.cynonex.Common.model;

/**
 * A singer category (男歌手, 组合…) with its picture.
 */
public class SingerItem {
    public String id = null;
    public String name = null;
    public String picUrl = null;
}
