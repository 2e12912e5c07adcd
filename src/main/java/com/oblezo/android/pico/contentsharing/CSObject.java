/*
 * One shared-content record stored through DBObject: getValues maps fields to named columns and
 * setValues copies columns back into fields. createNewObject hands out blank instances. The
 * thumbnail is loaded from XMPPAttachedMessageTable by id on first request and cached in the
 * object.
 */
package com.oblezo.android.pico.contentsharing;

import android.content.ContentValues;
import android.net.Uri;

import com.oblezo.android.engine.xmpp.contentProvider.DBColumn;
import com.oblezo.android.engine.xmpp.contentProvider.DBObject;
import com.oblezo.android.engine.xmpp.db.XMPPAttachedMessageTable;

import java.util.List;

public class CSObject extends DBObject {

	public long id;
	public String conversationId;
	public String contentId;
	public String accessToken;
	public String localJid;
	public ContentType type;
	public String info;
	/**
	 * Raw URI text, filled only from the "uri" column; getContentURI parses it on each call.
	 */
	private String uri;
	/**
	 * Null until loaded from the table or set directly.
	 */
	private byte[] thumbnail;

	public CSObject() {
	}

	@Override
	public DBObject createNewObject() {

		return new CSObject();
	}

	/**
	 * type must be non-null here. The conversation id is stored lowercased, and that column is
	 * left out when the id is null.
	 */
	@Override
	public ContentValues getValues() {
		ContentValues cv = new ContentValues();
		cv.put("id", id);
		if (conversationId != null)
			cv.put("conversation_id",
					conversationId.toLowerCase());
		cv.put("content_id", contentId);
		cv.put("access_token", accessToken);
		cv.put("uri", uri);
		cv.put("type", type.toString());
		cv.put("LOCAL_JID", localJid);
		return cv;
	}

	public CSObject(long id, String contentId, String accessToken,
			String conversationId, String localJid, ContentType type) {
		this.id = id;
		this.contentId = contentId;
		this.accessToken = accessToken;
		this.localJid = localJid;
		this.conversationId = conversationId;
		this.type = type;
	}

	/**
	 * Same as the constructor above but leaves accessToken null.
	 */
	public CSObject(long id, String contentId, String conversationId,
			String localJid, ContentType type) {
		this.id = id;
		this.contentId = contentId;
		this.localJid = localJid;
		this.conversationId = conversationId;
		this.type = type;
	}

	/**
	 * Columns are matched by exact name and unknown ones are skipped. Each value is cast to the
	 * field's type, String or Long for "id", so a different stored type throws ClassCastException.
	 */
	@Override
	public void setValues(List<DBColumn> columns) {
		for (DBColumn column : columns) {
			if (column.columnName
					.equals("content_id")) {
				this.contentId = (String) column.columnValue;
			} else if (column.columnName.equals("id")) {
				this.id = (Long) column.columnValue;
			} else if (column.columnName
					.equals("access_token")) {
				this.accessToken = (String) column.columnValue;
			} else if (column.columnName.equals("uri")) {
				this.uri = (String) column.columnValue;
			} else if (column.columnName.equals("type")) {
				this.type = ContentType.StringToContentType((String) column.columnValue);
			} else if (column.columnName
					.equals("extra_info")) {
				this.info = (String) column.columnValue;
			} else if (column.columnName.equals("conversation_id")) {
				this.conversationId = (String) column.columnValue;
			} else if (column.columnName.equals("LOCAL_JID")) {
				this.localJid = (String) column.columnValue;
			}

		}
	}
	
	/**
	 * Returns null when no uri is stored or when parsing throws.
	 */
	public Uri getContentURI(){
		Uri u = null;
		if(uri != null){
			try{
				u = Uri.parse(uri);
			}catch(Throwable t){
				
			}
		}
		return u;
	}
	
	/**
	 * If the table returns null, the lookup runs again on the next call.
	 */
	public byte[] getThumbnail(){
		if(thumbnail == null){
			thumbnail = XMPPAttachedMessageTable.getInstance().getThumbnail(id);
		}
		return thumbnail;
	}
	
	/**
	 * Passing null makes the next getThumbnail read from the table again.
	 */
	public void setThumbnail(byte[] tmp){
		thumbnail = tmp;
	}
}
