/*
 * Keeps the devices table in guardzilla.db in line with the current column list. A new file gets
 * the whole table from TABLE_DEVICES_CREATE in onCreate. An older file goes through onUpgrade,
 * which reads the table's existing columns once and adds each missing one with ALTER TABLE, so
 * stored rows survive. On the upgrade to version 14 it also resets orientation in tables that
 * already had that column. The name constants are shared by the CREATE statement, the upgrade
 * checks and other classes in the package.
 */
package com.selvolin.guardzilla2.database;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

class GuardzillaSQLiteHelper extends SQLiteOpenHelper {

	// Columns
    public static final String TABLE_DEVICES = "devices";
    /**
     * Each name here must match the literal column name in the matching ALTER statement in
     * onUpgrade, because those statements spell the names out rather than using these constants.
     */
    public static final String TABLE_DEVICES_ID = "_id";
    public static final String TABLE_DEVICES_NAME = "name";
    public static final String TABLE_DEVICES_TYPE = "type";
    public static final String TABLE_DEVICES_UID = "uid";
    public static final String TABLE_DEVICES_PWD = "pwd";
    public static final String TABLE_DEVICES_DISCONNECT = "last_disconnect";
    public static final String TABLE_DEVICES_SNAPSHOT = "snapshot";
    public static final String TABLE_DEVICES_USERID = "userid";
    public static final String TABLE_DEVICES_FIRSTCONNECT = "first_connect";
    public static final String TABLE_DEVICES_SHARED = "shared";
    public static final String TABLE_DEVICES_FIRMWARE = "firmware";
    public static final String TABLE_DEVICES_MODEL = "model";
    public static final String TABLE_DEVICES_SENSITIVITY = "sensitivity";
    public static final String TABLE_DEVICES_QUALITY = "quality";
    public static final String TABLE_DEVICES_AUTO_ARM = "auto_arm";
    public static final String TABLE_DEVICES_PUSH = "push_enabled";
    public static final String TABLE_DEVICES_EMAIL = "email_enabled";
    public static final String TABLE_DEVICES_TEXT = "text_enabled";
    public static final String TABLE_DEVICES_ORDER = "display_order";
    public static final String TABLE_DEVICES_ANGLE = "home_angle";
    public static final String TABLE_DEVICES_SD_ENABLE = "sd_enable";
    public static final String TABLE_DEVICES_SD_SENSITIVITY = "sd_sensitivity";
    public static final String TABLE_DEVICES_MD_SENSITIVITY = "md_sensitivity";
    public static final String TABLE_DEVICES_SIREN_ENABLED = "siren_enabled";
    public static final String TABLE_DEVICES_SIREN_DURATION = "siren_duration";
    public static final String TABLE_DEVICES_ORIENTATION = "orientation";

    // Database and version
    private static final String DB_NAME = "guardzilla.db";
    /**
     * Each increase makes SQLiteOpenHelper run onUpgrade once on existing files. The orientation
     * reset in onUpgrade is tied to the value 14.
     */
    private static final int DB_VERSION = 14;

    // Devices
    private static final String TABLE_DEVICES_CREATE = 
    		"create table " + TABLE_DEVICES + " ("

    		+ TABLE_DEVICES_ID + " integer primary key autoincrement, "

    		+ TABLE_DEVICES_NAME + " char(50) not null,"
    		+ TABLE_DEVICES_UID + " char(20) not null,"
    		+ TABLE_DEVICES_PWD + " char(10) not null,"
    		+ TABLE_DEVICES_TYPE + " integer not null default 1,"

    		+ TABLE_DEVICES_DISCONNECT + " integer,"
    		+ TABLE_DEVICES_FIRSTCONNECT + " integer default 0,"
    		+ TABLE_DEVICES_SNAPSHOT + " blob,"

    		+ TABLE_DEVICES_USERID + " integer default 0,"
    		+ TABLE_DEVICES_SHARED + " integer default 0,"
    		+ TABLE_DEVICES_FIRMWARE + " char(10) not null default '',"
    		+ TABLE_DEVICES_MODEL + " char(10) not null default '',"

    		+ TABLE_DEVICES_SENSITIVITY + " integer default 3,"
    		+ TABLE_DEVICES_QUALITY + " integer default 2,"
    		+ TABLE_DEVICES_AUTO_ARM + " integer default 0,"

    		+ TABLE_DEVICES_PUSH + " integer default 0,"
    		+ TABLE_DEVICES_EMAIL + " integer default 0,"
    		+ TABLE_DEVICES_TEXT + " integer default 0,"
    		+ TABLE_DEVICES_ORDER + " integer default 0,"
    		+ TABLE_DEVICES_ANGLE + " float default 0,"

    		+ TABLE_DEVICES_SD_ENABLE + " integer default 0,"
    		+ TABLE_DEVICES_SD_SENSITIVITY + " integer default 5,"
    		+ TABLE_DEVICES_MD_SENSITIVITY + " integer default 5,"

    		+ TABLE_DEVICES_SIREN_ENABLED + " integer default 0,"
    		+ TABLE_DEVICES_SIREN_DURATION + " integer default 30,"
    		
    		+ TABLE_DEVICES_ORIENTATION + " integer default 1"

    		+ ")";

    /**
     * Passing null uses the default cursor factory. The file is opened, and onCreate or onUpgrade
     * run, only on the first getReadableDatabase or getWritableDatabase call.
     */
    public GuardzillaSQLiteHelper(Context context) {
        super(context, DB_NAME, null, DB_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Runs only for a file that does not exist yet, which then gets every column at once;
        // onUpgrade is not called for it.
        db.execSQL(TABLE_DEVICES_CREATE);
    }

	// Adds any missing columns instead of dropping and recreating the table
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    	// The column set is read once, before any ALTER runs. Every check below, including the
    	// orientation check at the end, therefore sees the old schema.
    	Cursor cursor = null;
    	try {
        	cursor = db.rawQuery("SELECT * FROM " + GuardzillaSQLiteHelper.TABLE_DEVICES + " LIMIT 0", null);
        	// SQLite accepts a NOT NULL column in ADD COLUMN only when it has a non-null default,
        	// so existing rows get type 1.
        	if( cursor.getColumnIndex(GuardzillaSQLiteHelper.TABLE_DEVICES_TYPE) == -1 ) db.execSQL("ALTER TABLE " + GuardzillaSQLiteHelper.TABLE_DEVICES + " ADD COLUMN type integer not null default 1");
        	if( cursor.getColumnIndex(GuardzillaSQLiteHelper.TABLE_DEVICES_DISCONNECT) == -1 ) db.execSQL("ALTER TABLE " + GuardzillaSQLiteHelper.TABLE_DEVICES + " ADD COLUMN last_disconnect integer");
        	// Unlike in TABLE_DEVICES_CREATE, first_connect is added here without a default. Rows
        	// in an upgraded table hold NULL there, while a freshly created table defaults to 0.
        	if( cursor.getColumnIndex(GuardzillaSQLiteHelper.TABLE_DEVICES_FIRSTCONNECT) == -1 ) db.execSQL("ALTER TABLE " + GuardzillaSQLiteHelper.TABLE_DEVICES + " ADD COLUMN first_connect integer");
        	if( cursor.getColumnIndex(GuardzillaSQLiteHelper.TABLE_DEVICES_SNAPSHOT) == -1 ) db.execSQL("ALTER TABLE " + GuardzillaSQLiteHelper.TABLE_DEVICES + " ADD COLUMN snapshot blob");
        	if( cursor.getColumnIndex(GuardzillaSQLiteHelper.TABLE_DEVICES_USERID) == -1 ) db.execSQL("ALTER TABLE " + GuardzillaSQLiteHelper.TABLE_DEVICES + " ADD COLUMN userid integer default 0");
        	if( cursor.getColumnIndex(GuardzillaSQLiteHelper.TABLE_DEVICES_SHARED) == -1 ) db.execSQL("ALTER TABLE " + GuardzillaSQLiteHelper.TABLE_DEVICES + " ADD COLUMN shared integer default 0");
        	// firmware and model are NOT NULL with an empty-string default, so existing rows get
        	// '' rather than NULL.
        	if( cursor.getColumnIndex(GuardzillaSQLiteHelper.TABLE_DEVICES_FIRMWARE) == -1 ) db.execSQL("ALTER TABLE " + GuardzillaSQLiteHelper.TABLE_DEVICES + " ADD COLUMN firmware char(10) not null default ''");
        	if( cursor.getColumnIndex(GuardzillaSQLiteHelper.TABLE_DEVICES_MODEL) == -1 ) db.execSQL("ALTER TABLE " + GuardzillaSQLiteHelper.TABLE_DEVICES + " ADD COLUMN model char(10) not null default ''");
        	// The defaults added here (sensitivity 3, quality 2, the 0 flags) match the CREATE
        	// statement, so upgraded and new rows start with the same values.
        	if( cursor.getColumnIndex(GuardzillaSQLiteHelper.TABLE_DEVICES_SENSITIVITY) == -1 ) db.execSQL("ALTER TABLE " + GuardzillaSQLiteHelper.TABLE_DEVICES + " ADD COLUMN sensitivity integer default 3");
        	if( cursor.getColumnIndex(GuardzillaSQLiteHelper.TABLE_DEVICES_QUALITY) == -1 ) db.execSQL("ALTER TABLE " + GuardzillaSQLiteHelper.TABLE_DEVICES + " ADD COLUMN quality integer default 2");
        	if( cursor.getColumnIndex(GuardzillaSQLiteHelper.TABLE_DEVICES_AUTO_ARM) == -1 ) db.execSQL("ALTER TABLE " + GuardzillaSQLiteHelper.TABLE_DEVICES + " ADD COLUMN auto_arm integer default 0");
        	if( cursor.getColumnIndex(GuardzillaSQLiteHelper.TABLE_DEVICES_PUSH) == -1 ) db.execSQL("ALTER TABLE " + GuardzillaSQLiteHelper.TABLE_DEVICES + " ADD COLUMN push_enabled integer default 0");
        	if( cursor.getColumnIndex(GuardzillaSQLiteHelper.TABLE_DEVICES_EMAIL) == -1 ) db.execSQL("ALTER TABLE " + GuardzillaSQLiteHelper.TABLE_DEVICES + " ADD COLUMN email_enabled integer default 0");
        	if( cursor.getColumnIndex(GuardzillaSQLiteHelper.TABLE_DEVICES_TEXT) == -1 ) db.execSQL("ALTER TABLE " + GuardzillaSQLiteHelper.TABLE_DEVICES + " ADD COLUMN text_enabled integer default 0");
        	if( cursor.getColumnIndex(GuardzillaSQLiteHelper.TABLE_DEVICES_ORDER) == -1 ) db.execSQL("ALTER TABLE " + GuardzillaSQLiteHelper.TABLE_DEVICES + " ADD COLUMN display_order integer default 0");
        	// home_angle is the only float column; existing rows get 0.
        	if( cursor.getColumnIndex(GuardzillaSQLiteHelper.TABLE_DEVICES_ANGLE) == -1 ) db.execSQL("ALTER TABLE " + GuardzillaSQLiteHelper.TABLE_DEVICES + " ADD COLUMN home_angle float default 0");
        	if( cursor.getColumnIndex(GuardzillaSQLiteHelper.TABLE_DEVICES_SD_ENABLE) == -1 ) db.execSQL("ALTER TABLE " + GuardzillaSQLiteHelper.TABLE_DEVICES + " ADD COLUMN sd_enable integer default 0");
        	// Both sensitivity columns default to 5, the same as in a newly created table.
        	if( cursor.getColumnIndex(GuardzillaSQLiteHelper.TABLE_DEVICES_SD_SENSITIVITY) == -1 ) db.execSQL("ALTER TABLE " + GuardzillaSQLiteHelper.TABLE_DEVICES + " ADD COLUMN sd_sensitivity integer default 5");
        	if( cursor.getColumnIndex(GuardzillaSQLiteHelper.TABLE_DEVICES_MD_SENSITIVITY) == -1 ) db.execSQL("ALTER TABLE " + GuardzillaSQLiteHelper.TABLE_DEVICES + " ADD COLUMN md_sensitivity integer default 5");
        	if( cursor.getColumnIndex(GuardzillaSQLiteHelper.TABLE_DEVICES_SIREN_ENABLED) == -1 ) db.execSQL("ALTER TABLE " + GuardzillaSQLiteHelper.TABLE_DEVICES + " ADD COLUMN siren_enabled integer default 0");
        	// siren_duration defaults to 30 in both paths.
        	if( cursor.getColumnIndex(GuardzillaSQLiteHelper.TABLE_DEVICES_SIREN_DURATION) == -1 ) db.execSQL("ALTER TABLE " + GuardzillaSQLiteHelper.TABLE_DEVICES + " ADD COLUMN siren_duration integer default 30");
        	// A freshly added orientation column fills existing rows with 1.
        	if( cursor.getColumnIndex(GuardzillaSQLiteHelper.TABLE_DEVICES_ORIENTATION) == -1 ) db.execSQL("ALTER TABLE " + GuardzillaSQLiteHelper.TABLE_DEVICES + " ADD COLUMN orientation integer default 1");
        	
        	// SQLiteOpenHelper passes DB_VERSION as newVersion, so this runs on any upgrade to 14.
        	// Because the cursor's columns were read before the ALTERs, the UPDATE fires only if
        	// orientation already existed in the old table. For example, old rows holding 1 all
        	// become 0. If the column was just added above, no UPDATE runs and rows keep 1.
        	if( newVersion == 14 ) if ( cursor.getColumnIndex(GuardzillaSQLiteHelper.TABLE_DEVICES_ORIENTATION) != -1 ) db.execSQL("UPDATE " + GuardzillaSQLiteHelper.TABLE_DEVICES + " SET " + GuardzillaSQLiteHelper.TABLE_DEVICES_ORIENTATION + " = 0");
        	
    	} catch (Exception e) {
    		// The exception is logged and not rethrown, so any columns after the failing ALTER are
    		// not added and the upgrade still completes.
    		Log.e("GuardzillaSQLiteHelper", e.getMessage());
    	} finally {
    		// Runs on both the success and failure paths.
    		if ( cursor != null ) cursor.close();
    	}
    }
}
