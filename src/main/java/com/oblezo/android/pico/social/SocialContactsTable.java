/*
 * Manages the social contacts table as one shared instance on top of XMPPBaseOldTable. It adds the
 * social columns to the base column list and offers lookups by social id, JID (XMPP_USERNAME) or
 * phone number (SIP_USERNAME). Full rows come back as SocialContactDB objects, while photo blobs,
 * photo URLs and display names are read as single columns through cursors. Each lookup builds a
 * where clause with getWhereString and hands it to the base query, insert or delete methods.
 */
package com.oblezo.android.pico.social;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;

import com.oblezo.android.engine.xmpp.contentProvider.DBColumn;
import com.oblezo.android.engine.xmpp.contentProvider.XMPPBaseOldTable;
import com.oblezo.android.infra.AndroidAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class SocialContactsTable extends XMPPBaseOldTable {

	private static SocialContactsTable instance = null;
	private SocialContactsTable(){
		super();
	}

	/**
	 * The instance is created on the first call and reused afterwards.
	 */
	public static SocialContactsTable getInstance(){
		if(instance == null){
			instance = new SocialContactsTable();
		}
		return instance;
	}

	public static final String DIAPLAY_NAME = "DIAPLAY_NAME";
	public static final String SOCIAL_ID = "SOCIAL_ID";
	public static final String SOCIAL_TYPE = "SOCIAL_TYPE";
	public static final String EMAIL= "EMAIL";

	public static final String PHOTO_URL = "PHOTO_URL";
	public static final String PHONE_NUMBER = "PHONE_NUMBER";
	public static final String STATUS = "STATUS";
	public static final String USERNAME = "USERNAME";
	public static final String SIP_USERNAME = "SIP_USERNAME";
	public static final String XMPP_USERNAME = "XMPP_USERNAME";
	public static final String USER_ID = "USER_ID";
	public static final String USER_GRAPH_ID = "USER_GRAPH_ID";
	public static final String BLOCK_CALL = "BLOCK_CALL";
	public static final String BLOCK_CHAT = "BLOCK_CHAT";
	public static final String PHOTO = "PHOTO";

	@Override
	public List<DBColumn> setColumnList() {
		// Social columns are appended after whatever columns the base table already defines; the
		// block flags are declared as int and the photo as a byte array.
		List<DBColumn> columnList = super.setColumnList();

		DBColumn displayNameCol = new DBColumn(DIAPLAY_NAME,null, String.class);
		DBColumn socialIdCol = new DBColumn(SOCIAL_ID,null, String.class);
		DBColumn socialTypeCol = new DBColumn(SOCIAL_TYPE,null, String.class);
		DBColumn emailCol = new DBColumn(EMAIL,null, String.class);
		DBColumn photoUrlCol = new DBColumn(PHOTO_URL,null, String.class);
		DBColumn phoneNumberCol = new DBColumn(PHONE_NUMBER,null, String.class);
		DBColumn statusCol = new DBColumn(STATUS,null, String.class);
		DBColumn usernameCol = new DBColumn(USERNAME,null, String.class);
		DBColumn sipUsernameCol = new DBColumn(SIP_USERNAME,null, String.class);
		DBColumn xmppUsernameCol = new DBColumn(XMPP_USERNAME,null, String.class);
		DBColumn userIdCol = new DBColumn(USER_ID,null, long.class);
		DBColumn userGraphIdCol = new DBColumn(USER_GRAPH_ID,null, long.class);
		DBColumn blockCall = new DBColumn(BLOCK_CALL,null, int.class);
		DBColumn blockChat = new DBColumn(BLOCK_CHAT,null, int.class);
		DBColumn photoCol = new DBColumn(PHOTO,null, byte[].class);


		columnList.add(displayNameCol);
		columnList.add(socialIdCol);
		columnList.add(socialTypeCol);
		columnList.add(emailCol);
		columnList.add(photoUrlCol);
		columnList.add(phoneNumberCol);
		columnList.add(statusCol);
		columnList.add(usernameCol);
		columnList.add(sipUsernameCol);
		columnList.add(xmppUsernameCol);
		columnList.add(userIdCol);
		columnList.add(userGraphIdCol);
		columnList.add(blockCall);
		columnList.add(blockChat);
		columnList.add(photoCol);

		return columnList;
	}

	/**
	 * Builds a where clause on the contact's socialId and passes it with the contact to the base
	 * insert.
	 */
	public long setContact(SocialContactDB newContact) {
		StringBuilder strIdBuilder = getIdString(newContact.socialId);
		return insert(newContact,strIdBuilder);

	}


	/**
	 * An empty where clause selects every row, ordered by display name ignoring case, ascending.
	 */
	public synchronized List<SocialContactDB> getContacts(){
		List<SocialContactDB> objectsL = new ArrayList<SocialContactDB>();
		StringBuilder orderBy = new StringBuilder();
		orderBy.append(DIAPLAY_NAME);
		orderBy.append(" COLLATE NOCASE ASC ");
		StringBuilder whereClause = new StringBuilder();
		query(new SocialContactDB(), objectsL, whereClause, orderBy.toString() );
		return objectsL;
	}

	public SocialContactDB getContactBysocialId(String socialId) {
		SocialContactDB contact = new SocialContactDB();

		StringBuilder strBuilder = new StringBuilder();
		strBuilder = getWhereString(strBuilder, false, SOCIAL_ID, true, socialId);

		// The returned object is whatever query fills in; no not-found check is made here.
		query(contact, strBuilder);
		return contact;
	}

	public SocialContactDB getContactByJid(String jid) {
		SocialContactDB contact = new SocialContactDB();

		StringBuilder strBuilder = new StringBuilder();
		strBuilder = getWhereString(strBuilder, false, XMPP_USERNAME, true, jid);

		query(contact, strBuilder);
		return contact;
	}

	public SocialContactDB getContactByPhoneNumber(String phoneNumber){
		SocialContactDB contact = new SocialContactDB();
		StringBuilder strBuilder = new StringBuilder();
		// Phone numbers are looked up in the SIP_USERNAME column.
		strBuilder = getWhereString(strBuilder, false, SIP_USERNAME, true, phoneNumber);
		query(contact, strBuilder);
		// A contact left without a socialId is taken as no row found, and null is returned instead
		// of an empty object.
		if(contact.socialId == null){
			contact = null;
		}

		return contact;

	}

	public void clear() {
		StringBuilder strBuilder = new StringBuilder();
		// An empty where clause is passed, so the delete covers the table without a filter.
		deleteDBObject(strBuilder);
	}

	private StringBuilder getIdString(String socialId) {
		if(socialId==null) {
			// A null socialId is replaced by a fixed literal so that a where clause is still
			// built.
			socialId = "*********";
		}
		StringBuilder strIdBuilder = new StringBuilder();
		strIdBuilder = getWhereString(strIdBuilder, false,  SOCIAL_ID, true, socialId );
		return strIdBuilder;
	}

	public void setPhoto(String socialId, byte[] photo) {
		StringBuilder strBuilder = getIdString(socialId);
		ContentValues cv = new ContentValues();
		// Only the PHOTO column is written, under the where clause for this socialId.
		cv.put(PHOTO, photo);

		insert(cv, strBuilder);
	}

	public byte[] getPhoto(String socialId) {

		StringBuilder strBuilder = getIdString(socialId);
		byte[] photo = null;

		Cursor cursor = queryCursor(strBuilder, null);
		if(cursor != null) {
			if(cursor.moveToFirst()){
				// Takes the blob from the first matching row; no row or a null cursor gives null.
				photo = cursor.getBlob(cursor.getColumnIndex(PHOTO));
			}
			cursor.close();
		}
		return photo;
	}

	public byte[] getPhotoByJid(String jid ) {

		StringBuilder strBuilder = new StringBuilder();
		strBuilder = getWhereString(strBuilder, false, XMPP_USERNAME, true, jid);
		byte[] photo = null;
		Cursor cursor = queryCursor(strBuilder, null);
		if(cursor != null) {
			if(cursor.moveToFirst()){
				photo = cursor.getBlob(cursor.getColumnIndex(PHOTO));
			}
			cursor.close();
		}
		return photo;
	}

	public String getPhotoUrl(String socialId) {

		StringBuilder strBuilder = getIdString(socialId);
		String photo = null;


		// Only the PHOTO_URL column is fetched.
		Cursor cursor = queryCursor(strBuilder, null, new String[] {PHOTO_URL});
		if(cursor != null) {
			if(cursor.moveToFirst()){
				photo = cursor.getString(cursor.getColumnIndex(PHOTO_URL));
			}
			cursor.close();
		}
		return photo;
	}

	public Cursor getPictures(ArrayList<String> mPhotoIds ){

		// An empty id list returns null without querying.
		if (!mPhotoIds.isEmpty()) {
			return queryPictures(PHOTO, mPhotoIds, null);
		}
		else{
			return null;

		}
	}

	/**
	 * Finds social rows whose SIP_USERNAME is one of phoneNumbers and returns their _id values
	 * ordered by _id. It also adds each row's phone number under its id in the caller's
	 * idsToPhoneNumber map, creating the list when the id is new. For ["100", "200"] the clause is
	 * " ( SIP_USERNAME = ? OR SIP_USERNAME = ? ) " with arguments {"100", "200"}. An empty input
	 * returns an empty list without querying.
	 */
	public ArrayList<String> getPhotoIdsByPhoneNumbers(List<String> phoneNumbers, HashMap<String, List<String>> idsToPhoneNumber) {
		ArrayList<String> idsArray = new ArrayList<String>();
		if (!phoneNumbers.isEmpty()){

			StringBuilder where = new StringBuilder();
			where.append(" ( ");
			ContentResolver cr = AndroidAdapter.getContext().getContentResolver();
			// Phone numbers are bound as arguments instead of being written into the clause
			String[] selectionArgs = new String[phoneNumbers.size()];
			for (int i = 0; i < phoneNumbers.size(); i++) {
				where.append(SIP_USERNAME).append(" = ?");
				selectionArgs[i] = String.valueOf(phoneNumbers.get(i));
				if (i < phoneNumbers.size() - 1) {
					where.append(" OR ");
				}
				else
				{
					where.append(" ) ");
				}
			}
			// Queries contentUri, which is inherited, through the ContentResolver rather than
			// through the base query helpers.
			Cursor cursor = cr.query(contentUri, new String[] {
					"_id", SIP_USERNAME }, where.toString(),
					selectionArgs, "_id");
			if (cursor != null) {
				if (cursor.moveToFirst()) {
					do{
						String id = cursor.getString(cursor.getColumnIndex("_id"));
						String phoneNumber = cursor.getString(cursor.getColumnIndex(SIP_USERNAME));
						List<String> phoneNumberList = idsToPhoneNumber.get(id);
						if(phoneNumberList== null){
							phoneNumberList = new ArrayList<String>();
							idsToPhoneNumber.put(id, phoneNumberList);
						}
						phoneNumberList.add(phoneNumber);
						idsArray.add(id);

					}while(cursor.moveToNext());
				}
				cursor.close();
			}
			return idsArray;
		}
		return idsArray;
	}

	public void removeAllOld() {
		StringBuilder strBuilder = new StringBuilder();
		// Matches the old column against "1"; getValues writes old as false for every contact it
		// saves.
		strBuilder = getWhereString(strBuilder, false,  "old", true, "1" );
		deleteDBObject(strBuilder);

	}

	public String getNameByJid(String jid) {
		StringBuilder strBuilder = new StringBuilder();
		getWhereString(strBuilder, false, XMPP_USERNAME,true, jid);

		// Returns the display name from the first row whose XMPP_USERNAME equals jid, or null.
		Cursor cursor = queryCursor(strBuilder, null, new String[] {DIAPLAY_NAME});
		String displayName = null;
		if (cursor != null){
			if(cursor.moveToFirst()){
				displayName = cursor.getString(cursor.getColumnIndex(DIAPLAY_NAME));
			}

			cursor.close();
		}

		return displayName;
	}

	public String getNameByPhoneNumber(String phoneNumber) {
		StringBuilder strBuilder = new StringBuilder();
		getWhereString(strBuilder, false, SIP_USERNAME,true, phoneNumber);

		// Same as getNameByJid, but matched on the SIP_USERNAME column.
		Cursor cursor = queryCursor(strBuilder, null, new String[] {DIAPLAY_NAME});
		String displayName = null;
		if (cursor != null){
			if(cursor.moveToFirst()){
				displayName = cursor.getString(cursor.getColumnIndex(DIAPLAY_NAME));
			}

			cursor.close();
		}

		return displayName;}

}
