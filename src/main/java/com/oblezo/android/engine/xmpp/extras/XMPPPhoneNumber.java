/*
 * Holds one phone number of a contact (number, label, location, contact JID and local JID) and
 * moves it in and out of database rows through the DBObject hooks. getValues writes the fields
 * under fixed column names. setValues reads the same names back from a column list.
 * createNewObject supplies the empty instance that setValues fills.
 */
package com.oblezo.android.engine.xmpp.extras;

import android.content.ContentValues;

import com.oblezo.android.engine.xmpp.contentProvider.DBColumn;
import com.oblezo.android.engine.xmpp.contentProvider.DBObject;

import java.util.List;

public class XMPPPhoneNumber extends DBObject{

	public String jid;
	public String phoneNumber;
	public String location; 
	public String lable;
	public String  localJid;
	
	/**
	 * contactJid is stored in jid and LOCAL_JID in localJid, matching the contactJID and LOCAL_JID
	 * columns.
	 */
	public XMPPPhoneNumber(String phoneNumber, String lable, String location, String contactJid, String LOCAL_JID) {
		super();
		this.phoneNumber = phoneNumber;
		this.lable = lable;
		this.location = location; 
		jid= contactJid;
		this.localJid = LOCAL_JID;
	}
	
	public XMPPPhoneNumber() 
	{}

	@Override
	public DBObject createNewObject() {
		return new XMPPPhoneNumber();
	}

	@Override
	public ContentValues getValues() {
		ContentValues values = new ContentValues();
		values.put("contactJID", jid);
		values.put("phone", phoneNumber);
		values.put("location", location);
		values.put("lable", lable);
		values.put("LOCAL_JID", localJid);
		// Each row written from here gets old set to false, and setValues never reads that column
		// back.
		values.put("old", Boolean.FALSE);
		return values;

	}

	@Override
	public void setValues(List<DBColumn> columns) {
		// Columns with other names are skipped. Each matched value is cast to String, so a
		// non-String value throws ClassCastException.
		for (DBColumn column : columns) {
			if(column.columnName.equals("contactJID")) {
				jid = (String) column.columnValue;
			}
			else if(column.columnName.equals("phone")) {
				phoneNumber = (String) column.columnValue;
			}
			else if(column.columnName.equals("location")) {
				location = (String) column.columnValue;
			}
			else if(column.columnName.equals("lable")) {
				lable = (String) column.columnValue;
			}
			else if(column.columnName.equals("LOCAL_JID")) {
				localJid = (String) column.columnValue;
			}
		}		
	}
}
