/*
 * Models one stored SMS and converts it to and from SmsTable columns. It follows the same DBObject
 * contract as CallEntry: createNewObject gives a blank instance, setValues fills it from a read
 * row, and getValues builds the insert values.
 */
package com.oblezo.android.pico.keypad;

import android.content.ContentValues;

import com.oblezo.android.engine.xmpp.contentProvider.DBBaseTable;
import com.oblezo.android.engine.xmpp.contentProvider.DBColumn;
import com.oblezo.android.engine.xmpp.contentProvider.DBObject;
import com.oblezo.android.pico.addressbook.AddressBookUtils;

import java.util.List;

public class SmsEntry extends DBObject
{

	public SmsEntry(String phoneNumber, long time, boolean isOutgoing, boolean isRead, String smsMessage)
	{
		this.phoneNumber = phoneNumber;
		this.contactName = AddressBookUtils.getNameByPhoneNumber(phoneNumber);
		this.outgoing = isOutgoing;
		this.read = isRead;
		this.message = smsMessage;
		this.createTime = time;		
		
	}
	
	public SmsEntry()
	{}	
	
	@Override
	public DBObject createNewObject() {
		return new SmsEntry();
	}

	@Override
	public ContentValues getValues() {
		ContentValues args = new ContentValues();
		
		args.put(SmsTable.PHONE_NUMBER, phoneNumber);
		args.put(SmsTable.CONTACT_NAME, DBBaseTable.turnStrToEmpty(contactName));
		args.put(SmsTable.MESSAGE, message);		
		args.put(SmsTable.START_TIME, createTime);
		args.put(SmsTable.OUTCOMING, outgoing);
		args.put(SmsTable.IS_NEW, !read);
		args.put(SmsTable.STATUS, SmsTable.SmsStatus.sending.toString());
		
		return args;
	}

	@Override
	public void setValues(List<DBColumn> args)
	{

		for (DBColumn arg: args)
		{
			if (arg.columnName.equals(SmsTable.PHONE_NUMBER))
			{
				phoneNumber = (String) arg.columnValue;
				// Lowercase "anonymous" becomes capitalised, as in CallEntry.
				if(phoneNumber.equals("anonymous"))
					phoneNumber = "Anonymous";
			}
			else if (arg.columnName.equals(SmsTable.CONTACT_NAME)) {
				contactName = (String) arg.columnValue;
			}
			else if (arg.columnName.equals(SmsTable.MESSAGE)) {
				message = (String) arg.columnValue;
			}
			else if (arg.columnName.equals(SmsTable.START_TIME)) {
				createTime = (Long) arg.columnValue;
			}
			else if (arg.columnName.equals(SmsTable.OUTCOMING)) {
				// OUTCOMING and IS_NEW are int columns, so they arrive as Integer and are turned
				// into booleans. IS_NEW is inverted back into read.
				outgoing = intToBoolean((Integer)arg.columnValue);
			}
			else if (arg.columnName.equals(SmsTable.IS_NEW)) {
				read = !intToBoolean((Integer)arg.columnValue);
			}
			else if (arg.columnName.equals(SmsTable.STATUS)) {
				status = SmsTable.SmsStatus.valueOf((String) arg.columnValue);
			}						
			else if (arg.columnName.equals("_id")) {
				_id = (Integer) arg.columnValue;
			}

		}
	}
	
	/**
	 * Falls back to the phone number when no name is stored, so the result is null only when both
	 * are.
	 */
	public String getContactName()
	{
		return contactName != null&& !contactName.equals("") ? contactName : phoneNumber;
	}
	
	public String phoneNumber;	
	private String contactName;
	public String message;
	public long createTime;
	public boolean outgoing;
	private boolean read;
	public SmsTable.SmsStatus status;
	

}
