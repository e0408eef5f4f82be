/*
 * Defines the selected-songs table, which reuses SongTable's serial-number column. Its CREATE_CMD
 * holds only an autoincrement id and songSerialNum varchar(16), under its own URI and matcher base
 * 0x300.
 */
package com.cynonex.EvSDK.EvSDKNetImpl.Net.mstb.net.protocol;

import android.net.Uri;

import com.cynonex.EvSDK.EvSDKNetImpl.Net.mstb.net.db.NetContentProvider;

/**
 * 主机维护已选列表歌曲
 *
 */

public class SelectedSongTable extends SongTable {
    //constants
    public static final String TABLE_NAME = "SelectedSongTable";
    public static final Uri CONTENT_URI = Uri.parse("content://" + NetContentProvider.PROVIDER_NAME + "/" + TABLE_NAME);
    public static final int MATCHER_START_CODE = 0x00000300;
    public static final String CREATE_CMD = "CREATE TABLE IF NOT EXISTS "
            + TABLE_NAME + "("
            + "id integer primary key autoincrement,"
            + COLUMN1 + COLUMN1_TYPE
            + ");";

}
