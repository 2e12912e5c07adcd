/*
 * Keeps presence rows per jid and resource, plus an avatar hash per jid, scoped to the current
 * local jid. setPresence writes the incoming presence when allowed and then always reloads the
 * same object with the best stored presence for that jid. The best presence has the highest
 * priority, with the newest time breaking ties. Offline from a specific resource is not stored.
 * Offline with DEFAULT_RESOURCE is stored under a resource equal to the jid itself.
 */
package com.oblezo.android.engine.xmpp.db;

import android.content.ContentValues;
import android.database.Cursor;

import com.oblezo.android.engine.xmpp.contact.XMPPPresence;
import com.oblezo.android.engine.xmpp.contentProvider.DBBaseTable;
import com.oblezo.android.engine.xmpp.contentProvider.DBColumn;
import com.oblezo.android.engine.xmpp.extras.XMPPUtils;

import java.util.List;

public class XMPPPresencesTable extends DBBaseTable {
	
	public final static String JID = "JID"; 
	public final static String RESOURCE = "RESOURCE"; 
	public final static String STATUS_STR = "statusStr"; 
	public final static String TIME = "TIME"; 
	public final static String SHOW_TYPE = "showType"; 
	public final static String PRIORITY = "PRIORITY"; 
	public final static String HASH = "hash"; 

	
	private static XMPPPresencesTable instance;
	
	private XMPPPresencesTable() {
		
	}
	public static XMPPPresencesTable getInstance(){
		if (instance == null) {
			instance = new XMPPPresencesTable();
		}
		return instance;
	}
	
	public List<DBColumn> setColumnList() {
		List<DBColumn> columnList = super.setColumnList();
		
		columnList.add(new DBColumn(JID,null,String.class));
		columnList.add(new DBColumn(RESOURCE,null,String.class));
		columnList.add(new DBColumn(STATUS_STR,null,String.class));
		columnList.add(new DBColumn(TIME,null,long.class));
		columnList.add(new DBColumn(SHOW_TYPE,null,String.class));
		columnList.add(new DBColumn(PRIORITY,null,int.class));
		columnList.add(new DBColumn(HASH,null,String.class));
		

		return columnList;
	}
	/**
	 * For example, OFFLINE from resource "phone" skips the write and only reloads, while OFFLINE
	 * with resource "DEFAULT_RESOURCE" writes to the row whose RESOURCE equals the jid; resource
	 * must not be null.
	 */
	public void setPresence(XMPPPresence contactPresence) {
		 
		if (contactPresence.showType != XMPPUtils.XMPPShowType.OFFLINE || //we dont allow offline unless it is only resourse 
			contactPresence.resource.equals("DEFAULT_RESOURCE")) 
		{

			//resolving offline
			StringBuilder whereClusu = getLocalJidString();
			getWhereString(whereClusu, true, JID, true, contactPresence.jid);
			// Using the jid as the RESOURCE value makes every default-resource write for a jid
			// target the same row.
			if (contactPresence.resource.equals("DEFAULT_RESOURCE")) {
				//default resourcse is used to marking user as OFFLINE.
				getWhereString(whereClusu, true, RESOURCE, true, contactPresence.jid);
			} else {
				getWhereString(whereClusu, true, RESOURCE, true, contactPresence.resource);
			}
			
			//insert presence
			insert(contactPresence, whereClusu);
		}
		
		//query user presence by priority
		getPresenceByPriority(contactPresence) ;
	
	}
	public void getPresenceByPriority(XMPPPresence contactPresence) {
		StringBuilder whereClusu = getLocalJidString();
		getWhereString(whereClusu, true, JID, true, contactPresence.jid);
		
		// Sorts by PRIORITY descending, then TIME descending; the caller's object is passed to
		// query, so callers read the result from it.
		query(contactPresence, whereClusu, PRIORITY + " DESC ,"+TIME+" DESC ");		
	}

	public void removeAllPresence() {
		StringBuilder whereClusu = getLocalJidString();
		getWhereString(whereClusu, true, JID, false, localJid);//excluding local jid!!!
		deleteDBObject(whereClusu);
	}
	
	public void removePresenceByResource(String jid, String resource) {
		StringBuilder whereClusu = getLocalJidString();
		whereClusu.append(" AND " + JID + " = ? AND " + RESOURCE + " = ?");
		// Uses bound arguments instead of getWhereString; both values are lowercased first, so
		// only rows stored in lowercase match, and a null jid or resource throws.
		deleteDBObject(whereClusu.toString(), new String[] {jid.toLowerCase(), resource.toLowerCase()});
	}
	
	public boolean isGotHash(String jid) {		
		StringBuilder whereClusu = getLocalJidString();
		getWhereString(whereClusu, true, JID, true, jid);
		// HASH must differ from the empty string, so true means the jid has a row with a non-empty
		// hash.
		getWhereString(whereClusu, true, HASH, false, "");		
		return ifExistQuery(whereClusu);
	}
	
	public void setImageHash(String jid, String hash) {
		hash = turnStrToEmpty(hash);
		StringBuilder whereClusu = getLocalJidString();
		getWhereString(whereClusu, true, JID, true, jid);
		ContentValues values = new ContentValues();
		values.put(HASH, hash);
		// Only JID is filtered, so the hash applies to every resource row of that jid.
		insert(values, whereClusu);
	}
	
	public String getImageHash(String jid) {
		StringBuilder whereClusu = getLocalJidString();
		getWhereString(whereClusu, true, JID, true, jid);		
		String hash = null;
		// No projection is given; the HASH of the first row for the jid is returned, or null when
		// there is no row or the cursor is null.
		Cursor cursor = queryCursor(whereClusu, null);
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				hash = cursor.getString(cursor.getColumnIndex(HASH));
			}
			cursor.close();
		}	
		return hash;
	}
}
