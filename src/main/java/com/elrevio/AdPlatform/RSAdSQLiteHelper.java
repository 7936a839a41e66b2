/*
 * Keeps one process-wide SQLite helper and database for the ad library's three tables: local state
 * events, sponsor units and sponsor assets. getInstance builds the helper once and tries to open
 * the database by name. If that leaves no handle, it opens the database through the helper and
 * creates the tables with copyDatabase. The adapters then share this helper.
 */
package com.elrevio.AdPlatform;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;

import java.io.IOException;
import java.sql.SQLException;

public class RSAdSQLiteHelper extends SQLiteOpenHelper {

	private static final String STATE_TBL_CREATE = "CREATE TABLE local_state(_id INTEGER primary key autoincrement, sessionId INTEGER, eventTs INTEGER, hostView TEXT, key TEXT, value TEXT)";
	private static final String SPNSR_UNTS_CREATE = "CREATE TABLE sponsor_units(_id INTEGER primary key, unit_id INTEGER, total_count INTEGER)";
	private static final String SPNSR_ASSTS_CREATE = "CREATE TABLE sponsor_assets(_id INTEGER primary key, unit_id INTEGER, html_asset TEXT, binary_asset BLOB)";
	
	private static final String dbName = "RSADDB.db";
	private static final String sponsorUnitTable = "sponsor_units";
	private static final String sponsorUnitAssetsTable = "sponsor_assets";
	private static final String localStateTable = "local_state";
	
	/**
	 * Both statics are shared by every caller; db is also the handle copyDatabase writes through,
	 * so it must be set before that runs.
	 */
	private static RSAdSQLiteHelper dbHelper;
	private static SQLiteDatabase db;

	public static RSAdSQLiteHelper getInstance(Context context) {
		if(dbHelper==null){
		dbHelper = new RSAdSQLiteHelper(context);
		try {
			dbHelper.openDatabase();
		} catch (SQLException e1) {
			e1.printStackTrace();
		}
		
		if(db == null){
			try {
				db = dbHelper.getWritableDatabase();
				// The first CREATE that meets an existing table throws and skips the rest; the
				// exception is only printed.
				dbHelper.copyDatabase();
			}
			catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		}

		return dbHelper;
	}

	public RSAdSQLiteHelper(Context context) {
		// Version 34: a database stored with a lower version has its tables dropped in onUpgrade.
		// Since onCreate adds nothing, the tables come back only through copyDatabase.
		super(context, dbName, null, 34);
	}

	// Creates the tables directly on the shared database
	private void copyDatabase() throws IOException{
		db.execSQL(STATE_TBL_CREATE);
		db.execSQL(SPNSR_ASSTS_CREATE);
		db.execSQL(SPNSR_UNTS_CREATE);
	}

	private boolean openDatabase() throws SQLException {		

		try {
			db = SQLiteDatabase.openDatabase(dbName, null,SQLiteDatabase.OPEN_READWRITE);
		} catch (SQLiteException e) {

			e.printStackTrace();
		}

		return (db != null);

	}

	@Override
	public void onCreate(SQLiteDatabase db) {
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

		if (newVersion>oldVersion) {
			db.execSQL("DROP TABLE IF EXISTS " + sponsorUnitTable);
			db.execSQL("DROP TABLE IF EXISTS " + sponsorUnitAssetsTable); 
			db.execSQL("DROP TABLE IF EXISTS " +  localStateTable);
		}
		onCreate(db);
	}

}
