/*
 * Stores, for the current local account, which roster groups each contact jid belongs to, through
 * the helpers of XMPPBaseOldTable and as a single shared instance. setGroup inserts or updates one
 * contact/group row and sets its OLD flag to false. removeAllOld deletes the account's rows whose
 * OLD flag is still 1, so rows that setGroup wrote after they were flagged survive it.
 * removeAllGroupsByContact drops every group row of one contact.
 */
package com.oblezo.android.engine.xmpp.db;

import android.content.ContentValues;

import com.oblezo.android.engine.xmpp.contentProvider.DBColumn;
import com.oblezo.android.engine.xmpp.contentProvider.XMPPBaseOldTable;

import java.util.List;

/**
 * Roster groups of XMPP contacts: one row per contact jid and group name.
 */
public class XMPPGroupsTable extends XMPPBaseOldTable {

	public static final String CONTACT = "contactJID";
	public static final String GROUP = "groupName";
	private static XMPPGroupsTable instance;

	private XMPPGroupsTable() {

	}

	public static XMPPGroupsTable getInstance() {
		if (instance == null) {
			instance = new XMPPGroupsTable();
		}
		return instance;
	}

	@Override
	public List<DBColumn> setColumnList() {
		// The base columns come first and the contact and group columns are appended after them.
		List<DBColumn> columnList = super.setColumnList();

		columnList.add(new DBColumn(CONTACT, null, String.class));
		columnList.add(new DBColumn(GROUP, null, String.class));

		return columnList;
	}

	/**
	 * Updates the row of this jid and group (clearing its old flag), or adds it.
	 */
	public void setGroup(String jid, String group) {
		// Every where clause starts from the local-jid condition, so reads and deletes only touch
		// rows of the current account.
		StringBuilder whereClusu = getLocalJidString();
		getWhereString(whereClusu, true, CONTACT, true, jid);
		getWhereString(whereClusu, true, GROUP, true, group);
		ContentValues cv = new ContentValues();
		cv.put(LOCAL_JID, turnStrToEmpty(localJid));
		cv.put(CONTACT, jid);
		// Group names are stored in lowercase, and a null group stays null.
		cv.put(GROUP, group == null ? null : group.toLowerCase());
		cv.put(OLD, false);
		insertIfNoUpdate(cv, whereClusu);
	}

	public void removeAllGroupsByContact(String jid) {
		StringBuilder whereClusu = getLocalJidString();
		getWhereString(whereClusu, true, CONTACT, true, jid);
		deleteDBObject(whereClusu);
	}

	public void removeAllOld() {
		StringBuilder whereClusu = getLocalJidString();
		// OLD is matched against "1", the form in which a true flag is stored.
		getWhereString(whereClusu, true, OLD, true, "1");
		deleteDBObject(whereClusu);
	}
}
