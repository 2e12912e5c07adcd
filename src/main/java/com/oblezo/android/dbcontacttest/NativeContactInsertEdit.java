/*
 * Writes contacts into the Android contacts provider through the ContentResolver of
 * AndroidAdapter's context. addContact builds one batch that inserts a raw contact and then its
 * data rows (name, organization, addresses, phones, emails, photo), each linked to it by back
 * reference, and returns the contact id. editContact routes each phone, email and address by its
 * _id and edited/deleted flags, applies the queued deletes and re-inserts as a batch, and only
 * then calls update for the name, organization and photo. The organization and photo rows are
 * written by query-then-update-or-insert helpers that run outside any batch.
 */
package com.oblezo.android.dbcontacttest;

import android.content.ContentProviderOperation;
import android.content.ContentProviderOperation.Builder;
import android.content.ContentProviderResult;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.util.Log;

import com.oblezo.android.infra.AndroidAdapter;

import java.util.ArrayList;

/**
 * Has only static members; the constants alias ContactsContract column and URI names so that the
 * operations below share one set of names.
 */
public class NativeContactInsertEdit {

	private static final String TAG = "NativeContactInsertEdit";
	
	/**
	 * Contacts constants must have.
	 */

	private static final String CONTACT_ID = 			ContactsContract.Contacts._ID;
	private static final String HAS_PHONE = 			ContactsContract.Contacts.HAS_PHONE_NUMBER;
	private static final String DATA_CONTACT_ID = 		ContactsContract.Data.CONTACT_ID;
	private static final String IN_VISIBLE_GROUP =		ContactsContract.Contacts.IN_VISIBLE_GROUP;
	private static final String DISPLAY_NAME = 			ContactsContract.Contacts.DISPLAY_NAME;

	private static final Uri CONTACTS_CONTENT_URI = 	ContactsContract.Contacts.CONTENT_URI;

	/**
	 * Raw Contacts Constants
	 */

	private static final String ACCOUNT_TYPE =			ContactsContract.RawContacts.ACCOUNT_TYPE;
	private static final String ACCOUNT_NAME =			ContactsContract.RawContacts.ACCOUNT_NAME;

	private static final String RAW_CONTACT_ID = 		ContactsContract.RawContacts._ID;
	private static final String STARRED =				ContactsContract.RawContacts.STARRED;
	private static final String PHOTO_ID =				ContactsContract.Contacts.PHOTO_ID;
	private final static String ADDRESS_RAW_CONTACT_ID= ContactsContract.CommonDataKinds.StructuredPostal.RAW_CONTACT_ID;

	private static final String CONTACT_ID_RAW = 		ContactsContract.RawContacts.CONTACT_ID;

	private static final Uri RAW_CONTACTS_CONTENT_URI = ContactsContract.RawContacts.CONTENT_URI;

	/**
	 * Raw Data Constants
	 */

	private static final String DATA_RAW_CONTACT_ID =   ContactsContract.Data.RAW_CONTACT_ID;
	private static final String DATA_PHOTO_ID =         ContactsContract.Data._ID;
	/**
	 * DATA15 is the generic data column in which a photo data row keeps its image bytes.
	 */
	private static final String PHOTO =                 ContactsContract.Data.DATA15;
	private static final String DATA_MIMETYPE =         ContactsContract.Data.MIMETYPE;

	private static final Uri DATA_CONTENT_URI =         ContactsContract.Data.CONTENT_URI;


	/**
	 * Phones Constants
	 */

	private static final String PHONE__ID =                 ContactsContract.CommonDataKinds.Phone._ID;
	private static final String PHONE_NUMBER =              ContactsContract.CommonDataKinds.Phone.NUMBER;
	private static final String PHONE_RAW_CONTACT_ID =      ContactsContract.CommonDataKinds.Phone.RAW_CONTACT_ID;
	private static final String PHONE_CONTACT_ID =          ContactsContract.CommonDataKinds.Phone.CONTACT_ID;
	private static final String PHONE_TYPE =                ContactsContract.CommonDataKinds.Phone.TYPE;
	private static final String PHONE_DISPLAY_NAME =        ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME;
	private static final String PHONE_IS_PRIMARY =          ContactsContract.CommonDataKinds.Phone.IS_PRIMARY;

	private static final Uri PHONE_CONTENT_URI =            ContactsContract.CommonDataKinds.Phone.CONTENT_URI;

	/**
	 * Email Constants
	 */

	private static final String EMAIL_CONTACT_ID =          ContactsContract.CommonDataKinds.Email.CONTACT_ID;
	private static final String EMAIL_RAW_CONTACT_ID =      ContactsContract.CommonDataKinds.Email.RAW_CONTACT_ID;
	private static final String EMAIL__ID =                 ContactsContract.CommonDataKinds.Email._ID;
	private static final String EMAIL_NAME =                ContactsContract.CommonDataKinds.Email.ADDRESS;
	private static final String EMAIL_TYPE =                ContactsContract.CommonDataKinds.Email.TYPE;

	private static final Uri EMAIL_CONTENT_URI =            ContactsContract.CommonDataKinds.Email.CONTENT_URI;

	/**
	 * Address Constants
	 */

	private static final String ADDRESS__ID =               ContactsContract.CommonDataKinds.StructuredPostal._ID;


	private static final String ADDRESS_FULL =              ContactsContract.CommonDataKinds.StructuredPostal.FORMATTED_ADDRESS;
	private static final String ADDRESS_TYPE =              ContactsContract.CommonDataKinds.StructuredPostal.TYPE;
	private static final String FAMILY_NAME =				ContactsContract.CommonDataKinds.StructuredName.FAMILY_NAME;
	private static final String GIVEN_NAME =				ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME;
	private static final String MIDDLE_NAME =				ContactsContract.CommonDataKinds.StructuredName.MIDDLE_NAME;

	private static final String PHOTO_CONTENT_ITEM_TYPE =		ContactsContract.CommonDataKinds.Photo.CONTENT_ITEM_TYPE;
	private static final String STRUCTURED_NAME_CONTENT_ITEM_TYPE = ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE;
	private static final String PHONE_CONTENT_ITEM_TYPE = 		ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE;
	private static final String CONTACT_CONTENT_ITEM_TYPE = 	ContactsContract.Contacts.CONTENT_ITEM_TYPE;
	private static final String ADDRESS_NAME_CONTENT_ITEM_TYPE = ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE;
	private static final String EMAIL_CONTENT_ITEM_TYPE = 		ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE;
	private static final String CONTACT_CONTENT_TYPE = 			ContactsContract.Contacts.CONTENT_TYPE;


	/**
	 * Returns -1 when contact is null, has neither a given nor a family name, or any step of the
	 * batch throws; otherwise it returns the aggregate contact id, or the new raw contact id when
	 * that lookup finds nothing. account_name and account_type are stored on the raw contact row
	 * exactly as passed.
	 */
	public static long addContact(NativeContactObject contact, byte[] newPhoto, String account_name, String account_type) 
	{
		if(null == contact)
			return - 1;

		String name_given = contact.getNameGiven();
		String name_family = contact.getNameFamily();

		/*
		 * A contact is only added when it has a given or a family name.
		 */
		if(null == name_family && null == name_given)
			return - 1;

		// The raw contact insert must stay operation 0, because every data row takes its raw
		// contact id through withValueBackReference(DATA_RAW_CONTACT_ID, 0) from the result at
		// index 0, and res[0] is read after the batch.
		ArrayList<ContentProviderOperation> inserts = new ArrayList<ContentProviderOperation>( );

		inserts.add(ContentProviderOperation
				.newInsert(RAW_CONTACTS_CONTENT_URI)
				.withValue(ACCOUNT_TYPE, account_type)
				.withValue(ACCOUNT_NAME, account_name)
				.build());

		// Either name part may be null here, and it is written as null.
		inserts.add(ContentProviderOperation
				.newInsert(DATA_CONTENT_URI)
				.withValueBackReference(DATA_RAW_CONTACT_ID, 0)
				.withValue(DATA_MIMETYPE, STRUCTURED_NAME_CONTENT_ITEM_TYPE)
				.withValue(
						StructuredName.FAMILY_NAME,
						name_family)
						.withValue(
								StructuredName.GIVEN_NAME,
								name_given)
						.build());

		// The organization row is added only when both company and title are non-empty; equals is
		// called on both getters, so they must not return null at this point.
		if (!contact.getCompany().equals("") && !contact.getCompanytitle().equals("")) {
			inserts.add(ContentProviderOperation
					.newInsert(ContactsContract.Data.CONTENT_URI)
					.withValueBackReference(DATA_RAW_CONTACT_ID, 0)
					.withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Organization.CONTENT_ITEM_TYPE)
					.withValue( ContactsContract.CommonDataKinds.Organization.COMPANY, contact.getCompany())
					.withValue( ContactsContract.CommonDataKinds.Organization.TYPE,  ContactsContract.CommonDataKinds.Organization.TYPE_WORK)
					.withValue( ContactsContract.CommonDataKinds.Organization.TITLE, contact.getCompanytitle() )
					.withValue( ContactsContract.Data.DATA2, ContactsContract.CommonDataKinds.Organization.TYPE_WORK)
					.build());
		}

        // Addresses that are null, empty or flagged deleted are skipped; each remaining address
        // becomes its own data row carrying its formatted text and type.
        for (NativeAddress addressTmp : contact.getAddresses()) {
            if (addressTmp.getFullAddress() == null || addressTmp.getFullAddress().equals("") || addressTmp.deleted)
                continue;
            String fullAddress = addressTmp.getFullAddress();
            int addressType = addressTmp.getAddressType();
            if (null != fullAddress && !fullAddress.equals("")) {
           		inserts.add(ContentProviderOperation
        				.newInsert(DATA_CONTENT_URI)
        				.withValueBackReference(DATA_RAW_CONTACT_ID, 0)
        				.withValue(DATA_MIMETYPE, ADDRESS_NAME_CONTENT_ITEM_TYPE)
        				.withValue(ADDRESS_FULL, fullAddress)
        				.withValue(ADDRESS_TYPE,
        						addressType)
        						.build());
            }
        }
        
		// Phones follow the same rule as addresses: null, empty or deleted numbers get no row, and
		// each kept number gets one row with its type.
		for (NativePhoneNumber contactTmp : contact.getPhones()){
			if(contactTmp.getNumber() == null || contactTmp.getNumber().equals("") || contactTmp.deleted) continue;
			String mobileNumber = contactTmp.getNumber();
			int mobileType = contactTmp.getPhoneType();
			if (null != mobileNumber && !mobileNumber.equals("")) {
				inserts.add(ContentProviderOperation
						.newInsert(DATA_CONTENT_URI)
						.withValueBackReference(DATA_RAW_CONTACT_ID, 0)
						.withValue(DATA_MIMETYPE, PHONE_CONTENT_ITEM_TYPE)
						.withValue(
								Phone.NUMBER,
								mobileNumber)
								.withValue(
										Phone.TYPE,
										mobileType)
										.build());
			}
		}

		// Emails use the same skip rule and likewise produce one data row each.
		for (NativeEmail contactTmp : contact.getEmails()){
			if(contactTmp.getEmail() == null || contactTmp.getEmail().equals("") || contactTmp.deleted) continue;

			String email = contactTmp.getEmail();
			int emailType = contactTmp.getEmailType();
			if (null != email && !email.equals("")) {
				inserts.add(ContentProviderOperation
						.newInsert(DATA_CONTENT_URI)
						.withValueBackReference(
								DATA_RAW_CONTACT_ID, 0)
								.withValue(DATA_MIMETYPE, EMAIL_CONTENT_ITEM_TYPE)
								.withValue(Email.ADDRESS,
										email)
										.withValue(
												Email.TYPE,
												emailType)
												.build());
			}
		}

		// A photo row is added only when photo bytes are given; a null array leaves the new
		// contact without a photo.
		if(newPhoto != null){
			/*
			 * Photo
			 */

			inserts.add(ContentProviderOperation
					.newInsert(DATA_CONTENT_URI)
					.withValueBackReference(DATA_RAW_CONTACT_ID, 0)
					.withValue(DATA_MIMETYPE, PHOTO_CONTENT_ITEM_TYPE)
					.withValue(PHOTO, newPhoto)
					.build());
		}	 

		try {
			ContentResolver cr = AndroidAdapter.getContext().getContentResolver();
			// applyBatch runs the operations in list order, which is what lets the back references
			// at index 0 resolve.
			ContentProviderResult[] res = cr.applyBatch(
					ContactsContract.AUTHORITY, inserts);

			// res[0].uri points at the new raw contact; parseId takes its last path segment, so a
			// uri ending in /raw_contacts/42 yields 42.
			long rawId = ContentUris.parseId(res[0].uri);

			Log.d(TAG, "addContact rawId: " + rawId);
			// The provider links the new raw contact to an aggregate contact, and this reads that
			// contact's id back from the raw_contacts table.
			long id = getContactIdByRawId(rawId);
			Log.d(TAG, "addContact id: " + id);
			// For example, with rawId 42 and a lookup result of -1, the caller receives 42; with a
			// lookup result of 17 it receives 17.
			return id == -1 ? rawId : id;
		} catch (Throwable oops) {
			Log.d(TAG, "oops", oops);
		}

		return -1;
	}

	/**
	 * Synchronized on the class, so two editContact calls never overlap. A child row whose _id is
	 * -1 is new and is inserted at once under contact's raw id; an existing row that is edited is
	 * deleted and then re-inserted, while a deleted one is only deleted. Returns false for a null
	 * contact or a failed batch, and otherwise returns the result of update.
	 */
	public synchronized static boolean editContact(NativeContactObject contact, byte[] newPhoto)
	{
		if(null == contact)
			return false;

		ArrayList<ContentProviderOperation> updates = new ArrayList<ContentProviderOperation>( );

		/*
		 * Phones
		 */

		for (NativePhoneNumber contactTmp : contact.getPhones()){
		    // New rows are inserted directly rather than through the batch, so they are stored
		    // even if the later batch fails; new rows that are empty or already flagged deleted
		    // are skipped.
		    if(contactTmp._id == -1){
				if(contactTmp.getNumber() == null || contactTmp.getNumber().equals("") || contactTmp.deleted) continue;
				
				ContentValues values = new ContentValues();
				values.put(DATA_RAW_CONTACT_ID, contact.getRawId());
				values.put(Phone.NUMBER, contactTmp.getNumber());
				values.put(Phone.TYPE, contactTmp.getPhoneType());
				values.put(DATA_MIMETYPE, PHONE_CONTENT_ITEM_TYPE);

			    AndroidAdapter.getContext().getContentResolver().insert(DATA_CONTENT_URI, values);
				continue;
			}
		    // An edit is carried out as delete plus insert, so the re-inserted row gets a new _id;
		    // the selection matches the data row's _id taken from the phone object.
		    if(contactTmp.edited || contactTmp.deleted){
				updates.add(ContentProviderOperation
						.newDelete(DATA_CONTENT_URI)
						.withSelection(PHONE__ID + "=? ", new String[]{""+contactTmp._id})
						.build());
			}
		    // The re-insert has no back reference and names the raw contact id explicitly,
		    // narrowed to int.
		    if(contactTmp.edited)
				updates.add(ContentProviderOperation
						.newInsert(DATA_CONTENT_URI)
						.withValue(DATA_RAW_CONTACT_ID,
								(int) contact.getRawId())
								.withValue(DATA_MIMETYPE, PHONE_CONTENT_ITEM_TYPE)
								.withValue(
										Phone.NUMBER,
										contactTmp.getNumber())
										.withValue(
												Phone.TYPE,
												contactTmp.getPhoneType())
												.build());
		}


		// Emails follow the same three paths as phones: immediate insert when new, queued delete
		// when edited or deleted, queued re-insert when edited.
		for (NativeEmail contactTmp : contact.getEmails()){
		    if(contactTmp._id == -1){
				if(contactTmp.getEmail() == null || contactTmp.getEmail().equals("") || contactTmp.deleted) continue;

				ContentValues values = new ContentValues();
				values.put(DATA_RAW_CONTACT_ID, contact.getRawId());
				values.put(Email.ADDRESS, contactTmp.getEmail());
				values.put(Email.TYPE, contactTmp.getEmailType());
				values.put(DATA_MIMETYPE, EMAIL_CONTENT_ITEM_TYPE);
				
			    AndroidAdapter.getContext().getContentResolver().insert(DATA_CONTENT_URI, values);
				continue;
			}
		    if(contactTmp.edited || contactTmp.deleted){
				updates.add(ContentProviderOperation
						.newDelete(DATA_CONTENT_URI)
						.withSelection(EMAIL__ID + "=? ", new String[]{""+contactTmp._id})
						.build());
			}
			if(contactTmp.edited)
				updates.add(ContentProviderOperation
						.newInsert(DATA_CONTENT_URI)
						.withValue(DATA_RAW_CONTACT_ID,
								(int) contact.getRawId())
								.withValue(DATA_MIMETYPE, EMAIL_CONTENT_ITEM_TYPE)
								.withValue(Email.ADDRESS,
										contactTmp.getEmail())
										.withValue(
												Email.TYPE,
												contactTmp.getEmailType())
												.build());
		}
		
		// Addresses use the same pattern, matching existing rows by the structured postal _id.
		for (NativeAddress contactTmp : contact.getAddresses()){
		    if(contactTmp._id == -1){
				if(contactTmp.getFullAddress() == null || contactTmp.getFullAddress().equals("") || contactTmp.deleted) continue;

				ContentValues values = new ContentValues();
				values.put(DATA_RAW_CONTACT_ID, contact.getRawId());
				values.put(ADDRESS_FULL, contactTmp.getFullAddress());
				values.put(ADDRESS_TYPE, contactTmp.getAddressType());
				values.put(DATA_MIMETYPE, ADDRESS_NAME_CONTENT_ITEM_TYPE);
				
			    AndroidAdapter.getContext().getContentResolver().insert(DATA_CONTENT_URI, values);
				continue;
			}
		    if(contactTmp.edited || contactTmp.deleted){
				updates.add(ContentProviderOperation
						.newDelete(DATA_CONTENT_URI)
						.withSelection(ADDRESS__ID + "=? ", new String[]{""+contactTmp._id})
						.build());
			}
		    if(contactTmp.edited)
				updates.add(ContentProviderOperation
						.newInsert(DATA_CONTENT_URI)
						.withValue(DATA_RAW_CONTACT_ID,
								(int) contact.getRawId())
								.withValue(DATA_MIMETYPE, ADDRESS_NAME_CONTENT_ITEM_TYPE)
								.withValue(ADDRESS_FULL,
										contactTmp.getFullAddress())
										.withValue(
												ADDRESS_TYPE,
												contactTmp.getAddressType())
												.build());
		}

		try {

			ContentResolver cr = AndroidAdapter.getContext().getContentResolver();
			// The batch holds only the queued deletes and re-inserts; new rows were already
			// written above.
			cr.applyBatch(ContactsContract.AUTHORITY, updates);


		} catch (Throwable oops) {
			Log.d(TAG, "oops", oops);
			return false;
		}

		// Name, organization and photo are written only after the batch succeeds.
		return update(contact, newPhoto);

	}
	
	/**
	 * Depends on the raw id being set on contact, because the name, organization and photo rows
	 * are all found by it. Returns false when neither name part is set or when the name batch
	 * fails.
	 */
	private static boolean update(NativeContactObject contact, byte[] newPhoto) 
	{
		long id = contact.getContactId();
		long rawId = contact.getRawId();
		
		Log.d(TAG, "contact.rawId " + rawId);
		Log.d(TAG, "contact.id " + id);
		
		String name_given = contact.getNameGiven();
		String name_family = contact.getNameFamily();

		/*
		 * A contact is only updated when it has a given or a family name.
		 */
		if(null == name_family && null == name_given)
			return false;

		ArrayList<ContentProviderOperation> updates = new ArrayList<ContentProviderOperation>( );

		/*
		 * Add name
		 */

		Log.d(TAG, "name Edited " + contact.nameEdited);
		// The name row is rewritten only when the contact is flagged nameEdited; otherwise updates
		// stays empty.
		if(true == contact.nameEdited)
		{
			
			Builder builder;
			
			{
				builder = ContentProviderOperation.newUpdate(DATA_CONTENT_URI);			
				// Matches the name row by raw contact id, so only this raw contact's name row
				// is updated.
				String selection = DATA_RAW_CONTACT_ID + "=? AND " + DATA_MIMETYPE + "=?";
				String[] selection_args = new String[] {String.valueOf(rawId), ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE};
				builder.withSelection(selection, selection_args);
			}


			// Mimetype and raw id are written back with the same values that the selection
			// matched, so the row keeps its identity.
			builder.withValue(DATA_MIMETYPE, ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE);
			builder.withValue(DATA_RAW_CONTACT_ID, rawId);
			builder.withValue(StructuredName.FAMILY_NAME, name_family);
			builder.withValue(StructuredName.GIVEN_NAME, name_given);

			// Prefix, middle name and suffix are set to empty strings, so after an edit the stored
			// name holds only the given and family parts.
			builder.withValue(StructuredName.PREFIX, "");
			builder.withValue(StructuredName.MIDDLE_NAME, "");
			builder.withValue(StructuredName.SUFFIX, "");

			updates.add(builder.build());
		}

		// The organization is written on every update, through the resolver directly, whether or
		// not the name changed and before the name batch runs.
		setContactOrganization(AndroidAdapter.getContext().getContentResolver(), 
				               rawId, contact);

		/*
		 * Photo
		 */
		if(null != newPhoto)
		{
			// A null photo leaves the stored photo untouched; otherwise the raw contact's photo
			// row is updated or created.
			Log.d(TAG, "set Contact Photo");
			setContactPhoto(AndroidAdapter.getContext().getContentResolver(), 
							newPhoto, rawId); 
		}

		try {
			ContentResolver cr = AndroidAdapter.getContext().getContentResolver();
			// When nameEdited is false the list is empty and this batch changes nothing.
			cr.applyBatch(ContactsContract.AUTHORITY, updates);
		} catch(Throwable oops) {
			Log.d(TAG, "oops", oops);
			return false;
		}

		return true;
	}
	
	/**
	 * personId is a raw contact id. The first existing organization row for it is updated in
	 * place; when none exists a new row is inserted. The values are the same in both cases, and
	 * the row is marked super-primary.
	 */
	private static void setContactOrganization( ContentResolver resolver, long personId, NativeContactObject contact )
	{

		ContentValues map = new ContentValues();

		int assocOrg_id = -1;

		{
			// The raw id and mimetype are placed directly in the selection string; SQLite treats
			// == the same as =.
			String selection = DATA_RAW_CONTACT_ID + " = " + personId + 
					" AND " +
					DATA_MIMETYPE + "==\'" + ContactsContract.CommonDataKinds.Organization.CONTENT_ITEM_TYPE + "\'";
			Cursor mCursor = resolver.query(ContactsContract.Data.CONTENT_URI, null, selection, null, null);

			int _id = mCursor.getColumnIndexOrThrow(ContactsContract.Data._ID);

			// Only the first matching row is used; with no match, assocOrg_id stays -1 and the
			// insert branch runs.
			if(mCursor.moveToFirst())
			{
				assocOrg_id = mCursor.getInt(_id);
			}
			mCursor.close();

			map.put(ContactsContract.Data.RAW_CONTACT_ID, personId);
			map.put(ContactsContract.CommonDataKinds.Organization.IS_SUPER_PRIMARY,  1);
			map.put(ContactsContract.CommonDataKinds.Organization.COMPANY, contact.getCompany());
			map.put(ContactsContract.CommonDataKinds.Organization.TITLE, contact.getCompanytitle());
			map.put(ContactsContract.CommonDataKinds.Organization.MIMETYPE, ContactsContract.CommonDataKinds.Organization.CONTENT_ITEM_TYPE);

		}

		// The -1 starting value marks that no organization row was found.
		if(assocOrg_id >= 0)
		{
			resolver.update(ContactsContract.Data.CONTENT_URI, map, "_id = " + assocOrg_id, null);
		}
		else
		{
			resolver.insert(ContactsContract.Data.CONTENT_URI, map);
		}
	}	
	/**
	 * Set or Update the photo for the raw contact id
	 * 
	 * @param resolver  The Content Resolver to use.
	 * @param thumb     Photo bytes.
	 * @param personId	The raw contact id
	 */
	private static void setContactPhoto( ContentResolver resolver, byte[] thumb, long personId )
	{
		// Uses the same query-then-update-or-insert steps as setContactOrganization but keyed on
		// the photo mimetype, so repeated calls overwrite the first photo row instead of adding
		// new ones.
		ContentValues map = new ContentValues();

		int assocThumb_Id = -1;

		{
			String selection = DATA_RAW_CONTACT_ID + " = " + personId + 
					" AND " +
					DATA_MIMETYPE + "==\'" + ContactsContract.CommonDataKinds.Photo.CONTENT_ITEM_TYPE + "\'";
			Cursor mCursor = resolver.query(ContactsContract.Data.CONTENT_URI, null, selection, null, null);

			int _id = mCursor.getColumnIndexOrThrow(ContactsContract.Data._ID);

			if(mCursor.moveToFirst())
			{
				assocThumb_Id = mCursor.getInt(_id);
			}
			mCursor.close();

			map.put(ContactsContract.Data.RAW_CONTACT_ID, personId);
			// IS_SUPER_PRIMARY set to 1 marks this row as the default photo across the aggregate
			// contact.
			map.put(ContactsContract.CommonDataKinds.Photo.IS_SUPER_PRIMARY,  1);
			map.put(ContactsContract.CommonDataKinds.Photo.PHOTO, thumb);
			map.put(ContactsContract.CommonDataKinds.Photo.MIMETYPE, ContactsContract.CommonDataKinds.Photo.CONTENT_ITEM_TYPE);



		}

		if(assocThumb_Id >= 0)
		{
			resolver.update(ContactsContract.Data.CONTENT_URI, map, "_id = " + assocThumb_Id, null);
		}
		else
		{
			resolver.insert(ContactsContract.Data.CONTENT_URI, map);
		}
	}
	
	/**
	 * Reads CONTACT_ID from the raw_contacts row whose _id equals rawId. Returns -1 when the
	 * cursor is null or has no rows; the value is read with getInt and then widened to long.
	 */
	private static long getContactIdByRawId(long rawId) {
		ContentResolver cr = AndroidAdapter.getContext().getContentResolver();
		long contactId = -1;
		Cursor cursor = cr.query(RAW_CONTACTS_CONTENT_URI, null, RAW_CONTACT_ID
				+ " = '" + rawId + "'", null, null);
		int contractIdColumn = -1;
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				contractIdColumn = cursor.getColumnIndex(CONTACT_ID_RAW);
				contactId = cursor.getInt(contractIdColumn);
			}
			cursor.close();
		}
		return contactId;
	}	
}
