package com.cynonex.duochang.phone.utils;

import com.cynonex.Common.utils.EvAppState;

/**
 * Whether a user is logged in, for the screens that need one.
 */
public class LoginChecker {

    public static boolean isLoggedIn() {
        return EvAppState.getInstance().getProfile().isLoggedIn();
    }
}
