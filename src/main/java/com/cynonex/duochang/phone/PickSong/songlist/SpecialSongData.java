package com.cynonex.duochang.phone.PickSong.songlist;

import com.cynonex.Common.model.ListItem;

import java.util.ArrayList;

/**
 * The song lists (topics) shown on the pick-song home, with their pictures' address.
 */
public class SpecialSongData {
    public final ArrayList<ListItem> items = new ArrayList<ListItem>();
    public String topicId = null;
    public String picId = null;
    public String picUrlHead = null;

    public int getCount() {
        return items.size();
    }
}
