/*
 * Supplies the content URI, table name and URI-matcher start code for the ADTable table behind
 * NetContentProvider; it declares no columns or create statement.
 */
package com.cynonex.EvSDK.EvSDKNetImpl.Net.mstb.net.protocol;

import android.net.Uri;

import com.cynonex.EvSDK.EvSDKNetImpl.Net.mstb.net.db.NetContentProvider;

public class ADTable {
    public static final Uri CONTENT_URI = Uri.parse("content://"
            + NetContentProvider.PROVIDER_NAME + "/ADTable");
    public static final String TABLE_NAME  = "ADTable";
    public static final int MATCHER_START_CODE = 1792; //匹配URI的起始码
}
