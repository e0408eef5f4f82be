/*
 * Describes the ControllerTable table of NetContentProvider: its content URI, table name, matcher
 * start code and fourteen integer status columns, each given as a name constant plus a type
 * constant. CREATE_CMD joins them into one SQLite statement with an autoincrement id column first,
 * producing text such as "id integer primary key autoincrement,CCStatus integer,CCBMode
 * integer,...". Because it uses IF NOT EXISTS, running it on a database that already has the table
 * leaves that table's columns unchanged, so a column added here does not appear in an existing
 * table.
 */
package com.cynonex.EvSDK.EvSDKNetImpl.Net.mstb.net.protocol;

import android.net.Uri;

import com.cynonex.EvSDK.EvSDKNetImpl.Net.mstb.net.db.NetContentProvider;

public class ControllerTable {
	/**
	 * Built from NetContentProvider.PROVIDER_NAME, so this URI's authority follows that constant.
	 */
	public static final Uri CONTENT_URI = Uri.parse("content://"
			+ NetContentProvider.PROVIDER_NAME + "/ControllerTable");
	public static final String TABLE_NAME  = "ControllerTable";
	/**
	 * Each table shown uses a different start code: 512 here, 1536 for HotMoveDBTable and 1792 for
	 * ADTable.
	 */
	public static final int MATCHER_START_CODE = 512;
	
	//ID datatype is integer
	public static final String COLUMN1 = "CCStatus"; //Controller Status
	/**
	 * Every type constant starts with a space because CREATE_CMD appends it directly after the
	 * column name; without it the SQL would read "CCStatusinteger".
	 */
	public static final String COLUMN1_TYPE = " integer";	
	
	public static final String COLUMN2 = "CCBMode"; //CCB Mode
	public static final String COLUMN2_TYPE = " integer";
	
	public static final String COLUMN3 = "newLightStatus"; //New light Status
	public static final String COLUMN3_TYPE = " integer";
	
	public static final String COLUMN4 = "newLightTurnon"; //New light onoff status
	public static final String COLUMN4_TYPE = " integer";
	
	public static final String COLUMN5 = "newLightBrightness"; //New light brightness status
	public static final String COLUMN5_TYPE = " integer";
	
	public static final String COLUMN6 = "airconditionerStatus"; //air conditioner Status
	public static final String COLUMN6_TYPE = " integer";
	
	public static final String COLUMN7 = "airexhaustStatus"; //air exhaust Status
	public static final String COLUMN7_TYPE = " integer";

	public static final String COLUMN8 = "smokingStatus"; //smoking Status
	public static final String COLUMN8_TYPE = " integer";
	
	public static final String COLUMN9 = "lighting1Status"; //lighting1 Status
	public static final String COLUMN9_TYPE = " integer";
	
	public static final String COLUMN10 = "lighting2Status"; //lighting2 Status
	public static final String COLUMN10_TYPE = " integer";
	
	public static final String COLUMN11 = "lighting3Status"; //lighting3 Status
	public static final String COLUMN11_TYPE = " integer";
	
	public static final String COLUMN12 = "lighting4Status"; //lighting4 Status
	public static final String COLUMN12_TYPE = " integer";
	
	public static final String COLUMN13 = "lighting5Status"; //lighting5 Status
	public static final String COLUMN13_TYPE = " integer";
	
	public static final String COLUMN14 = "lighting6Status"; //lighting6 Status
	public static final String COLUMN14_TYPE = " integer";
		
	//create table
	public static final String CREATE_CMD =
		 "CREATE TABLE IF NOT EXISTS " + TABLE_NAME + "("
		 + "id integer primary key autoincrement," 
		 + COLUMN1 + COLUMN1_TYPE + ","
		 + COLUMN2 + COLUMN2_TYPE + "," //ccb mode
		 + COLUMN3 + COLUMN3_TYPE + "," //newlightstatus
		 + COLUMN4 + COLUMN4_TYPE + ","
		 + COLUMN5 + COLUMN5_TYPE + "," //newlightbrightness
		 + COLUMN6 + COLUMN6_TYPE + "," //AirconditionerStaus
		 + COLUMN7 + COLUMN7_TYPE + ","
		 + COLUMN8 + COLUMN8_TYPE + ","
		 + COLUMN9 + COLUMN9_TYPE + ","
		 + COLUMN10 + COLUMN10_TYPE + "," 
		 + COLUMN11 + COLUMN11_TYPE + ","
		 + COLUMN12 + COLUMN12_TYPE + "," //lightings
		 + COLUMN13 + COLUMN13_TYPE + "," 
		 + COLUMN14 + COLUMN14_TYPE + ");";	
}
