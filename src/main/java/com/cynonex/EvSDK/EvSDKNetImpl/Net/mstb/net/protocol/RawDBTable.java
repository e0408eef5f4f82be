/*
 * Describes a table with two integer message-ID columns and a text content column. It gives the
 * table's name, content URI, UriMatcher base code 0, and a CREATE_CMD that puts an autoincrement
 * id before the three columns.
 */
package com.cynonex.EvSDK.EvSDKNetImpl.Net.mstb.net.protocol;

import android.net.Uri;

import com.cynonex.EvSDK.EvSDKNetImpl.Net.mstb.net.db.NetContentProvider;

public class RawDBTable {

    public static final String TABLE_NAME = "RawDataTable";
    public static final Uri CONTENT_URI = Uri.parse("content://" + NetContentProvider.PROVIDER_NAME + "/" + TABLE_NAME);
    public static final int MATCHER_START_CODE = 0x00000000;
    public static final String COLUMN1 = "msgID1";
    public static final String COLUMN1_TYPE = " integer";

    public static final String COLUMN2 = "msgID2";
    public static final String COLUMN2_TYPE = " integer";

    public static final String COLUMN3 = "content";
    public static final String COLUMN3_TYPE = " varchar(4096)";

    /**
     * Yields CREATE TABLE IF NOT EXISTS RawDataTable(id integer primary key autoincrement,msgID1
     * integer,msgID2 integer,content varchar(4096));.
     */
    public static final String CREATE_CMD = "CREATE TABLE IF NOT EXISTS "
            + TABLE_NAME + "("
            + "id integer primary key autoincrement,"
            + COLUMN1 + COLUMN1_TYPE + "," //MsgID1
            + COLUMN2 + COLUMN2_TYPE + "," //MsgID2
            + COLUMN3 + COLUMN3_TYPE  //body
            + ");";

}
