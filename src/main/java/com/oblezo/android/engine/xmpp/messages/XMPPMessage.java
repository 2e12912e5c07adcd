/*
 * Holds one chat message as a row of the messages table. The full constructor builds a message
 * from live values, and getValues maps its fields to column names for writing. For reading,
 * createNewObject supplies a blank instance and setValues fills it column by column, turning
 * integer columns back into booleans with intToBoolean. getContent lazily loads the attachment
 * details from the attached-message table by recordId, so recordId must already hold the stored
 * "_id".
 */
package com.oblezo.android.engine.xmpp.messages;

import android.content.ContentValues;
import android.net.Uri;
import android.provider.Settings;

import com.oblezo.android.engine.xmpp.ContentSharingMessage;
import com.oblezo.android.engine.xmpp.contentProvider.DBColumn;
import com.oblezo.android.engine.xmpp.contentProvider.DBObject;
import com.oblezo.android.engine.xmpp.db.XMPPAttachedMessageTable;
import com.oblezo.android.infra.AndroidAdapter;
import com.oblezo.android.pico.contentsharing.CSObject;
import com.oblezo.mvutil.Log;

import java.text.DateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class XMPPMessage extends DBObject {
	public static final String TAG = "XMPPMessage";
	
	public String body;
	public String contact;
	public String contactName;

	public String conversationId;
	public long createTime;
	public int isRecived;
	public String id;
	public boolean isOutgoing;
	public boolean isGroupChat;
	public boolean isRead;

	public String localJid;
	
	public boolean isAttached;
	private Uri contentUri;
	
	private ContentSharingMessage.ContentSharingMessageDetails cs;
	
	
	public int recordId;

	public XMPPMessage(String localJid,
			String conversationId, String contactName, long createTime,
			String body, boolean isOutgoing, String contact,
			String id, boolean isGroupChat, boolean isRead, boolean isAttached) {
		// Both ids are lowercased, and null for either throws NullPointerException, so stored ids
		// share the case of the conversationId that XMPPMessageList.addMessage lowercases.
		this.localJid = localJid.toLowerCase();
		this.conversationId = conversationId.toLowerCase();
		this.createTime = createTime;
		this.body = body;
		this.isOutgoing = isOutgoing;
		this.contact = contact;
		this.isGroupChat = isGroupChat;
		// New messages start at 0; only setValues (column "recived") changes it.
		this.isRecived = 0;
		this.id = id;
		this.contactName = contactName;
		this.isRead = isRead;
		this.isAttached = isAttached;
	}

	public String getShortMessage() {
		String shortMessage = body;
		
		// Keeps the first 50 characters, e.g. an 80-character body yields characters 0 to 49; a
		// null or short body is returned as is.
		if(body != null && body.length() > 50){
			shortMessage = body.substring(0,50);
		}
		
		return shortMessage;
	}

	public String getTimeAsString() {
		// createTime is epoch milliseconds, formatted as a short time in the default locale.
		Date date=new Date(createTime);
		DateFormat df = DateFormat.getTimeInstance(DateFormat.SHORT, Locale.getDefault());
		String formattedTime = df.format(date);  
		
		// The 12/24-hour setting is read and logged but does not affect the returned text.
		String value = Settings.System.getString(AndroidAdapter.getContext().getContentResolver(), Settings.System.TIME_12_24);
		Log.d(TAG, "value = " + value);
		return formattedTime;
	}

	// *** Content Provider Methods ***
	
	public XMPPMessage() {
	}

	@Override
	public DBObject createNewObject() {
		// Returns an instance with every field at its default, for setValues to fill.
		return new XMPPMessage();
	}

	@Override
	public ContentValues getValues() {
				
		ContentValues cv = new ContentValues();
		
		cv.put("conversation_id", conversationId);
		cv.put("body", body);
		cv.put("contact", contact);
		cv.put("contact_name", contactName);
		cv.put("create_time", createTime);
		cv.put("is_group_chat", isGroupChat);
		cv.put("recived", isRecived);
		// A null id throws here; recordId, contentUri and cs are not written, and "_id" is only
		// read back.
		cv.put("id", id.toLowerCase());
		cv.put("outgoing", isOutgoing);
		cv.put("read", isRead);
		cv.put("is_attached", isAttached);
		cv.put("LOCAL_JID", localJid);

		return cv;
	}

	@Override
	public void setValues(List<DBColumn> columns) {
		// Columns match by exact name and unknown names are ignored; each cast must fit the stored
		// type, e.g. create_time as Long and boolean columns as Integer, or a ClassCastException
		// is thrown.
		for (DBColumn dbColumn : columns) {
			if(dbColumn.columnName.equals("conversation_id"))
				this.conversationId = (String)dbColumn.columnValue;
			else if (dbColumn.columnName.equals("body")) 
				this.body = (String)dbColumn.columnValue;
			else if (dbColumn.columnName.equals("contact")) 
				this.contact = (String)dbColumn.columnValue;
			else if (dbColumn.columnName.equals("contact_name")) 
				this.contactName = (String)dbColumn.columnValue;
			else if (dbColumn.columnName.equals("create_time")) 
				this.createTime = (Long)dbColumn.columnValue;
			else if (dbColumn.columnName.equals("is_group_chat")) 
				this.isGroupChat = intToBoolean((Integer) dbColumn.columnValue);
			else if (dbColumn.columnName.equals("recived")) 
				this.isRecived = (Integer)dbColumn.columnValue;
			else if (dbColumn.columnName.equals("id")) 
				this.id = (String)dbColumn.columnValue;
			else if (dbColumn.columnName.equals("outgoing")) 
				this.isOutgoing = intToBoolean((Integer) dbColumn.columnValue);
			else if (dbColumn.columnName.equals("LOCAL_JID")) 
				this.localJid = (String)dbColumn.columnValue;
			else if (dbColumn.columnName.equals("read")) {
				this.isRead = intToBoolean((Integer) dbColumn.columnValue);
			}
			else if (dbColumn.columnName.equals("is_attached")) {
				this.isAttached = intToBoolean((Integer) dbColumn.columnValue);
			}
			else if (dbColumn.columnName.equals("_id")) 
				this.recordId = (Integer)dbColumn.columnValue;
		}		
	}
	
	@Override
	public boolean equals(Object o) {
		// Messages with the same recordId are equal, so two unsaved messages (both 0) match;
		// otherwise DBObject.equals decides.
		if((o instanceof XMPPMessage) && ((XMPPMessage)o).recordId == recordId)
			return true;
		
		return super.equals(o);
	}

	public ContentSharingMessage.ContentSharingMessageDetails getContent() {
		// Non-attached messages return cs, which stays null unless already set.
		if(isAttached && cs == null)
		{
			CSObject ob = XMPPAttachedMessageTable.getInstance().getMessages(recordId);
			// A missing row returns null without caching, so the next call queries again.
			if(ob == null)
				return null;
			cs = new ContentSharingMessage.ContentSharingMessageDetails(ob.contentId,ob.accessToken,ob.type);
			cs.recordId = recordId;
		}
		return cs;
	}
}
