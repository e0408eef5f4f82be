package com.cynonex.Common.model;

/**
 * A singer with the addresses of its small, big and large photos.
 */
public class SingerInfo {
    public String id = null;
    public String name = null;
    public String mfId = null;
    public String bfId = null;
    public String lfId = null;
    /** The user follows this singer. */
    public boolean isLoved = false;
    /** The name's initials, as the box's library keeps them (its index letter). */
    public String nameSpell = null;
}
