package com.cynonex.EvSDK.EvSDKNetImpl.Common.DataCache;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The database of DataCache: one table of requests, their replies and when they were stored.
 */
public class DataCacheDbHelper extends SQLiteOpenHelper
{
    public DataCacheDbHelper(Context context)
    {
        this(context, "data_cache.db");
    }

    /** @param path a database name, or a file path */
    public DataCacheDbHelper(Context context, String path)
    {
        super(context, path, null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db)
    {
        db.execSQL("CREATE TABLE protocol_data_cache_table (_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                + "request_msg TEXT, response_msg TEXT, update_time INTEGER)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
    {
        db.execSQL("DROP TABLE IF EXISTS protocol_data_cache_table");
        onCreate(db);
    }
}
