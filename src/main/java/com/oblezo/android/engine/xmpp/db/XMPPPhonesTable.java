/*
 * Stores phone numbers, each with a label and location, under the jid of the contact they belong
 * to, scoped to the current local jid. setPhone keys rows on number and jid together, and
 * getPhonesBycontact lists a contact's numbers. getContactByPhoneNumber finds a jid by matching
 * the end of the stored number.
 */
package com.oblezo.android.engine.xmpp.db;

import com.oblezo.android.engine.xmpp.contentProvider.DBColumn;
import com.oblezo.android.engine.xmpp.contentProvider.XMPPBaseOldTable;
import com.oblezo.android.engine.xmpp.extras.XMPPPhoneNumber;

import java.util.ArrayList;
import java.util.List;

public class XMPPPhonesTable extends XMPPBaseOldTable {
	
	public static final String PHONE_NUMBER = "phone";
	public static final String LOCATION = "location";
	public static final String LABLE = "lable";
	public static final String CONTACT = "contactJID";
	private static XMPPPhonesTable instance;
	
	private XMPPPhonesTable() {
		
	}
	public static XMPPPhonesTable getInstance(){
		if (instance == null) {
			instance = new XMPPPhonesTable();
		}
		return instance;
	}
	
	@Override
	public List<DBColumn> setColumnList() {
		List<DBColumn> columnList = super.setColumnList();
		
		columnList.add(new DBColumn(CONTACT,null,String.class));
		columnList.add(new DBColumn(PHONE_NUMBER,null,String.class));
		columnList.add(new DBColumn(LABLE,null,String.class));
		columnList.add(new DBColumn(LOCATION,null,String.class));
				
		return columnList;
	}
	
	public void setPhone(XMPPPhoneNumber phoneNumber) {
		StringBuilder whereClusu = getLocalJidString();
		getWhereString(whereClusu, true, PHONE_NUMBER, true, phoneNumber.phoneNumber);
		// Number and jid together form the where clause for insert, so one contact can hold
		// several numbers and one number can appear under several contacts.
		getWhereString(whereClusu, true, CONTACT, true, phoneNumber.jid);
		insert(phoneNumber,whereClusu);
	}
	
	public List<XMPPPhoneNumber> getPhonesBycontact(String jid) {
		StringBuilder whereClusu = getLocalJidString();
		getWhereString(whereClusu, true, CONTACT, true, jid);		
		List<XMPPPhoneNumber> phones = new ArrayList<XMPPPhoneNumber>();
		XMPPPhoneNumber phone = new XMPPPhoneNumber();
		// A template XMPPPhoneNumber is passed with the list, which query fills.
		query(phone, phones, whereClusu);
		return phones;
	}
	
	public String getContactByPhoneNumber(String number) {
		StringBuilder whereClusu = getLocalJidString();
		whereClusu.append(" AND ");
		whereClusu.append(PHONE_NUMBER);
		// With the leading '%' the LIKE matches stored numbers that end with the given text, so
		// "5551234" matches "+15551234"; a quote doubles, so "O'x" becomes "O''x", and a null
		// number is appended as the text null.
		whereClusu.append(" LIKE ");
		// escape quotes so the number can't break out of the literal
		whereClusu.append("'%"+(number == null ? null : number.replace("'", "''"))+"'");
		XMPPPhoneNumber phone = new XMPPPhoneNumber();
		query(phone, whereClusu);
		// The jid is read from the object that query was handed.
		return phone.jid;	
	}
	
	public void removeAllPhones() {
		StringBuilder whereClusu = getLocalJidString();
		// The clause holds only the local-jid condition, so every phone row of the local jid is
		// removed.
		deleteDBObject(whereClusu);
	}
	
	public void removePhonesByContact(String jid) {
		StringBuilder whereClusu = getLocalJidString();
		getWhereString(whereClusu, true, CONTACT, true, jid);
		deleteDBObject(whereClusu);
	}
}
