/*
 * Copies call and SMS history from an older SQLite file into the current CallsTable and SmsTable,
 * then deletes that file. syncDB opens the database on the caller's thread and hands it to a
 * background thread. That thread reads the call rows, then the message rows, closes the database
 * and deletes the file. Any error on that thread is only logged. When the file does not exist,
 * nothing is read or changed.
 */
package com.oblezo.android.pico.keypad;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.oblezo.mvutil.Log;

import java.io.File;

public class BackupOldDB {
	private static final String TAG = "OLD_DB";
	private static final String DBNAME = "PicoDB.db";
	private static final String CALL_HISTORY = "call_history";
	private static final String MESSAGE_HISTORY = "message_history";

	public static void syncDB(final Context context) throws SQLException {
		String db = context.getDatabasePath(DBNAME).getPath();
		Log.d(TAG, "Opening database at " + db);
		final File dbFile = new File(db);
		if (!dbFile.exists()) {
			Log.d(TAG, "No old DB!");
		} else {
			// Opening happens before the thread starts, so an SQLException from openDatabase
			// reaches the caller of syncDB rather than the background thread.
			final SQLiteDatabase database = SQLiteDatabase.openDatabase(db,
					null, SQLiteDatabase.CREATE_IF_NECESSARY
							+ SQLiteDatabase.NO_LOCALIZED_COLLATORS);
			new Thread(new Runnable() {
				@Override
				public void run() {
					try {
						syncCalls(context, database);
						syncSmss(context, database);
						// The database is closed before the file is deleted so the delete does not
						// act on a file that is still open.
						close(database);
						if (dbFile.delete()) {
							Log.d(TAG, "deleteDatabase OK");
						} else {
							Log.d(TAG, "deleteDatabase FAILED");
						}
					} catch (Throwable t) {
						Log.e(TAG, "Error in backupDB!", t);
					}
				}
			}).start();
			Log.d(TAG, "Database opened OK!");
		}
	}

	private static void close(SQLiteDatabase db) {
		if (null != db) {
			try {
				db.close();
			} catch (Exception e) {
				Log.w(TAG, "oops " + e);
			}
		}

	}

	private static void syncCalls(Context context, SQLiteDatabase database) {
		Cursor cur = database.rawQuery("SELECT * FROM " + CALL_HISTORY, null);
		if (cur.moveToFirst()) {
			do {
				// Columns are read by position and column 0 is skipped, so the old table must keep
				// its columns in this order.
				String phoneNumber = cur.getString(1);
				int callType = cur.getInt(2);
				long dateStart = cur.getLong(3);
				long dateEnd = cur.getLong(4);
				CallEntry ce = new CallEntry(phoneNumber, dateStart, dateEnd,
						callType);
				CallsTable.getInstance().addCall(ce);
			} while (cur.moveToNext());
		}
		// getCount is the number of rows the query returned, whether or not each addCall stored
		// anything.
		Log.d(TAG, "Number of old Db calls updates: " + cur.getCount());
		cur.close();

	}

	private static void syncSmss(Context context, SQLiteDatabase database) {
		Cursor cur = database.rawQuery("SELECT * FROM " + MESSAGE_HISTORY,
				null);

		if (cur.moveToFirst()) {
			do {
				String phoneNumber = cur.getString(1);
				String message = cur.getString(2);
				long date = cur.getLong(3);
				// A zero in column 4 marks a non-draft message, and a non-zero column 5 marks an
				// outgoing one.
				boolean isNotDraft = cur.getInt(4) == 0;
				boolean outgoing = cur.getInt(5) != 0;
				SmsEntry sms = new SmsEntry(phoneNumber, date, outgoing,
						isNotDraft, message);
				SmsTable.getInstance().addSMS(sms);
			} while (cur.moveToNext());
		}
		Log.d(TAG, "Number of old Db sms updates: " + cur.getCount());
		cur.close();

	}
}
