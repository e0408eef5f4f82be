package com.cynonex.duochang.phone.PickSong.Singer.SingerSong;

/**
 * A singer's fans: how many follow the singer, and whether the singer has a fan circle.
 */
public class FanInfo {
    public int fansCount = 0;
    public boolean hasCircle = false;
}
