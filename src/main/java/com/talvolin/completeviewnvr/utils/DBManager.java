/*
 * Opens the SQLite configuration database through one shared SQLiteOpenHelper and defines its
 * schema. A new database gets four tables: servers, layouts, layoutinfo (one camera row per layout
 * cell, pointing back to a layout) and child server names. An older database is patched in place
 * by onUpgrade.
 */
package com.talvolin.completeviewnvr.utils;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Manages creation and connection to the database
 */
public class DBManager extends SQLiteOpenHelper{

	private static final String DATABASE_NAME = "config.db";

	/**
	 * Raising this makes SQLiteOpenHelper call onUpgrade with the stored version as oldVersion.
	 */
	private static final int DATABASE_VERSION = 3;

	private static DBManager sInstance = null;

	public static DBManager getInstance(Context context) {
		// The helper is created on the first call; later calls return it and ignore the context
		// passed in.
		if (sInstance == null) {
			sInstance = new DBManager(context);
		}
		return sInstance;
	}

	private DBManager(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		createConfigTables(db);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

		switch(oldVersion){
			// Only an upgrade starting from version 2 runs a step; it adds the secure column that
			// createConfigTables already includes for new databases.
			case 2:
				addSecureColumn(db);
				break;
		}
	}

	private void addSecureColumn(SQLiteDatabase db) {

		db.execSQL("ALTER TABLE servers ADD COLUMN secure INTEGER");
		// Existing rows would otherwise hold NULL in the new column, so every server starts with
		// secure set to 0.
		db.execSQL("UPDATE servers SET secure=0");

	}

	public static void createConfigTables(SQLiteDatabase db) {
		// ------ Create the servers table ------
		db.execSQL("CREATE TABLE IF NOT EXISTS servers("
				+"serverid INTEGER PRIMARY KEY AUTOINCREMENT,"
				+"address BLOB NOT NULL,"
				+"port BLOB NOT NULL,"
				+"username BLOB NOT NULL,"
				+"password BLOB NOT NULL,"
				+"type INTEGER NOT NULL,"
				+"friendlyname TEXT,"
				+"displayserverdetails INTEGER,"
				+"secure INTEGER"
				+")");


		// ------ Create the layouts table ------
		String CVLayoutTableCreate = "CREATE TABLE layouts("
				+"layoutid INTEGER PRIMARY KEY AUTOINCREMENT,"
				+"name TEXT NOT NULL,"
				+"numRows INTEGER NOT NULL,"
				+"numCols INTEGER NOT NULL,"
				+"displayindex INTEGER"
				+")";
		// layouts and layoutinfo have no IF NOT EXISTS, so running this while they still exist
		// throws; deleteConfigTables must run first.
		db.execSQL(CVLayoutTableCreate);

		// ------ Create the layoutinfo table ------
		String CVLayoutInfoTableCreate = " CREATE TABLE layoutinfo("
				+"layout INTEGER NOT NULL,"
				+"childserverid INTEGER,"
				+"serverid INTEGER NOT NULL,"
				+"cameraid INTEGER NOT NULL,"
				+"cellindex INTEGER NOT NULL,"
				+"FOREIGN KEY (layout) REFERENCES layouts(layoutid)"
				+")";
		db.execSQL(CVLayoutInfoTableCreate);

		// --- Creates the table holding the names of child servers ---
		db.execSQL("CREATE TABLE IF NOT EXISTS childserverinfo(" +
				"serverid INTEGER," +
				"childserverid INTEGER," +
				"friendlyname TEXT," +
				"PRIMARY KEY(serverid,childserverid))");
	}

	public static void deleteConfigTables(SQLiteDatabase db) {
		db.execSQL("DROP TABLE IF EXISTS servers");
		db.execSQL("DROP TABLE IF EXISTS layouts");
		db.execSQL("DROP TABLE IF EXISTS layoutinfo");
		db.execSQL("DROP TABLE IF EXISTS childserverinfo");
	}

}
