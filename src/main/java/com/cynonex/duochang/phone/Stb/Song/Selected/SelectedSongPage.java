package com.cynonex.duochang.phone.Stb.Song.Selected;

import com.cynonex.CommonUI.view.BasePage;

/**
 * The room's queue (the home screen's tab 12), which the song lists' queue button opens. Its list
 * (SelectedSongView with its model) comes with the room screens; until then the page is bare.
 */
public class SelectedSongPage extends BasePage {
    @Override
    protected String getPageTitle() {
        return "已点歌曲";
    }
}
