/*
 * Serves contacts URIs from an in-memory SQLite database built in onCreate, mapping each URI's
 * first path segment to a table or view. Inserts fill in contact_id, so every raw contact is its
 * own contact and each data row carries its raw contact's contact id. Queries on data go through
 * the data_v view, which adds account, starred, and per-raw-contact name, phone count and photo
 * columns; the phones and emails sub-paths also restrict the mimetype. Update and delete pass the
 * caller's selection straight to the named table.
 */
package com.oblezo.android.dbcontacttest;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;

/**
 * Test double of the platform contacts provider (Robolectric has none): raw_contacts and data
 * tables in an in-memory SQLite database, each raw contact being its own aggregate contact, and
 * the data rows and contacts read through views with the joined columns the app asks for.
 * applyBatch (with back references) is ContentProvider's own.
 */
public class FakeContactsProvider extends ContentProvider {

    /**
     * SQLiteDatabase.create(null) gives a memory-only database owned by this provider instance, so
     * each new provider starts with no rows.
     */
    private SQLiteDatabase db;

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE raw_contacts (_id INTEGER PRIMARY KEY AUTOINCREMENT, contact_id INTEGER,"
                + " account_type TEXT, account_name TEXT, starred INTEGER DEFAULT 0)");
        StringBuilder cols = new StringBuilder();
        // Adds data1 to data14 as TEXT columns; data15 is appended separately as a BLOB.
        for (int i = 1; i <= 14; i++) {
            cols.append(", data").append(i).append(" TEXT");
        }
        db.execSQL("CREATE TABLE data (_id INTEGER PRIMARY KEY AUTOINCREMENT, raw_contact_id INTEGER,"
                + " contact_id INTEGER, mimetype TEXT" + cols + ", data15 BLOB)");
        // For each data row, display_name is data1 of its raw contact's name row, has_phone_number
        // is the count of phone rows (so two phones give 2, not 1), and photo_id is the _id of the
        // photo row. group_sourceid is always NULL.
        db.execSQL("CREATE VIEW data_v AS SELECT data.*, r.account_type, r.account_name, r.starred,"
                + " (SELECT n.data1 FROM data n WHERE n.raw_contact_id = data.raw_contact_id"
                + "   AND n.mimetype = 'vnd.android.cursor.item/name') AS display_name,"
                + " (SELECT count(*) FROM data p WHERE p.raw_contact_id = data.raw_contact_id"
                + "   AND p.mimetype = 'vnd.android.cursor.item/phone_v2') AS has_phone_number,"
                + " (SELECT f._id FROM data f WHERE f.raw_contact_id = data.raw_contact_id"
                + "   AND f.mimetype = 'vnd.android.cursor.item/photo') AS photo_id,"
                + " NULL AS group_sourceid"
                + " FROM data JOIN raw_contacts r ON r._id = data.raw_contact_id");
        // Gives one row per raw contact, keyed by its contact_id, so two raw contacts sharing a
        // contact_id give two rows with the same _id.
        db.execSQL("CREATE VIEW contacts AS SELECT r.contact_id AS _id, r.starred,"
                + " (SELECT n.data1 FROM data n WHERE n.raw_contact_id = r._id"
                + "   AND n.mimetype = 'vnd.android.cursor.item/name') AS display_name,"
                + " (SELECT count(*) FROM data p WHERE p.raw_contact_id = r._id"
                + "   AND p.mimetype = 'vnd.android.cursor.item/phone_v2') AS has_phone_number,"
                + " (SELECT f._id FROM data f WHERE f.raw_contact_id = r._id"
                + "   AND f.mimetype = 'vnd.android.cursor.item/photo') AS photo_id"
                + " FROM raw_contacts r");
        db.execSQL("CREATE TABLE groups (_id INTEGER PRIMARY KEY, title TEXT)");
        return true;
    }

    /**
     * Takes only the first path segment, so a .../data/phones URI maps to data. A URI with no path
     * segments throws.
     */
    private static String table(Uri uri) {
        return uri.getPathSegments().get(0);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
        // Rows are written to the data table but read from data_v, so the joined columns can be
        // selected and filtered.
        qb.setTables(table(uri).equals("data") ? "data_v" : table(uri));
        // data/phones and data/emails (Phone.CONTENT_URI, Email.CONTENT_URI)
        if (uri.getPathSegments().size() > 1 && uri.getPathSegments().get(1).equals("phones")) {
            // appendWhere is ANDed with the caller's selection, so Phone.CONTENT_URI queries see
            // only phone rows.
            qb.appendWhere("mimetype = 'vnd.android.cursor.item/phone_v2'");
        } else if (uri.getPathSegments().size() > 1 && uri.getPathSegments().get(1).equals("emails")) {
            qb.appendWhere("mimetype = 'vnd.android.cursor.item/email_v2'");
        }
        return qb.query(db, projection, selection, args, null, null, sortOrder);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        long id = db.insert(table(uri), null, values);
        if (table(uri).equals("raw_contacts")) {
            // Makes the new raw contact its own aggregate: for example, raw contact _id 3 gets
            // contact_id 3.
            db.execSQL("UPDATE raw_contacts SET contact_id = _id WHERE _id = " + id);
        } else if (table(uri).equals("data")) {
            // Copies contact_id from the data row's raw contact only at insert time. A later
            // change to raw_contacts.contact_id does not reach existing data rows, so both tables
            // have to be updated.
            db.execSQL("UPDATE data SET contact_id = (SELECT contact_id FROM raw_contacts r"
                    + " WHERE r._id = data.raw_contact_id) WHERE _id = " + id);
        }
        return ContentUris.withAppendedId(uri, id);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        return db.update(table(uri), values, selection, args);
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        return db.delete(table(uri), selection, args);
    }

    @Override
    public String getType(Uri uri) {
        // No MIME type is reported for any URI.
        return null;
    }
}
