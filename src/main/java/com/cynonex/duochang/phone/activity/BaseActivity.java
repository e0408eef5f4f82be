package com.cynonex.duochang.phone.activity;

import com.cynonex.EvUIKit.page.PageActivity;

/**
 * The base of the app's plain activities: a page stack of its own, so an activity opened from
 * outside the home screen (a member's page, say) shows its page with startPage.
 */
public class BaseActivity extends PageActivity {
}
