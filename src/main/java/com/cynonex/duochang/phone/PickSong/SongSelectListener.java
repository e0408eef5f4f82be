package com.cynonex.duochang.phone.PickSong;

import com.cynonex.Common.model.SongInfo;

import java.util.List;

/**
 * Picks a song for the screen that opened a song list (instead of ordering it on the box); pages
 * are the pages opened on the way, which the listener may close.
 */
public interface SongSelectListener {
    void onSongSelected(SongInfo song, List pages);
}
