/*
 * Describes the marquee table: its name, content URI, UriMatcher base code, and five columns for
 * type, device ID, roll direction, font color and content. CREATE_CMD joins them after an
 * autoincrement id. Each type fragment starts with a space so that name and type concatenate into
 * a column definition.
 */
package com.cynonex.EvSDK.EvSDKNetImpl.Net.mstb.net.protocol;

import android.net.Uri;

import com.cynonex.EvSDK.EvSDKNetImpl.Net.mstb.net.db.NetContentProvider;

public class MarqueeTable {

    public static final String TABLE_NAME = "MarqueeTable";
    public static final Uri CONTENT_URI = Uri.parse("content://" + NetContentProvider.PROVIDER_NAME + "/" + TABLE_NAME);
    /**
     * Base code 0x500 differs from the other tables' bases: 0x000, 0x100, 0x300 and 0x400.
     */
    public static final int MATCHER_START_CODE = 0x00000500;
    public static final String COLUMN1 = "Type";
    public static final String COLUMN1_TYPE = " integer";

    public static final String COLUMN2 = "DeviceID";
    public static final String COLUMN2_TYPE = " integer";

    public static final String COLUMN3 = "RollDirection";
    public static final String COLUMN3_TYPE = " integer";

    public static final String COLUMN4 = "FontColor";
    public static final String COLUMN4_TYPE = " integer";

    public static final String COLUMN5 = "Content";
    public static final String COLUMN5_TYPE = " varchar(256)";

    public static final String CREATE_CMD = "CREATE TABLE IF NOT EXISTS "
            + TABLE_NAME + "("
            + "id integer primary key autoincrement,"
            + COLUMN1 + COLUMN1_TYPE + "," //类型
            + COLUMN2 + COLUMN2_TYPE + "," //设备ID
            + COLUMN3 + COLUMN3_TYPE + "," //滚动方向
            + COLUMN4 + COLUMN4_TYPE + "," //字体颜色
            + COLUMN5 + COLUMN5_TYPE  //内容
            + ");";

}
