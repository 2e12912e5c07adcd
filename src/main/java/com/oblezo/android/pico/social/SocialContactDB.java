/*
 * Holds one social contact row as a DBObject, mapping it to and from the social contacts table. It
 * is filled either from social-network fields through the full constructor or from database
 * columns through setValues, and getValues turns it back into ContentValues for saving. The photo
 * blob is not part of that mapping; getPhoto fetches it from the table by socialId when first
 * asked.
 */
package com.oblezo.android.pico.social;

import android.content.ContentValues;

import com.oblezo.android.engine.xmpp.contentProvider.DBBaseTable;
import com.oblezo.android.engine.xmpp.contentProvider.DBColumn;
import com.oblezo.android.engine.xmpp.contentProvider.DBObject;
import com.oblezo.android.pico.keypad.BaseSyncContacts;

import java.util.List;

public class SocialContactDB extends DBObject {

	/**
	 * Cache for the photo blob, filled on demand by getPhoto; neither setValues nor getValues
	 * touches it.
	 */
	private byte[] photo;
	public String socialId;
    public String visibilityStatus;
    /**
     * Set either by the constructor from the name parts or directly from the DIAPLAY_NAME column.
     */
    private String displayName;
    public String username;
    public String emailAddress;
    public String primaryPhoneNumber;
    public String sipUsername;
    public String xmppUsername;
    public String imageUrl;
    public boolean blockChat;
    public boolean blockCall;
    public String socialType;
    public long userId;
    public long userGraphNodeId;
    /**
     * Filled only from the "_id" column in setValues and never written back by getValues.
     */
    public int recordId;
    
	public byte[] getPhoto() {
		// A null result from the table is not cached, so the next call queries again.
		if(photo == null){
			photo = SocialContactsTable.getInstance().getPhoto(socialId);
		}
		return photo;
	}

	public SocialContactDB(String socialId, String socialType, String firstName, String lastName, String middleName,
			String primaryEmail,
			String imageUrl, long userId, String primaryPhoneNumber, boolean blockCall, boolean blockChat,
			String visibiltyStatus, String userName, long userGraphId,
			String sipUsername, String xmppUsername) {
		super();
		this.socialId = socialId;
		this.socialType = socialType;
		this.emailAddress = primaryEmail;
		this.imageUrl = imageUrl;
		this.userId = userId;
		this.primaryPhoneNumber = primaryPhoneNumber;
		this.blockCall = blockCall;
		this.blockChat = blockChat;
		this.visibilityStatus = visibiltyStatus;
		this.username = userName;
		this.userGraphNodeId = userGraphId;
		this.sipUsername = sipUsername;
		// An xmppUsername without "@" is treated as a phone number and turned into a JID; the
		// argument must not be null, since contains is called on it.
		if(!xmppUsername.contains("@")){
			xmppUsername = BaseSyncContacts.getJidForPhoneNumber(xmppUsername);
		}
		this.xmppUsername = xmppUsername;
		// Parts are joined with single spaces whatever their content: "Ann", "", "Lee" gives "Ann
		// Lee" with two spaces.
		displayName = firstName + " " + middleName + " " + lastName;
	}

	public String getName() {
		return displayName;
	}

	// Default constructor, used by createNewObject()

	public SocialContactDB() {
		super();

	}

	@Override
	public SocialContactDB createNewObject() {
		return new SocialContactDB();
	}

	@Override
	public void setValues(List<DBColumn> columnList) {

		// Each column is matched by name and cast to the type its table column declares; unknown
		// columns, including PHOTO, are ignored.
		for(DBColumn c : columnList) {
			if(c.columnName.equals(SocialContactsTable.DIAPLAY_NAME))
				displayName = (String) c.columnValue;
			else if(c.columnName.equals(SocialContactsTable.SOCIAL_ID))
				socialId = (String) c.columnValue;
			else if(c.columnName.equals(SocialContactsTable.SOCIAL_TYPE))
				socialType = (String) c.columnValue;
			else if(c.columnName.equals(SocialContactsTable.EMAIL))
				emailAddress = (String) c.columnValue;
			else if(c.columnName.equals(SocialContactsTable.PHOTO_URL))
				imageUrl = (String) c.columnValue;
			else if(c.columnName.equals(SocialContactsTable.PHONE_NUMBER))
				primaryPhoneNumber = (String) c.columnValue;
			else if(c.columnName.equals(SocialContactsTable.STATUS))
				visibilityStatus = (String) c.columnValue;
			else if(c.columnName.equals(SocialContactsTable.USERNAME))
				username = (String) c.columnValue;
			else if(c.columnName.equals(SocialContactsTable.SIP_USERNAME))
				sipUsername = (String) c.columnValue;
			else if(c.columnName.equals(SocialContactsTable.XMPP_USERNAME))
				xmppUsername = (String) c.columnValue;
			else if(c.columnName.equals(SocialContactsTable.BLOCK_CALL))
				blockCall = intToBoolean((Integer) c.columnValue);
			else if(c.columnName.equals(SocialContactsTable.BLOCK_CHAT))
				blockChat = intToBoolean((Integer) c.columnValue);
			else if(c.columnName.equals(SocialContactsTable.USER_ID))
				userId = (Long) c.columnValue;
			else if(c.columnName.equals(SocialContactsTable.USER_GRAPH_ID))
				userGraphNodeId = (Long) c.columnValue;
			else if (c.columnName.equals("_id"))
				recordId = (Integer) c.columnValue;
			
		}
	}

	@Override
	public ContentValues getValues() {
		ContentValues cv = new ContentValues();
		// String fields go through DBBaseTable.turnStrToEmpty before being stored.
		cv.put(SocialContactsTable.DIAPLAY_NAME, DBBaseTable.turnStrToEmpty(displayName));
		cv.put(SocialContactsTable.SOCIAL_ID, DBBaseTable.turnStrToEmpty(socialId));
		cv.put(SocialContactsTable.SOCIAL_TYPE, DBBaseTable.turnStrToEmpty(socialType));
		cv.put(SocialContactsTable.EMAIL, DBBaseTable.turnStrToEmpty(emailAddress));
		cv.put(SocialContactsTable.PHOTO_URL, DBBaseTable.turnStrToEmpty(imageUrl));
		cv.put(SocialContactsTable.PHONE_NUMBER, DBBaseTable.turnStrToEmpty(primaryPhoneNumber));
		cv.put(SocialContactsTable.STATUS, DBBaseTable.turnStrToEmpty(visibilityStatus));
		cv.put(SocialContactsTable.USERNAME, DBBaseTable.turnStrToEmpty(username));
		cv.put(SocialContactsTable.SIP_USERNAME, DBBaseTable.turnStrToEmpty(sipUsername));
		cv.put(SocialContactsTable.XMPP_USERNAME, DBBaseTable.turnStrToEmpty(xmppUsername));
		cv.put(SocialContactsTable.USER_ID, userId);
		cv.put(SocialContactsTable.USER_GRAPH_ID, userGraphNodeId);

		cv.put(SocialContactsTable.BLOCK_CALL, blockCall);
		cv.put(SocialContactsTable.BLOCK_CHAT, blockChat);
		// Each saved row is marked not old; removeAllOld deletes only rows whose old column equals
		// "1".
		cv.put("old", false);
		return cv;
	}


}
