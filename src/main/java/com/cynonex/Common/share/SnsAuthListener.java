package com.cynonex.Common.share;

/**
 * The end of a sign-in through an SNS platform (on the main thread); data is null on failure.
 */
public interface SnsAuthListener {
    void onAuthResult(SnsAccount.SnsUserInfo data, EvCommonShare.ShareType type, boolean isSuccess);
}
