/*
 * Keeps a contact's email addresses as rows keyed by CONTACT_ID and EMAIL, each with a SYNC_STATUS
 * string, using DBBaseTable's insert, query and delete helpers. Clauses begin with getIdString's
 * CONTACT_ID term and have further terms appended to the same builder. markAsDeleted flags a
 * contact's rows, and resetSyncStatus purges deleted rows before setting the rest back to none.
 * SyncEmail maps one row to and from ContentValues.
 */
package com.oblezo.android.pico.keypad;

import android.content.ContentValues;
import android.content.res.Resources;

import com.oblezo.android.engine.xmpp.contentProvider.DBBaseTable;
import com.oblezo.android.engine.xmpp.contentProvider.DBColumn;
import com.oblezo.android.engine.xmpp.contentProvider.DBObject;
import com.oblezo.android.infra.AndroidAdapter;
import com.oblezo.android.pico.keypad.BaseSyncContacts.SyncStatus;

import java.util.ArrayList;
import java.util.List;

public class SyncEmailsTable extends DBBaseTable {

	public static final String EMAIL = "EMAIL";
	public static final String TYPE = "TYPE";
	public static final String CONTACT_ID = "CONTACT_ID";
	public static final String SYNC_STATUS = "SYNC_STATUS";

	/**
	 * Lazily created on the first getInstance call and shared afterwards.
	 */
	private static SyncEmailsTable instance;

	private SyncEmailsTable() {

	}

	public static SyncEmailsTable getInstance() {
		if (instance == null) {
			instance = new SyncEmailsTable();
		}
		return instance;
	}

	@Override
	public List<DBColumn> setColumnList() {
		List<DBColumn> columns = super.setColumnList();
		columns.add(new DBColumn(EMAIL, null, String.class));
		columns.add(new DBColumn(TYPE, null, int.class));
		columns.add(new DBColumn(CONTACT_ID, null, long.class));
		columns.add(new DBColumn(SYNC_STATUS, null, String.class));
		return columns;
	}

	public void setEmail(SyncEmail email) {
		// Matches the row by contact id and the exact email text; both id and email must be set on
		// the object.
		StringBuilder where = getIdString(email.id);
		getWhereString(where, true, EMAIL,
				true, email.email);
		insert(email, where);
	}

	public void setEmails(List<SyncEmail> emails) {
		insert(emails);
	}

	/**
	 * Returns an empty list when the contact has no rows.
	 */
	public List<SyncEmail> getemails(long id) {
		List<SyncEmail> list = new ArrayList<SyncEmail>();
		query(new SyncEmail(), list, getIdString(id));
		return list;
	}

	public void remove(long id) {
		deleteDBObject(getIdString(id));
	}

	/**
	 * Deletes only the row whose contact id and email text both match phone.
	 */
	public void remove(SyncEmail phone) {
		StringBuilder where = getIdString(phone.id);
		getWhereString(where, true, EMAIL,
				true, phone.email);
		
		deleteDBObject(where);
	}

	/**
	 * Starts a new builder with the CONTACT_ID equality as its first term, so later terms are
	 * appended with the joining flag true.
	 */
	private StringBuilder getIdString(long id) {
		StringBuilder where = new StringBuilder();
		where = getWhereString(where, false, CONTACT_ID,
				true, String.valueOf(id));
		return where;
	}

	/**
	 * Deleted rows for this contact go first; the reset that follows covers every row not at none,
	 * in this contact only.
	 */
	public void resetSyncStatus(long id) {
		removeSyncDeleted(id);
		StringBuilder where = getIdString(id);
		getWhereString(where, true, SYNC_STATUS,
				false, SyncStatus.none.toString());
		ContentValues cv = new ContentValues();
		cv.put(SYNC_STATUS, SyncStatus.none.toString());
		insert(cv, where);

	}

	private void removeSyncDeleted(long id) {
		StringBuilder where = getIdString(id);
		getWhereString(where, true, SYNC_STATUS, true,
				SyncStatus.deleted.toString());
		deleteDBObject(where);
	}

	/**
	 * Without a CONTACT_ID term both clauses cover every contact, so this purges and resets the
	 * whole table.
	 */
	public void resetSyncStatus() {
		removeSyncDeleted();
		StringBuilder where = new StringBuilder();
		getWhereString(where, false, SYNC_STATUS,
				false, SyncStatus.none.toString());
		ContentValues cv = new ContentValues();
		cv.put(SYNC_STATUS, SyncStatus.none.toString());
		insert(cv, where);

	}

	private void removeSyncDeleted() {
		StringBuilder where = new StringBuilder();
		getWhereString(where, false, SYNC_STATUS, true,
				SyncStatus.deleted.toString());
		deleteDBObject(where);

	}
	
	/**
	 * Rows flagged here remain until a resetSyncStatus call deletes them.
	 */
	public void markAsDeleted(long id) {
		ContentValues cv = new ContentValues();
		cv.put(SYNC_STATUS, SyncStatus.deleted.toString());
		insert(cv, getIdString(id));
	}


	public static class SyncEmail extends DBObject {

		public String email;
		private int type;
		public long id;
		/**
		 * Starts at none and setValues never reads it back, so a loaded email writes none unless
		 * setSSyncStatus runs first.
		 */
		private SyncStatus status = SyncStatus.none;

		@Override
		public DBObject createNewObject() {
			return new SyncEmail();
		}

		public void setType(int type) {
			this.type = type;
		}

		public String getType() {
			return getTypeAsString(type, android.R.array.emailAddressTypes);
		}

		/**
		 * Indexes the platform array with type minus one: type 2 gives index 1, and type 0 or a
		 * value beyond the array throws and falls back to entry 0.
		 */
		private String getTypeAsString(int type, int resource) {
			Resources resources = AndroidAdapter.getContext().getResources();
			String[] phoneTypes = resources.getStringArray(resource);
			String s;
			try {
				s = phoneTypes[type - 1];
			} catch (Exception e) {
				s = phoneTypes[0];

			}
			return s;
		}

		public void setSSyncStatus(SyncStatus status) {
			this.status = status;
		}

		@Override
		public void setValues(List<DBColumn> columns) {
			// Unknown columns, SYNC_STATUS among them, are skipped; CONTACT_ID and TYPE values
			// must be non-null to unbox.
			for (DBColumn column : columns) {
				if (column.columnName.equals(EMAIL)) {
					this.email = (String) column.columnValue;
				} else if (column.columnName.equals(CONTACT_ID)) {
					this.id = (Long) column.columnValue;
				} else if (column.columnName.equals(TYPE)) {
					this.type = (Integer) column.columnValue;
				}
			}
		}

		@Override
		public ContentValues getValues() {
			ContentValues cv = new ContentValues();
			cv.put(CONTACT_ID, id);
			cv.put(EMAIL, email);
			cv.put(TYPE, type);
			cv.put(SYNC_STATUS, status.toString());
			return cv;
		}

	}
}
