/*
 * Creates the network-state schema when its database is first opened: eight tables, with the
 * marquee table's statement taken from MarqueeTable, followed by one seed row in the room-state
 * table and one in the controller table. Every statement written here uses IF NOT EXISTS, and each
 * of these tables has an autoincrement id key.
 */
package com.cynonex.EvSDK.EvSDKNetImpl.Net.mstb.net.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.cynonex.EvSDK.EvSDKNetImpl.Net.mstb.net.protocol.MarqueeTable;
import com.cynonex.EvUtils.Logger;

public class NetDBOpenHelper extends SQLiteOpenHelper {
	/**
	 * A null name makes SQLiteOpenHelper open an in-memory database, so each helper has its own
	 * store, and the data is gone once that database is closed.
	 */
	private static final String NET_DATABASE_NAME = null;
	private static final int DB_VERSION = 1;

	public NetDBOpenHelper(Context context) {
		super(context, NET_DATABASE_NAME, null, DB_VERSION);
	}

	/**
	 * Runs only when the database is created; the tables must exist before the seed inserts at the
	 * end.
	 */
	@Override
	public void onCreate(SQLiteDatabase db) {
		Logger.trace("onCreate(SQLiteDatabase db)--" + "path:" + db.getPath());
		String sSQLCreateRawDataTable = "CREATE TABLE IF NOT EXISTS RawDataTable("
			+ "id integer primary key autoincrement,"
			+ "msgID1 integer,"
			+ "msgID2 integer,"
			+ "content varchar(4096)"
			+ ");";

		String sSQLCreateServer = "CREATE TABLE IF NOT EXISTS MSTBDBTable("
				+ "id integer primary key autoincrement,"
				+ "roomName varchar(64),"
				+ "roomStatus integer,"
				+ "openTime varchar(32),"
				+ "currentTime varchar(32),"
				+ "playstopStatus integer,"
				+ "muteStatus integer,"
				+ "oriOrAccStatus integer,"
				+ "serviceCall integer,"
				+ "selectedSongOrder integer,"
				+ "leadStatus integer,"
				+ "fullscreenMsgData varchar(256),"
				+ "showTVSongList integer,"
				+ "VIPSongBank varchar(256),"
				+ "stbVolumn integer,"
				+ "microphoneVolumn integer,"
				+ "amplifierVolumn integer,"
				+ "tone integer,"
				+ "soundEffect integer,"
				+ "BBEStatus integer);";

		String sSQLCreateController = "CREATE TABLE IF NOT EXISTS ControllerTable("
			+ "id integer primary key autoincrement,"
			+ "CCStatus integer,"
			+ "CCBMode integer,"
			+ "newLightStatus integer,"
			+ "newLightTurnon integer,"
			+ "newLightBrightness integer,"
			+ "airconditionerStatus integer,"
			+ "airexhaustStatus integer,"
			+ "smokingStatus integer,"
			+ "lighting1Status integer,"
			+ "lighting2Status integer,"
			+ "lighting3Status integer,"
			+ "lighting4Status integer,"
			+ "lighting5Status integer,"
			+ "lighting6Status integer);";
		
		String sSQLCreateSungSong = "CREATE TABLE IF NOT EXISTS SungSongTable("
				+ "id integer primary key autoincrement,"
				+ "songSerialNum varchar(16));";
		
		String sSQLCreateSelectedSong = "CREATE TABLE IF NOT EXISTS SelectedSongTable("
				+ "id integer primary key autoincrement,"
				+ "songSerialNum varchar(16));";

		// No table here references another, so creation order among them does not matter, but all
		// must run before the two inserts below.
		db.execSQL(sSQLCreateRawDataTable);
		db.execSQL(sSQLCreateServer);
		db.execSQL(sSQLCreateController);
		db.execSQL(sSQLCreateSungSong);
		db.execSQL(sSQLCreateSelectedSong);
		db.execSQL(MarqueeTable.CREATE_CMD);
		db.execSQL("CREATE TABLE IF NOT EXISTS ADTable(id integer primary key autoincrement, content varchar(4096));");
		db.execSQL("CREATE TABLE IF NOT EXISTS HotMoveDBTable(id integer primary key autoincrement, serverIP varchar(16));");
		
		// After these inserts, MSTBDBTable and ControllerTable each hold one row with id 1, with
		// roomName or CCStatus set and every other column null.
		String sInsert2MSTB = String.format("insert into %s (%s) VALUES (%s)",
				"MSTBDBTable",
				"roomName",
				"'cynonex'");
		// CCStatus has integer affinity, and SQLite keeps this non-numeric literal as TEXT.
		String sInsert2Controller = String.format("insert into %s (%s) VALUES (%s)",
				"ControllerTable",
				"CCStatus",
				"'cynonex'");

		db.execSQL(sInsert2MSTB);
		db.execSQL(sInsert2Controller);
	}

	/**
	 * Empty, so raising DB_VERSION would change no table.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}
}
