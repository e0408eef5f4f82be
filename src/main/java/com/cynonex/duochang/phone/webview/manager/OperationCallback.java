package com.cynonex.duochang.phone.webview.manager;

/**
 * Told when a song operation that ControlOperationManager ran for a caller succeeded.
 */
public interface OperationCallback {
    void onSkipSong();

    void onTopSong(String songId);

    void onDeleteSong(String songId);
}
