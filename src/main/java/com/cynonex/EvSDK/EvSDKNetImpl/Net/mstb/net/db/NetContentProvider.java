/*
 * Serves the SQLite tables of NetDBOpenHelper through Android's ContentProvider interface. It maps
 * a one-segment URI path to a table name and passes selection, values and sort order straight to
 * SQLiteDatabase. A URI that matches no table leaves the database untouched: query returns null,
 * delete and update return 0, and insert does nothing. onCreate sets up the database handle and
 * the matcher, which the other methods use without checking.
 */
package com.cynonex.EvSDK.EvSDKNetImpl.Net.mstb.net.db;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import com.cynonex.EvUtils.Logger;

public class NetContentProvider extends ContentProvider {
	/**
	 * Public and static, so it can be read before onCreate. onCreate replaces it with the package
	 * name plus the same suffix, which changes the value only when the two names differ.
	 */
	public static String PROVIDER_NAME = com.cynonex.MobileKTV.BuildConfig.APPLICATION_ID + ".NetContentProvider";
	private static final String MIME_TYPE = "vnd.cynonex.cursor.dir/com.cynonex.contentprovider";
	private static final String MIME_ITEM_TYPE = "vnd.cynonex.cursor.item/com.cynonex.contentprovider";

	/*
	 * 定义表的名字
	 * */
	private static final String TABLE_GENERAL_PURPOSE = "RawDataTable";
	private static final String TABLE_SERVER = "MSTBDBTable";
	private static final String TABLE_SELECTED_SONG = "SelectedSongTable";
	private static final String TABLE_SUNG_SONG = "SungSongTable";
	private static final String TABLE_CONTROLLER = "ControllerTable";
	private static final String TABLE_MARQUEE = "MarqueeTable";
	private static final String TABLE_AD = "ADTable";
	private static final String TABLE_HOTMOVE_SERVER = "HotMoveDBTable";
	

	/**
	 * The match codes are distinct, and none equals UriMatcher.NO_MATCH (-1), so code 0 for the
	 * raw-data table is a real match.
	 */
	private static final int ID_TABLE_GENERAL_PURPOSE = 0;
	private static final int ID_TABLE_SERVER = 256;
	private static final int ID_TABLE_CONTROLLER = 512;
	private static final int ID_TABLE_SELECTED_SONG = 768;
	private static final int ID_TABLE_SUNG_SONG = 1024;
	private static final int ID_TABLE_MARQUEE = 1280;
	private static final int ID_TABLE_HOTMOVE_SERVER = 1536;
	private static final int ID_TABLE_AD = 1792;

	private NetDBOpenHelper mDBHelper = null;
	private SQLiteDatabase mDB = null;

	private UriMatcher mMatcher = null;
	
	private String TAG = "#NetContentProvider";

	/**
	 * Returns the number of rows removed; a null selection removes every row of the matched table.
	 */
	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		int result = 0;

		String table = matchTable(uri);
		if (table != null) {
			result = mDB.delete(table, selection, selectionArgs);
		}
		
		return result;
	}

	@Override
	public String getType(Uri uri) {

		return null;
	}

	/**
	 * Returns null on every path, so callers get no row URI or row id back.
	 */
	@Override
	public Uri insert(Uri uri, ContentValues values) {
		String table = matchTable(uri);
		if (table != null) {
			mDB.insert(table, null, values);
		}

		return null;
	}

	@Override
	public boolean onCreate() {

		Logger.trace("onCreate");

		// The authority is rebuilt from the host package name, the same as the static default that
		// the tables' CONTENT_URIs are built from.
		PROVIDER_NAME = getContext().getPackageName() + ".NetContentProvider";

		// getWritableDatabase creates the schema through NetDBOpenHelper.onCreate when the
		// database is first opened.
		mDBHelper = new NetDBOpenHelper(this.getContext());
		mDB = mDBHelper.getWritableDatabase();

		mMatcher = new UriMatcher(UriMatcher.NO_MATCH);
		mMatcher.addURI(PROVIDER_NAME, TABLE_GENERAL_PURPOSE, ID_TABLE_GENERAL_PURPOSE);
		mMatcher.addURI(PROVIDER_NAME, TABLE_HOTMOVE_SERVER, ID_TABLE_HOTMOVE_SERVER);
		mMatcher.addURI(PROVIDER_NAME, TABLE_SERVER, ID_TABLE_SERVER);
		mMatcher.addURI(PROVIDER_NAME, TABLE_SELECTED_SONG, ID_TABLE_SELECTED_SONG);
		mMatcher.addURI(PROVIDER_NAME, TABLE_SUNG_SONG, ID_TABLE_SUNG_SONG);
		mMatcher.addURI(PROVIDER_NAME, TABLE_CONTROLLER, ID_TABLE_CONTROLLER);
		mMatcher.addURI(PROVIDER_NAME, TABLE_MARQUEE, ID_TABLE_MARQUEE);
		mMatcher.addURI(PROVIDER_NAME, TABLE_AD, ID_TABLE_AD);

		return false;
	}

	/**
	 * Group-by and having are always null; the cursor comes straight from SQLiteDatabase.query.
	 */
	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {				
		Cursor rCursor = null;

		String table = matchTable(uri);
		if (table != null) {
			rCursor = mDB.query(table, projection, selection, selectionArgs, null, null, sortOrder);
		}

		return rCursor;
	}

	/**
	 * Turns the match code back into a table name, or returns null for any URI not registered in
	 * onCreate.
	 */
	private String matchTable(Uri uri) {
		String table = null;

		switch (mMatcher.match(uri)) {
			case ID_TABLE_GENERAL_PURPOSE:
				table = TABLE_GENERAL_PURPOSE;
				break;
			case ID_TABLE_HOTMOVE_SERVER:
				table = TABLE_HOTMOVE_SERVER;
				break;
			case ID_TABLE_SERVER:
				table = TABLE_SERVER;
				break;
			case ID_TABLE_SELECTED_SONG:
				table = TABLE_SELECTED_SONG;
				break;
			case ID_TABLE_SUNG_SONG:
				table = TABLE_SUNG_SONG;
				break;
			case ID_TABLE_CONTROLLER:
				table = TABLE_CONTROLLER;
				break;
			case ID_TABLE_MARQUEE:
				table = TABLE_MARQUEE;
				break;
			case ID_TABLE_AD:
				table = TABLE_AD;
				break;
			default:
				break;
		}

		return table;
	}

	/**
	 * Returns the count of rows changed, which is 0 both when no row fits the selection and when
	 * the URI matches no table.
	 */
	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		int result = 0;

		String table = matchTable(uri);
		if (table != null) {
			result = mDB.update(table, values, selection, selectionArgs);
		}

		return result;
	}
}
