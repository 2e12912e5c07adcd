/*
 * Gives singleton access to the SMS table, plus a static list of change listeners. Messages are
 * stored as SmsEntry rows and read back either one row per phone number or as a single
 * conversation. Contact name, read state and delivery status can be updated. Each method that
 * adds, marks read, changes status or deletes ends with onSmsChanged, which calls every registered
 * listener.
 */
package com.oblezo.android.pico.keypad;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.oblezo.android.engine.xmpp.contentProvider.DBBaseTable;
import com.oblezo.android.engine.xmpp.contentProvider.DBColumn;
import com.oblezo.android.infra.AndroidAdapter;
import com.oblezo.android.pico.R;

import java.util.ArrayList;
import java.util.List;

public class SmsTable extends DBBaseTable
{
	private static SmsTable instance;
	/**
	 * The list is static, so listeners belong to the class rather than the instance. Removal uses
	 * ArrayList equality.
	 */
	private static ArrayList<SmsChangedListener> smsChangedListeners = new ArrayList<SmsChangedListener>();
	private static final int MAX_SMS_HISTORY = 500;
	public static final String MESSAGE = "MESSAGE";
	public static final String PHONE_NUMBER = "PHONE_NUMBER";
	public static final String CONTACT_NAME = "CONTACT_NAME";
	public static final String IS_NEW = "IS_NEW";
	public static final String START_TIME = "START_TIME";
	public static final String OUTCOMING = "OUTCOMING";
	public static final String STATUS = "STATUS";
	
	/**
	 * The lowercase constant names are the stored STATUS text, which SmsEntry turns back with
	 * valueOf. Renaming a constant would make valueOf throw for old rows.
	 */
	public enum SmsStatus
	{
		success,
		fail,
		sending,
	}
	
	private SmsTable()
	{
		
		
	}
	
	 public static SmsTable getInstance()
	 {

		 if(instance == null)
		 {
			 instance  = new SmsTable();
		 }
		 
		 return instance;
	 }
	 
	@Override
	public List<DBColumn> setColumnList() {
		List<DBColumn> args = super.setColumnList();

		args.add(new DBColumn(PHONE_NUMBER, null, String.class));
		args.add(new DBColumn(CONTACT_NAME, null, String.class));		
		args.add(new DBColumn(START_TIME, null, long.class));
		args.add(new DBColumn(OUTCOMING, null, int.class));
		args.add(new DBColumn(IS_NEW, null, int.class));
		args.add(new DBColumn(MESSAGE, null, String.class));
		args.add(new DBColumn(STATUS, null, String.class));
		return args;
	}
	
	/**
	 * Returns the id that insert gives, which setSmsStatus takes to target one row. queryLimit
	 * gets the 500-row cap after the insert, and listeners are told last.
	 */
	public long addSMS(SmsEntry sms){

		long smsId = insert(sms);
		
		queryLimit(new StringBuilder(), MAX_SMS_HISTORY);
		
		onSmsChanged(sms.phoneNumber);
		
		return smsId;
	}

	private StringBuilder getIdString(String phoneNumber){
		StringBuilder where = new StringBuilder();

    	where = getWhereString(where, false, PHONE_NUMBER, true, phoneNumber);
    	return where;
    	
	}
	
	/**
	 * One row per phone number through the group-by, newest START_TIME first.
	 */
	public List<SmsEntry> getSMSs(){
		final List<SmsEntry> results = new ArrayList<SmsEntry>();
		final StringBuilder sortBy = new StringBuilder();		
		sortBy.append(START_TIME + " DESC ");
		StringBuilder where = new StringBuilder();
		setGroupBy(where, PHONE_NUMBER);
		query(new SmsEntry(), results, where, sortBy.toString());

		return results;
	}
	
	

/**
 * Unlike getSMSs, this has no DESC and no grouping, so a conversation comes back oldest first.
 */
public List<SmsEntry> getSmsByPhoneNumber(String phoneNumber){
		
		final List<SmsEntry> results = new ArrayList<SmsEntry>();

		StringBuilder where = getWhereString(new StringBuilder(), false, PHONE_NUMBER, true, phoneNumber);
		
		final StringBuilder sortBy = new StringBuilder();		
		sortBy.append(START_TIME);		
		
		query(new SmsEntry(), results, where, sortBy.toString());

		return results;
	}
	
	public void editContactName(String name, String phoneNumber){
		
		StringBuilder where = new StringBuilder();	
		
		where = getWhereString(where, false, PHONE_NUMBER, true, phoneNumber);
		
		ContentValues args = new ContentValues();
		args.put(SmsTable.CONTACT_NAME, name);
		insert(args, where);

	}
	
	public void removeContactName(String name){
		
		StringBuilder where = new StringBuilder();
		
		where = getWhereString(where, false, CONTACT_NAME, true, name);
				
		ContentValues args = new ContentValues();
		args.put(SmsTable.CONTACT_NAME, "");
		insert(args, where);		
	}
	
	/**
	 * Clears IS_NEW on the number's messages, which removes them from both getMissedSmsCount sums,
	 * then notifies listeners.
	 */
	public void resetReadMissedSms(String phoneNumber)
	{	
		StringBuilder where =  new StringBuilder();
		where = getWhereString(where, false, PHONE_NUMBER, true, phoneNumber);
		ContentValues args= new ContentValues();
		args.put(IS_NEW, false);
		insert(args, where);
		onSmsChanged(phoneNumber);
	}

	/**
	 * The second getWhereString call passes true to join the _id condition onto the phone-number
	 * one, so the status goes only to the row with both.
	 */
	public void setSmsStatus( String phoneNumber, SmsStatus smsStatus, long id)
	{	
		StringBuilder where =  new StringBuilder();
		where = getWhereString(where, false, PHONE_NUMBER, true, phoneNumber);
		where = getWhereString(where, true, "_id", true, String.valueOf(id));
		ContentValues args= new ContentValues();
		args.put(STATUS, smsStatus.toString());
		insert(args, where);
		onSmsChanged(phoneNumber);
	}
	
	/**
	 * Sums IS_NEW over all rows, giving 0 when the cursor is null or empty. The overload below
	 * adds a phone-number condition.
	 */
	public int getMissedSmsCount()
	{
		String columns[] = {"sum(" + SmsTable.IS_NEW + ")"};
		
		Cursor cursor = queryCursor(new StringBuilder(), null, columns);
		
		int result = 0;

		if(cursor != null)
		{
			if(cursor.moveToFirst())
				result = cursor.getInt(0);
			cursor.close();
		}					
		
		return result;			
	}
	
	public int getMissedSmsCount(String phoneNumber)
	{
		StringBuilder where = new StringBuilder();		
		where = getWhereString(where, false, PHONE_NUMBER, true, phoneNumber);
		String columns[] = {"sum(" + SmsTable.IS_NEW + ")"};		
		Cursor cursor = queryCursor(where, null, columns);		
		int result = 0;

		if(cursor != null)
		{
			if(cursor.moveToFirst())
				result = cursor.getInt(0);
			cursor.close();
		}					
		
		return result;			
	}
	/**
	 * Deletes by _id, so the entry needs an _id filled by setValues from a read.
	 */
	public void removeSms(SmsEntry sms)
	{
		StringBuilder where = new StringBuilder();			
		where = getWhereString(where, false, "_id", true, String.valueOf(sms._id));
		deleteDBObject(where);
		onSmsChanged(sms.phoneNumber);
	}	
	
	public void removeConversation(String phoneNumber)
	{
		StringBuilder where = new StringBuilder();			
		where = getWhereString(where, false, PHONE_NUMBER, true, phoneNumber);
		deleteDBObject(where);	
		onSmsChanged(phoneNumber);
	}	
	
	public interface SmsChangedListener
	{
		void contactsChanged();
	}
	
	public static void registerSmsChangedListener(SmsChangedListener listener)
	{
		smsChangedListeners.add(listener);
	}
	
	public static void unregisterSmsChangedListener(SmsChangedListener listener)
	{
		smsChangedListeners.remove(listener);
	}
	 
	/**
	 * The phoneNumber argument is not passed on, and each listener only receives contactsChanged.
	 * Listeners run on the calling thread, in registration order.
	 */
	public static void onSmsChanged(String phoneNumber)
	{
		for(SmsChangedListener listener : smsChangedListeners)
			listener.contactsChanged();
	}
	
	/**
	 * Maps each status to its localised string through the application context.
	 */
	public static String getStatusString(SmsStatus smsStatus)
	{
		Context context = AndroidAdapter.getContext();
		String ret = null;
		switch (smsStatus)
		{
		case success:
			ret = context.getString(R.string.sms_status_success);
			break;
		case fail:
			ret = context.getString(R.string.sms_status_failed);
			break;
		case sending:
			ret = context.getString(R.string.sms_status_sending);
			break;
		}
		
		return ret;
	}
}
