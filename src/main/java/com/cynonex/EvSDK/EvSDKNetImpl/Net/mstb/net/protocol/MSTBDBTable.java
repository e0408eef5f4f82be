/*
 * Describes the table that holds one room's status fields: its name, the content URI that
 * addresses it, its UriMatcher base code, and nineteen column names, each with an SQL type
 * fragment. CREATE_CMD joins these into one table-creation statement, so a column constant and its
 * entry in that statement must change together.
 */
package com.cynonex.EvSDK.EvSDKNetImpl.Net.mstb.net.protocol;

import android.net.Uri;

import com.cynonex.EvSDK.EvSDKNetImpl.Net.mstb.net.db.NetContentProvider;

public class MSTBDBTable {

    //create table
    public static final String TABLE_NAME = "MSTBDBTable";
    public static final Uri CONTENT_URI = Uri.parse("content://" + NetContentProvider.PROVIDER_NAME + "/" + TABLE_NAME);
    /** URI UriMather code */
    public static final int MATCHER_START_CODE = 0x00000100;

    /**
     * Each type fragment starts with a space so that name plus type reads as a column definition,
     * for example roomName varchar(64).
     */
    public static final String COLUMN1 = "roomName";
    public static final String COLUMN1_TYPE = " varchar(64)";

    public static final String COLUMN2 = "roomStatus";
    public static final String COLUMN2_TYPE = " integer";

    public static final String COLUMN3 = "openTime";
    public static final String COLUMN3_TYPE = " varchar(32)";

    public static final String COLUMN4 = "currentTime";
    public static final String COLUMN4_TYPE = " varchar(32)";

    public static final String COLUMN5 = "playstopStatus";
    public static final String COLUMN5_TYPE = " integer";

    public static final String COLUMN6 = "muteStatus";
    public static final String COLUMN6_TYPE = " integer";

    public static final String COLUMN7 = "oriOrAccStatus";
    public static final String COLUMN7_TYPE = " integer";

    public static final String COLUMN8 = "serviceCall";
    public static final String COLUMN8_TYPE = " integer";

    public static final String COLUMN9 = "selectedSongOrder";
    public static final String COLUMN9_TYPE = " integer";

    public static final String COLUMN10 = "leadStatus";
    public static final String COLUMN10_TYPE = " integer";

    public static final String COLUMN11 = "fullscreenMsgData";
    public static final String COLUMN11_TYPE = " varchar(256)";

    public static final String COLUMN12 = "showTVSongList";
    public static final String COLUMN12_TYPE = " integer";

    public static final String COLUMN13 = "VIPSongBank";
    public static final String COLUMN13_TYPE = " varchar(256)";

    public static final String COLUMN14 = "stbVolumn";
    public static final String COLUMN14_TYPE = " integer";

    public static final String COLUMN15 = "microphoneVolumn";
    public static final String COLUMN15_TYPE = " integer";

    public static final String COLUMN16 = "amplifierVolumn";
    public static final String COLUMN16_TYPE = " integer";

    public static final String COLUMN17 = "tone";
    public static final String COLUMN17_TYPE = " integer";

    public static final String COLUMN18 = "soundEffect";
    public static final String COLUMN18_TYPE = " integer";

    public static final String COLUMN19 = "BBEStatus";
    public static final String COLUMN19_TYPE = " integer";

    /**
     * Joins id and the nineteen columns with commas, with none after the last, then closes with
     * );. The text begins CREATE TABLE IF NOT EXISTS MSTBDBTable(id integer primary key
     * autoincrement,roomName varchar(64),roomStatus integer, and ends with BBEStatus integer);.
     * Because of IF NOT EXISTS, a table that already exists keeps its old columns when a column is
     * added here. Adding a column after COLUMN19 also needs a comma after the COLUMN19 entry.
     */
    public static final String CREATE_CMD = "CREATE TABLE IF NOT EXISTS "
            + TABLE_NAME + "("
            + "id integer primary key autoincrement,"
            + COLUMN1 + COLUMN1_TYPE + ","//房间名称
            + COLUMN2 + COLUMN2_TYPE + "," //房间状态
            + COLUMN3 + COLUMN3_TYPE + "," //开机时间
            + COLUMN4 + COLUMN4_TYPE + "," //当前时间
            + COLUMN5 + COLUMN5_TYPE + "," //play/pause状态
            + COLUMN6 + COLUMN6_TYPE + "," //mute状态
            + COLUMN7 + COLUMN7_TYPE + "," //原唱/伴唱
            + COLUMN8 + COLUMN8_TYPE + "," //服务状态
            + COLUMN9 + COLUMN9_TYPE + "," //dspstate与已选数量
            + COLUMN10 + COLUMN10_TYPE +"," //节目单状态
            + COLUMN11 + COLUMN11_TYPE + "," //预留字段，模板信息
            + COLUMN12 + COLUMN12_TYPE + "," //预留字段，是否展示资源歌单信息
            + COLUMN13 + COLUMN13_TYPE + "," //预留字段，当前VIP列表信息
            + COLUMN14 + COLUMN14_TYPE + "," //音量
            + COLUMN15 + COLUMN15_TYPE + "," //麦克风
            + COLUMN16 + COLUMN16_TYPE + "," //功放
            + COLUMN17 + COLUMN17_TYPE + "," //tone
            + COLUMN18 + COLUMN18_TYPE + "," //音效
            + COLUMN19 + COLUMN19_TYPE //营销

            + ");";



}
