package com.cynonex.Common.model;

/**
 * A banner of the pick-song home: what it opens (type 4: a song list, id the list) and its picture.
 */
public class BannerInfo {
    public int id = 0;
    public int type = 0;
    public String title = null;
    public String picUrl = null;
}
