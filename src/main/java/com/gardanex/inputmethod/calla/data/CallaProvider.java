/*
 * Serves the settings table through a ContentProvider. onCreate only builds an SQLiteOpenHelper,
 * and the helper's own onCreate runs on the first database open, creating the table and one row
 * per setting name. Queries always return rows in _id order, which is insertion order, so callers
 * can match rows to CallaData.databaseContents by position. Updates go straight to SQLite with the
 * caller's selection.
 */
package com.gardanex.inputmethod.calla.data;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

/**
 * The settings store behind content://com.gardanex.inputmethod.calla/calla.db: one (name, value)
 * row per name of CallaData.databaseContents, in that order. The rows are made with null values
 * when the database is created, so CallaData sees it uninitialised and fills it from
 * settings.xml; later writes are updates by name.
 */
public class CallaProvider extends ContentProvider {
	private static final String DATABASE = "calla.db";
	private static final String TABLE = "settings";

	/**
	 * Created in onCreate; the database itself is opened only by the first query or update.
	 */
	private SQLiteOpenHelper mHelper;

	@Override
	public boolean onCreate() {
		mHelper = new SQLiteOpenHelper(getContext(), DATABASE, null, 1) {
			@Override
			public void onCreate(SQLiteDatabase db) {
				// The name column is UNIQUE, so a second copy of a name in databaseContents gets
				// no row of its own.
				db.execSQL("CREATE TABLE " + TABLE + " (_id INTEGER PRIMARY KEY, "
						+ CallaData.tagArray[3] + " TEXT UNIQUE, " + CallaData.tagArray[4] + " TEXT)");
				// One ContentValues is reused: each pass overwrites the name, and the value column
				// is never put, so every value starts as null.
				ContentValues row = new ContentValues();
				for (String name : CallaData.databaseContents) {
					row.put(CallaData.tagArray[3], name);
					db.insert(TABLE, null, row);
				}
			}

			@Override
			public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			}
		};
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
			String sortOrder) {
		// The caller's sortOrder is ignored; rows always come back by _id.
		return mHelper.getReadableDatabase().query(TABLE, projection, selection, selectionArgs,
				null, null, "_id");
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		return mHelper.getWritableDatabase().update(TABLE, values, selection, selectionArgs);
	}

	// The rows are fixed: nothing is inserted or deleted.
	@Override
	public Uri insert(Uri uri, ContentValues values) {
		return null;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return 0;
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}
}
