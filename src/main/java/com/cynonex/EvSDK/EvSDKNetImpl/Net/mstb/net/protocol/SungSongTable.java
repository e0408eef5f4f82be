/*
 * Defines the sung-songs table with the same layout as SelectedSongTable: an autoincrement id plus
 * the inherited songSerialNum column. It has its own table name, URI and matcher base 0x400.
 */
package com.cynonex.EvSDK.EvSDKNetImpl.Net.mstb.net.protocol;

import android.net.Uri;

import com.cynonex.EvSDK.EvSDKNetImpl.Net.mstb.net.db.NetContentProvider;

/**
 * 从机维护已唱歌曲（播一首）
 *
 */

public class SungSongTable extends SongTable {
	//constants
	public static final String TABLE_NAME = "SungSongTable";
	public static final Uri CONTENT_URI = Uri.parse("content://" + NetContentProvider.PROVIDER_NAME + "/" + TABLE_NAME);
	public static final int MATCHER_START_CODE = 0x00000400;
	public static final String CREATE_CMD = "CREATE TABLE IF NOT EXISTS "
						+ TABLE_NAME + "("
						+ "id integer primary key autoincrement,"
						+ COLUMN1 + COLUMN1_TYPE
						+ ");";

}
