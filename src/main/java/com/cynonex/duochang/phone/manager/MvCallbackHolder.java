package com.cynonex.duochang.phone.manager;

/**
 * What a photo MV's sender is told: the box has taken the MV.
 */
public final class MvCallbackHolder {

    public interface MvCallback {
        void onMvCreated();
    }

    private MvCallbackHolder() {
    }
}
