package com.cynonex.Common.storage;

import android.content.Context;

import com.cynonex.Common.utils.PathUtils;
import com.cynonex.EvUtils.ContextHolder;

/**
 * Makes the app's folders (the storage root, its cache and photo folders) once storage may be
 * written.
 */
public final class StorageHelper {

    private StorageHelper() {
    }

    public static void initStorage(Context context) {
        if (ContextHolder.getContext() == null) {
            ContextHolder.init(context);
        }
        PathUtils.getRootPath();
        PathUtils.getCacheDir();
        PathUtils.getPhotoDir();
    }
}
