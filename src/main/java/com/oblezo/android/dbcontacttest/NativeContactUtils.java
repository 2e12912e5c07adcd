/*
 * Reads contacts from the Android contacts provider and assembles them into NativeContactObject
 * values. getContactList queries the Data table, where each row carries one piece of one contact.
 * It groups the rows by contact id in a map and fills fields according to each row's MIME type,
 * resolving group memberships to titles through the map that getGroupList builds first.
 * getTypeAsString and getTypeAsInt translate between type codes and platform label arrays, and the
 * private helpers log cursor contents or convert flags.
 */
package com.oblezo.android.dbcontacttest;

import android.database.Cursor;
import android.provider.ContactsContract;
import android.util.Log;

import com.oblezo.android.infra.AndroidAdapter;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class NativeContactUtils {
	private static final String TAG = "ContactUtils";

	/**
	 * Replaced by a new list on every getContactList call and returned to that caller, so earlier
	 * callers keep the list they were given.
	 */
	private static List<NativeContactObject> contactObjects = new ArrayList<NativeContactObject>();

	/**
	 * A non-negative id restricts the query to that contact's rows; null comes back when nothing
	 * matches.
	 */
	public static NativeContactObject getContactById(long contactId) {
		final List<NativeContactObject> contacts = getContactList(false, contactId);
		return (contacts.isEmpty()) ? null : contacts.get(0);
	}

	public static List<NativeContactObject> getContactList(
			boolean onlyGetContactsWithPhoneNumber) {
		// -1 means no id filter, so the phone flag alone decides the where clause.
		return getContactList(onlyGetContactsWithPhoneNumber, -1L);
	}

	/**
	 * Synchronized so concurrent callers do not interleave their writes to the shared
	 * contactObjects field.
	 */
	private static synchronized List<NativeContactObject> getContactList(
			boolean onlyGetContactsWithPhoneNumber, long contactId) {
		@SuppressWarnings("deprecation")
		Date d2 = new Date();
		Log.d(TAG ,"NativeContactObject Start time sec: " +
		  + d2.getSeconds() + " Start time milisec: " + d2.getTime());
		
		HashMap<Long, NativeContactObject> contactHashList = new HashMap<Long, NativeContactObject>();
		HashMap<String, Boolean> templateTable = new HashMap<String, Boolean>();
		HashMap<String, String> groupHashList = getGroupList();
		// An empty where string selects every Data row.
		String where = "";
		if (onlyGetContactsWithPhoneNumber) {
			where = ContactsContract.Data.HAS_PHONE_NUMBER + "!=" + "0";
		}
		// When an id is given, this replaces the phone filter instead of combining with it.
		if (contactId >= 0) {
			where = ContactsContract.Data.CONTACT_ID + "==" + contactId;
		}
		Cursor managedCursor = null;
		try {
			// The StructuredName constants in this projection are the provider's generic data1 to
			// data6 columns, which is why email, phone, group, nickname, organization and postal
			// fields read below are found by getColumnIndex although their own constants are not
			// listed.
			managedCursor = AndroidAdapter.getContext().getContentResolver()
					.query(ContactsContract.Data.CONTENT_URI,
							new String[] {
									ContactsContract.Data.CONTACT_ID,
									ContactsContract.Data.DISPLAY_NAME,

									ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME,
									ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME,
									ContactsContract.CommonDataKinds.StructuredName.FAMILY_NAME,
									ContactsContract.CommonDataKinds.StructuredName.FAMILY_NAME,
									ContactsContract.CommonDataKinds.StructuredName.PREFIX,
									ContactsContract.CommonDataKinds.StructuredName.MIDDLE_NAME,
									ContactsContract.CommonDataKinds.StructuredName.SUFFIX,

									ContactsContract.Data._ID,
									ContactsContract.Data.MIMETYPE,
									ContactsContract.RawContacts.ACCOUNT_TYPE,
									ContactsContract.RawContacts.ACCOUNT_NAME,
									ContactsContract.RawContacts.STARRED,
									ContactsContract.Data.RAW_CONTACT_ID,
									ContactsContract.CommonDataKinds.GroupMembership.GROUP_SOURCE_ID,

									ContactsContract.Data.PHOTO_ID },
							where, null, ContactsContract.Data.CONTACT_ID
									+ " ASC");
		
		// A null cursor skips the loop and yields an empty list.
		if (managedCursor != null) {
			// With no rows a fresh empty list is returned; the finally block still closes the
			// cursor.
			if (managedCursor.moveToFirst() == false) {
				return new ArrayList<NativeContactObject>();
			}
			Log.d(TAG, "list size: " + managedCursor.getCount());
			do {
				long contactIdTmp = managedCursor
						.getLong(managedCursor
								.getColumnIndex(ContactsContract.Data.CONTACT_ID));
				// The map holds one object per contact id: the first row of an id creates it, and
				// later rows add to it.
				NativeContactObject contactObj = contactHashList
						.get(contactIdTmp);
				if (contactObj == null) {
					contactObj = new NativeContactObject();
					contactObj.setContactId(contactIdTmp);
				} 

				String mimetype = managedCursor.getString(managedCursor
						.getColumnIndex(ContactsContract.Data.MIMETYPE));

				// Each branch handles one data kind; a row of any other MIME type changes nothing
				// but is still stored.
				if (mimetype
						.equals(ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE)) {
					long _id = managedCursor.getLong(managedCursor
							.getColumnIndex(ContactsContract.Data._ID));

					String email = managedCursor
							.getString(managedCursor
									.getColumnIndex(ContactsContract.CommonDataKinds.Email.DATA));
					int commonType = managedCursor
							.getInt(managedCursor
									.getColumnIndex(ContactsContract.CommonDataKinds.Email.TYPE));
					// The list is read, appended and set back, so each email row of the contact
					// adds one entry.
					List<NativeEmail> emails = contactObj.getEmails();
					emails.add(new NativeEmail(_id, commonType, email));
					contactObj.setEmails(emails);
				} else if (mimetype
						.equals(ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE)) {
					long _id = managedCursor.getLong(managedCursor
							.getColumnIndex(ContactsContract.Data._ID));
					String phoneNumber = managedCursor
							.getString(managedCursor
									.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
					String phoneNumberType = String
							.valueOf(managedCursor
									.getInt(managedCursor
											.getColumnIndex(ContactsContract.CommonDataKinds.Phone.TYPE)));
					List<NativePhoneNumber> phones = contactObj
							.getPhones();
					int phoneNumberTypeNum = managedCursor
							.getInt(managedCursor
									.getColumnIndex(ContactsContract.CommonDataKinds.Phone.TYPE));
					phones.add(new NativePhoneNumber(_id,
							phoneNumberTypeNum, phoneNumber));
					contactObj.setPhones(phones);
				} else if (mimetype
						.equals(ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE)) {
					// If a contact has several name rows, each overwrites these fields, so the
					// last one read wins.
					String displayName = managedCursor
							.getString(managedCursor
									.getColumnIndex(ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME));
					contactObj.setDisplayName(displayName);
					String familyName = managedCursor
							.getString(managedCursor
									.getColumnIndex(ContactsContract.CommonDataKinds.StructuredName.FAMILY_NAME));
					contactObj.setNameFamily(familyName);
					String givenName = managedCursor
							.getString(managedCursor
									.getColumnIndex(ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME));
					contactObj.setNameGiven(givenName);
					
					String middleName = managedCursor
							.getString(managedCursor
									.getColumnIndex(ContactsContract.CommonDataKinds.StructuredName.MIDDLE_NAME));
					contactObj.setNameMiddle(middleName);
					
					String prefixName = managedCursor
							.getString(managedCursor
									.getColumnIndex(ContactsContract.CommonDataKinds.StructuredName.PREFIX));
					contactObj.setNamePrefix(prefixName);
					
					String suffixName = managedCursor
							.getString(managedCursor
									.getColumnIndex(ContactsContract.CommonDataKinds.StructuredName.SUFFIX));
					contactObj.setNameSuffix(suffixName);

					// Account, raw id and starred flag come only from the name row, so a contact
					// without one keeps none of them.
					String accountType = managedCursor.getString(managedCursor
							.getColumnIndex(ContactsContract.RawContacts.ACCOUNT_TYPE));
					String accountName =  managedCursor.getString(managedCursor
							.getColumnIndex(ContactsContract.RawContacts.ACCOUNT_NAME));
					long rawId = managedCursor
							.getLong(managedCursor
							.getColumnIndex(ContactsContract.Data.RAW_CONTACT_ID));
					boolean favorite = intToBoolean(managedCursor
							.getInt(managedCursor
							.getColumnIndex(ContactsContract.RawContacts.STARRED)));
					contactObj.setRawId(rawId);
					contactObj.setAccountName(accountName);
					contactObj.setAccountType(accountType);
					contactObj.setFavorite(favorite);
				} else if (mimetype
						.equals(ContactsContract.CommonDataKinds.GroupMembership.CONTENT_ITEM_TYPE)) {
					// Read as a string because getGroupList keys its map by the string form of the
					// group _ID; an unknown id gives a null group name, and with several
					// memberships the last row read sets the group.
					String groupId = managedCursor
							.getString(managedCursor
									.getColumnIndex(ContactsContract.CommonDataKinds.GroupMembership.GROUP_ROW_ID));
					String groupName = groupHashList.get(groupId);
					contactObj.setGroupName(groupName);
				} else if (mimetype
						.equals(ContactsContract.CommonDataKinds.Nickname.CONTENT_ITEM_TYPE)) {
					String nickName = managedCursor
							.getString(managedCursor
									.getColumnIndex(ContactsContract.CommonDataKinds.Nickname.NAME));
					contactObj.setNickName(nickName);
				} else if (mimetype
						.equals(ContactsContract.CommonDataKinds.Organization.CONTENT_ITEM_TYPE)) {
					String company = managedCursor
							.getString(managedCursor
									.getColumnIndex(ContactsContract.CommonDataKinds.Organization.COMPANY));
					String companyTitle = managedCursor
							.getString(managedCursor
									.getColumnIndex(ContactsContract.CommonDataKinds.Organization.DATA4));
					contactObj.setCompany(company);
					contactObj.setCompanytitle(companyTitle);
				} else if (mimetype
						.equals(ContactsContract.CommonDataKinds.Photo.CONTENT_ITEM_TYPE)) {
					// Data.PHOTO_ID is a contact-level column, not the Photo row's own _ID.
					long photoId = managedCursor
									.getLong(managedCursor
											.getColumnIndex(ContactsContract.Data.PHOTO_ID));
					contactObj.setPhotoId(photoId);
				} else if (mimetype
						.equals(ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE)) 
				{
					long _id = managedCursor.getLong(managedCursor
							.getColumnIndex(ContactsContract.Data._ID));
					// The postal TYPE code is passed as the address format, together with the
					// formatted address held in the DATA column.
					int addressFormat = managedCursor
							.getInt(managedCursor
									.getColumnIndex(ContactsContract.CommonDataKinds.StructuredPostal.TYPE));
					String  fullAddress = managedCursor.getString(
							managedCursor
									.getColumnIndex(
											ContactsContract.CommonDataKinds.StructuredPostal.DATA));
					NativeAddress currentAddress = new NativeAddress(_id,addressFormat,fullAddress);
					List<NativeAddress> addresses = contactObj.getAddresses();
					addresses.add(currentAddress);
					contactObj.setAddresses(addresses);
				}
				// Storing after every row is needed because a newly created object is reachable
				// only through the map.
				contactHashList.put(contactIdTmp, contactObj);
			} while (managedCursor.moveToNext() == true);
		}
		// HashMap iteration order decides the result order, so contacts do not come back sorted by
		// id.
		contactObjects = new ArrayList<NativeContactObject>();

		for (Map.Entry<Long, NativeContactObject> entry : contactHashList.entrySet()) {
			// With the phone flag on, a contact is kept only if at least one phone row was
			// collected for it.
			if (onlyGetContactsWithPhoneNumber) {
				if (entry.getValue() != null
						&& entry.getValue().getPhones() != null
						&& entry.getValue().getPhones().size() > 0) 
				{
					contactObjects.add(entry.getValue());
				}
			} else {
				contactObjects.add(entry.getValue());
			}
		}
		Log.d(TAG, "saved size: " + contactObjects.size());
		Date d = new Date();
		Log.d(TAG ,"NativeContactObject end time sec: " +
		  + d.getSeconds() + " end time milisec: " + d.getTime());
		return contactObjects;
	} finally {
		if (managedCursor != null) {
			managedCursor.close();
		}
	}
}

	/**
	 * Maps each group's _ID, as a string, to its title; a null cursor gives an empty map.
	 */
	public static HashMap<String, String> getGroupList() {
		Date d = new Date();
		Log.d(TAG ,"getGroupList Start time: " + d.getSeconds());
		HashMap<String, String> groupHashList = new HashMap<String, String>();
		Cursor managedCursor = AndroidAdapter.getContext()
				.getContentResolver()
				.query(ContactsContract.Groups.CONTENT_URI, null, null, null,
						null);
		if (managedCursor != null) {
			Log.d(TAG, "list size: " + managedCursor.getCount());
			while (managedCursor.moveToNext()) {
				String id = managedCursor.getString(managedCursor
						.getColumnIndex(ContactsContract.Groups._ID));
				String name = managedCursor.getString(managedCursor
						.getColumnIndex(ContactsContract.Groups.TITLE));
				groupHashList.put(id, name);
			}
			managedCursor.close();
		}
		d = new Date();
		    Log.d(TAG ,"getGroupList end time: " + d.getSeconds());
		return groupHashList;
	}

	/**
	 * Label arrays are indexed from zero while type codes start at one, so type 2 reads
	 * strings[1]. A code outside the array, such as 0 for custom, throws inside the try and falls
	 * back to the first label.
	 */
	public static String getTypeAsString(final int type, final int array) {
		final String[] strings = AndroidAdapter.getContext().getResources()
				.getStringArray(array);
		try {
			return strings[type - 1];
		} catch (final Exception e) {
			return strings[0];
		}
	}

	/**
	 * Returns the zero-based position of the first label equal to type, or 0 when none matches or
	 * anything throws; unlike getTypeAsString, the number is not one-based.
	 */
	public static int getTypeAsInt(final String type, final int array) {
		final String[] strings = AndroidAdapter.getContext().getResources()
				.getStringArray(array);
		try {
			int i = 0;
			for (final String string : strings) {
				if (string.equals(type))
					return i;
				i++;
			}
			return 0;
		} catch (final Exception e) {
			return 0;
		}
	}


	/**
	 * Logs the cursor's column names as one comma-joined line after fixed MIMETYPE and * markers.
	 */
	private static void printCursorHeader (Cursor managedCursor) {
		StringBuilder sb = new StringBuilder();
		sb.append(",MIMETYPE, *");
		
		for (int i=0; i <managedCursor.getColumnCount(); i++) {
			sb.append("," + managedCursor.getColumnName(i));
		}
		
		Log.d(TAG, "headers value: " + sb);
	}
	/**
	 * Logs one row with its MIME type first and then every column as a string; a column whose
	 * getString throws is left out and the row goes on.
	 */
	private static void printCursorRow (Cursor managedCursor) {
		String mimeType = managedCursor.getString(managedCursor.getColumnIndex(ContactsContract.Data.MIMETYPE));
		StringBuilder sb = new StringBuilder();
		sb.append("," + mimeType);
		for (int i=0; i <managedCursor.getColumnCount(); i++) {
			try{
				sb.append("," + managedCursor.getString(i));
			} catch ( Exception e) {
				//do nothing
			}
		}
		
		Log.d(TAG, "row value: " + sb);
	}
	/**
	 * Any non-zero value, such as a STARRED of 1, counts as true.
	 */
	private static boolean intToBoolean(int integert) {
		return ( integert != 0);
	}
}
