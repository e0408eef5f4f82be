/*
 * Serves files to other apps as read-only descriptors, taking the file location straight from the
 * path part of the content URI. Only openFile does real work; query, getType, insert, delete and
 * update all throw UnsupportedOperationException. Clients can therefore open streams but cannot
 * look up or change rows.
 */
package com.cynonex.duochang.phone.contentProvider;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import androidx.annotation.Nullable;

import com.cynonex.EvUtils.Logger;

import java.io.File;
import java.io.FileNotFoundException;
import java.net.URI;

public class EvImageProvider extends ContentProvider {

    @Override
    public boolean onCreate() {
        return false;
    }

    @Nullable
    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        ParcelFileDescriptor pfd = null;

        URI cache = null;
        // The URI path becomes a File, then a file URI, then a File again, which yields an
        // absolute path. For a URI whose path is /sdcard/a.png, the opened file is /sdcard/a.png.
        cache = new File(uri.getPath()).toURI();

        File file = new File(cache);
        Logger.log("imageProvider",file.toString());

        try {
            // The mode argument is not read, so the descriptor is read-only whatever the caller
            // asked for.
            pfd = ParcelFileDescriptor.open(file,
                    ParcelFileDescriptor.MODE_READ_ONLY);
        } catch (FileNotFoundException e) {
            // A missing file is logged with the resolved URI and then rethrown, so the caller
            // still receives the FileNotFoundException.
            Logger.log("imageProvider", "Error finding: " + cache + "\n" + e.toString());
            throw e;
        }
        return pfd;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection,
                        String[] selectionArgs, String sortOrder) {

        throw new UnsupportedOperationException("Not yet implemented");
    }

    @Override
    public String getType(Uri uri) {
        throw new UnsupportedOperationException("Not yet implemented");
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException("Not yet implemented");
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("Not yet implemented");
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection,
                      String[] selectionArgs) {

        throw new UnsupportedOperationException("Not yet implemented");
    }
}
