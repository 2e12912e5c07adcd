/*
 * Maps content URIs directly onto SQLite tables. The first path segment is the table name, and
 * each provider call fetches the writable database from DBAdapter and runs the matching
 * SQLiteDatabase or SQLiteQueryBuilder call on it. There is no per-table code, so every operation
 * behaves the same for any table named in the path.
 */
package com.oblezo.android.pico;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;

import com.oblezo.android.engine.xmpp.contentProvider.DBAdapter;
import com.oblezo.mvutil.Log;

/**
 * The content provider of the application database (DBAdapter): serves every table of DBTables
 * at content://AUTHORITY/&lt;table name&gt;. The brand subclass DBProvider1 is the one the manifest
 * registers.
 */
public class DBProvider extends ContentProvider {
	private static final String TAG = "DBProvider";

	public static final String AUTHORITY = "com.Galvelor.android.pico.DBProvider1";

	/**
	 * Static handle set in onCreate so that other code can reach the provider; it stays null until
	 * the system creates the provider.
	 */
	public static DBProvider instance;

	@Override
	public boolean onCreate() {
		instance = this;
		return true;
	}

	/**
	 * Called on every operation rather than cached, so each call uses whatever
	 * DBAdapter.openWritableDB returns at that moment.
	 */
	public SQLiteDatabase getDB() {
		return DBAdapter.openWritableDB();
	}

	/**
	 * The table is named by the first path segment (the simple class name of a DBTables table).
	 */
	private String getTableName(Uri uri) {
		return uri.getPathSegments().get(0);
	}

	@Override
	public String getType(Uri uri) {
		return "vnd.android.cursor.dir/" + getTableName(uri);
	}

	/**
	 * The selection is put in parentheses (SQLiteQueryBuilder), which DBBaseTable.setGroupBy
	 * relies on; the sort order is passed as given, LIMIT/OFFSET text included.
	 */
	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
		qb.setTables(getTableName(uri));
		// Any id segment after the table name is ignored; only the selection filters rows, and no
		// groupBy or having is passed.
		return qb.query(getDB(), projection, selection, selectionArgs, null, null, sortOrder);
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		long rowId = getDB().insert(getTableName(uri), null, values);
		if (rowId < 0) {
			Log.e(TAG, "insert failed: " + uri);
		}
		// SQLiteDatabase.insert returns -1 on failure, and that value is still appended, so a
		// failed insert returns a URI ending in /-1 rather than null.
		return ContentUris.withAppendedId(uri, rowId);
	}

	/**
	 * Inserts all rows in one transaction; returns the number inserted.
	 */
	@Override
	public int bulkInsert(Uri uri, ContentValues[] values) {
		String table = getTableName(uri);
		SQLiteDatabase db = getDB();
		int count = 0;
		// One transaction makes the batch a single commit instead of one commit per row. A row
		// that fails to insert returns -1 and is skipped without being counted. Only an exception
		// skips setTransactionSuccessful and rolls back the whole batch.
		db.beginTransaction();
		try {
			for (ContentValues value : values) {
				if (db.insert(table, null, value) >= 0) {
					count++;
				}
			}
			db.setTransactionSuccessful();
		} finally {
			// endTransaction in finally always closes the transaction; it commits only when
			// setTransactionSuccessful has run.
			db.endTransaction();
		}
		return count;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		// Like query, this ignores any id in the URI and returns the number of rows SQLiteDatabase
		// reports as changed.
		return getDB().update(getTableName(uri), values, selection, selectionArgs);
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		// With a null selection every row of the table is deleted; the count of deleted rows is
		// returned.
		return getDB().delete(getTableName(uri), selection, selectionArgs);
	}
}
