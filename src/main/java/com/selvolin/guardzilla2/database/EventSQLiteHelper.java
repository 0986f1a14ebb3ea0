/*
 * Defines and maintains the events table in its own database file, guardzilla2.db. onCreate builds
 * the full table from the column-name constants. onUpgrade adds whichever of three columns the
 * stored table lacks, leaving existing rows in place. The public constants let other classes in
 * the package name columns without repeating the strings.
 */
package com.selvolin.guardzilla2.database;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

class EventSQLiteHelper extends SQLiteOpenHelper {

	public static final String TABLE_EVENTS = "events";
	public static final String TABLE_EVENTS_ID = "_id";
	public static final String TABLE_EVENTS_ALARM_ID = "alarm_id";
	public static final String TABLE_EVENTS_TIME_INTERVAL = "time_interval";
	public static final String TABLE_EVENTS_UID = "uid";
	public static final String TABLE_EVENTS_DATE = "date";
	public static final String TABLE_EVENTS_TIME = "time";
	public static final String TABLE_EVENTS_EVENT = "event";
	public static final String TABLE_EVENTS_FILE1 = "file1";
	public static final String TABLE_EVENTS_FILE2 = "file2";
	public static final String TABLE_EVENTS_FILE3 = "file3";
	public static final String TABLE_EVENTS_USERID = "userid";
	public static final String TABLE_EVENTS_EVENT_HISTORY_LOG_ID = "eventhistorylog_id";
	public static final String TABLE_EVENTS_VIDEOSAVED = "videosaved";
	
    /**
     * This is a different file from the devices database, so each helper tracks its own schema
     * version.
     */
    private static final String DB_NAME = "guardzilla2.db";
    /**
     * Raising this makes SQLiteOpenHelper call onUpgrade on the next open of a database stored at
     * a lower version.
     */
    private static final int DB_VERSION = 4;
    
    /**
     * onCreate runs only when the file does not exist yet, so any column added here also needs a
     * matching check in onUpgrade.
     */
    private static final String TABLE_EVENTS_CREATE =         
            	"create table " + TABLE_EVENTS + " ("
            	
        		+ TABLE_EVENTS_ID + " integer primary key autoincrement, "
        		+ TABLE_EVENTS_ALARM_ID + " integer, "
        		+ TABLE_EVENTS_TIME_INTERVAL + " integer, "
        		+ TABLE_EVENTS_UID + " char(20), "
        		+ TABLE_EVENTS_DATE + " char(20), "
        		+ TABLE_EVENTS_TIME + " char(10), "
        		+ TABLE_EVENTS_EVENT + " char(30), "
        		+ TABLE_EVENTS_FILE1 + " char(30), "
        		+ TABLE_EVENTS_FILE2 + " char(30), "
        		+ TABLE_EVENTS_FILE3 + " char(30), "
        		+ TABLE_EVENTS_USERID + " integer default 0, "
        		+ TABLE_EVENTS_EVENT_HISTORY_LOG_ID + " integer, "
        		+ TABLE_EVENTS_VIDEOSAVED + " integer default 0"
        		+ ")";

	public EventSQLiteHelper(Context context) {
		super(context, DB_NAME, null, DB_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL(TABLE_EVENTS_CREATE);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    	Cursor cursor = null;
    	try {
        	// LIMIT 0 returns no rows, only the table's current column set. getColumnIndex returns
        	// -1 for an absent column, and that column is then added with the same type and
        	// default as in TABLE_EVENTS_CREATE.
        	cursor = db.rawQuery("SELECT * FROM " + EventSQLiteHelper.TABLE_EVENTS + " LIMIT 0", null);
        	if( cursor.getColumnIndex(EventSQLiteHelper.TABLE_EVENTS_USERID) == -1 ) db.execSQL("ALTER TABLE " + EventSQLiteHelper.TABLE_EVENTS + " ADD COLUMN userid integer default 0");
        	if( cursor.getColumnIndex(EventSQLiteHelper.TABLE_EVENTS_EVENT_HISTORY_LOG_ID) == -1 ) db.execSQL("ALTER TABLE " + EventSQLiteHelper.TABLE_EVENTS + " ADD COLUMN eventhistorylog_id integer");
        	if( cursor.getColumnIndex(EventSQLiteHelper.TABLE_EVENTS_VIDEOSAVED) == -1 ) db.execSQL("ALTER TABLE " + EventSQLiteHelper.TABLE_EVENTS + " ADD COLUMN videosaved integer default 0");
    	} catch (Exception e) {
    		// The exception is logged and not rethrown, so any ALTERs after the failing one are
    		// skipped and onUpgrade still returns normally.
    		Log.e("GuardzillaSQLiteHelper2", e.getMessage());
    	} finally {
    		// Runs on both the success and failure paths.
    		if ( cursor != null ) cursor.close();
    	}
	}
}
