/*
 * Stores a contact's postal addresses as rows keyed by CONTACT_ID and ADDRESS, each carrying a
 * SYNC_STATUS string, using DBBaseTable's insert, query and delete helpers. Every where clause
 * starts from getIdString's CONTACT_ID term, and other terms are appended to the same
 * StringBuilder. markAsDeleted flags a contact's rows as deleted. The resetSyncStatus methods
 * delete those flagged rows and then set every remaining row back to none. SyncAddress converts
 * one row to and from ContentValues and column lists.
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

public class SyncAddressesTable extends DBBaseTable {

	public static final String ADDRESS = "ADDRESS";
	public static final String TYPE = "TYPE";
	public static final String CONTACT_ID = "CONTACT_ID";
	public static final String SYNC_STATUS = "SYNC_STATUS";

	/**
	 * Created on the first getInstance call and then shared by every caller.
	 */
	private static SyncAddressesTable instance;

	private SyncAddressesTable() {

	}

	public static SyncAddressesTable getInstance() {
		if (instance == null) {
			instance = new SyncAddressesTable();
		}
		return instance;
	}

	@Override
	public List<DBColumn> setColumnList() {
		List<DBColumn> columns = super.setColumnList();
		columns.add(new DBColumn(ADDRESS, null, String.class));
		columns.add(new DBColumn(TYPE, null, int.class));
		columns.add(new DBColumn(CONTACT_ID, null, long.class));
		columns.add(new DBColumn(SYNC_STATUS, null, String.class));
		return columns;
	}

	public void setSyncAddress(SyncAddress address) {
		// The clause matches by contact id plus address text, so both fields must be set on the
		// object before the call.
		StringBuilder where = getIdString(address.id);
		getWhereString(where, true, ADDRESS,
				true, address.address);
		insert(address, where);
	}

	public void setAddresses(List<SyncAddress> emails) {
		insert(emails);
	}

	public List<SyncAddress> getAddresses(long id) {
		List<SyncAddress> list = new ArrayList<SyncAddress>();
		query(new SyncAddress(), list, getIdString(id));
		return list;
	}

	public void remove(long id) {
		deleteDBObject(getIdString(id));
	}

	public void remove(SyncAddress addr) {
		StringBuilder where = getIdString(addr.id);
		getWhereString(where, true, ADDRESS,
				true, addr.address);
		
		deleteDBObject(where);
	}

	/**
	 * Builds a fresh clause holding only the CONTACT_ID equality; callers append further terms by
	 * passing true as the second argument.
	 */
	private StringBuilder getIdString(long id) {
		StringBuilder where = new StringBuilder();
		where = getWhereString(where, false, CONTACT_ID,
				true, String.valueOf(id));
		return where;
	}

	public void resetSyncStatus(long id) {
		// Deleting first matters: the reset below would otherwise set deleted rows back to none
		// and keep them.
		removeSyncDeleted(id);
		StringBuilder where = getIdString(id);
		// The where clause starts from this contact's CONTACT_ID term, so only this contact's rows
		// whose status is not none are reset.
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
	 * Same two steps as the per-contact version, but neither clause has a CONTACT_ID term, so
	 * every contact's rows are purged and reset.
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
	 * Flags all of a contact's address rows as deleted; they stay until a resetSyncStatus call
	 * removes them.
	 */
	public void markAsDeleted(long id) {
		ContentValues cv = new ContentValues();
		cv.put(SYNC_STATUS, SyncStatus.deleted.toString());
		insert(cv, getIdString(id));
	}

	public static class SyncAddress extends DBObject {

		public String address;
		private int type;
		public long id;
		/**
		 * Defaults to none and is not read back by setValues, so a loaded object writes none
		 * unless setSSyncStatus is called.
		 */
		private SyncStatus status = SyncStatus.none;

		@Override
		public DBObject createNewObject() {
			return new SyncAddress();
		}

		public void setType(int type) {
			this.type = type;
		}

		public String getType() {
			return getTypeAsString(type, android.R.array.postalAddressTypes);
		}

		/**
		 * type is one-based: type 1 reads index 0 of the platform array, while 0 or a value past
		 * the end throws, and the catch falls back to the first entry.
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
			// Columns with other names, including SYNC_STATUS, are ignored; CONTACT_ID and TYPE
			// must hold non-null Long and Integer values for the casts to unbox.
			for (DBColumn column : columns) {
				if (column.columnName.equals(ADDRESS)) {
					this.address = (String) column.columnValue;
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
			cv.put(ADDRESS, address);
			cv.put(TYPE, type);
			cv.put(SYNC_STATUS, status.toString());
			return cv;
		}

	}
}
