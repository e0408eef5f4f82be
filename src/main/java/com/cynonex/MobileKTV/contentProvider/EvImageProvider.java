/*
 * Hands other apps read access to files on this device through a content provider. Only openFile
 * does any work: it takes the path part of the requested uri, resolves it to a File and opens it.
 * Query, insert, delete, update and getType each throw UnsupportedOperationException.
 */
package com.cynonex.MobileKTV.contentProvider;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.support.annotation.Nullable;

import com.cynonex.EvUtils.Logger;

import java.io.File;
import java.io.FileNotFoundException;
import java.net.URI;

public class EvImageProvider extends ContentProvider
{
    @Override
    public boolean onCreate()
    {
        return false;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection,
                        String[] selectionArgs, String sortOrder)
    {
        throw new UnsupportedOperationException("Not yet implemented");
    }

    @Override
    public Uri insert(Uri uri, ContentValues values)
    {
        throw new UnsupportedOperationException("Not yet implemented");
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs)
    {
        throw new UnsupportedOperationException("Not yet implemented");
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs)
    {
        throw new UnsupportedOperationException("Not yet implemented");
    }

    @Override
    public String getType(Uri uri)
    {
        throw new UnsupportedOperationException("Not yet implemented");
    }

    /**
     * Opens the local file named by the path of the uri read-only.
     *
     * @return the descriptor
     * @throws FileNotFoundException if the file cannot be found
     */
    @Override
    public @Nullable ParcelFileDescriptor openFile(Uri url, String mode) throws FileNotFoundException
    {
        ParcelFileDescriptor pfd = null;
        // Only the uri's path is used, so its scheme, authority and query are ignored. The round
        // trip through File.toURI gives an absolute file uri, so /sdcard/a.png becomes
        // file:/sdcard/a.png, and new File(URI) turns that back into the same path.
        URI u = new File(url.getPath()).toURI();
        File tmpFile = new File(u);
        Logger.i("imageProvider", tmpFile.toString());
        try
        {
            // The mode argument is never consulted, so a caller that asks for write access still
            // gets a read-only descriptor.
            pfd = ParcelFileDescriptor.open(tmpFile, ParcelFileDescriptor.MODE_READ_ONLY);
        }
        catch (FileNotFoundException ex)
        {
            // The failure is logged with the resolved uri and rethrown unchanged, so the caller
            // sees FileNotFoundException rather than a null descriptor.
            Logger.i("imageProvider", "Error finding: " + u + "\n" + ex.toString());
            throw ex;
        }
        return pfd;
    }
}
