/*
 * Backs a content provider with one SQLite table of user names. Each entry point resolves its URI
 * through the shared UriMatcher. Query, update and delete take their WHERE clause from whereFor,
 * so a row URI confines them to that _id, while insert accepts only the table URI. Each query
 * cursor watches its URI, and every write calls notifyChange so those cursors learn of the change.
 */
package com.belrilor.android.ui;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.provider.BaseColumns;

/**
 * Shares the signed-in Belrilor user name with the other Belrilor apps on the device. The reader
 * replaces the single row whenever the account changes (delete all, then insert); other apps
 * query CONTENT_URI and read the "username" column.
 */
public class BelrilorAccountInfoProvider extends ContentProvider
{
	/**
	 * Must match the authority the manifest declares for this provider.
	 */
	public static final String AUTHORITY = "com.belrilor.android.ui.accountinfo";
	/**
	 * The path equals TABLE_NAME, so the row URIs that insert builds from it match the ACCOUNT_ID
	 * pattern below.
	 */
	public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/accountinfo");

	public static final String USERNAME = "username";

	private static final String DATABASE_NAME = "accountinfo.db";
	private static final int DATABASE_VERSION = 1;
	private static final String TABLE_NAME = "accountinfo";

	private static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.belrilor.accountinfo";
	private static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.belrilor.accountinfo";

	private static final int ACCOUNTS = 1;
	private static final int ACCOUNT_ID = 2;

	private static final UriMatcher sURIMatcher = new UriMatcher(UriMatcher.NO_MATCH);
	static
	{
		sURIMatcher.addURI(AUTHORITY, TABLE_NAME, ACCOUNTS);
		sURIMatcher.addURI(AUTHORITY, TABLE_NAME + "/#", ACCOUNT_ID);
	}

	private DatabaseHelper databaseHelper;

	private static class DatabaseHelper extends SQLiteOpenHelper
	{
		DatabaseHelper(Context context)
		{
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db)
		{
			db.execSQL("CREATE TABLE " + TABLE_NAME + " (" + BaseColumns._ID
					+ " INTEGER PRIMARY KEY AUTOINCREMENT, " + USERNAME + " TEXT);");
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
		{
			// A version change discards any stored row and recreates the table empty.
			db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
			onCreate(db);
		}
	}

	@Override
	public boolean onCreate()
	{
		// Only the helper is built here; the database file is created or opened on the first
		// getReadableDatabase or getWritableDatabase call.
		databaseHelper = new DatabaseHelper(getContext());
		return true;
	}

	@Override
	public String getType(Uri uri)
	{
		switch (sURIMatcher.match(uri))
		{
			case ACCOUNTS:
				return CONTENT_TYPE;
			case ACCOUNT_ID:
				return CONTENT_ITEM_TYPE;
			default:
				throw new IllegalArgumentException("Unknown URI " + uri);
		}
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder)
	{
		SQLiteDatabase db = databaseHelper.getReadableDatabase();
		Cursor cursor = db.query(TABLE_NAME, projection, whereFor(uri, selection), selectionArgs, null, null, sortOrder);
		cursor.setNotificationUri(getContext().getContentResolver(), uri);
		return cursor;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values)
	{
		if (sURIMatcher.match(uri) != ACCOUNTS)
		{
			throw new IllegalArgumentException("Unknown URI " + uri);
		}
		SQLiteDatabase db = databaseHelper.getWritableDatabase();
		// Naming USERNAME as the null column lets an empty ContentValues still insert a row, with
		// a null user name; db.insert returns -1 on failure, which is answered below with a null
		// URI.
		long rowId = db.insert(TABLE_NAME, USERNAME, values);
		if (rowId < 0)
		{
			return null;
		}
		Uri rowUri = ContentUris.withAppendedId(CONTENT_URI, rowId);
		getContext().getContentResolver().notifyChange(rowUri, null);
		return rowUri;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs)
	{
		SQLiteDatabase db = databaseHelper.getWritableDatabase();
		int count = db.delete(TABLE_NAME, whereFor(uri, selection), selectionArgs);
		// Observers are notified even when no row was deleted.
		getContext().getContentResolver().notifyChange(uri, null);
		return count;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs)
	{
		SQLiteDatabase db = databaseHelper.getWritableDatabase();
		int count = db.update(TABLE_NAME, values, whereFor(uri, selection), selectionArgs);
		getContext().getContentResolver().notifyChange(uri, null);
		return count;
	}

	/**
	 * The selection for a URI: the whole table, or the one row a row URI names, narrowed further
	 * by any selection given.
	 */
	private static String whereFor(Uri uri, String selection)
	{
		switch (sURIMatcher.match(uri))
		{
			case ACCOUNTS:
				return selection;
			case ACCOUNT_ID:
				String idWhere = BaseColumns._ID + "=" + ContentUris.parseId(uri);
				// With uri .../accountinfo/5 and selection "username=?", the result is "_id=5 AND
				// (username=?)"; the parentheses keep an OR in the caller's selection from
				// reaching rows other than 5.
				return (selection == null || selection.length() == 0) ? idWhere : idWhere + " AND (" + selection + ")";
			default:
				throw new IllegalArgumentException("Unknown URI " + uri);
		}
	}
}
