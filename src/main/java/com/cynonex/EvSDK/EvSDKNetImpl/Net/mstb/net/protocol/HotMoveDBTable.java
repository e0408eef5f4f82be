/*
 * Pairs the HotMoveDBTable content URI and table name with a per-instance list of server IP
 * strings and an index into that list that wraps around.
 */
package com.cynonex.EvSDK.EvSDKNetImpl.Net.mstb.net.protocol;

import android.net.Uri;

import java.util.Arrays;

import com.cynonex.EvSDK.EvSDKNetImpl.Net.mstb.net.db.NetContentProvider;

public class HotMoveDBTable {

	public static final Uri CONTENT_URI = Uri.parse("content://"
			+ NetContentProvider.PROVIDER_NAME + "/HotMoveDBTable");
	
	public static final String TABLE_NAME  = "HotMoveDBTable";

	public static final int MATCHER_START_CODE = 1536; //匹配URI的起始码
		
	private String[] mServerIP = null; // 服务器IP列表
	private int mServerIPIndex = 0;    // 当前使用的
	private int mServerIPNum = 0;

	/**
	 * Each call copies the array into one that is one slot longer and appends the address;
	 * duplicates are kept.
	 */
	public void AddServerIP(String szServerIP) {
		mServerIP = Arrays.copyOf(mServerIP == null ? new String[0] : mServerIP, mServerIPNum + 1);
		mServerIP[mServerIPNum++] = new String(szServerIP);
	}
	
	/**
	 * Steps through the list cyclically: with three addresses the index goes 0, 1, 2, 0.
	 */
	public void ChangeServerIP() {
		if (++mServerIPIndex >= mServerIPNum)
			mServerIPIndex = 0;
	}

	/**
	 * Needs at least one AddServerIP call first, because the array starts as null.
	 */
	public String GetCurrentServerIP() {
		return mServerIP[mServerIPIndex];
	}

}
