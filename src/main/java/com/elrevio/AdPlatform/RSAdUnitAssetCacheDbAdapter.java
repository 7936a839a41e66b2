/*
 * Stores and reads cached sponsor assets, HTML text or binary data keyed by unit id, in the
 * sponsor_assets table of the shared database. As with the state adapter, open must be called
 * first to set the database handle.
 */
package com.elrevio.AdPlatform;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

public class RSAdUnitAssetCacheDbAdapter {

	public static final String UID = "unit_id";
	public static final String HTML_ASSET = "html_asset";
	public static final String BINARY_ASSET =  "binary_asset";

	public static final String DB_TABLE = "sponsor_assets";

	private Context context;
	private SQLiteDatabase database;
	private RSAdSQLiteHelper dbHelper;

	public RSAdUnitAssetCacheDbAdapter(Context newContext) {
		this.context = newContext;

	}

	public RSAdUnitAssetCacheDbAdapter open() throws SQLException {
		dbHelper = RSAdSQLiteHelper.getInstance(context);
		database = dbHelper.getWritableDatabase();
		return this;
	}

	public void close() {
		if (database.isOpen())
			dbHelper.close();
	}


	public void addHTMLAssetForUnitId(String htmlAsset, int unitId){

		// Each call adds a new row, so a unit can hold several assets; the unused column is stored
		// as NULL and _id is assigned by SQLite.
		SQLiteStatement insertStmt = database.compileStatement("INSERT INTO " + DB_TABLE +" VALUES(?,?,?,null);");
		insertStmt.bindLong(2, unitId);
		insertStmt.bindString(3, htmlAsset);
		
		insertStmt.execute();
	}

	public void addBinaryAssetForUnitId(byte[] binaryAsset, int unitId){

		SQLiteStatement insertStmt = database.compileStatement("INSERT INTO " + DB_TABLE +" VALUES(?,?,null,?);");
		insertStmt.bindLong(2, unitId);
		insertStmt.bindBlob(3, binaryAsset);
		insertStmt.execute();
	}

	public Cursor getHTMLAssetForUnitId(int unitId) {
		// Returns every row for the unit, including binary-asset rows whose html_asset is NULL;
		// unitId is an int, so concatenating it only adds a number.
		Cursor c = database.query(DB_TABLE,
				new String[] {UID, HTML_ASSET}, (UID + " = " + unitId), null, null, null, null);

		return c;
	}

	public Cursor getBinaryAssetForUnitId(int unitId){
		Cursor c = database.query(DB_TABLE,
				new String[] {UID, BINARY_ASSET}, (UID + " = " + unitId), null, null, null, null);

		return c;
	}

	public void clearAllAssets() {

		// Before open the database is null and the call does nothing.
		if(database != null)
		{
			SQLiteStatement deleteStmt = database.compileStatement("DELETE FROM " + DB_TABLE);
			deleteStmt.execute();
		}

	}


}
