/*
 * Maps contact ids (longs) to jids, where one contact may hold several jids, scoped to the current
 * local jid through getLocalJidString. Callers reach the single instance through getInstance, and
 * setColumnList adds the two columns to those of XMPPBaseOldTable. Lookups run in both directions:
 * jids for a contact, and a contact id for a jid, where -1 means no contact was found. Removal
 * works per jid and contact pair or for all jids of a contact.
 */
package com.oblezo.android.engine.xmpp.db;

import android.database.Cursor;

import com.oblezo.android.engine.xmpp.contentProvider.DBColumn;
import com.oblezo.android.engine.xmpp.contentProvider.XMPPBaseOldTable;
import com.oblezo.android.pico.keypad.XMPPNativeJidEntry;

import java.util.ArrayList;
import java.util.List;

public class XMPPNativeJidsTable extends XMPPBaseOldTable {
	
	public static final String JID = "jid";
	public static final String CONTACT = "contact_id";	
	private static XMPPNativeJidsTable instance;
	
	private XMPPNativeJidsTable() {
		
	}
	
	public static XMPPNativeJidsTable getInstance(){
		if (instance == null) {
			instance = new XMPPNativeJidsTable();
		}
		return instance;
	}
	
	@Override
	public List<DBColumn> setColumnList() {
		List<DBColumn> columnList = super.setColumnList();
		
		columnList.add(new DBColumn(JID,null,String.class));
		// The contact id is a long, so the methods below pass String.valueOf(id) into the where
		// clauses.
		columnList.add(new DBColumn(CONTACT,null,long.class));
				
		return columnList;
	}
	
	public void setJid(XMPPNativeJidEntry jidEntry) {
		StringBuilder whereClusu = getLocalJidString();
		// The where clause names both the contact id and the jid, so the write targets that exact
		// pairing rather than every jid of the contact.
		getWhereString(whereClusu, true, CONTACT, true, String.valueOf(jidEntry.id));
		getWhereString(whereClusu, true, JID, true, jidEntry.jid);
		insert(jidEntry,whereClusu);
	}
	
	public void setJids(List<XMPPNativeJidEntry> jidEntries) {
		// Unlike setJid, no where clause is built; the whole list goes to insert as is.
		insert(jidEntries);
	}
	
	public List<String> getJids() {
		StringBuilder whereClusu = getLocalJidString();
		List<String> Jids = new ArrayList<String>();
		queryStrings(JID, Jids, whereClusu, JID);
		return Jids;	
	}
	
	public List<String> getJidsBycontact(long id) {
		StringBuilder whereClusu = getLocalJidString();
		getWhereString(whereClusu, true, CONTACT, true, String.valueOf(id));		
		List<String> Jids = new ArrayList<String>();
		queryStrings(JID, Jids, whereClusu, JID);
		return Jids;
	}
	
	public long getContactByJid(String jid) {
		StringBuilder whereClusu = getLocalJidString();
		getWhereString(whereClusu, true, JID, true, jid);
		long id = -1;
		// Projects only CONTACT; when one jid has several rows the first row's contact id is
		// returned, and -1 when there is no row or the cursor is null.
		Cursor cursor = queryCursor(whereClusu, null, new String[]{CONTACT});
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				id = cursor.getLong(cursor.getColumnIndex(CONTACT));
			}
			cursor.close();
		}
		return id;
	}
	
	public void removeJidByContact(String jid, long id) {
		StringBuilder whereClusu = getLocalJidString();
		getWhereString(whereClusu, true, JID, true, jid);
		getWhereString(whereClusu, true, CONTACT, true, String.valueOf(id));
		// Both jid and contact id must match, so the contact's other jids stay in place.
		deleteDBObject(whereClusu);
	}
	
	public void removeAllJidsByContact(long id) {
		StringBuilder whereClusu = getLocalJidString();
		getWhereString(whereClusu, true, CONTACT, true, String.valueOf(id));
		deleteDBObject(whereClusu);
	}

	public boolean isJidExist(String jid) {
		StringBuilder whereClusu = getLocalJidString();
		getWhereString(whereClusu, true, JID, true, jid);		
		// True when any row of the local jid holds this jid, whichever contact it belongs to.
		return ifExistQuery(whereClusu);
	}
}
