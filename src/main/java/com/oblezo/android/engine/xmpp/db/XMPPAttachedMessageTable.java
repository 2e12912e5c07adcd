/*
 * Keeps attachment data for chat messages in a table built on DBBaseTable: conversation, content
 * id, access token, type, URI, thumbnail bytes and extra info. The class is reached through one
 * lazily created shared instance. Each lookup, field write and delete starts its where clause from
 * the text getLocalJidString returns. The id-based calls then add a single column condition
 * through getWhereString. Single-field setters pass a ContentValues holding just that column,
 * together with the message-id clause, to insert. Getters read the first matching row through a
 * cursor.
 */
package com.oblezo.android.engine.xmpp.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import com.oblezo.android.engine.xmpp.contentProvider.DBBaseTable;
import com.oblezo.android.engine.xmpp.contentProvider.DBColumn;
import com.oblezo.android.engine.xmpp.messages.XMPPMessage;
import com.oblezo.android.pico.contentsharing.CSObject;

import java.util.List;

public class XMPPAttachedMessageTable extends DBBaseTable{

	public static final String CONVERSATION_ID = "conversation_id";
	public static final String MESSAGE_ID = "id";
	public static final String CONTENT_ID = "content_id";
	public static final String ACCESS_TOKEN = "access_token";
	public static final String TYPE = "type";
	public static final String URI = "uri";
	public static final String THUMBNAIL = "thumnail";
	public static final String EXTRA_INFO = "extra_info";
	
	private static XMPPAttachedMessageTable instance;
	
	private XMPPAttachedMessageTable() {
	}
	
	/**
	 * Creates the instance on the first call and returns that same object on every later call.
	 */
	public static XMPPAttachedMessageTable getInstance() {
		if (instance == null) {
			instance = new XMPPAttachedMessageTable();
		}
		return instance;
	}
	
	@Override
	public List<DBColumn> setColumnList() {
		// The columns are appended to the base table's list, so the base columns come first, ahead
		// of these eight.
		List<DBColumn> columns = super.setColumnList();
		columns.add(new DBColumn(CONVERSATION_ID, null, String.class));
		columns.add(new DBColumn(MESSAGE_ID, null, long.class));
		columns.add(new DBColumn(CONTENT_ID, null, String.class));
		columns.add(new DBColumn(ACCESS_TOKEN, null, String.class));
		columns.add(new DBColumn(TYPE, null, String.class));
		columns.add(new DBColumn(URI, null, String.class));
		columns.add(new DBColumn(THUMBNAIL, null, byte[].class));
		columns.add(new DBColumn(EXTRA_INFO, null, String.class));
		
		return columns;
	}
	
	private StringBuilder getMessageIdString(long id) {
		
		StringBuilder where = getLocalJidString();
		getWhereString(where, true, MESSAGE_ID, true, String.valueOf(id));
			
		return where;
	}
	
	private StringBuilder getConversationIdString(String conv_id) {
		
		StringBuilder where = getLocalJidString();
		getWhereString(where, true, CONVERSATION_ID, true, conv_id);
			
		return where;
	}
	
	public void setMessage(CSObject message) {
		insert(message);
	}
	
	public void removeMessages(String conv_id) {
		deleteDBObject(getConversationIdString(conv_id));
	}
	/**
	 * With messages whose recordId values are 5 and 7, the clause becomes the JID clause followed
	 * by " AND ( id = '5' OR id = '7' ) ". The closing parenthesis is appended after the last
	 * element.
	 */
	public void deleteMessage(List<XMPPMessage> msgList) {
		
		StringBuilder where = getLocalJidString();
		where.append(" AND ( ");
		
		for (int i = 0; i < msgList.size(); i++) {
			where.append(MESSAGE_ID).append(" = '").append(msgList.get(i).recordId).append("'");
			if (i<msgList.size() - 1) {
				where.append(" OR ");
			} else {
				where.append(" ) ");
			}
		}
		deleteDBObject(where);
	}
	public CSObject getMessages(long id) {
		
		// A new CSObject is filled by query and returned even when no row matched the id.
		CSObject message = new CSObject();
		
		StringBuilder messageIdStr = getMessageIdString(id);
		query(message, messageIdStr);
		
		return message;
	}
	
	public void setThumbnail(long msgId, byte[] thumbnail) {
		
		StringBuilder where = getMessageIdString(msgId);
		
		ContentValues cv = new ContentValues();
		// Only the thumbnail column is put into the values, so the message's other fields are not
		// part of this write.
		cv.put(THUMBNAIL, thumbnail);
		insert(cv, where);
	}
	
	public void setAccessToken(long msgId, String accessToken) {
		
		printDB();
		
		StringBuilder where = getMessageIdString(msgId);
		
		ContentValues cv = new ContentValues();
		cv.put(ACCESS_TOKEN, accessToken);
		insert(cv, where);
		
		printDB();
	}
	
	public void setContent(long msgId, Uri uri) {
		
		StringBuilder where = getMessageIdString(msgId);
		
		ContentValues cv = new ContentValues();
		// The Uri is stored as its string form; a null uri throws NullPointerException here.
		cv.put(URI, uri.toString());
		insert(cv, where);
	}
	
	public byte[] getThumbnail(long msgId) {
		
		StringBuilder where = getMessageIdString(msgId);
		byte[] ret = null;
		
		Cursor cursor = queryCursor(where, null);
		if (cursor != null) {
		
			// Only the first matching row is read; null is returned when the cursor is null or
			// empty.
			if (cursor.moveToFirst() == true) {
				ret = cursor.getBlob(cursor.getColumnIndex(THUMBNAIL));
			}
			cursor.close();
		}
		return ret;
	}
	
	public void setExtrainfo(long msgId, String info) {
		
		StringBuilder where = getMessageIdString(msgId);
		
		ContentValues cv = new ContentValues();
		cv.put(EXTRA_INFO, info);
		insert(cv, where);
	}
	
	public String getExtraInfo(long msgId) {
		
		StringBuilder where = getMessageIdString(msgId);
		String ret = null;
	
		Cursor cursor = queryCursor(where, null);
		if (cursor != null) {
			
			if (cursor.moveToFirst() == true) {
				// As in getThumbnail, only the first row counts, and null comes back when nothing
				// matches.
				ret = cursor.getString(cursor.getColumnIndex(EXTRA_INFO));
			}
			cursor.close();
		}
		return ret;
	}
}
