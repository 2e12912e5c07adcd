/*
 * Stores the phone numbers of synced contacts in a database table, one row per contact id and
 * number, together with an E164 form of the number, a phone type and a sync status. SyncPhone is
 * the row object: the inherited query helpers fill it through setValues, and it turns back into
 * column values through getValues. Most table operations build a filter from the contact id with
 * getIdString and add a number or status condition to it. Lookups by number match the raw number,
 * a substring of it, or the E164 form. Contacts are marked deleted one at a time, and the
 * resetSyncStatus calls later purge those rows and set the rest back to none.
 */
package com.oblezo.android.pico.keypad;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.oblezo.android.dbcontacttest.NativePhoneNumber;
import com.oblezo.android.engine.xmpp.contentProvider.DBBaseTable;
import com.oblezo.android.engine.xmpp.contentProvider.DBColumn;
import com.oblezo.android.engine.xmpp.contentProvider.DBObject;
import com.oblezo.android.infra.AndroidAdapter;
import com.oblezo.android.pico.addressbook.AddressBookUtils;

import java.util.ArrayList;
import java.util.List;

public class SyncPhonesTable extends DBBaseTable
{

    private static final String TAG = "SyncPhonesTable";

    /**
     * Shared table object, created on the first getInstance call and returned on every later one.
     */
    private static SyncPhonesTable instance = null;

    public static final String PHONE_NUMBER = "PHONE_NUMBER";
    public static final String PHONE_NUMBER_E164 = "PHONE_NUMBER_E164";
    public static final String TYPE = "TYPE";
    public static final String CONTACT_ID = "CONTACT_ID";
    public static final String SYNC_STATUS = "SYNC_STATUS";
    /**
     * Static and shared by all callers; once doSync sets it, sync() starts rewriting E164 numbers.
     */
    private static boolean sync = false;

	private SyncPhonesTable()
	{
		super();
	}

	public static SyncPhonesTable getInstance()
	{
		if (instance == null)
		{
			instance = new SyncPhonesTable();
		}

		return instance;
	}
	
	public static void doSync(){
	    sync = true;
	}

	/**
	 * Extends the base column list with the five columns of this table; the names must match those
	 * that SyncPhone reads in setValues and writes in getValues.
	 */
	@Override
	public List<DBColumn> setColumnList()
	{
		List<DBColumn> columnList = super.setColumnList();

		columnList.add(new DBColumn(PHONE_NUMBER, null, String.class));
		columnList.add(new DBColumn(PHONE_NUMBER_E164, null, String.class));
		columnList.add(new DBColumn(TYPE, null, int.class));
		columnList.add(new DBColumn(CONTACT_ID, null, long.class));
		columnList.add(new DBColumn(SYNC_STATUS, null, String.class));
		return columnList;

	}

	/**
	 * One table row; a new object starts with status none, so the status is only something else
	 * after setSSyncStatus is called.
	 */
	public static class SyncPhone extends DBObject
	{
		/**
		 * Holds the contact id, read from and written to the CONTACT_ID column.
		 */
		public long id;
		private String number;
		private String numberE164;
		private int type;
		private BaseSyncContacts.SyncStatus status;
		
		public SyncPhone(){
		    super();
		    status = BaseSyncContacts.SyncStatus.none;
        }

        @Override
		public DBObject createNewObject()
		{
			return new SyncPhone();
		}

		public String getNumber()
		{
			return number;
		}

		/**
		 * Derives the E164 form first, so every path that sets the number, setValues included,
		 * keeps numberE164 in step with it.
		 */
		public void setNumber(String number)
		{
			setNumberE164(number);
			this.number = number;
		}
		
		public void setType(int type){
			this.type = type;
		}
		
		public String getType(){
            return getTypeAsString(type, android.R.array.phoneTypes);
        }
		
		private void setNumberE164(String number){
			this.numberE164 = AddressBookUtils.ParseNumberToE164(number);
		}

		/**
		 * Reads only PHONE_NUMBER, CONTACT_ID and TYPE; E164 is recomputed from the number and
		 * SYNC_STATUS is not read, so a loaded object always reports status none. Columns with
		 * other names are ignored.
		 */
		@Override
		public void setValues(List<DBColumn> columnList)
		{
			for (DBColumn column : columnList)
			{
			    
				if (column.columnName.equals(PHONE_NUMBER))
				{
					setNumber((String) column.columnValue);
				}
				else if (column.columnName.equals(CONTACT_ID)){
					// The casts expect a boxed Long for CONTACT_ID and a boxed Integer for TYPE.
					id = (Long) column.columnValue;
					
				}
				else if (column.columnName.equals(TYPE)){
					type = (Integer) column.columnValue;
					
				}
				
			}

		}
		
		/**
		 * Looks up the label at index type - 1 of the string array resource. For type 2 it returns
		 * element 1; for type 0 the index is -1, and the exception it throws is caught and element
		 * 0 is returned instead.
		 */
		private String getTypeAsString(int type, int id) {
		    Context context = AndroidAdapter.getContext();
	        String[] phoneTypes = context.getResources().getStringArray(id);
	        String typeString = "";
	        try {
	            typeString = phoneTypes[type -1];
	        }
	        catch (Exception e) {
	            typeString = phoneTypes[0];
	        }
	        return typeString;
		}
		
		public void setSSyncStatus(BaseSyncContacts.SyncStatus status){
		    this.status = status;
		}
		

		/**
		 * Writes all five columns, including the status as its enum name, so the status set
		 * through setSSyncStatus is saved with the row.
		 */
		@Override
		public ContentValues getValues()
		{
			ContentValues values = new ContentValues();
			values.put(CONTACT_ID, id);
			values.put(PHONE_NUMBER, getNumber());
			values.put(TYPE, type);
			values.put(PHONE_NUMBER_E164, numberE164);
			values.put(SYNC_STATUS, status.toString());

			return values;
		}
	}

	/**
	 * Narrows the write to rows with this contact id and this exact raw number, then hands the row
	 * and that filter to the inherited insert.
	 */
	public void setPhone(SyncPhone phone)
	{
		StringBuilder where = getIdString(phone.id);
		getWhereString(where, true, PHONE_NUMBER, true, phone.getNumber());
		insert(phone, where);
	}

	public void setPhones(List<SyncPhone> phones)
	{
		insert(phones);
	}

	public List<SyncPhone> getPhones(long id)
	{
		List<SyncPhone> list = new ArrayList<SyncPhone>();

		super.query(new SyncPhone(), list, getIdString(id));

		return list;
	}
	
	/**
	 * Matches rows whose raw number contains the argument anywhere, so "123" also matches
	 * "+4412345". A contact with several matching numbers appears once per row. A null argument
	 * becomes the text "null".
	 */
	public List<String> getIdsByPhoneNumber(String phoneNumber){
        
        StringBuilder where = new StringBuilder();
        // quotes are doubled so the number stays inside the SQL literal
        String escapedNumber = String.valueOf(phoneNumber).replace("'", "''");
        where.append(PHONE_NUMBER + " LIKE '%" + escapedNumber + "%'");
        Cursor cursor = queryCursor(where, null);
        List<String> ids = new ArrayList<String>();
        if (cursor != null){
            if (cursor.moveToFirst()){
                do{
                    long id = cursor.getLong(cursor.getColumnIndex(CONTACT_ID));
                    ids.add(String.valueOf(id));
                }
                while (cursor.moveToNext());
            }
            cursor.close();
        }
        return ids;
    }
	
	/**
	 * Returns the contact id of the first row whose raw number equals the argument, or -1 when no
	 * row matches or the cursor is null.
	 */
	private long getIdByExactPhoneNumber(String number){
        long id = -1;
        StringBuilder where = new StringBuilder();
        getWhereString(where, false, PHONE_NUMBER, true, number);
        Cursor cursor = queryCursor(where, null);
        if (cursor != null){
            if (cursor.moveToFirst()){
                id = cursor.getLong(cursor.getColumnIndex(CONTACT_ID));
            }
            cursor.close();
        }
        return id;
    }
	
	/**
	 * Normalises the argument with the same parser that fills PHONE_NUMBER_E164, so differently
	 * formatted inputs for one number find the same row. Returns the first row's contact id, or
	 * -1.
	 */
	public long getIdByE164Number(String number){
		number = AddressBookUtils.ParseNumberToE164(number);
        long id = -1;
        StringBuilder where = new StringBuilder();
        getWhereString(where, false, PHONE_NUMBER_E164, true, number);
        Cursor cursor = queryCursor(where, null);
        if (cursor != null){
            if (cursor.moveToFirst()){
                id = cursor.getLong(cursor.getColumnIndex(CONTACT_ID));
            }
            cursor.close();
        }
        return id;
    }
	
	public List<SyncPhone> getPhones(){
		List<SyncPhone> list = new ArrayList<SyncPhone>();
		
		// An empty filter, so every row of the table is read.
		super.query(new SyncPhone(), list, new StringBuilder());
		
		return list;
	}
	
	/**
	 * Reparses the raw number of every stored row and writes the result back, filtered by contact
	 * id and raw number. Nothing happens until doSync has set the flag.
	 */
	public void sync(){
		if (sync){
			List<SyncPhone> list = getPhones();
			for (SyncPhone phone : list){
				setE164Number(phone.id, phone.getNumber(), AddressBookUtils.ParseNumberToE164(phone.getNumber()));
			}
		}
	}
	
	public void setE164Number(long id, String phoneNumber, String number){
		StringBuilder where = getIdString(id);
		getWhereString(where, true, PHONE_NUMBER, true, phoneNumber);
		ContentValues cv = new ContentValues();
		cv.put(PHONE_NUMBER_E164, number);
		insert(cv,where);
	}
	
	
	/**
	 * Returns the type label of the first row whose raw number equals the argument, using the same
	 * type - 1 indexing as getTypeAsString.
	 */
	public String getTypeByPhoneNumber(String phoneNumber){
	    String type = "";
        StringBuilder where = new StringBuilder();
        getWhereString(where, false, PHONE_NUMBER, true, phoneNumber);
        Cursor cursor = queryCursor(where, null);
        int typeInt = -1;
        if (cursor != null){
            if (cursor.moveToFirst()){
                typeInt = cursor.getInt(cursor.getColumnIndex(TYPE));
            }
            cursor.close();
        }
            String[] phoneTypes = AndroidAdapter.getContext().getResources().getStringArray(android.R.array.phoneTypes);
            String typeString = "";
            try {
                // When no row matches, typeInt is still -1 and the index is -2; the exception is
                // caught and element 0 is returned.
                typeString = phoneTypes[typeInt -1];
            }
            catch (Exception e) {
                typeString = phoneTypes[0];
            }
            type = typeString;
        return type;
    }
	
	
	
	
	/**
	 * Goes through the singleton and matches on the E164 column, not on the raw number column.
	 */
	public long getIdByPhoneNumber(String phoneNumber){
	    return getInstance().getIdByE164Number(phoneNumber);
    }
	
	
	public List<NativePhoneNumber> getPhonesList(long id)
	{
		List<SyncPhone> phones = getPhones(id);
		List<NativePhoneNumber> numbers = new ArrayList<NativePhoneNumber>();
		for (SyncPhone phone : phones)
		{
			numbers.add(new NativePhoneNumber(0, phone.getNumber()));
		}

		return numbers;
	}

	public void remove(long id){
		deleteDBObject(getIdString(id));
	}

	/**
	 * Deletes only the row with both this contact id and this raw number, leaving the contact's
	 * other numbers in place.
	 */
	public void remove(SyncPhone syncPhone) {
		StringBuilder where = getIdString(syncPhone.id);
		getWhereString(where, true, PHONE_NUMBER, true, syncPhone.number);
        deleteDBObject(where);
    }

	private StringBuilder getIdString(long id)
	{
		StringBuilder sb = new StringBuilder();
		return getWhereString(sb, false, CONTACT_ID, true, String.valueOf(id));
	}

    /**
     * Resets the sync status of one contact. The same helper adds a SYNC_STATUS condition here as
     * in removeSyncDeleted, but with the fourth argument false instead of true.
     */
    public void resetSyncStatus(long id) {
        // Rows marked deleted are removed before the status write, so they are gone instead of
        // being carried into the reset.
        removeSyncDeleted(id);
        StringBuilder where = getIdString(id);
        getWhereString(where, true, SYNC_STATUS, false, BaseSyncContacts.SyncStatus.none.toString());
        ContentValues cv = new ContentValues();
        cv.put(SYNC_STATUS, BaseSyncContacts.SyncStatus.none.toString());
        insert(cv,where);
    }
	
	private void removeSyncDeleted(long id){
        StringBuilder where = getIdString(id);
        getWhereString(where, true, SYNC_STATUS, true, BaseSyncContacts.SyncStatus.deleted.toString());
        deleteDBObject(where);
    }

    /**
     * Does the same as the per-contact version, for the whole table: it purges rows marked
     * deleted, then writes status none under a filter on SYNC_STATUS alone.
     */
    public void resetSyncStatus() {
        removeSyncDeleted();
        StringBuilder where = new StringBuilder();
        getWhereString(where, false, SYNC_STATUS, false, BaseSyncContacts.SyncStatus.none.toString());
        ContentValues cv = new ContentValues();
        cv.put(SYNC_STATUS, BaseSyncContacts.SyncStatus.none.toString());
        insert(cv,where);
    }
    
    private void removeSyncDeleted(){
        StringBuilder where = new StringBuilder();
        getWhereString(where, false, SYNC_STATUS, true, BaseSyncContacts.SyncStatus.deleted.toString());
        deleteDBObject(where);
    }

    /**
     * Marks every row of the contact at once, since the filter holds only the contact id; the rows
     * stay until a resetSyncStatus call purges them.
     */
    public void markAsDeleted(long contactId) {
        ContentValues cv = new ContentValues();
        cv.put(SYNC_STATUS, BaseSyncContacts.SyncStatus.deleted.toString());
        insert(cv,getIdString(contactId));
    }
}
