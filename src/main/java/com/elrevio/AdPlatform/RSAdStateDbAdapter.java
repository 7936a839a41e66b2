/*
 * Writes and reads rows of the local_state table through the shared RSAdSQLiteHelper database.
 * open must run before any other method, since it sets the database handle they use.
 */
package com.elrevio.AdPlatform;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

public class RSAdStateDbAdapter {

	public static final String SESS_ID = "sessionID";
	public static final String EVNT_TS = "eventTs";
	public static final String HST_VW = "hostView";
	public static final String KEY =  "key";
	public static final String VALUE =  "value";

	public static final String DB_TABLE = "local_state";

	private Context context;
	private SQLiteDatabase database;
	private RSAdSQLiteHelper dbHelper;

	public RSAdStateDbAdapter(Context newContext) {
		this.context = newContext;

	}

	public RSAdStateDbAdapter open() throws SQLException {
		dbHelper = RSAdSQLiteHelper.getInstance(context);
		database = dbHelper.getWritableDatabase();
		return this;
	}

	public void close() {
		// Closing the helper closes the database shared with every other adapter.
		if (database.isOpen())
			dbHelper.close();
	}


	public void recordStateEvent(long sessionId, long realStamp, Integer activityIdentifier, String key, String value){

		// _id in slot 1 is left unbound, so it is NULL and SQLite assigns the next autoincrement
		// id; a null activityIdentifier fails on unboxing.
		SQLiteStatement insertStmt = database.compileStatement("INSERT INTO " + DB_TABLE +" VALUES(?,?,?,?,?,?);");
		insertStmt.bindLong(2, sessionId);
		insertStmt.bindLong(3, realStamp);
		insertStmt.bindLong(4, activityIdentifier);
		insertStmt.bindString(5, key);
		insertStmt.bindString(6, value);
		insertStmt.execute();
		
	}
	
	/**
	 * Removes the oldest count rows, the ones a post has sent; the return value is the number deleted.
	 */
	public int deleteStateEvents(int count){
		// Example: with ids 5 to 9 stored, count 3 deletes 5, 6 and 7.
		return database.delete(DB_TABLE, "_id IN (SELECT _id FROM " + DB_TABLE + " ORDER BY _id LIMIT ?)",
				new String[] { String.valueOf(count) });
	}

	public Cursor fetchAllStateEvents() throws SQLException {
		// SQLite column names are case-insensitive, so sessionID matches the sessionId column; the
		// caller must close the returned cursor.
		Cursor mCursor = database.query(DB_TABLE, new String[] {SESS_ID, EVNT_TS,HST_VW, KEY, VALUE}, 
				null, null, null, 
				null, null);

		return mCursor;
	}




}
