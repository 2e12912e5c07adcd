/*
 * Maps one contact's JID entry between the storage layer's column list and ContentValues. The
 * column names "jid", "contact_id" and "LOCAL_JID" are matched exactly, including case. setValues
 * skips any other column, and it casts contact_id to Long.
 */
package com.oblezo.android.pico.keypad;

import android.content.ContentValues;

import com.oblezo.android.engine.xmpp.contentProvider.DBColumn;
import com.oblezo.android.engine.xmpp.contentProvider.DBObject;

import java.util.List;

/**
 * 
 *         Entery reprsents XMPP JID in the table XMPP contacts
 * 
 */
public class XMPPNativeJidEntry extends DBObject
{

	/**
	 * Public fields, which the owning code reads and writes directly.
	 */
	public String jid;
	public long id;
	public String localJid;

	public XMPPNativeJidEntry(long id, String jid, String localJid)
	{
		super();
		this.jid = jid;
		this.id = id;
		this.localJid = localJid;
	}

	public XMPPNativeJidEntry()
	{
		super();
	}

	@Override
	public DBObject createNewObject()
	{
		return new XMPPNativeJidEntry();
	}

	@Override
	public void setValues(List<DBColumn> columnList)
	{
		for (DBColumn column : columnList)
		{
			if (column.columnName.equals("jid"))
			{
				jid = (String) column.columnValue;
			}
			else if (column.columnName.equals("contact_id"))
			{
				id = (Long) column.columnValue;
			}
			else if (column.columnName.equals("LOCAL_JID"))
			{
				localJid = (String) column.columnValue;
			}

		}
	}

	@Override
	public ContentValues getValues()
	{
		ContentValues values = new ContentValues();
		values.put("LOCAL_JID", localJid);
		values.put("jid", jid);
		values.put("contact_id", id);
		return values;
	}

}
