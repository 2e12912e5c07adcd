/*
 * Stores chat messages per conversation in a content-provider table, and each query here starts
 * from getLocalJidString so it is scoped to the current local jid. Callers reach the single
 * instance through getInstance, and setColumnList adds this table's columns on top of the base
 * columns. Rows not yet accepted by the server carry a placeholder in MESSAGE_ID
 * (DEFAULT_MESSAGE_ID or CS_TEMP_ID). The lookup methods find those rows, and fixNonSentCSMessages
 * later writes the real id by row id. Writes pass ContentValues or a message plus a where clause
 * to insert, and reads fill a list or a single XMPPMessage handed in by the caller.
 */
package com.oblezo.android.engine.xmpp.db;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;

import com.oblezo.android.engine.xmpp.contentProvider.DBBaseTable;
import com.oblezo.android.engine.xmpp.contentProvider.DBColumn;
import com.oblezo.android.engine.xmpp.messages.XMPPMessage;
import com.oblezo.android.infra.AndroidAdapter;
import com.oblezo.android.pico.addressbook.AddressBookUtils;
import com.oblezo.android.pico.keypad.BaseSyncContacts;

import java.util.ArrayList;
import java.util.List;

public class XMPPMessagesTable extends DBBaseTable {

	/**
	 * id of the conversation the message belongs to.
	 */
	public static final String CONVERSATION_ID = "conversation_id";
	/**
	 * Holds the message id, or one of the placeholder values below until the real id is known.
	 */
	public static final String MESSAGE_ID = "id"; 
	public final static String BODY = "body"; 
	public final static String CONTACT = "contact"; 
	public final static String CONTACT_NAME = "contact_name"; 
	public static final String CREATE_TIME = "create_time";
	public static final String IS_RECIVED = "recived"; 
	public static final String READ = "read"; 
	public static final String IS_GROUP_CHAT = "is_group_chat";
	public static final String OUTGOING = "outgoing";
	public static final String IS_ATTACHED = "is_attached";
	
	/**
	 * static message id means that message haven't post to the server yet.
	 * goal of using it is to show that message while disconnected and get the xmpp id when server accepts.
	 */
	public final static String CS_TEMP_ID = "CS_TEMP_ID";
	public final static String CS_FAILED_ID = "CS_FAILED_ID";
	/**
	 * Placeholder matched by getNoneSentMessages and deleteNonSentMessages.
	 */
	public final static String DEFAULT_MESSAGE_ID = "defaultMessageId";
	/**
	 * Limit passed to queryLimit for the conversation after every insert in setMessage.
	 */
	private static final int MAX_MESSAGE_HISTORY = 30;
	
	/**
	 * Created lazily on the first getInstance call and reused afterwards.
	 */
	private static XMPPMessagesTable instance;
	private XMPPMessagesTable() {
		
	}
	public static XMPPMessagesTable getInstance(){
		if (instance == null) {
			instance = new XMPPMessagesTable();
		}
		return instance;
	}
	
	/**
	 * Appends to the base columns returned by super; CREATE_TIME is a long holding milliseconds,
	 * as set by setMessageToCurrentTime, and the flag columns are ints.
	 */
	public List<DBColumn> setColumnList() {
		List<DBColumn> columnList = super.setColumnList();

		columnList.add(new DBColumn(CONVERSATION_ID,null,String.class));
		columnList.add(new DBColumn(MESSAGE_ID,null,String.class));
		columnList.add(new DBColumn(BODY,null,String.class));
		columnList.add(new DBColumn(CONTACT,null,String.class));
		columnList.add(new DBColumn(CONTACT_NAME,null,String.class));
		columnList.add(new DBColumn(CREATE_TIME,null,long.class));
		columnList.add(new DBColumn(IS_RECIVED,null,int.class));
		columnList.add(new DBColumn(IS_GROUP_CHAT,null,int.class));
		columnList.add(new DBColumn(OUTGOING,null,int.class));
		columnList.add(new DBColumn(READ,null,int.class));
		columnList.add(new DBColumn(IS_ATTACHED,null,int.class));
		
		return columnList;
	}
	
	/**
	 * create local jid and conversation_id sql query conditions
	 */
	private StringBuilder getConversationIdString(String conversationId) {
		
		// The conversation filter is appended after the local-jid condition, so the clause selects
		// only the current local jid's rows of that conversation.
		StringBuilder whereClusu = getLocalJidString();
		getWhereString(whereClusu, true, CONVERSATION_ID, true, conversationId);
		return whereClusu;
	}
	
	public long setMessage(XMPPMessage message) {
		long res = insert(message);
		// Runs after insert, so the row just added is counted when the conversation is held to
		// MAX_MESSAGE_HISTORY.
		fixMessagesToLimit(message.conversationId);
		return res;
	}
	
	private void fixMessagesToLimit(String conversationId) {
		StringBuilder whereClusu = getConversationIdString(conversationId);
		queryLimit(whereClusu,MAX_MESSAGE_HISTORY);
	}
	public void removeMessages(String conversationId){
		StringBuilder whereClusu = getConversationIdString(conversationId);
		deleteDBObject(whereClusu);
	}
	
	public List<XMPPMessage> getMessages(String conversationId) {
		StringBuilder whereClusu = getConversationIdString(conversationId);
		List<XMPPMessage> messages = new ArrayList<XMPPMessage>();
		// A fresh XMPPMessage is handed to query together with the list that is returned.
		XMPPMessage message = new XMPPMessage();
		query(message, messages, whereClusu);
		return messages;
	}
	
	/**
	 * Get right message by DB id
	 */
	public XMPPMessage getMessage(long id) {
		StringBuilder whereClusu = getLocalJidString();
		// Filters on the database row id (_ID), not on MESSAGE_ID.
		getWhereString(whereClusu, true, _ID, true, String.valueOf(id));
		XMPPMessage message = new XMPPMessage();
		// query returns nothing, so the result reaches the caller only through the message object
		// passed in.
		query(message, whereClusu);
		return message;
	}
	
	public void markRevicedMessage(String messageId, int recivedStatus) {
		StringBuilder whereClusu = getLocalJidString();
		// Matches on MESSAGE_ID rather than row id, so every row of the local jid carrying that id
		// gets the new status.
		getWhereString(whereClusu, true, MESSAGE_ID, true, messageId);
		ContentValues values = new ContentValues();
		values.put(IS_RECIVED, recivedStatus);
		insert(values, whereClusu);
	}	
	public String getConversationIdByMessageId(String messageId) {
		StringBuilder whereClusu = getLocalJidString();
		getWhereString(whereClusu, true, MESSAGE_ID, true, messageId);
		
		String ret= null;
		// Only CONVERSATION_ID is projected; the first row wins, and null is returned when no row
		// matches or the cursor is null.
		Cursor cursor = queryCursor(whereClusu, null, new String[]{CONVERSATION_ID});
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				ret = cursor.getString(cursor.getColumnIndex(CONVERSATION_ID));
			}
			cursor.close();
		}
		return ret;
	}
	
	public void deleteMessage(List<XMPPMessage> messageList) {
		StringBuilder whereClusu = getLocalJidString();
		whereClusu.append(" AND ( ");
		for (int i = 0; i < messageList.size(); i++) {
			// Each record id becomes an equality term joined by OR; for recordIds 5 and 7 the
			// clause gains " AND ( " + _ID + " = '5' OR " + _ID + " = '7' ) ".
			whereClusu.append(DBBaseTable._ID).append(" = ").append("'").append(messageList.get(i).recordId).append("'");
			if (i < messageList.size() - 1) {
				whereClusu.append(" OR ");
			}
			else {
				whereClusu.append(" ) ");
			}
		}
		deleteDBObject(whereClusu);
	}
	
	public List<XMPPMessage> getNoneSentMessages() {
		StringBuilder whereClusu = getLocalJidString();
		getWhereString(whereClusu, true, MESSAGE_ID, true, DEFAULT_MESSAGE_ID);
		List<XMPPMessage> messages = new ArrayList<XMPPMessage>();
		XMPPMessage message = new XMPPMessage();
		query(message, messages, whereClusu);
		return messages;
	}
	
	/**
	 * deletes messages that still carry the default message id (never sent to the server)
	 */
	public void deleteNonSentMessages() {
		StringBuilder whereClusu = getLocalJidString();
		getWhereString(whereClusu, true, MESSAGE_ID, true, DEFAULT_MESSAGE_ID);
		deleteDBObject(whereClusu);
	}
	
	public List<XMPPMessage> getNoneSentCSMessages() {
		StringBuilder whereClusu = getLocalJidString();
		// CS_TEMP_ID marks rows not yet posted; once the server accepts one, fixNonSentCSMessages
		// replaces the placeholder by row id.
		getWhereString(whereClusu, true, MESSAGE_ID, true, CS_TEMP_ID);
		List<XMPPMessage> messages = new ArrayList<XMPPMessage>();
		XMPPMessage message = new XMPPMessage();
		query(message, messages, whereClusu);
		return messages;
	}
	
	public void fixNonSentCSMessages(long messageRowId, String messageId) {
		StringBuilder whereClusu = getLocalJidString();
		getWhereString(whereClusu, true, _ID, true, String.valueOf(messageRowId));
		ContentValues values = new ContentValues();
		// Stored lowercased, so later lookups by MESSAGE_ID must pass the lowercase id to match;
		// messageId must not be null.
		values.put(MESSAGE_ID, messageId.toLowerCase());
		insert(values, whereClusu);
	}
	
	public List<XMPPMessage> getNoneReadMessages(String conversationJid) {
		StringBuilder whereClusu = getLocalJidString();
		// Unread rows have READ stored as 0; together with the conversation filter this selects
		// the conversation's unread messages.
		getWhereString(whereClusu, true, READ, true, "0");
		getWhereString(whereClusu, true, CONVERSATION_ID, true, conversationJid);
		List<XMPPMessage> messages = new ArrayList<XMPPMessage>();
		XMPPMessage message = new XMPPMessage();
		query(message, messages, whereClusu);
		return messages;
	}
	public void markReadMessage(String messageId) {
		StringBuilder whereClusu = getLocalJidString();
		getWhereString(whereClusu, true, MESSAGE_ID, true, messageId);
		ContentValues values = new ContentValues();
		values.put(READ, true);
		insert(values, whereClusu);
	}
	
	public void editContactName(String contactName, String phoneNumber) {
		// The phone number is normalized by getCorrectXMPPNumber and then mapped to a jid, which
		// serves as the conversation id.
		String conversationId = BaseSyncContacts.getJidForPhoneNumber(AddressBookUtils.getCorrectXMPPNumber(phoneNumber));
		StringBuilder whereClusu = new StringBuilder();
		// The builder starts empty and no local-jid condition is added, which is why the second
		// argument is false here but true elsewhere; the update therefore covers that conversation
		// id for any local jid.
		getWhereString(whereClusu, false, CONVERSATION_ID, true, conversationId);		
		ContentValues values = new ContentValues();
		values.put(CONTACT_NAME, contactName);
		insert(values, whereClusu);
	}
	
	/**
	 * use for changing message time to the current time (instead of the time from the message).
	 */
	public void setMessageToCurrentTime(long messageRowId) {
		StringBuilder whereClusu = getLocalJidString();
		getWhereString(whereClusu, true, _ID, true, String.valueOf(messageRowId));
		ContentValues values = new ContentValues();
		// Overwrites the stored time with the device clock in milliseconds.
		values.put(CREATE_TIME, System.currentTimeMillis());//now!!!
		
		insert(values, whereClusu);
	}
	
	public int getLastMessageId(String conversationId) {
		StringBuilder whereClusu = getConversationIdString(conversationId);
		ContentResolver cr = AndroidAdapter.getContext().getContentResolver();
		// " LIMIT 1" is appended to the sort argument, so with _ID descending only the highest row
		// id of the conversation comes back.
		Cursor cursor = cr.query(contentUri, new String[]{_ID}, whereClusu.toString(), null, _ID+" DESC"+" LIMIT 1");
		// Stays -1 when the conversation has no rows or the cursor is null.
		int lng = -1;
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				lng = cursor.getInt(cursor.getColumnIndex(_ID));
			}
			cursor.close();
		}
		
		return lng;
	}
}
