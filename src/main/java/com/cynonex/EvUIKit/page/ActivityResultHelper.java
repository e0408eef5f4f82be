package com.cynonex.EvUIKit.page;

import android.content.Context;
import android.content.Intent;

/**
 * What a page's host offers: its context, starting pages, and starting an activity whose result
 * comes back to a callback instead of onActivityResult.
 */
public interface ActivityResultHelper {

    interface ResultCallback {
        void onResult(int requestCode, int resultCode, Intent data);
    }

    Context getContext();

    PageItem startPage(Class<? extends PageItem> pageClass, PageLifecycle.PageEnterParams params);

    void startActivityForResult(Intent intent, int requestCode, ResultCallback callback);
}
