/*
 * Gives the app one lazily created SQLiteOpenHelper for the "DBAdapter" database, shared by two
 * static synchronized open methods. The helper's onCreate builds the tables through DBTables. Its
 * onUpgrade applies ordered version steps to an older database, then hands it to onCreate.
 */
package com.oblezo.android.engine.xmpp.contentProvider;

import android.content.Context;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.oblezo.android.engine.xmpp.db.XMPPAttachedMessageTable;
import com.oblezo.android.engine.xmpp.db.XMPPContactsTable;
import com.oblezo.android.engine.xmpp.db.XMPPGroupsTable;
import com.oblezo.android.engine.xmpp.db.XMPPMessagesTable;
import com.oblezo.android.engine.xmpp.db.XMPPMucsTable;
import com.oblezo.android.engine.xmpp.db.XMPPPhonesTable;
import com.oblezo.android.engine.xmpp.db.XMPPPresencesTable;
import com.oblezo.android.infra.AndroidAdapter;
import com.oblezo.android.pico.keypad.SyncContactsTable;
import com.oblezo.android.pico.keypad.SyncPhonesTable;
import com.oblezo.android.pico.social.SocialContactsTable;
import com.oblezo.mvutil.Log;

public class DBAdapter {
    private static final String TAG = "XMPPDB"; 

    private static DatabaseHelper dbHelper;

    public static synchronized SQLiteDatabase openReadableDB() throws SQLException {

    	// The helper is created on first use from AndroidAdapter's context; synchronization keeps
    	// two threads from building two helpers.
    	if (dbHelper == null)
			dbHelper = new DatabaseHelper(AndroidAdapter.getContext());

		return dbHelper.getReadableDatabase();
		
	}
		
    public static synchronized SQLiteDatabase openWritableDB() throws SQLException {

		if (dbHelper == null)
			dbHelper = new DatabaseHelper(AndroidAdapter.getContext());

		SQLiteDatabase sqLiteDatabase = null;

		// Any failure while opening is swallowed here, so callers get null rather than an
		// exception and must check for it.
		try {
			sqLiteDatabase = dbHelper.getWritableDatabase();
		} catch (Throwable e) {
		}

		return sqLiteDatabase;
	}

    public static class DatabaseHelper extends SQLiteOpenHelper {
        private static final String DATABASE_NAME = "DBAdapter";
        /**
         * Raising this number makes Android call onUpgrade on existing installs, passing their
         * stored version as oldVersion.
         */
        private static final int DATABASE_VERSION = 13;

        public DatabaseHelper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {

			DBTables tables = DBTables.getInstance();
			tables.createTables(db);
			db.setVersion(DATABASE_VERSION);
			
            // Do not write new code below!!!
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

            Log.w(TAG, "Upgrading database from version " + oldVersion + " to "
                    + newVersion + ", which will destroy all old data");

			// The version checks are independent ifs, not else-ifs, so every step newer than
			// oldVersion runs in order: upgrading from 7 runs the <8, <9 and <13 steps, while
			// upgrading from 12 runs only the <13 step.
			if (oldVersion < 5) {
				
				DBTables.dropTable(db, SyncContactsTable.getInstance().tableName);
				DBTables.dropTable(db, SyncPhonesTable.getInstance().tableName);
				
			}
			if (oldVersion < 6) {
				
				DBTables.addColumn(db, XMPPMessagesTable.getInstance().tableName, "is_attached", "INTEGER DEFAULT 0");
				
			}
			if (oldVersion < 8) {
				
				DBTables.dropTable(db, XMPPPresencesTable.getInstance().tableName);
				DBTables.dropTable(db, SocialContactsTable.getInstance().tableName);				
				DBTables.dropTable(db, XMPPPhonesTable.getInstance().tableName);
				DBTables.dropTable(db, XMPPMessagesTable.getInstance().tableName);
				DBTables.dropTable(db, XMPPGroupsTable.getInstance().tableName);
				DBTables.dropTable(db, XMPPMucsTable.getInstance().tableName);
				DBTables.dropTable(db, XMPPAttachedMessageTable.getInstance().tableName);
				DBTables.dropTable(db, XMPPContactsTable.getInstance().tableName);
				
			}
			if (oldVersion < 9) {
				
				DBTables.dropTable(db, XMPPAttachedMessageTable.getInstance().tableName);
				
			}
			if (oldVersion < 13) {
				
				DBTables.addColumn(db, SyncPhonesTable.getInstance().tableName, "PHONE_NUMBER_E164", "text DEFAULT null");
				SyncPhonesTable.doSync();
				DBTables.addColumn(db, SyncContactsTable.getInstance().tableName, "JOB", "text DEFAULT null");
				DBTables.addColumn(db, SyncContactsTable.getInstance().tableName, "COMPANY", "text DEFAULT null");
				
			}

            // Every upgrade ends in onCreate, which asks DBTables to create its tables on the
            // upgraded database and sets the version to DATABASE_VERSION.
            onCreate(db);
        }
    }
}
