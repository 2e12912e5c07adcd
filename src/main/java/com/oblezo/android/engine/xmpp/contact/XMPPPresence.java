/*
 * Holds one contact's presence for one local account as a DBObject. getValues turns the fields
 * into ContentValues for a row, and setValues fills them back from a list of DBColumn read from
 * that row. Both sides use the same column names except TIME, which getValues writes with the
 * current clock on every call and setValues never reads back.
 */
package com.oblezo.android.engine.xmpp.contact;

import android.content.ContentValues;

import com.oblezo.android.engine.xmpp.contentProvider.DBBaseTable;
import com.oblezo.android.engine.xmpp.contentProvider.DBColumn;
import com.oblezo.android.engine.xmpp.contentProvider.DBObject;
import com.oblezo.android.engine.xmpp.extras.XMPPUtils;

import java.util.List;

public class XMPPPresence extends DBObject {

	public String statusStr = "";
	public XMPPUtils.XMPPShowType showType = XMPPUtils.XMPPShowType.OFFLINE;
	public int priority = -128;
	public String imageHash = "";
	public String jid;
	public String localJid;
	/**
	 * DEFAULT_RESOURCE is a marker value: getValues stores the lowercased jid in its place, so a
	 * row read back through setValues holds the jid, not the marker.
	 */
	public String resource = DEFAULT_RESOURCE;

	public static final String DEFAULT_RESOURCE = "DEFAULT_RESOURCE";

	public XMPPPresence() {
		super();
	}

	/**
	 * The first argument goes to localJid and the second to jid; getValues needs both non-null
	 * since it lowercases them.
	 */
	public XMPPPresence(String uid, String userJabberId) {
		jid = userJabberId;
		localJid = uid;
	}

	@Override
	public DBObject createNewObject() {
		return new XMPPPresence();
	}

	@Override
	public ContentValues getValues() {
		ContentValues cv = new ContentValues();

		cv.put("PRIORITY", priority);
		cv.put("TIME", System.currentTimeMillis());
		cv.put("statusStr", DBBaseTable.turnStrToEmpty(statusStr));
		if (showType != null) {
			cv.put("showType", showType.toString());
		}
		cv.put("LOCAL_JID", localJid.toLowerCase());
		cv.put("JID", jid.toLowerCase());
		cv.put("hash", DBBaseTable.turnStrToEmpty(imageHash));

		//when no resource was set, the jid is stored as resource
		if (resource.equals(DEFAULT_RESOURCE) == true) {
			cv.put("RESOURCE", jid.toLowerCase());
		} else {
			cv.put("RESOURCE", resource.toLowerCase());
		}

		return cv;
	}

	@Override
	public void setValues(List<DBColumn> selectedValues) {
		for (DBColumn n : selectedValues) {
			if (n.columnName.equals("PRIORITY")) {
				priority = (Integer) n.columnValue;
			} else if (n.columnName.equals("statusStr")) {
				statusStr = (String) n.columnValue;
			} else if (n.columnName.equals("showType")) {
				String typeStr = (String) n.columnValue;
				if (typeStr != null) {
					// valueOf throws IllegalArgumentException for text that is not an XMPPShowType
					// constant name; a null column leaves the current value in place.
					showType = XMPPUtils.XMPPShowType.valueOf(typeStr);
				}
			} else if (n.columnName.equals("RESOURCE")) {
				resource = (String) n.columnValue;
			} else if (n.columnName.equals("LOCAL_JID")) {
				localJid = (String) n.columnValue;
			} else if (n.columnName.equals("JID")) {
				jid = (String) n.columnValue;
			} else if (n.columnName.equals("hash")) {
				imageHash = (String) n.columnValue;
			}
		}

	}

}
