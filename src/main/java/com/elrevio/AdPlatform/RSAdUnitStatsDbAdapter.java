package com.elrevio.AdPlatform;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

/**
 * Keeps each unit's lifetime display count in sponsor_units, one row per unit id; call open
 * first.
 */
public class RSAdUnitStatsDbAdapter {

	public static final String UID = "unit_id";
	public static final String TOTAL_COUNT = "total_count";
	/**
	 * Readers take the count from a column of this name, so queries return total_count under it.
	 */
	public static final String UNIT_COUNT = "unit_count";

	public static final String DB_TABLE = "sponsor_units";

	private Context context;
	private SQLiteDatabase database;
	private RSAdSQLiteHelper dbHelper;

	public RSAdUnitStatsDbAdapter(Context newContext) {
		this.context = newContext;

	}

	public RSAdUnitStatsDbAdapter open() throws SQLException {
		dbHelper = RSAdSQLiteHelper.getInstance(context);
		// Returns this so a caller can construct and open in one expression.
		database = dbHelper.getWritableDatabase();
		return this;
	}

	public void close() {
		// Only closes the helper while its database is still open, so a second call does nothing.
		if (database.isOpen())
			dbHelper.close();
	}


	/**
	 * Returns the stored count rows of the unit, as unit_id and unit_count; none if it was never
	 * counted.
	 */
	public Cursor updateStatsForUnits(RSAdUnit unit) {
		// The where clause is built from the numeric id itself, so no selection arguments are
		// passed.
		Cursor c = database.query(DB_TABLE,
				new String[] {UID, TOTAL_COUNT + " AS " + UNIT_COUNT}, (UID + " = " + unit.unitId), null, null, null, null);

		return c;
	}

	/**
	 * Stores the unit's totalDisplayCount, replacing the count already kept for its id.
	 */
	public void setDBDisplayCountForUnit(RSAdUnit unit) {

		// Updating first leaves the row's _id alone and changes no row when the unit has none yet.
		SQLiteStatement updateStmt = database.compileStatement("UPDATE " + DB_TABLE + " SET " + TOTAL_COUNT + " = ? WHERE " + UID + " = ?;");
		updateStmt.bindLong(1, unit.totalDisplayCount);
		updateStmt.bindLong(2, unit.unitId);
		// Zero rows changed means the unit has never been counted.
		if (updateStmt.executeUpdateDelete() == 0) {
			// _id stays unbound, so the first count of a unit adds a new row.
			SQLiteStatement insertStmt = database.compileStatement("INSERT INTO " + DB_TABLE + " VALUES(?,?,?);");
			// The three values follow the table's column order, so positions 2 and 3 take the id
			// and the count.
			insertStmt.bindLong(2, unit.unitId);
			insertStmt.bindLong(3, unit.totalDisplayCount);
			insertStmt.execute();
		}
	}


}
