/*
 * Holds the song serial-number column that SelectedSongTable and SungSongTable both inherit.
 */
package com.cynonex.EvSDK.EvSDKNetImpl.Net.mstb.net.protocol;

/**
 * 从机主机共有
 *
 */

public class SongTable {

	public static final String COLUMN1 = "songSerialNum";
	public static final String COLUMN1_TYPE = " varchar(16)";
	
}
