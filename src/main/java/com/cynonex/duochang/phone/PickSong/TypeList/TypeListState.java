package com.cynonex.duochang.phone.PickSong.TypeList;

import com.cynonex.Common.model.ListItem;

import java.util.ArrayList;

/**
 * A list of song categories (topics, sub-topics) as its model loaded it.
 */
public class TypeListState {
    public final ArrayList<ListItem> typeList = new ArrayList<ListItem>();
    public int totalCount = 0;
    public int currentPage = 0;
    public int pageCount = 0;
}
