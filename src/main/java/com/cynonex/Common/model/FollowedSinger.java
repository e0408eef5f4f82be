/*
 * Holds the data shown for one followed singer as plain public fields, each null, zero or false
 * until filled.
 */
package com.cynonex.Common.model;

/**
 * A singer the user follows.
 */
public class FollowedSinger {
    public String singerId = null;
    public String singerName = null;
    public String photoUrl = null;
    public int fansNum = 0;
    public int starValue = 0;
    public int signNum = 0;
    public boolean isSign = false;
    public int level = 0;
    public String levelName = null;
}
