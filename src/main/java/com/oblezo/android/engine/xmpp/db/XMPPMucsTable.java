/*
 * Records which contacts belong to which group chat (muc), one row per contact and muc pair,
 * scoped to the current local jid. setMuc always ensures a DUMMY row for the muc besides the real
 * contact. Because of that row, a muc stays visible to getMucs and isMucExist even with no real
 * contacts, while getContactsByMuc filters DUMMY out. Rows are removed per contact, per muc, or
 * all at once for the local jid.
 */
package com.oblezo.android.engine.xmpp.db;

import android.content.ContentValues;

import com.oblezo.android.engine.xmpp.contentProvider.DBBaseTable;
import com.oblezo.android.engine.xmpp.contentProvider.DBColumn;

import java.util.ArrayList;
import java.util.List;

public class XMPPMucsTable extends DBBaseTable{
	
	public final static String MUC_NAME = "muc"; 
	public final static String CONTACT = "contactJID"; 
	
	/**
	 * Dummy contact in muc doesn't represent contact and IS NOT USED by muc connection. 
	 * It is stored for every muc so that a muc without contacts still has a row.
	 */
	public static final String DUMMY = "dummy";
	
	
	private static XMPPMucsTable instance;
	
	private XMPPMucsTable() {
		
	}
	public static XMPPMucsTable getInstance(){
		if (instance == null) {
			instance = new XMPPMucsTable();
		}
		return instance;
	}
	
	public List<DBColumn> setColumnList() {
		List<DBColumn> columnList = super.setColumnList();
		
		columnList.add(new DBColumn(MUC_NAME,null,String.class));
		columnList.add(new DBColumn(CONTACT,null,String.class));
		
		return columnList;
	}
	
	/**
	 * For a real contact this first calls itself once with DUMMY, which stops there because jid
	 * then equals DUMMY, so each call ensures both rows; jid must not be null.
	 */
	public boolean setMuc(String jid, String muc) {
		
		//resolving dummy
		if (!jid.equals(DUMMY)) {
			//add connection for dummy
			setMuc(DUMMY, muc);
		}
		
		StringBuilder whereClusu = getLocalJidString();
		getWhereString(whereClusu, true, CONTACT, true, jid);
		getWhereString(whereClusu, true, MUC_NAME, true, muc);
		ContentValues values = new ContentValues();
		// The current local jid is written explicitly under the key "LOCAL_JID" so the new row
		// carries it.
		values.put("LOCAL_JID", localJid);
		values.put(CONTACT, jid);
		values.put(MUC_NAME, muc);
		// The where clause pins the exact contact and muc pair for insertIfNoUpdate, and its
		// boolean result is returned unchanged.
		return insertIfNoUpdate(values, whereClusu);
	}
	
	public List<String> getMucs() {
		StringBuilder whereClusu = getLocalJidString();
		List<String> mucs = new ArrayList<String>();
		queryStrings(MUC_NAME, mucs, whereClusu, MUC_NAME);
		return mucs;
	}
	
	public List<String> getContactsByMuc(String muc) {
		StringBuilder whereClusu = getLocalJidString();
		getWhereString(whereClusu, true, MUC_NAME, true, muc);
		// The false flag excludes the DUMMY row, so only real contacts are returned.
		getWhereString(whereClusu, true, CONTACT, false, DUMMY);
		List<String> contacts = new ArrayList<String>();
		queryStrings(CONTACT, contacts, whereClusu, CONTACT);
		return contacts;
	}
	
	public void removeAllMucs() {
		// The clause holds only the local-jid condition, so every muc row of the local jid, DUMMY
		// rows included, is deleted.
		deleteDBObject(getLocalJidString());
	}
	
	public boolean isMucExist(String muc) {
		StringBuilder whereClusu = getLocalJidString();
		getWhereString(whereClusu, true, MUC_NAME, true, muc);
		// The DUMMY row counts here, so a muc whose real contacts were all removed with
		// removContactFromMuc still exists until removeMuc runs.
		return ifExistQuery(whereClusu);
	}
	
	public void removContactFromMuc(String muc, String contact) {
		StringBuilder whereClusu = getLocalJidString();
		getWhereString(whereClusu, true, MUC_NAME, true, muc);
		getWhereString(whereClusu, true, CONTACT, true, contact);
		deleteDBObject(whereClusu);
	}
	
	public void removeMuc(String muc) {
		StringBuilder whereClusu = getLocalJidString();
		// Matches every row of the muc, including its DUMMY row.
		getWhereString(whereClusu, true, MUC_NAME, true, muc);
		
		deleteDBObject(whereClusu);
	}
}
