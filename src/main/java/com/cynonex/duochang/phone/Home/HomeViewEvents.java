package com.cynonex.duochang.phone.Home;

/**
 * What the pick-song home's entries ask the home page to open.
 */
public class HomeViewEvents {

    public enum HomeViewAction {
        View_Bind, View_Search, View_Singer, View_Rank, View_Special, View_History, View_LocalSong,
        View_Collect, View_Photo_Mv, View_Microphone, View_Hot_Song
    }

    public interface ViewClickListener {
        void onViewClick(HomeViewAction action);
    }
}
