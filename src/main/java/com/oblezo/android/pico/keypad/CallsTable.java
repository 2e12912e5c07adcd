/*
 * Gives singleton access to the call-log table, built on DBBaseTable's where-clause, group-by and
 * query helpers. It stores CallEntry rows and reads them back grouped or filtered by phone number
 * and call type. It also updates or blanks contact names and the new-missed-call flag on matching
 * rows. Adding a call also notifies call-log listeners and can raise a missed-call notification.
 */
package com.oblezo.android.pico.keypad;

import android.content.ContentValues;
import android.database.Cursor;

import com.oblezo.android.engine.xmpp.contentProvider.DBBaseTable;
import com.oblezo.android.engine.xmpp.contentProvider.DBColumn;
import com.oblezo.android.notification.NotificationUtils;
import com.oblezo.android.pico.uicallbacks.CallBackHandler;

import java.util.ArrayList;
import java.util.List;

public class CallsTable extends DBBaseTable {

	private static CallsTable instance;
	private static final int MAX_CALLS_HISTORY = 500;

	public static final String PHONE_NUMBER= "PHONE_NUMBER";
	public static final String CONTACT_NAME = "CONTACT_NAME";
	public static final String CALL_TYPE = "CALL_TYPE";
	public static final String START_TIME = "START_TIME";
	public static final String END_TIME = "END_TIME";
	public static final String IS_NEW = "IS_NEW";
	private CallsTable(){}
	
	/**
	 * Created on the first call and reused afterwards; the private constructor leaves this as the
	 * only way to get an instance.
	 */
	public static CallsTable getInstance() {

		if (instance == null) {
			instance = new CallsTable();
		}

		return instance;
	}
	
	/**
	 * Appends six columns to the base list. IS_NEW is declared int although CallEntry writes a
	 * boolean into it, and the two times are longs that CallEntry.setValues casts back.
	 */
	@Override
	public List<DBColumn> setColumnList() {
		List<DBColumn> args = super.setColumnList();

		args.add(new DBColumn(PHONE_NUMBER, null, String.class));
		args.add(new DBColumn(CONTACT_NAME, null, String.class));
		args.add(new DBColumn(START_TIME, null, long.class));
		args.add(new DBColumn(END_TIME, null, long.class));
		args.add(new DBColumn(CALL_TYPE, null, String.class));
		args.add(new DBColumn(IS_NEW, null, int.class));
		return args;
	}

	/**
	 * Order is insert, then queryLimit with the 500-row cap, then the call-log callback. Only
	 * MISSED entries also raise a notification, which uses the name from getContactName.
	 */
	public void addCall(CallEntry entry){
		insert(entry);
		queryLimit(new StringBuilder(), MAX_CALLS_HISTORY);

		CallBackHandler.callLogChange();
		if(entry.callType == CallEntry.CallType.MISSED)
			NotificationUtils.getInstance().addNotificationMissedCall(entry.getContactName());

	}
	
	private StringBuilder getIdString(String phoneNumber){
		StringBuilder where = new StringBuilder();

    	where = getWhereString(where, false, PHONE_NUMBER, true, phoneNumber);
    	return where;
    	
	}
	
	/**
	 * Rows are grouped by PHONE_NUMBER and sorted newest END_TIME first. An unknown calltype maps
	 * to ALL. ALL passes false instead of true as getWhereString's fourth argument, with the value
	 * ALL.
	 */
	public List<CallEntry> getCalls(int calltype){
		final List<CallEntry> results = new ArrayList<CallEntry>();

		final StringBuilder sortBy = new StringBuilder();		
		sortBy.append(END_TIME + " DESC ");
		StringBuilder where = new StringBuilder();
		
		CallEntry.CallType type = CallEntry.CallType.getCallType(calltype);
		
		if(type != CallEntry.CallType.ALL)
			where = getWhereString(where, false, CALL_TYPE, true, type.toString());
		else
			where = getWhereString(where, false, CALL_TYPE, false, CallEntry.CallType.ALL.toString());
		setGroupBy(where, PHONE_NUMBER);
		query(new CallEntry(), results, where, sortBy.toString());

		return results;
	}
	

	public List<CallEntry> getCallsByPhoneNumber(String phoneNumber){
		final List<CallEntry> results = new ArrayList<CallEntry>();	
		StringBuilder where = getWhereString(new StringBuilder(), false, PHONE_NUMBER, true, phoneNumber);
		final StringBuilder sortBy = new StringBuilder();		
		sortBy.append(END_TIME +" DESC ");		
		query(new CallEntry(), results, where, sortBy.toString());
		return results;		
	}
	
	/**
	 * Puts the new CONTACT_NAME through the base insert overload that takes values plus the
	 * phone-number where clause.
	 */
	public void editContactName(String name, String phoneNumber){
		StringBuilder where = new StringBuilder();		
		where = getWhereString(where, false, PHONE_NUMBER, true, phoneNumber);
		ContentValues args = new ContentValues();
		args.put(CallsTable.CONTACT_NAME, name);
		insert(args, where);
	}
	
	/**
	 * Blanks CONTACT_NAME on rows matching the name. An empty name makes CallEntry.getContactName
	 * look the name up again when the row is read.
	 */
	public void removeContactName(String name){
		StringBuilder where = new StringBuilder();
		where = getWhereString(where, false, CONTACT_NAME, true, name);
		ContentValues args = new ContentValues();
		args.put(CallsTable.CONTACT_NAME, "");
		insert(args, where);		
	}
	
	/**
	 * The where clause stays empty, so no number or type condition narrows the IS_NEW reset.
	 */
	public void resetReadMissedCalls()
	{	
		StringBuilder where =  new StringBuilder();
		ContentValues args= new ContentValues();
		args.put(IS_NEW, false);
		insert(args, where);		
		
	}

	/**
	 * Sums IS_NEW over the table, where new missed calls hold 1. Returns 0 when the cursor is null
	 * or has no first row.
	 */
	public int getMissedCallsCount()
	{
		String columns[] = {"sum(" + CallsTable.IS_NEW + ")"};
		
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
	
	/**
	 * Both filters are optional. A null phoneNumber leaves out the number, and ALL or an unknown
	 * calltype leaves out the type. isNeedComma tells getWhereString that a number condition
	 * already exists, so it is true only when both filters apply.
	 */
	public void removeCalls(String phoneNumber, int calltype){
		
		StringBuilder where;
		boolean isNeedComma = false;
		
		if (phoneNumber != null){
			where = getIdString(phoneNumber);
			isNeedComma = true;
		}
		else
			where = new StringBuilder();
		
		CallEntry.CallType type = CallEntry.CallType.getCallType(calltype);
		
		if(type != CallEntry.CallType.ALL)
			where = getWhereString(where, isNeedComma, CALL_TYPE, true, type.toString());
		
		deleteDBObject(where);
	}
	public void removeCall(CallEntry entry)
	{
		StringBuilder where = new StringBuilder();			
		where = getWhereString(where, false, "_id", true, String.valueOf(entry._id));
		deleteDBObject(where);
	}
	
	/**
	 * Returns the number of the OUTGOING call with the latest START_TIME, or null when the cursor
	 * is null or empty.
	 */
	public String getLastCallPhoneNumber(){
		StringBuilder where = new StringBuilder();
		where = getWhereString(where, false, CALL_TYPE, true, CallEntry.CallType.OUTGOING.toString());		
		StringBuilder sortBy = new StringBuilder();
		sortBy.append(START_TIME + " DESC ");
		String columns[] = {PHONE_NUMBER};	
		String phoneNumber = null;
		
		Cursor cursor = queryCursor(where, sortBy.toString(), columns);

		if(cursor != null)
		{			
			if(cursor.moveToFirst()){
				phoneNumber = cursor.getString(cursor.getColumnIndex(PHONE_NUMBER));
			}
				
			
			cursor.close();
		}		
		
	
		return phoneNumber;
	}
	public long getCountByPhoneNumber(String phoneNumber) {		
		
		StringBuilder where = getIdString(phoneNumber);
		return queryCount(where);
		
	}

	private String cleanPhoneNumber(String phoneNumber){
		if (phoneNumber == null)
			return "";
		return phoneNumber.replace("#", "").replace("*", "");
	}


}
