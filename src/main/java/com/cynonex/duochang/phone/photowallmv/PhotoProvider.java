package com.cynonex.duochang.phone.photowallmv;

import com.cynonex.Common.model.SongInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * The songs offered for a photo MV, as the model loads them page after page.
 */
public class PhotoProvider {
    private final List<SongInfo> items = new ArrayList<SongInfo>();

    public List<SongInfo> getItems() {
        return items;
    }

    public void addItems(List<SongInfo> songs) {
        if (null != songs) {
            items.addAll(songs);
        }
    }
}
