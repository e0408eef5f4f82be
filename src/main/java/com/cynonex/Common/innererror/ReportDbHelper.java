package com.cynonex.Common.innererror;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The queue of inner error codes to upload: one JSON record per row of report_content.
 */
public class ReportDbHelper extends SQLiteOpenHelper {

    public ReportDbHelper(Context context) {
        super(context, "inner_error_report.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE report_content (_id INTEGER PRIMARY KEY AUTOINCREMENT, content TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
