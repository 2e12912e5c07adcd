package com.oblezo.android.engine.xmpp.db;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.graphics.Bitmap;

import com.oblezo.android.engine.xmpp.XMPPAdapter;
import com.oblezo.android.engine.xmpp.contact.XMPPContact;
import com.oblezo.android.engine.xmpp.contentProvider.DBColumn;
import com.oblezo.android.engine.xmpp.contentProvider.XMPPBaseOldTable;
import com.oblezo.android.engine.xmpp.extras.XMPPUtils.XMPPShowType;
import com.oblezo.android.infra.AndroidAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * The XMPP contacts of the local user: roster entries, rooms (IS_GROUP) and unknown senders, with
 * their avatar, show type, last message and unread count. Rows are keyed by LOCAL_JID and
 * contactJid; XMPPContact.getValues/setValues read and write the roster columns.
 */
public class XMPPContactsTable extends XMPPBaseOldTable {

	public static final String CONTACT_JID = "contactJid";
	public static final String CONTACT_NAME = "contactName";
	public static final String TYPE = "type";
	public static final String IS_TYPING = "isTyping";
	public static final String UNKNOWN_CONTACT = "UNKNOWN_CONTACT";
	public static final String NATIVE_ID = "NATIVE_ID";
	public static final String NATIVE_PHOTO_ID = "NATIVE_PHOTO_ID";
	public static final String SIP_USER_NAME = "SIP_USER_NAME";
	public static final String IS_GROUP = "IS_GROUP";
	public static final String UNREAD_MESSAGES = "UNREAD_MESSAGES";
	public static final String LAST_MESSAGE_TIME = "LAST_MESSAGE_TIME";
	public static final String LAST_MESSAGE_TEXT = "LAST_MESSAGE_TEXT";
	public static final String LAST_MESSAGE_STATUS = "LAST_MESSAGE_STATUS";
	public static final String FAVORITE = "FAVORITE";
	public static final String AVATAR = "AVATAR";
	public static final String GOT_VCARD = "GOT_VCARD";
	public static final String LAST_SEEN = "LAST_SEEN";
	public static final String SHOW_TYPE = "SHOW_TYPE";

	private static XMPPContactsTable instance;

	private XMPPContactsTable() {

	}

	public static XMPPContactsTable getInstance() {
		if (instance == null) {
			instance = new XMPPContactsTable();
		}
		return instance;
	}

	@Override
	public List<DBColumn> setColumnList() {
		List<DBColumn> columnList = super.setColumnList();

		columnList.add(new DBColumn(CONTACT_JID, null, String.class));
		columnList.add(new DBColumn(CONTACT_NAME, null, String.class));
		columnList.add(new DBColumn(TYPE, null, String.class));
		columnList.add(new DBColumn(IS_TYPING, null, int.class));
		columnList.add(new DBColumn(UNKNOWN_CONTACT, null, int.class));
		columnList.add(new DBColumn(NATIVE_ID, null, long.class));
		columnList.add(new DBColumn(NATIVE_PHOTO_ID, null, long.class));
		columnList.add(new DBColumn(SIP_USER_NAME, null, String.class));
		columnList.add(new DBColumn(IS_GROUP, null, int.class));
		columnList.add(new DBColumn(UNREAD_MESSAGES, null, int.class));
		columnList.add(new DBColumn(LAST_MESSAGE_TIME, null, long.class));
		columnList.add(new DBColumn(LAST_MESSAGE_TEXT, null, String.class));
		columnList.add(new DBColumn(LAST_MESSAGE_STATUS, null, int.class));
		columnList.add(new DBColumn(FAVORITE, null, int.class));
		columnList.add(new DBColumn(AVATAR, null, byte[].class));
		columnList.add(new DBColumn(GOT_VCARD, null, int.class));
		columnList.add(new DBColumn(LAST_SEEN, null, long.class));
		columnList.add(new DBColumn(SHOW_TYPE, null, String.class));

		return columnList;
	}

	private StringBuilder getJidString(String jid) {
		StringBuilder whereClusu = getLocalJidString();
		getWhereString(whereClusu, true, CONTACT_JID, true, jid);
		return whereClusu;
	}

	private void update(String jid, ContentValues cv) {
		insert(cv, getJidString(jid));
	}

	/**
	 * Updates the contact's row, or adds it when there is none.
	 */
	public long setContact(XMPPContact contact) {
		return insert(contact, getJidString(contact.getJID()));
	}

	public void setContacts(List<XMPPContact> contacts) {
		for (XMPPContact contact : contacts) {
			setContact(contact);
		}
	}

	/**
	 * Null when the jid has no row. The contact's presence belongs to the local user, so it can be
	 * stored before any presence row of the jid exists.
	 */
	public XMPPContact getContact(String jid) {
		XMPPContact contact = new XMPPContact(XMPPAdapter.getInstance());
		contact.presence.localJid = localJid;
		if (!query(contact, getJidString(jid))) {
			return null;
		}
		return contact;
	}

	/**
	 * @param filter         lower-cased text matched against the jid and the name ("" for all)
	 * @param onlineOnly     only contacts whose show type is not OFFLINE
	 * @param sortByOnline   online contacts first
	 * @param group          only contacts of this roster group (null for all)
	 * @param withUnknown    include contacts that are not in the roster (UNKNOWN_CONTACT)
	 * @param favoritesOnly  only FAVORITE contacts
	 * @param withoutGroups  leave out rooms (IS_GROUP)
	 * @param allContacts    true: every contact, by name; false: only contacts with a last
	 *                       message, newest first (the recent chats)
	 */
	public List<XMPPContact> getContacts(String filter, boolean onlineOnly, boolean sortByOnline, String group,
			boolean withUnknown, boolean favoritesOnly, boolean withoutGroups, boolean allContacts) {
		StringBuilder where = getLocalJidString();
		// the local user's own row is not a contact
		getWhereString(where, true, CONTACT_JID, false, localJid);
		if (filter != null && filter.length() > 0) {
			String like = "'%" + filter.toLowerCase().replace("'", "''") + "%'";
			where.append(" AND (LOWER(" + CONTACT_JID + ") LIKE " + like + " OR LOWER(" + CONTACT_NAME + ") LIKE " + like + ")");
		}
		if (onlineOnly) {
			getWhereString(where, true, "LOWER(" + SHOW_TYPE + ")", false, XMPPShowType.OFFLINE.toString());
		}
		if (group != null) {
			where.append(" AND " + CONTACT_JID + " IN (SELECT " + XMPPGroupsTable.CONTACT + " FROM "
					+ XMPPGroupsTable.getInstance().tableName + " WHERE ");
			getWhereString(where, false, XMPPGroupsTable.GROUP, true, group);
			where.append(")");
		}
		if (!withUnknown) {
			where.append(" AND " + UNKNOWN_CONTACT + " = 0");
		}
		if (favoritesOnly) {
			where.append(" AND " + FAVORITE + " = 1");
		}
		if (withoutGroups) {
			where.append(" AND " + IS_GROUP + " = 0");
		}
		String order;
		if (allContacts) {
			order = CONTACT_NAME + COLLATE_NOCASE_ASC;
		} else {
			where.append(" AND " + LAST_MESSAGE_TEXT + " IS NOT NULL");
			order = LAST_MESSAGE_TIME + DESC;
		}
		if (sortByOnline) {
			order = "(" + SHOW_TYPE + " = '" + XMPPShowType.OFFLINE + "') ASC, " + order;
		}
		List<XMPPContact> contacts = new ArrayList<XMPPContact>();
		query(new XMPPContact(XMPPAdapter.getInstance()), contacts, where.toString(), order);
		return contacts;
	}

	/**
	 * The contact list used when picking room members; the same rows as getContacts.
	 */
	public List<XMPPContact> getContactsWithSocial(String filter, boolean onlineOnly, boolean sortByOnline, String group,
			boolean withUnknown, boolean favoritesOnly, boolean withoutGroups, boolean allContacts) {
		return getContacts(filter, onlineOnly, sortByOnline, group, withUnknown, favoritesOnly, withoutGroups, allContacts);
	}

	public void removeContact(String jid) {
		deleteDBObject(getJidString(jid));
	}

	public void setShowType(String jid, XMPPShowType showType) {
		ContentValues cv = new ContentValues();
		cv.put(SHOW_TYPE, showType == null ? null : showType.toString());
		update(jid, cv);
	}

	public XMPPShowType getShowType(String jid) {
		String showType = getString(jid, SHOW_TYPE);
		return showType == null ? null : XMPPShowType.valueOf(showType);
	}

	public void setAvatar(String jid, byte[] avatar) {
		ContentValues cv = new ContentValues();
		cv.put(AVATAR, avatar);
		update(jid, cv);
	}

	public byte[] getAvatar(String jid) {
		byte[] avatar = null;
		Cursor cursor = queryCursor(getJidString(jid), null, new String[] {AVATAR});
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				avatar = cursor.getBlob(0);
			}
			cursor.close();
		}
		return avatar;
	}

	public Bitmap getAvatarBitmap(String jid) {
		byte[] avatar = getAvatar(jid);
		return avatar == null ? null : blobToBitmap(avatar);
	}

	public void removeAvatar(String jid) {
		setAvatar(jid, null);
	}

	public boolean isGotVcard(String jid) {
		return getLong(jid, GOT_VCARD) != 0;
	}

	public void setVcardTrue(String jid) {
		ContentValues cv = new ContentValues();
		cv.put(GOT_VCARD, 1);
		update(jid, cv);
	}

	public long getLastSeen(String jid) {
		return getLong(jid, LAST_SEEN);
	}

	public void setLastSeen(String jid, long time) {
		ContentValues cv = new ContentValues();
		cv.put(LAST_SEEN, time);
		update(jid, cv);
	}

	public void setFavorite(String jid, boolean favorite) {
		ContentValues cv = new ContentValues();
		cv.put(FAVORITE, favorite);
		update(jid, cv);
	}

	public String getName(String jid) {
		return getString(jid, CONTACT_NAME);
	}

	public void setName(String jid, String name) {
		ContentValues cv = new ContentValues();
		cv.put(CONTACT_NAME, name);
		update(jid, cv);
	}

	public void setContactName(String jid, String name) {
		setName(jid, name);
	}

	public void setContactTyping(XMPPContact contact) {
		ContentValues cv = new ContentValues();
		cv.put(IS_TYPING, contact.isTyping);
		update(contact.getJID(), cv);
	}

	public boolean isContactTyping(String jid) {
		return getLong(jid, IS_TYPING) != 0;
	}

	public void setContactASUnknown(String jid, boolean unknown) {
		ContentValues cv = new ContentValues();
		cv.put(UNKNOWN_CONTACT, unknown);
		update(jid, cv);
	}

	/**
	 * Stores a new last message of the conversation: its text, time and status, and one more
	 * unread message when unread. A sender without a row is added as an unknown contact.
	 */
	public void addMesssage(String jid, boolean unread, String msg, int state) {
		int unreadMessages = (int) getLong(jid, UNREAD_MESSAGES);
		ContentValues cv = new ContentValues();
		cv.put(LAST_MESSAGE_TEXT, turnStrToEmpty(msg));
		cv.put(LAST_MESSAGE_TIME, System.currentTimeMillis());
		cv.put(LAST_MESSAGE_STATUS, state);
		cv.put(UNREAD_MESSAGES, unread ? unreadMessages + 1 : unreadMessages);
		if (getContact(jid) == null) {
			cv.put(LOCAL_JID, turnStrToEmpty(localJid));
			cv.put(CONTACT_JID, jid);
			cv.put(CONTACT_NAME, jid);
			cv.put(UNKNOWN_CONTACT, true);
			cv.put(OLD, false);
		}
		insertIfNoUpdate(cv, getJidString(jid));
	}

	public void setLastMesssageText(String jid, String text, int status) {
		ContentValues cv = new ContentValues();
		cv.put(LAST_MESSAGE_TEXT, text);
		cv.put(LAST_MESSAGE_STATUS, status);
		update(jid, cv);
	}

	public void setLastMesssageStatus(String jid, int status) {
		ContentValues cv = new ContentValues();
		cv.put(LAST_MESSAGE_STATUS, status);
		update(jid, cv);
	}

	public void resetUnreadMessages(String jid) {
		ContentValues cv = new ContentValues();
		cv.put(UNREAD_MESSAGES, 0);
		update(jid, cv);
	}

	/**
	 * The unread messages of all conversations of the local user.
	 */
	public int getUnreadMessagesCount() {
		int count = 0;
		Cursor cursor = queryCursor(getLocalJidString(), null, new String[] {"SUM(" + UNREAD_MESSAGES + ")"});
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				count = cursor.getInt(0);
			}
			cursor.close();
		}
		return count;
	}

	public void resetOld(String jid) {
		ContentValues cv = new ContentValues();
		cv.put(OLD, false);
		update(jid, cv);
	}

	/**
	 * Rooms are not roster entries, so the roster sync neither lists nor removes them.
	 */
	private StringBuilder getOldString() {
		StringBuilder whereClusu = getLocalJidString();
		getWhereString(whereClusu, true, OLD, true, "1");
		whereClusu.append(" AND " + IS_GROUP + " = 0");
		return whereClusu;
	}

	public List<XMPPContact> getOldContacts() {
		List<XMPPContact> contacts = new ArrayList<XMPPContact>();
		query(new XMPPContact(XMPPAdapter.getInstance()), contacts, getOldString().toString(), null);
		return contacts;
	}

	public void removeAllOld() {
		deleteDBObject(getOldString());
	}

	/**
	 * Null when no contact has this SIP user name.
	 */
	public String getJidBySipUserName(String sipUserName) {
		StringBuilder whereClusu = getLocalJidString();
		getWhereString(whereClusu, true, SIP_USER_NAME, true, sipUserName);
		String jid = null;
		Cursor cursor = queryCursor(whereClusu, null, new String[] {CONTACT_JID});
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				jid = cursor.getString(0);
			}
			cursor.close();
		}
		return jid;
	}

	/**
	 * The _id and AVATAR of the given rows of this local user; null for an empty id list.
	 */
	public Cursor getPictures(ArrayList<String> mPhotoIds, String localJid) {
		if (mPhotoIds.isEmpty()) {
			return null;
		}
		StringBuilder whereClusu = new StringBuilder();
		getWhereString(whereClusu, false, LOCAL_JID, true, localJid);
		return queryPictures(AVATAR, mPhotoIds, whereClusu);
	}

	/**
	 * The native photo ids of the contacts with these SIP user names; each id's numbers are added
	 * to idsToPhoneNumber (see SocialContactsTable.getPhotoIdsByPhoneNumbers).
	 */
	public ArrayList<String> getPhotoIdsByPhoneNumbers(List<String> phoneNumbers, HashMap<String, List<String>> idsToPhoneNumber) {
		ArrayList<String> idsArray = new ArrayList<String>();
		if (phoneNumbers.isEmpty()) {
			return idsArray;
		}
		StringBuilder where = new StringBuilder();
		where.append(" ( ");
		String[] selectionArgs = new String[phoneNumbers.size()];
		for (int i = 0; i < phoneNumbers.size(); i++) {
			where.append(SIP_USER_NAME).append(" = ?");
			selectionArgs[i] = String.valueOf(phoneNumbers.get(i));
			where.append(i < phoneNumbers.size() - 1 ? " OR " : " ) ");
		}
		where.append(" AND " + NATIVE_PHOTO_ID + " > 0");
		ContentResolver cr = AndroidAdapter.getContext().getContentResolver();
		Cursor cursor = cr.query(contentUri, new String[] {NATIVE_PHOTO_ID, SIP_USER_NAME}, where.toString(), selectionArgs, "_id");
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				do {
					String id = cursor.getString(0);
					List<String> phoneNumberList = idsToPhoneNumber.get(id);
					if (phoneNumberList == null) {
						phoneNumberList = new ArrayList<String>();
						idsToPhoneNumber.put(id, phoneNumberList);
					}
					phoneNumberList.add(cursor.getString(1));
					idsArray.add(id);
				} while (cursor.moveToNext());
			}
			cursor.close();
		}
		return idsArray;
	}

	private String getString(String jid, String column) {
		String value = null;
		Cursor cursor = queryCursor(getJidString(jid), null, new String[] {column});
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				value = cursor.getString(0);
			}
			cursor.close();
		}
		return value;
	}

	private long getLong(String jid, String column) {
		long value = 0;
		Cursor cursor = queryCursor(getJidString(jid), null, new String[] {column});
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				value = cursor.getLong(0);
			}
			cursor.close();
		}
		return value;
	}
}
