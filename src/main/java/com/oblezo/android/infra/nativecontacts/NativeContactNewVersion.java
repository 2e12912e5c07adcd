/*
 * Stores and reads the device address book through the platform ContactsContract provider, using
 * the ContentResolver obtained from AndroidAdapter's context. Writes build
 * ContentProviderOperation batches or call insert and update directly; reads run one query per
 * kind of data. A read starts from an aggregate contacts row, then the raw contact row supplies
 * rawId and account, and data rows keyed by that rawId or by the contact id supply names, XMPP id,
 * phones and emails, so the raw contact lookup must run before the rawId-based lookups. Phone and
 * email edits are done as delete plus re-insert of data rows found by their _id. The many set
 * overrides give the base class platform column names, mime types and URIs.
 */
package com.oblezo.android.infra.nativecontacts;

import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.Photo;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;
import android.util.Log;

import com.oblezo.android.infra.AndroidAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * NativeContactAdapter backed by the contacts provider. Most writers and the id-based readers are
 * synchronized on the instance, so they do not interleave with each other. deleteContact, update,
 * setContactAsXMPP, getContacts, getCursorContacts, getContact(Cursor), getNameByPhoneNumber,
 * getContactByJid, getPhotobyId, setFavoriteEnabled and getEmailsById are not synchronized.
 */
public class NativeContactNewVersion extends NativeContactAdapter {

	/**
	 * Log tag for the Log.d messages written when a provider batch throws.
	 */
	private final static String TAG = "NativeContactNewVersion";

	// content://com.android.contacts/contacts
	private final static Uri CONTACTS_CONTENT_URI = Contacts.CONTENT_URI;

	// content://com.android.contacts/raw_contacts
	private final static Uri RAW_CONTACTS_CONTENT_URI = RawContacts.CONTENT_URI;

	private final static Uri DATA_CONTENT_URI = android.provider.ContactsContract.Data.CONTENT_URI;

	private final static Uri PHONE_CONTENT_URI = Phone.CONTENT_URI;

	private final static Uri EMAIL_CONTENT_URI = ContactsContract.CommonDataKinds.Email.CONTENT_URI;

	private static final String PHOTO_CONTENT_ITEM_TYPE = Photo.CONTENT_ITEM_TYPE;

	private static final String ACCOUNT_NAME = RawContacts.ACCOUNT_NAME;
	private static final String ACCOUNT_TYPE = RawContacts.ACCOUNT_TYPE;

	/**
	 * Data row _ID column. editContact deletes phone rows by it, and getPhoneDetails keeps it with
	 * each number so that row can be found again later.
	 */
	private static final String PHONE__ID = Phone._ID;

	private static final String DATA_MIMETYPE = ContactsContract.Data.MIMETYPE;

	private static final String DATA_CONTACT_ID = ContactsContract.Data.CONTACT_ID;

	private static final String DATA_RAW_CONTACT_ID = ContactsContract.Data.RAW_CONTACT_ID;

	/**
	 * This is the data row _ID. getPhotobyId compares it with a photo id read from a contacts row,
	 * which finds the photo data row itself.
	 */
	private static final String DATA_PHOTO_ID = ContactsContract.Data._ID;

	
	private static final String PHONE_IS_PRIMARY = ContactsContract.CommonDataKinds.Phone.IS_PRIMARY;
	private static final String HAS_PHONE = ContactsContract.Contacts.HAS_PHONE_NUMBER;
	
	private static final String DISPLAY_NAME = ContactsContract.Contacts.DISPLAY_NAME;

	private static final String RAW_CONTACT_ID = ContactsContract.RawContacts._ID;

	private static final String CONTACT_ID_RAW = ContactsContract.RawContacts.CONTACT_ID;

	/**
	 * SIM column names and the SIM URI are only handed out by the SIM overrides below; no query in
	 * this class uses them.
	 */
	private static final String SIM_TAG = "tag";

	private static final String SIM_NAME = "name";

	private static final String SIM_NUMBER = "number";

	private static final String SIM_URI = "content://icc/adn";

	private static final String EMAIL_RAW_CONTACT_ID = ContactsContract.CommonDataKinds.Email.RAW_CONTACT_ID;

	private static final String EMAIL_CONTACT_ID = ContactsContract.CommonDataKinds.Email.CONTACT_ID;

	private static final String PHONE_RAW_CONTACT_ID = ContactsContract.CommonDataKinds.Phone.RAW_CONTACT_ID;

	private static final String PHONE_CONTACT_ID = ContactsContract.CommonDataKinds.Phone.CONTACT_ID;

	private static final String CONTACT_ID = ContactsContract.Contacts._ID;

	/**
	 * Data row _ID for email rows. It plays the same role for emails that PHONE__ID plays for
	 * phones in editContact and getEmailDetails.
	 */
	private static final String EMAIL__ID = ContactsContract.CommonDataKinds.Email._ID;

	// Email address itself.
	private static final String EMAIL_NAME = ContactsContract.CommonDataKinds.Email.DATA;

	private static final String EMAIL_TYPE = ContactsContract.CommonDataKinds.Email.TYPE;

	private static final String PHONE_TYPE = ContactsContract.CommonDataKinds.Phone.TYPE;

	private static final String PHONE_NUMBER = ContactsContract.CommonDataKinds.Phone.NUMBER;

	private static final String PHONE_DISPLAY_NAME = ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME;

	private static final String PHOTO = ContactsContract.CommonDataKinds.Photo.PHOTO;

	private static final String PHOTO_ID = ContactsContract.CommonDataKinds.Photo.PHOTO_ID;

	private static final String GIVEN_NAME = StructuredName.GIVEN_NAME;

	private static final String MIDDLE_NAME = StructuredName.MIDDLE_NAME;

	private static final String FAMILY_NAME = StructuredName.FAMILY_NAME;

	/**
	 * Returned only by the two content-type overrides; no query here uses these strings.
	 */
	private static final String CONTACT_CONTENT_TYPE = "vnd.android.cursor.dir/contact";

	private static final String CONTACT_CONTENT_ITEM_TYPE = "vnd.android.cursor.item/contact";

	private final static String STARRED = "starred"; // 0 or 1

	/**
	 * Returned only by setInVisibleGroup; no selection in this class filters on it.
	 */
	private static final String IN_VISIBLE_GROUP = "in_visible_group";

	/**
	 * Custom mime type for XMPP rows. addContact and setContactAsXMPP write it, and getXMPPDetails
	 * reads it back. The JID itself lives in the generic data1 column named by XMPP_DATA.
	 */
	private static final String XMPP_TYPE = "vnd.android.cursor.item/xmpp";

	private static final String XMPP_DATA = "data1";

	/**
	 * Written as literals rather than platform constants. addContact and editContact mix these
	 * with Phone.CONTENT_ITEM_TYPE and Email.CONTENT_ITEM_TYPE, so each pair must stay equal or
	 * rows written one way will not be found the other way.
	 */
	private static final String EMAIL_CONTENT_ITEM_TYPE = "vnd.android.cursor.item/email_v2";
	
	private static final String PHONE_CONTENT_ITEM_TYPE = "vnd.android.cursor.item/phone_v2";

	/**
	 * Each set override returns one of the constants above, or a StructuredName constant. None of
	 * them touches the provider or any state.
	 */
	@Override
	protected Uri setContactsContentUri() {
		return CONTACTS_CONTENT_URI;
	}

	@Override
	protected Uri setRawContactsContentUri() {
		return RAW_CONTACTS_CONTENT_URI;
	}

	@Override
	protected String setAccountName() {
		return ACCOUNT_NAME;
	}

	@Override
	protected String setAccountType() {
		return ACCOUNT_TYPE;
	}

	@Override
	protected String setContactIdRaw() {
		return CONTACT_ID_RAW;
	}

	@Override
	protected String setSimTag() {
		return SIM_TAG;
	}

	@Override
	protected String setSimName() {
		return SIM_NAME;
	}

	@Override
	protected String setSimNumber() {
		return SIM_NUMBER;
	}

	@Override
	protected String setSimUri() {
		return SIM_URI;
	}

	@Override
	protected String setEmailRawContactId() {
		return EMAIL_RAW_CONTACT_ID;
	}

	@Override
	protected String setEmailContactId() {
		return EMAIL_CONTACT_ID;
	}

	@Override
	protected String setPhoneRawContactId() {
		return PHONE_RAW_CONTACT_ID;
	}

	@Override
	protected String setPhoneContactId() {
		return PHONE_CONTACT_ID;
	}

	@Override
	protected String setContactId() {
		return CONTACT_ID;
	}

	@Override
	protected String setRawContactId() {
		return RAW_CONTACT_ID;
	}

	@Override
	protected String setEmailType() {
		return EMAIL_TYPE;
	}

	@Override
	protected String setPhoneType() {
		return PHONE_TYPE;
	}

	@Override
	protected String setEmailName() {
		return EMAIL_NAME;
	}

	@Override
	protected String setPhoneDisplayName() {
		return PHONE_DISPLAY_NAME;
	}

	@Override
	protected String setPhoneNumber() {
		return PHONE_NUMBER;
	}

	@Override
	protected String setPhoto() {
		return PHOTO;
	}

	@Override
	protected String setPhotoId() {
		return PHOTO_ID;
	}

	@Override
	protected String setEmailContentItemType() {
		return EMAIL_CONTENT_ITEM_TYPE;
	}

	@Override
	protected Uri setEmailContentUri() {
		return EMAIL_CONTENT_URI;
	}

	@Override
	protected String setPhoneContentItemType() {
		return PHONE_CONTENT_ITEM_TYPE;
	}

	@Override
	protected Uri setPhoneContentUri() {
		return PHONE_CONTENT_URI;
	}

	@Override
	protected String setPhotoContentItemType() {
		return PHOTO_CONTENT_ITEM_TYPE;
	}

	@Override
	protected String setStructuredNameContentItemType() {
		return StructuredName.CONTENT_ITEM_TYPE;
	}

	@Override
	protected String setGivenName() {
		return StructuredName.GIVEN_NAME;
	}

	@Override
	protected String setMiddleName() {
		return StructuredName.MIDDLE_NAME;
	}

	@Override
	protected String setFamilyName() {
		return StructuredName.FAMILY_NAME;
	}

	@Override
	protected String setContactContentType() {
		return CONTACT_CONTENT_TYPE;
	}

	@Override
	protected String setContactContentItemType() {
		return CONTACT_CONTENT_ITEM_TYPE;
	
	}

	@Override
	protected String setInVisibleGroup() {
		return IN_VISIBLE_GROUP;
	}

	@Override
	protected String setStarred() {
		return STARRED;
	}

	@Override
	protected Uri setDataContentUri() {
		return DATA_CONTENT_URI;
	}

	@Override
	protected String setDataMimetype() {
		return DATA_MIMETYPE;
	}

	@Override
	protected String setDataRawContactId() {
		return DATA_RAW_CONTACT_ID;
	}

	@Override
	protected String setDisplayName() {
		return DISPLAY_NAME;
	}

	@Override
	protected String setDataPhotoId() {
		return DATA_PHOTO_ID;
	}

	@Override
	protected String setPhoneIsPrimery() {
		return PHONE_IS_PRIMARY;
	}

	@Override
	protected String  setHasPhone() {
		return HAS_PHONE;
	}

	

	/**
	 * Creates one raw contact with a structured name and optional phone, email and photo rows, all
	 * in a single applyBatch call. It returns true only when the batch does not throw. No new id
	 * is reported back; the overload that takes a NativeContact returns one.
	 */
	@Override
	public synchronized boolean addContact(String nameFirst, String nameLast,
			String mobileNumber, int mobileType, String email, int emailType,
			byte[] image, String accountName, String accountType) {

		boolean result;
		// Only a contact with both names null is refused; one null name is stored as a null column
		// beside the other.
		if ((nameLast == null) && (nameFirst == null)) {
			result = false;
		} else {

			ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
			// The raw contact insert must stay at index 0. Every later operation takes its
			// RAW_CONTACT_ID from result 0 through withValueBackReference, so moving this insert
			// would attach the data rows to the wrong id.
			ops.add(ContentProviderOperation
					.newInsert(RawContacts.CONTENT_URI)
					.withValue(RawContacts.ACCOUNT_TYPE, accountType)
					.withValue(RawContacts.ACCOUNT_NAME, accountName).build());

			ops.add(ContentProviderOperation
					.newInsert(Data.CONTENT_URI)
					.withValueBackReference(Data.RAW_CONTACT_ID, 0)
					.withValue(Data.MIMETYPE,
							StructuredName.CONTENT_ITEM_TYPE)
					.withValue(StructuredName.FAMILY_NAME,
							nameLast)
					.withValue(StructuredName.GIVEN_NAME, nameFirst)
					.build());

			// Caller types are shifted by one before storing. For example, mobileType 0 becomes
			// Phone.TYPE 1 and emailType 0 becomes Email.TYPE 1, which is TYPE_HOME in both kinds.
			// An empty or null number adds no phone row.
			if ((mobileNumber != null) && (!mobileNumber.equals(""))) {

				ops.add(ContentProviderOperation
						.newInsert(Data.CONTENT_URI)
						.withValueBackReference(Data.RAW_CONTACT_ID, 0)
						.withValue(Data.MIMETYPE,
								Phone.CONTENT_ITEM_TYPE)
						.withValue(Phone.NUMBER, mobileNumber)
						.withValue(Phone.TYPE, mobileType + 1).build());

			}

			if ((email != null) && (!email.equals(""))) {
				ops.add(ContentProviderOperation
						.newInsert(Data.CONTENT_URI)
						.withValueBackReference(Data.RAW_CONTACT_ID, 0)
						.withValue(Data.MIMETYPE,
								EMAIL_CONTENT_ITEM_TYPE)
						.withValue(EMAIL_NAME, email)
						.withValue(EMAIL_TYPE, emailType + 1).build());
			}

			// A null image adds no photo row; an empty array is still inserted.
			if (image != null) {
				ops.add(ContentProviderOperation
						.newInsert(Data.CONTENT_URI)
						.withValueBackReference(Data.RAW_CONTACT_ID, 0)
						.withValue(Data.MIMETYPE,
								Photo.CONTENT_ITEM_TYPE)
						.withValue(Photo.PHOTO, image).build());
			}

			// Any Throwable from the batch, including a missing context or resolver, is logged and
			// turned into false rather than thrown.
			try {

				AndroidAdapter.getContext().getContentResolver().applyBatch(
						ContactsContract.AUTHORITY, ops);

				result = true;

			} catch (Throwable t) {
				Log.d(TAG, "oops", t);
				result = false;
			}
		}

		return result;
	}

	/**
	 * Batch-inserts a NativeContact as a new raw contact with its names, phones, emails, photo and
	 * XMPP id. It returns the aggregate contact id when the provider has assigned one, otherwise
	 * the raw contact id. It returns -1 for a null contact, for both names null, or when the batch
	 * throws.
	 */
	@Override
	public synchronized long addContact(NativeContact c, byte[] image,
			String accountName, String accountType) {

		long result;
		if (c == null) {
			result = -1;
		} else {
			String nameFirst = c.firstName;
			String nameLast = c.lastName;
			if ((nameLast == null) && (nameFirst == null)) {
				result = -1;
			} else {

				ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
				ops.add(ContentProviderOperation
						.newInsert(RawContacts.CONTENT_URI)
						.withValue(RawContacts.ACCOUNT_TYPE, accountType)
						.withValue(RawContacts.ACCOUNT_NAME, accountName).build());
				ops.add(ContentProviderOperation
						.newInsert(Data.CONTENT_URI)
						.withValueBackReference(Data.RAW_CONTACT_ID, 0)
						.withValue(Data.MIMETYPE,
								StructuredName.CONTENT_ITEM_TYPE)
						.withValue(StructuredName.FAMILY_NAME,
								nameLast)
						.withValue(StructuredName.GIVEN_NAME, nameFirst)
						.build());

				// Phones marked deleted and empty numbers are skipped. Unlike the first
				// addContact, typeAsNumber is stored as is, with no +1 shift.
				for (PhoneNumber phone : c.phones) {
					if ((phone.number != null)
							&& (!phone.number.equals("")) && !phone.deleted) {

						String mobileNumber = phone.number;
						int mobileType = phone.typeAsNumber;

						if ((mobileNumber != null)
								&& (!mobileNumber.equals(""))) {

							ops.add(ContentProviderOperation
									.newInsert(Data.CONTENT_URI)
									.withValueBackReference(
											Data.RAW_CONTACT_ID, 0)
									.withValue(Data.MIMETYPE,
											Phone.CONTENT_ITEM_TYPE)
									.withValue(Phone.NUMBER, mobileNumber)
									.withValue(Phone.TYPE, mobileType).build());

						}
					}
				}

				for (Email emailTmp : c.emails) {
					if ((emailTmp.email != null)
							&& (!emailTmp.email.equals("")) && !emailTmp.deleted) {
						String email = emailTmp.email;
						int emailType = emailTmp.typeAsNumber;

						if ((email != null) && (!email.equals(""))) {
							ops.add(ContentProviderOperation
									.newInsert(Data.CONTENT_URI)
									.withValueBackReference(
											Data.RAW_CONTACT_ID, 0)
									.withValue(Data.MIMETYPE,
											EMAIL_CONTENT_ITEM_TYPE)
									.withValue(EMAIL_NAME, email)
									.withValue(EMAIL_TYPE, emailType).build());
						}

					}
				}

				if (image != null) {
					ops.add(ContentProviderOperation
							.newInsert(Data.CONTENT_URI)
							.withValueBackReference(Data.RAW_CONTACT_ID, 0)
							.withValue(Data.MIMETYPE,
									Photo.CONTENT_ITEM_TYPE)
							.withValue(Photo.PHOTO, image).build());
				}
				
				// Adds an XMPP data row only for a non-empty JID; null and "" write nothing.
				if((c.xmppJid != null) && (!c.xmppJid.equals("")))
				{
					String xmppJid = c.xmppJid;
					ops.add(ContentProviderOperation
							.newInsert(Data.CONTENT_URI)
							.withValueBackReference(Data.RAW_CONTACT_ID, 0)
							.withValue(Data.MIMETYPE, XMPP_TYPE)
							.withValue(XMPP_DATA, xmppJid).build());
				}

				try {

					ContentProviderResult[] res = AndroidAdapter.getContext()
							.getContentResolver()
							.applyBatch(ContactsContract.AUTHORITY, ops);

					// res[0] is the raw contact insert because it was queued first. Its URI ends
					// in the new raw contact id, for example .../raw_contacts/17 gives 17.
					long rawId = ContentUris.parseId(res[0].uri);
					Log.d(TAG, "addContact rawId: " + rawId);
					long id = getContactIdByRawId(rawId);
					Log.d(TAG, "addContact id: " + id);
					// If the raw contact has no aggregate id yet, the raw id is returned instead.
					// The caller receives a long in either case and cannot tell which kind it is.
					if(id == -1)
						result = rawId;
					else
						result = id;

				} catch (Throwable t) {
					Log.d(TAG, "oops", t);
					result = -1;
				}
			}
		}

		return result;
	}

	/**
	 * Deletes every raw contact whose CONTACT_ID equals id, which removes the whole aggregate. It
	 * returns true whenever the batch does not throw, even when no row matched.
	 */
	@Override
	public boolean deleteContact(long id) {
		boolean result;

		ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
		ops.add(ContentProviderOperation
				.newDelete(ContactsContract.RawContacts.CONTENT_URI)
				.withSelection(
						ContactsContract.RawContacts.CONTACT_ID + " = ?",
						new String[] { String.valueOf(id) })
				.build());

		try {

			AndroidAdapter.getContext().getContentResolver()
					.applyBatch(ContactsContract.AUTHORITY, ops);

			result = true;

		} catch (Throwable t) {
			Log.d(TAG, "oops", t);
			result = false;
		}

		return result;
	}
	
	/**
	 * Looks up the raw contacts row with _ID = rawId and returns its contact_id, or -1 when the
	 * cursor is null or empty. PHONE_CONTACT_ID names the same contact_id column that raw contacts
	 * rows carry.
	 */
	private long getContactIdByRawId(long rawId) {
		ContentResolver resolver = AndroidAdapter.getContext().getContentResolver();

		Cursor cursorContact = resolver.query(RAW_CONTACTS_CONTENT_URI, null,
				RAW_CONTACT_ID + " = '" + rawId + "'", null, null);
		long contactId = -1;

		if (cursorContact != null) {
			if (cursorContact.moveToFirst()) {
				contactId = cursorContact.getInt(cursorContact
						.getColumnIndex(PHONE_CONTACT_ID));

			}

			cursorContact.close();
		}
		return contactId;
	}

	/**
	 * Replaces a contact's phone and email with one number and one address. Both types are shifted
	 * by one as in addContact, so 0 becomes 1. The contact is then passed to the full editContact
	 * with no new photo.
	 */
	@Override
	public synchronized boolean editContact(long cid, String mobileNumber,
			int mobileTypeInt, String email, int emailTypeInt) {

		NativeContact c = new NativeContact();
		c.id = cid;

		List<Email> emails = new ArrayList<Email>();
		Email emailTmp = new Email(emailTypeInt + 1, email);
		emails.add(emailTmp);
		c.emails = emails;

		List<PhoneNumber> numbers = new ArrayList<PhoneNumber>();
		PhoneNumber number = new PhoneNumber(mobileTypeInt + 1, mobileNumber);
		numbers.add(number);
		c.phones = numbers;

		ContentResolver resolver = AndroidAdapter.getContext().getContentResolver();
		// Must run in this order. getRawContactDetails fills rawId, which getDataDetails needs to
		// find the name row. update later refuses a contact whose first and last names are both
		// null, and it writes the name row by that rawId.
		getRawContactDetails(c, resolver);
		getDataDetails(c, resolver);

		return editContact(c, null);
	}

	/**
	 * Applies a contact's phone and email lists to the provider, then rewrites its name and
	 * optionally its photo through update. It returns false for a null contact or when the batch
	 * throws. In those cases update is not reached.
	 */
	@Override
	public synchronized boolean editContact(NativeContact contact,
			byte[] newPhoto) {

		boolean result;

		if(contact == null)
			result = false;
		else {
			
			ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
			
			for(PhoneNumber phone : contact.phones) {
			
				// An entry with _id -1 that is not deleted is new. It is inserted at once through
				// ContentResolver.insert, outside the batch, and is written before the batch is
				// applied.
				if (phone._id == -1 && !phone.deleted) {
					if (phone.number!= null && !phone.number.equals("")) {
						ContentValues valuesPhone = new ContentValues();
						valuesPhone.put(DATA_RAW_CONTACT_ID, contact.rawId);
						valuesPhone.put(PHONE_NUMBER, phone.number);
						valuesPhone.put(PHONE_TYPE, phone.typeAsNumber);
						valuesPhone.put(DATA_MIMETYPE, PHONE_CONTENT_ITEM_TYPE);
						AndroidAdapter.getContext().getContentResolver().insert(
								DATA_CONTENT_URI, valuesPhone);
	
					}
	
				} else {
					
					// An existing entry is edited by deleting its data row and, unless it is
					// marked deleted, inserting a fresh one with the current values, so the row
					// gets a new _id. A deleted entry with _id -1 also lands here. Its delete
					// selects _id = -1 and no insert follows.
					ops.add(ContentProviderOperation
							.newDelete(DATA_CONTENT_URI)
							.withSelection(PHONE__ID + "=? ",
									new String[] { ""+phone._id })
							.build());
					
					if(!phone.deleted) {
						ops.add(ContentProviderOperation
								.newInsert(Data.CONTENT_URI)
								.withValue(Data.RAW_CONTACT_ID, contact.rawId)
								.withValue(Data.MIMETYPE,
										Phone.CONTENT_ITEM_TYPE)
								.withValue(Phone.NUMBER, phone.number)
								.withValue(Phone.TYPE, phone.typeAsNumber).build());							
					}
				}
			} 
			
			// Emails follow the same rules as phones: new entries are inserted at once, existing
			// ones are deleted and re-inserted in the batch, and deleted ones are only deleted.
			for(Email email : contact.emails) {
			
				if (email._id == -1 && !email.deleted) {
					if (email.email != null && !email.email.equals("")) {
						ContentValues valuesEmail = new ContentValues();
						valuesEmail.put(DATA_RAW_CONTACT_ID, contact.rawId);
						valuesEmail.put(EMAIL_NAME, email.email);
						valuesEmail.put(EMAIL_TYPE, email.typeAsNumber);
						valuesEmail.put(DATA_MIMETYPE, EMAIL_CONTENT_ITEM_TYPE);
						AndroidAdapter.getContext().getContentResolver().insert(
								DATA_CONTENT_URI, valuesEmail);
	
					}
	
				} else {
					
					ops.add(ContentProviderOperation
							.newDelete(DATA_CONTENT_URI)
							.withSelection(EMAIL__ID + "=? ",
									new String[] { ""+email._id })
							.build());
					
					if(!email.deleted) {
						ops.add(ContentProviderOperation
								.newInsert(Data.CONTENT_URI)
								.withValue(Data.RAW_CONTACT_ID, contact.rawId)
								.withValue(Data.MIMETYPE,
										EMAIL_CONTENT_ITEM_TYPE)
								.withValue(EMAIL_NAME, email.email)
								.withValue(EMAIL_TYPE, email.typeAsNumber).build());							
					}
				}
			} 
			
			try {
				AndroidAdapter.getContext()
						.getContentResolver()
						.applyBatch(ContactsContract.AUTHORITY, ops);
			
			} catch (Throwable t) {
				Log.d(TAG, "oops", t);
				return false;
			}
			// The names and photo are written only after the phone and email batch succeeds. The
			// result of update is what the caller sees.
			result = update(contact, newPhoto);
		}

		return result;
	}

	/**
	 * Returns a list of at most one element: RAW_CONTACT_ID1 of the first aggregation exception
	 * whose RAW_CONTACT_ID2 equals id. The list is empty when nothing matches or the cursor is
	 * null.
	 */
	private List<Long> getRawIdByContactId(long id) {
		List<Long> raws = new ArrayList<Long>();

		ContentResolver resolver = AndroidAdapter.getContext().getContentResolver();

		Cursor cursor = resolver.query(
				ContactsContract.AggregationExceptions.CONTENT_URI, null,
				ContactsContract.AggregationExceptions.RAW_CONTACT_ID2
						+ " = '" + id + "'", null, null);

		if (cursor != null) {
			if (cursor.moveToFirst()) {
				long tmp = cursor
						.getInt(cursor
								.getColumnIndex(ContactsContract.AggregationExceptions.RAW_CONTACT_ID1));
				Log.d(TAG, "getRawIdByContactId id " + tmp);

				raws.add(tmp);

			}

			cursor.close();
		}

		return raws;
	}

	/**
	 * Rewrites the given and family names on the contact's StructuredName data row, and replaces
	 * its photo when newPhoto is non-null. It returns false when both names are null or when the
	 * batch throws.
	 */
	public boolean update(NativeContact contact, byte[] newPhoto) {
		long id = contact.id;
		long rawId = contact.rawId;
		Log.d(TAG, "contact.rawId " + contact.rawId);
		Log.d(TAG, "contact.id " + contact.id);
		
		String nameFirst = contact.firstName;
		String nameLast = contact.lastName;
		boolean result;

		if ((nameLast == null) && (nameFirst == null)) {
			result = false;
		} else {
			ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
			ContentProviderOperation.Builder builder = ContentProviderOperation
					.newUpdate(DATA_CONTENT_URI);
			// The update selects the row by raw contact id and name mime type. If the raw contact
			// has no name row, nothing changes and the method still returns true.
			builder.withSelection(DATA_RAW_CONTACT_ID + "=? AND "
					+ DATA_MIMETYPE + "=?", new String[] {
					String.valueOf(rawId),
					StructuredName.CONTENT_ITEM_TYPE });
			builder.withValue(StructuredName.FAMILY_NAME, nameLast);
			builder.withValue(StructuredName.GIVEN_NAME, nameFirst);
			ops.add(builder.build());

			// The photo is written immediately through setContactPhoto, before and apart from the
			// name batch, so a failing name update does not undo it.
			if (newPhoto != null) {
				setContactPhoto(AndroidAdapter.getContext().getContentResolver(),
						newPhoto, rawId);
			}

			try {

				AndroidAdapter.getContext().getContentResolver()
						.applyBatch(ContactsContract.AUTHORITY, ops);

				result = true;

			} catch (Throwable t) {
				Log.d(TAG, "oops", t);
				result = false;
			}
		}

		return result;
	}

	/**
	 * Writes photo bytes onto the raw contact's single photo data row. It first looks for an
	 * existing photo row by raw contact id and mime type, then updates that row or inserts a new
	 * one. IS_SUPER_PRIMARY 1 marks the photo as the aggregate's default.
	 */
	public static void setContactPhoto(final ContentResolver contentResolver,
			final byte[] photo, final long id) {
		final ContentValues values = new ContentValues();
		int idIdx = -1;
		int photoRow = -1;

		final String where = ContactsContract.Data.RAW_CONTACT_ID + " = " + id
				+ " AND " + ContactsContract.Data.MIMETYPE + "=='"
				+ ContactsContract.CommonDataKinds.Photo.CONTENT_ITEM_TYPE
				+ "'";

		final Cursor cursor = contentResolver.query(
				ContactsContract.Data.CONTENT_URI, null, where, null, null);
		idIdx = cursor
				.getColumnIndexOrThrow(ContactsContract.CommonDataKinds.Photo._ID);
		if (cursor.moveToFirst()) {
			photoRow = cursor.getInt(idIdx);
		}
		cursor.close();

		values.put(Data.RAW_CONTACT_ID, id);
		values.put(Data.IS_SUPER_PRIMARY, 1);
		values.put(Photo.PHOTO, photo);
		values.put(Data.MIMETYPE, Photo.CONTENT_ITEM_TYPE);

		// For example, an existing photo row with _id 57 gives an update where _id = 57. With no
		// row, photoRow stays -1 and a new row is inserted.
		if (photoRow >= 0) {
			contentResolver.update(Data.CONTENT_URI, values, Data._ID + " = "
					+ photoRow, null);
		} else {
			contentResolver.insert(Data.CONTENT_URI, values);
		}
	}
	
	/**
	 * Replaces the XMPP data rows of contact.rawId with contact.xmppJid. A null or empty JID only
	 * removes the old rows. It returns true when the batch does not throw.
	 */
	@Override
	public boolean setContactAsXMPP(NativeContact contact) {
		boolean result;

		ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();

		String orgWhere = Data.RAW_CONTACT_ID + " = ? AND " + Data.MIMETYPE
				+ " = ?";
		String[] orgWhereParams = new String[] {
				String.valueOf(contact.rawId), XMPP_TYPE };

		// The delete is queued before the insert. Otherwise the batch would remove the row it had
		// just added.
		ops.add(ContentProviderOperation.newDelete(DATA_CONTENT_URI)
				.withSelection(orgWhere, orgWhereParams).build());

		if ((contact.xmppJid != null) && (!contact.xmppJid.equals(""))) {
			String xmppJid = contact.xmppJid;

			ops.add(ContentProviderOperation
					.newInsert(Data.CONTENT_URI)
					.withValue(Data.RAW_CONTACT_ID, contact.rawId)
					.withValue(Data.MIMETYPE, XMPP_TYPE)
					.withValue(XMPP_DATA, xmppJid).build());

		}

		try {

			AndroidAdapter.getContext().getContentResolver()
					.applyBatch(ContactsContract.AUTHORITY, ops);

			result = true;

		} catch (Throwable t) {
			Log.d(TAG, "oops", t);
			result = false;
		}
		return result;
	}
	
	/**
	 * Returns the contacts row with _ID = contactId as a NativeContactSimple, or null when the
	 * cursor is null or empty.
	 */
	@Override
	public synchronized NativeContactSimple getSimpleContact(long contactId) {
		ContentResolver resolver = AndroidAdapter.getContext().getContentResolver();
		Cursor cursor;
		NativeContactSimple c = null;

			cursor = resolver.query(CONTACTS_CONTENT_URI, null,
					CONTACT_ID + " = '" + contactId + "'", null, null);
	

		if (cursor != null) {
			if (cursor.moveToFirst()) {
				c = new NativeContactSimple();
				setContactSimple(cursor, c);
			}
			cursor.close();
		}

		return c;
	}

	/**
	 * Lists contacts that have at least one phone number, sorted by display name. When isFavorite
	 * is set, only starred ones are listed. Contacts without a phone never appear.
	 */
	@Override
	public synchronized List<NativeContactSimple> getSimpleContacts(boolean isFavorite) {
		List<NativeContactSimple> list = new ArrayList<NativeContactSimple>();
		ContentResolver resolver = AndroidAdapter.getContext().getContentResolver();
		Cursor cursor;
	
		// The selection reads "has_phone_number >0", with " AND starred = 1" appended for
		// favorites.
		StringBuilder q = new StringBuilder();
		q.append(HAS_PHONE);
		q.append(" >0");
		if(isFavorite) {
			q.append(" AND ");
			q.append(STARRED);
			q.append(" = ");
			q.append("1");
		}
			
		String order = DISPLAY_NAME;
	
		cursor = resolver.query(CONTACTS_CONTENT_URI, null, q.toString(),null, order);
	
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				NativeContactSimple c;
				do {
					c = new NativeContactSimple();
					setContactSimple(cursor, c);
					list.add(c);
				} while (cursor.moveToNext());
			}
			cursor.close();
		}
		return list;
	}

	/**
	 * Same filter as getSimpleContacts but unsorted, and each row is filled in full, so every
	 * contact costs five further queries.
	 */
	@Override
	public List<NativeContact> getContacts(boolean isFavorite) {
		List<NativeContact> list = new ArrayList<NativeContact>();
		ContentResolver resolver = AndroidAdapter.getContext().getContentResolver();
		
		StringBuilder q = new StringBuilder();
		q.append(HAS_PHONE);
		q.append(" >0");
		if(isFavorite) {
			q.append(" AND ");
			q.append(STARRED);
			q.append(" = ");
			q.append("1");
		}
			
		Cursor cursor = resolver.query(CONTACTS_CONTENT_URI, null, q.toString(), null, null);
	
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				do{
					NativeContact c = new NativeContact();
					setContactSimple(cursor, c);
					// getRawContactDetails must run before getDataDetails and getXMPPDetails
					// because those select by contact.rawId. The phone and email lookups use
					// contact.id.
					getRawContactDetails(c, resolver);							
					getDataDetails(c, resolver);
					getXMPPDetails(c, resolver);
					getPhoneDetails(c,resolver);
					getEmailDetails(c,resolver);
					
					list.add(c);
				} while (cursor.moveToNext());
			}
			cursor.close();
		}
		return list;
	}

	/**
	 * Returns the open cursor for the phone-bearing or starred contacts. The caller owns it and
	 * must close it, and can turn rows into contacts with getContact(Cursor).
	 */
	@Override
	public Cursor getCursorContacts(boolean isFavorite) {
		ContentResolver resolver = AndroidAdapter.getContext().getContentResolver();
		
		StringBuilder q = new StringBuilder();
		q.append(HAS_PHONE);
		q.append(" >0");
		if(isFavorite) {
			q.append(" AND ");
			q.append(STARRED);
			q.append(" = ");
			q.append("1");
		}
			
		Cursor cursor = resolver.query(CONTACTS_CONTENT_URI, null, q.toString(), null, null);
		
		return cursor;
	}

	/**
	 * Builds a full NativeContact from the row the cursor is on now. It neither moves nor closes
	 * the cursor, so the caller positions it first.
	 */
	@Override
	public NativeContact getContact(Cursor cursor) {

		ContentResolver resolver = AndroidAdapter.getContext().getContentResolver();
		
		NativeContact c = new NativeContact();
		setContactSimple(cursor, c);
		getRawContactDetails(c, resolver);							
		getDataDetails(c, resolver);
		getXMPPDetails(c, resolver);
		getPhoneDetails(c,resolver);
		getEmailDetails(c,resolver);
		
		
		return c;
	
	}

	/**
	 * Finds a contact by exact display name. The name passes through cleanSQLValue and is placed
	 * between single quotes in the selection.
	 */
	@Override
	public synchronized NativeContact getContactByDisplayName(String name) {
		String n = cleanSQLValue(name);

		ContentResolver resolver = AndroidAdapter.getContext().getContentResolver();
		Cursor cursor = resolver.query(CONTACTS_CONTENT_URI, null, DISPLAY_NAME
				+ " = '" + n + "'", null, null);

		return getContact(cursor, resolver);
	}
	
	/**
	 * Scans every phone row and compares each number, with '-' removed, to phoneNumber exactly.
	 * For example, a stored "12-34" matches "1234", but "12 34" does not. Each match loads the
	 * contact, so the last match wins. It returns null when none matches.
	 */
	@Override
	public synchronized NativeContact getContactByPhoneNumber(String phoneNumber) {
		ContentResolver resolver = AndroidAdapter.getContext().getContentResolver();
		Cursor cursor = resolver.query(PHONE_CONTENT_URI, null, null,
							null, null);
		NativeContact c = null;
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				do{
					String number = 
						cursor.getString(cursor
								.getColumnIndex(PHONE_NUMBER));
					number = number.replace("-", "");
					if(number.equals(phoneNumber)) {
						long id = cursor.getLong(cursor
								.getColumnIndex(PHONE_CONTACT_ID));
						c = getContactById(id);
					}					
				} while (cursor.moveToNext());
			}
			cursor.close();
		}
		return c;
	}

	/**
	 * Same scan as getContactByPhoneNumber, but it returns the matching row's display name. With
	 * several matches the last one wins, and it returns null when none matches.
	 */
	@Override
	public String getNameByPhoneNumber(String phoneNumber) {
		ContentResolver resolver = AndroidAdapter.getContext().getContentResolver();
		Cursor cursor = resolver.query(PHONE_CONTENT_URI, null, null,
							null, null);
		String name = null;
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				do{
					String number = 
						cursor.getString(cursor
								.getColumnIndex(PHONE_NUMBER));
					number = number.replace("-", "");
					if(number.equals(phoneNumber)) {
						name = cursor.getString(cursor
								.getColumnIndex(PHONE_DISPLAY_NAME));
					}					
				} while (cursor.moveToNext());
			}
			cursor.close();
		}
		return name;
	}

	/**
	 * Selects data rows whose data1 equals jid and loads the contact_id of the first one through
	 * getContactById. It returns null when no row matches.
	 */
	@Override
	public NativeContact getContactByJid(String jid) {
		ContentResolver resolver = AndroidAdapter.getContext().getContentResolver();

		Cursor cursor = resolver.query(DATA_CONTENT_URI, null, XMPP_DATA
				+ " = ?", new String[] { String.valueOf(jid) }, null);

		NativeContact c = null;
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				long id = cursor.getLong(cursor
						.getColumnIndex(PHONE_CONTACT_ID));
				c = getContactById(id);

			}

			cursor.close();
		}
		return c;
	}
	
	/**
	 * Loads the contacts row with _ID = id and fills in its details through getContact(Cursor,
	 * ContentResolver).
	 */
	@Override
	public synchronized NativeContact getContactById(long id) {
		ContentResolver resolver = AndroidAdapter.getContext().getContentResolver();

		Cursor cursor = resolver.query(CONTACTS_CONTENT_URI, null, CONTACT_ID
				+ " = '" + id + "'", null, null);

		return getContact(cursor, resolver);
	}

	/**
	 * Returns null only when the cursor itself is null. Otherwise the contact gets its raw, name,
	 * XMPP, phone and email details in the order that rawId requires.
	 */
	private synchronized NativeContact getContact(Cursor cursor,
			ContentResolver resolver) {
		NativeContact c = getSimpleData(cursor);

		if (c != null) {
			getRawContactDetails(c, resolver);							
			getDataDetails(c, resolver);
			getXMPPDetails(c,resolver);
			getPhoneDetails(c,resolver);
			getEmailDetails(c,resolver);
		}

		return c;
	}

	/**
	 * Reads the first row into a new NativeContact and always closes the cursor. An empty cursor
	 * still yields a non-null contact that setContactSimple never filled.
	 */
	private synchronized NativeContact getSimpleData(Cursor cursor) {
		NativeContact c = null;

		if (cursor != null) {
			c = new NativeContact();
			if (cursor.moveToFirst()) {

				setContactSimple(cursor, c);
			}

			cursor.close();
		}

		return c;
	}

	/**
	 * Copies id, display name, photo id and starred flag from the current row. The cursor must
	 * expose the contacts columns.
	 */
	private void setContactSimple(Cursor cursor, NativeContactSimple c) {
		c.id = cursor.getLong(cursor.getColumnIndex(CONTACT_ID));
		String tmp = cursor.getString(cursor
				.getColumnIndex(DISPLAY_NAME));
		// A null display name becomes a single space, so displayName is never null after this
		// call.
		if (tmp == null)
			tmp = " ";
		c.displayName = tmp;
		
		c.photoId = cursor.getLong(cursor.getColumnIndex(PHOTO_ID));
		c.favorite = intToBoolean(cursor.getInt(cursor.getColumnIndex(STARRED)));

	}

	/**
	 * Takes only the first raw contact of the aggregate. When an aggregate has several, its rawId
	 * and account come from whichever row the provider returns first.
	 */
	private synchronized void getRawContactDetails(NativeContact contact, ContentResolver resolver) {
		long id = contact.id;
		Cursor cc = resolver.query(RAW_CONTACTS_CONTENT_URI, null,
				CONTACT_ID_RAW + " = '" + id+ "'", null, null);
		if (cc != null) {
			if (cc.moveToFirst()) {
				contact.rawId = cc
						.getInt(cc.getColumnIndex(RAW_CONTACT_ID));
				contact.accountName = cc
						.getString(cc.getColumnIndex(ACCOUNT_NAME));
				contact.accountType = cc
						.getString(cc.getColumnIndex(ACCOUNT_TYPE));
				

			}

			cc.close();
		}

	}

	/**
	 * Reads given, middle and family names from the raw contact's StructuredName row. It leaves
	 * them unchanged when there is no such row.
	 */
	private synchronized void getDataDetails(NativeContact contact,
			ContentResolver resolver) {
		int rawId = contact.rawId;
		Cursor cc = resolver.query(DATA_CONTENT_URI, null,
				DATA_MIMETYPE + " = '"
						+ StructuredName.CONTENT_ITEM_TYPE + "'" +
						" AND " + DATA_RAW_CONTACT_ID +	" = '" + rawId+ "'", null, null);
		if (cc != null) {
			// A fresh cursor starts before the first row, so moveToNext here behaves like
			// moveToFirst.
			if (cc.moveToNext()) {
				
				contact.firstName = cc.getString(cc
						.getColumnIndex(GIVEN_NAME));
				contact.middleName = cc
						.getString(cc.getColumnIndex(MIDDLE_NAME));
				contact.lastName = cc
						.getString(cc.getColumnIndex(FAMILY_NAME));
				contact.lastName = cc
						.getString(cc.getColumnIndex(FAMILY_NAME));

			}

			cc.close();
		}

	}
	
	
	
	/**
	 * Reads the JID from the first XMPP row of contact.rawId. It leaves xmppJid unchanged when
	 * there is none.
	 */
	private synchronized void getXMPPDetails(NativeContact contact, ContentResolver resolver) {
		int rawId = contact.rawId;
		Cursor cc = resolver.query(DATA_CONTENT_URI, null,
				DATA_MIMETYPE + " = '" + XMPP_TYPE+ "'" +
					" AND " + DATA_RAW_CONTACT_ID +	" = '" + rawId+ "'", null, null);

		if (cc != null) {
			if (cc.moveToNext()) {
				contact.xmppJid = cc.getString(cc
						.getColumnIndex(XMPP_DATA));

			}
			cc.close();
		}
	}

	/**
	 * Appends every phone row of the aggregate to contact.phones without clearing it first.
	 * Calling it twice on one contact lists each number twice.
	 */
	private synchronized void getPhoneDetails(NativeContact contact, ContentResolver resolver) {
		Cursor cPhone = resolver.query(PHONE_CONTENT_URI, null,
				PHONE_CONTACT_ID + " = ?", new String[] { String
						.valueOf(contact.id) }, null);

		if (cPhone != null) {
			if (cPhone.moveToNext()) {
				do {
					String phoneNumber = cPhone.getString(cPhone
							.getColumnIndex(PHONE_NUMBER));

					int phoneType = cPhone.getInt(cPhone
							.getColumnIndex(PHONE_TYPE));

					long _id = cPhone
					.getLong(cPhone
							.getColumnIndex(PHONE__ID));

					// The data row _id is kept so that editContact can later delete this exact
					// row.
					contact.phones.add(new PhoneNumber(_id,phoneType, phoneNumber));

				} while (cPhone.moveToNext());
			}

			cPhone.close();
		}

	}

	/**
	 * Appends every email row of the aggregate, with its _id, type and address, to contact.emails.
	 * Like getPhoneDetails, it does not clear the list first.
	 */
	private synchronized void getEmailDetails(NativeContact contact, ContentResolver resolver) {
		Cursor cEmail = resolver.query(EMAIL_CONTENT_URI, null,
				EMAIL_CONTACT_ID + " = ?", new String[] { String
						.valueOf(contact.id) }, null);
		if (cEmail != null) {
			if (cEmail.moveToNext()) {
				do {

					long _id = cEmail.getLong(cEmail
							.getColumnIndex(EMAIL__ID));
					
					String email = cEmail.getString(cEmail
							.getColumnIndex(EMAIL_NAME));

					int emailType = cEmail.getInt(cEmail
							.getColumnIndex(EMAIL_TYPE));				

					contact.emails.add(new Email(_id, emailType, email));

				} while (cEmail.moveToNext());
			}

			cEmail.close();
		}

	}

	/**
	 * Treats photoId as a data row _ID, as read from a contacts row's photo_id. It returns that
	 * row's photo blob, or null when there is no row or cursor.
	 */
	@Override
	public byte[] getPhotobyId(long photoId) {
		ContentResolver resolver =AndroidAdapter.getContext().getContentResolver();

		Cursor cc = resolver.query(DATA_CONTENT_URI, null, DATA_PHOTO_ID
				+ " = '" + photoId + "'", null, null);
		byte[] photo = null;
		if (cc != null) {
			if (cc.moveToFirst()) {
				photo = cc.getBlob(cc
						.getColumnIndex(PHOTO));

			}

			cc.close();
		}

		return photo;
	}

	
	/**
	 * Sets or clears the starred flag on the aggregate. For id 42 the update goes to the contacts
	 * URI with /42 appended, so no selection is needed.
	 */
	@Override
	public void setFavoriteEnabled(long id, boolean enable) {
		ContentResolver resolver = AndroidAdapter.getContext().getContentResolver();
        ContentValues values = new ContentValues(1);
        values.put(ContactsContract.Contacts.STARRED, (enable) ? 1 : 0);

        final Uri selectedUri = ContentUris.withAppendedId(CONTACTS_CONTENT_URI, id);

        resolver.update(selectedUri, values, null, null);

	}

	/**
	 * Returns only the address strings of the aggregate's email rows, in cursor order. It returns
	 * an empty list when none is found or the cursor is null.
	 */
	@Override
	public List<String> getEmailsById(long id) {
		List<String> list = new ArrayList<String>();
		
		ContentResolver resolver = AndroidAdapter.getContext().getContentResolver();
		Cursor cEmail = resolver.query(EMAIL_CONTENT_URI, null,
				EMAIL_CONTACT_ID + " = ?",
				new String[] { String.valueOf(id) }, null);

		if (cEmail != null) {
			if (cEmail.moveToNext()) {
				do {

					cEmail.getLong(cEmail.getColumnIndex(EMAIL__ID));
					String email = cEmail.getString(cEmail
							.getColumnIndex(EMAIL_NAME));
					cEmail.getInt(cEmail.getColumnIndex(EMAIL_TYPE));

					list.add(email);

				} while (cEmail.moveToNext());
			}

			cEmail.close();
		}

		return list;
	}

	
}
