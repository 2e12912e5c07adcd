/*
 * Reads and writes contacts through the legacy android.provider.Contacts provider, using the
 * people, phones, photos and contact_methods tables and the ContentResolver from
 * AndroidAdapter.getContext(). The set* overrides return this class's constants, which gives
 * NativeContactAdapter the column names and URIs for this provider. On the read path, a people
 * cursor becomes a NativeContact in getSimpleData, which reads the id, name and photo row id.
 * getPhoneDetails and getEmailDetails then fill its lists by querying on that person id. On the
 * write path, addContact inserts a people row and then attaches a phone and a photo under the
 * returned row URI, editContact adds a phone row, and setFavoriteEnabled updates the starred
 * column.
 */
package com.oblezo.android.infra.nativecontacts;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.provider.Contacts;
import android.util.Log;

import com.oblezo.android.infra.AndroidAdapter;

import java.util.ArrayList;
import java.util.List;

public class NativeContactOldVersion extends NativeContactAdapter{
	
	private static final String TAG = "NativeContactOldVersion";
    // Accessor for the URI to the main contacts table
    private static final Uri CONTACTS_CONTENT_URI = Uri.parse("content://contacts/people");
    
    // For photos, we need to note the data field and content type
    private static final Uri PHOTO_CONTENT_URI    = Uri.parse("content://contacts/photos");

    // For phones, we need to note the id and the number
    private static final Uri PHONE_CONTENT_URI    = Uri.parse("content://contacts/phones");
    
    // For emails, we need to note the id and the email
    private static final Uri EMAIL_CONTENT_URI    = Uri.parse("content://contacts/contact_methods");
    
    // Raw contacts are not available in the old contacts API
    private static final Uri RAW_CONTACTS_CONTENT_URI = null;

    // Data table is not available in the old contacts API
    private static final Uri DATA_CONTENT_URI = null;
    
    //Fields of contacts
    private static final String ACCOUNT_TYPE = "";
    private static final String ACCOUNT_NAME = "";
    /**
     * Primary key of a people row, read as NativeContact.id and appended to the people URI in
     * getContactById and setFavoriteEnabled.
     */
    private static final String CONTACT_ID = "_id";
    private static final String CONTACT_ID_RAW = "";
    private static final String DISPLAY_NAME = "name";
    private static final String STARRED = "starred"; 
    private static final String RAW_CONTACT_ID = "";
    private static final String IN_VISIBLE_GROUP = "";
    private static final String HAS_PHONE = "";

    //Fields of names
    private static final String GIVEN_NAME = "";
    private static final String FAMILY_NAME = "";
    private static final String MIDDLE_NAME = "";
    /**
     * The same "name" column string is reused below as SIM_NAME, so changing it changes both.
     */
    private static final String PHONE_DISPLAY_NAME = "name";
    
    //Fields of emails
    private static final String EMAIL_NAME = "data";
    private static final String EMAIL_TYPE = "type";
    /**
     * Column in contact_methods that holds the owning people _id; getEmailDetails filters on it
     * together with the method kind.
     */
    private static final String EMAIL_CONTACT_ID = "person";
    private static final String EMAIL_RAW_CONTACT_ID = "";
    
    //Fields of photos
	private static final String PHOTO_ID ="_id";
	/**
	 * Blob column holding the image bytes, read by getPhotobyId. PHOTO_ID is used twice: as the id
	 * column read in getPhotoId and as the key matched in getPhotobyId.
	 */
	private static final String PHOTO ="data";
	
	//Fields of phones
	private static final String PHONE_NUMBER = "number";
	private static final String PHONE_TYPE = "type";
    private static final String PHONE_IS_PRIMARY = "isprimary";
    
    private static final String PHONE_RAW_CONTACT_ID = "";
    /**
     * Column in phones that holds the owning people _id, bound as the only selection argument in
     * getPhoneDetails.
     */
    private static final String PHONE_CONTACT_ID = "person";

	//Content Mime Types
	private static final String CONTACT_CONTENT_TYPE = "vnd.android.cursor.dir/person";
	private static final String CONTACT_CONTENT_ITEM_TYPE = "vnd.android.cursor.item/person";
	private static final String PHOTO_CONTENT_ITEM_TYPE = "";
	private static final String PHONE_CONTENT_ITEM_TYPE = "";
	private static final String EMAIL_CONTENT_ITEM_TYPE = "";
	private static final String STRUCTURED_NAME_CONTENT_ITEM_TYPE = "";
	
	//Fields from Data of phones
    private static final String DATA_RAW_CONTACT_ID = "";
	private static final String DATA_MIMETYPE = "";
	
	//For sim card
	private static final String SIM_URI = "content://icc/adn";
	private static final String SIM_TAG = "tag";
	/**
	 * Shares its value with PHONE_DISPLAY_NAME instead of holding its own literal.
	 */
	private static final String SIM_NAME = PHONE_DISPLAY_NAME;
	private static final String SIM_NUMBER = "number";
	
	
	/**
	 * Each set* override returns one of the constants above unchanged, so changing a column or URI
	 * here changes what the adapter uses.
	 */
	@Override
    protected String setStructuredNameContentItemType() {
    	return STRUCTURED_NAME_CONTENT_ITEM_TYPE;
    }
	
	@Override
    protected String setEmailContentItemType() {
    	return EMAIL_CONTENT_ITEM_TYPE;
   }
	
	@Override
	protected String setEmailRawContactId() {
		return EMAIL_RAW_CONTACT_ID;
	}

	@Override
	protected String setDataPhotoId() {
		return PHOTO_ID;
	}

	
	@Override
	protected String setPhoneIsPrimery() {
		return PHONE_IS_PRIMARY;
	}

	@Override
	protected String setHasPhone() {
		return HAS_PHONE;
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
	protected String setAccountName() {
		return ACCOUNT_NAME;
	}

	@Override
	protected String setAccountType() {
		return ACCOUNT_TYPE;
	}

	@Override
	protected String setContactId() {
		return CONTACT_ID;
	}

	@Override
	protected String setContactIdRaw() {
		return CONTACT_ID_RAW;
	}

	@Override
	protected Uri setContactsContentUri() {
		return CONTACTS_CONTENT_URI;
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
	protected String setEmailContactId() {
		return EMAIL_CONTACT_ID;
	}

	@Override
	protected Uri setEmailContentUri() {
		return EMAIL_CONTENT_URI;
	}

	@Override
	protected String setEmailName() {
		return EMAIL_NAME;
	}

	@Override
	protected String setEmailType() {
		return EMAIL_TYPE;
	}

	@Override
	protected String setFamilyName() {
		return FAMILY_NAME;
	}

	@Override
	protected String setGivenName() {
		return GIVEN_NAME;
	}

	@Override
	protected String setMiddleName() {
		return MIDDLE_NAME;
	}

	@Override
	protected String setPhoneContactId() {
		return PHONE_CONTACT_ID;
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
	protected String setPhoneNumber() {
		return PHONE_NUMBER;
	}

	@Override
	protected String setPhoneRawContactId() {
		return PHONE_RAW_CONTACT_ID;
	}

	@Override
	protected String setPhoneType() {
		return PHONE_TYPE;
	}
	
	@Override
	protected String setPhoneDisplayName() {
		return PHONE_DISPLAY_NAME;
	}

	@Override
	protected String setPhoto() {
		return PHOTO;
	}

	@Override
	protected String setPhotoContentItemType() {
		return PHOTO_CONTENT_ITEM_TYPE;
	}

	@Override
	protected String setPhotoId() {
		return PHOTO_ID;
	}

	@Override
	protected String setRawContactId() {
		return RAW_CONTACT_ID;
	}

	@Override
	protected Uri setRawContactsContentUri() {
		return RAW_CONTACTS_CONTENT_URI;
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
	protected String setSimTag() {
		return SIM_TAG;
	}

	@Override
	protected String setSimUri() {		
		return SIM_URI;
	}

	/**
	 * Creates the people row first, because the phone and photo are written under the URI that
	 * this insert returns. A single null name is allowed, and only the other name is used.
	 */
	@Override
	public boolean addContact(String firstName, String lastName, String mobileNumber, int mobileType, String email, int emailType, byte[] photo, String accountName, String accountType) {
		ContentResolver cResolver = AndroidAdapter.getContext().getContentResolver();
        // Both names null means there is no display name to store. A single null name still goes
        // through, and only the other name is stored.
        if(lastName == null && firstName == null)
        	return false;

        // The display name joins both names with one space when both are given: "first" and "last"
        // give "first last", and a null firstName with "last" gives "last".
        ContentValues values = new ContentValues();
        Uri phoneUri;
        Uri url;
        //set the display name value
        values.put(DISPLAY_NAME, firstName == null ? lastName : (lastName == null ? firstName : firstName+" "+lastName));        
        
		//Insert the contact
        url = cResolver.insert(CONTACTS_CONTENT_URI, values);
        // A null URI means the people row was not created, so nothing can be attached to it and
        // the method returns false.
        if(url == null)
        	return false;        
        
        // Appending the Phones content directory to the new person's URI ties the phone row to
        // that person without setting a person id column by hand.
        phoneUri = Uri.withAppendedPath(url, Contacts.People.Phones.CONTENT_DIRECTORY);                
        // A null or empty number skips the phone row, but the contact is still kept.
        if(mobileNumber != null && !mobileNumber.equals("")){
        	values = new ContentValues();
        
        	values.put(Contacts.Phones.NUMBER, mobileNumber);
        	// The stored type is always one more than the argument, so 0 is written as 1;
        	// editContact applies the same shift.
        	values.put(Contacts.Phones.TYPE, mobileType+1);
        	cResolver.insert(phoneUri, values);
        }
        
        if(photo != null){
        	// The photo bytes are written against the person URI returned by the insert.
        	Contacts.People.setPhotoData(cResolver, url, photo);
        }
        // Reaching this point means the people row was inserted.
        return true;
	}

	/**
	 * Inserts a new phone row for the person instead of changing an existing one, so earlier
	 * numbers stay on the contact. The person id is taken from the contact that getContactById
	 * loads.
	 */
	@Override
	public boolean editContact(long contactId, String number, int phoneType , String email, int emailType) {
		NativeContact contact  = getContactById(contactId);
		ContentValues values = new ContentValues();
        values.put(Contacts.Phones.PERSON_ID, contact.id);
        values.put(Contacts.PhonesColumns.NUMBER, number);
        // The type gets the same +1 shift as in addContact: phoneType 2 is stored as 3.
        values.put(Contacts.PhonesColumns.TYPE, phoneType+1);

        // Any Throwable from the insert is logged with TAG and reported as false instead of being
        // passed to the caller.
        try{
        	AndroidAdapter.getContext().getContentResolver().insert(Contacts.Phones.CONTENT_URI, values);        	
            return true;	        	
        }
        catch (Throwable t){
            Log.d(TAG, "oops", t);
            return false;
        }		
	}

	@Override
	public boolean editContact(NativeContact contact, byte[] newPhoto) {
		return false;
	}
	
	@Override
	public long addContact(NativeContact contact, byte[] photo, String accountName, String accountType) {
		return -1;
	}

	@Override
	public NativeContact getContactByJid(String jid) {
		return null;
	}

	/**
	 * The name goes through cleanSQLValue and is then placed between single quotes in the
	 * selection. If several people share the name, getContact builds only the first row.
	 */
	@Override
	public NativeContact getContactByDisplayName(String contactDisplayName) {
		contactDisplayName = cleanSQLValue(contactDisplayName);
		ContentResolver  resolver = AndroidAdapter.getContext().getContentResolver();
		Cursor			 contactCursor;		
		contactCursor = resolver.query(CONTACTS_CONTENT_URI , null, DISPLAY_NAME +" = '"+contactDisplayName+"'", null, null);
		return getContact(contactCursor , resolver);
	}

	/**
	 * Returns null for a negative id without querying, and also when no row matches.
	 */
	@Override
	public NativeContact getContactById(long id) {
		NativeContact nativeContact = null;
		if(id >= 0){
			StringBuilder where = new StringBuilder();
            where.append(CONTACT_ID);
            where.append(" = '");
            where.append(id);
            where.append("'");
			Uri	myPerson = ContentUris.withAppendedId(CONTACTS_CONTENT_URI, id);
			ContentResolver  resolver = AndroidAdapter.getContext().getContentResolver();
			Cursor			 contactCursor;
			contactCursor = resolver.query(myPerson, null, null, null,null);
			nativeContact = getContact(contactCursor, resolver);
		}
		
		return nativeContact;
	}	

	@Override
	public NativeContactSimple getSimpleContact(long id) {
		return null;
	}

	/**
	 * Scans every phone row, removes dashes from the stored number and compares the result exactly
	 * with the argument. For example, stored "555-1234" matches "5551234" but not "555 1234". The
	 * loop keeps going after a match, so the last matching row decides the result.
	 */
	@Override
	public synchronized  NativeContact getContactByPhoneNumber(String phoneNumber) {
    	ContentResolver  resolver = AndroidAdapter.getContext().getContentResolver();
		Cursor			 phoneCursor;
		NativeContact nativeContact = null;
		
		phoneCursor = resolver.query(Contacts.Phones.CONTENT_URI , null, null, null, null);			
		if(phoneCursor != null)
		{
			if(phoneCursor.moveToFirst()){
				do {
					String number = phoneCursor.getString(phoneCursor.getColumnIndex(Contacts.Phones.NUMBER)).replace("-","");
					if(number.equals(phoneNumber))
					{
						long contactId = phoneCursor.getLong(phoneCursor.getColumnIndex(Contacts.Phones.PERSON_ID));
						// getContactById opens and closes its own cursor while phoneCursor is
						// still open.
						nativeContact = getContactById(contactId);							
					}
				}while(phoneCursor.moveToNext());
			}		
			phoneCursor.close();
		}					
		return nativeContact;
	}

	/**
	 * Uses the same dash-stripping scan as getContactByPhoneNumber, but takes the name straight
	 * from the matching phones row instead of loading the person. The last match wins, and the
	 * method returns null when nothing matches.
	 */
	@Override
	public String getNameByPhoneNumber(String phoneNumber) {
		ContentResolver  resolver = AndroidAdapter.getContext().getContentResolver();
		Cursor			 phoneCursor;
		String name  = null;
		
		phoneCursor = resolver.query(Contacts.Phones.CONTENT_URI , null, null, null, null);			
		if(phoneCursor != null)
		{
			if(phoneCursor.moveToFirst()){
				do {
					String number = phoneCursor.getString(phoneCursor.getColumnIndex(Contacts.Phones.NUMBER)).replace("-","");
					if(number.equals(phoneNumber))
					{
						name = phoneCursor.getString(phoneCursor.getColumnIndex(Contacts.Phones.NAME));					
					}
				}while(phoneCursor.moveToNext());
			}		
			phoneCursor.close();
		}					
		return name;
	}

	@Override
	public List<String> getEmailsById(long id) {
		return null;
	}

	/**
	 * With toGetOnlyFavorites true, the selection becomes starred = 1. Rows are sorted by display
	 * name. Each row costs one extra photos query, so 10 contacts take 11 queries.
	 */
	@Override
	public List<NativeContactSimple> getSimpleContacts(boolean toGetOnlyFavorites) {
        StringBuilder where = new StringBuilder();
        if(toGetOnlyFavorites){
            where.append(STARRED);
            where.append(" = ");
            where.append(1);
        }
        List<NativeContactSimple> nativeContacts = new ArrayList<NativeContactSimple>();
        ContentResolver 	resolver = AndroidAdapter.getContext().getContentResolver();
        Cursor				contactsCursor = resolver.query(CONTACTS_CONTENT_URI , null, where.toString(), null, DISPLAY_NAME);
        if(contactsCursor != null){
        	if(contactsCursor.moveToFirst()){
        		do {
					//Get the contact
					NativeContactSimple nativeContact = new NativeContactSimple();
					nativeContact.id = contactsCursor.getLong(contactsCursor.getColumnIndex(CONTACT_ID));
					nativeContact.displayName= contactsCursor.getString(contactsCursor.getColumnIndex(DISPLAY_NAME));									
					getPhotoId(nativeContact, resolver);						
					nativeContacts.add(nativeContact);
					
				}while(contactsCursor.moveToNext());
        	 }
        	contactsCursor.close();
        }
		return nativeContacts;
	}
	
	/**
	 * Unlike getSimpleContacts, no sort order is passed. Each row triggers photo, phone and email
	 * queries, so 10 contacts take 31 queries in all.
	 */
	@Override
	public List<NativeContact> getContacts(boolean toGetOnlyFavorites) {
        StringBuilder where = new StringBuilder();
        if(toGetOnlyFavorites){
            where.append(STARRED);
            where.append(" = ");
            where.append(1);
        }
        List<NativeContact> nativeContacts = new ArrayList<NativeContact>();
        ContentResolver 	resolver = AndroidAdapter.getContext().getContentResolver();
        Cursor				contactsCursor = resolver.query(CONTACTS_CONTENT_URI , null, where.toString(), null, null);
        if(contactsCursor != null){
        	if(contactsCursor.moveToFirst()){
        		do {
					//Get the contact
					NativeContact nativeContact = new NativeContact();
					nativeContact.id = contactsCursor.getLong(contactsCursor.getColumnIndex(CONTACT_ID));
					nativeContact.displayName= contactsCursor.getString(contactsCursor.getColumnIndex(DISPLAY_NAME));									
					getPhotoId(nativeContact, resolver);			
					getPhoneDetails(nativeContact, resolver);						
					getEmailDetails(nativeContact, resolver);		
					
					nativeContacts.add(nativeContact);
					
				}while(contactsCursor.moveToNext());
        	 }
        	contactsCursor.close();
        }
		return nativeContacts;
	}

	@Override
	public Cursor getCursorContacts(boolean toGetOnlyFavorites) {
		return null;
	}

	@Override
	public NativeContact getContact(Cursor cursor) {
		return null;
	}

	/**
	 * Finds the photos row whose person column equals the contact id and stores that row's _id,
	 * not the person id. Only the first row is used. With no row, photoId keeps its earlier value,
	 * which is 0 on a freshly created object.
	 */
	private void getPhotoId(NativeContactSimple nativeContact, ContentResolver resolver){
		long id = nativeContact.id;
		Cursor photoCursor = resolver.query(PHOTO_CONTENT_URI , null, "person = '"+id+"'", null, null);
    	if(photoCursor != null){
    		if(photoCursor.moveToFirst()){
    			nativeContact.photoId = photoCursor.getLong(photoCursor.getColumnIndex(PHOTO_ID));
    		}    		
    		photoCursor.close();
    	}
	}
	
	/**
	 * Phones and emails are loaded only when getSimpleData found a row; a null or empty cursor
	 * gives null.
	 */
	private synchronized NativeContact getContact(Cursor contactCursor, ContentResolver resolver){
		NativeContact nativeContact = getSimpleData(contactCursor, resolver);
		
		if(nativeContact != null){
			getPhoneDetails(nativeContact, resolver);						
			getEmailDetails(nativeContact, resolver);	
		}		
		
		return nativeContact;
	}
	/**
	 * Reads only the first row and closes the cursor whenever it is not null, so callers must not
	 * use the cursor afterwards.
	 */
	private synchronized NativeContact getSimpleData(Cursor contactCursor, ContentResolver resolver){
		NativeContact nativeContact = null;
		if(contactCursor != null)
		{
			if(contactCursor.moveToFirst()){
				
				nativeContact = new NativeContact();				
				nativeContact.id = contactCursor.getLong(contactCursor.getColumnIndex(CONTACT_ID));
				nativeContact.displayName= contactCursor.getString(contactCursor.getColumnIndex(DISPLAY_NAME));									
				getPhotoId(nativeContact, resolver);				
			}
				
			contactCursor.close();
		}
		
		return nativeContact;
	}
	
	/**
	 * Appends to the contact's existing phones list, so running it twice on the same object adds
	 * every number twice.
	 */
	private synchronized void getPhoneDetails(NativeContact nativeContact, ContentResolver resolver){
		Cursor 		 	phoneCursor = resolver.query(PHONE_CONTENT_URI, null, PHONE_CONTACT_ID+" = ?", 
    			       new String[]{String.valueOf(nativeContact.id)}, null );
		if(phoneCursor != null)
		{
			// A fresh cursor sits before the first row, so moveToNext here lands on the first row
			// just as moveToFirst would.
			if (phoneCursor.moveToNext()) { 
                do {
                	String phoneNumber = phoneCursor.getString(phoneCursor.getColumnIndex(PHONE_NUMBER));
                	int    phoneType   = phoneCursor.getInt(phoneCursor.getColumnIndex(PHONE_TYPE));                	
                	nativeContact.phones.add(new PhoneNumber(phoneType, phoneNumber));
		        }while (phoneCursor.moveToNext());                    
            }
			phoneCursor.close();
		}
	}
	/**
	 * Email rows come from contact_methods. Only rows of the email kind for the person are read.
	 */
	private synchronized void getEmailDetails(NativeContact nativeContact, ContentResolver resolver){
		// The person id and the email kind are both passed as bound arguments, so phone and postal
		// entries in contact_methods are left out.
		Cursor 		 	emailCursor = resolver.query(EMAIL_CONTENT_URI, null, EMAIL_CONTACT_ID+" = ? AND "+Contacts.ContactMethods.KIND+" = ?", 
 			   													new String[]{String.valueOf(nativeContact.id), String.valueOf(Contacts.KIND_EMAIL)}, null );
		if(emailCursor != null)
		{
			if (emailCursor.moveToNext()) { 
		        do {
		        	String email       = emailCursor.getString(emailCursor.getColumnIndex(EMAIL_NAME));
		        	int    emailType   = emailCursor.getInt(emailCursor.getColumnIndex(EMAIL_TYPE));
		        	nativeContact.emails.add(new Email(emailType, email));
		        }while (emailCursor.moveToNext());
		    }
		        
			emailCursor.close();
		}	
	}

	/**
	 * The id is a photos row _id, as stored in photoId by getPhotoId, not a people id. Returns
	 * null when the cursor is null or no row matches.
	 */
	@Override
	public byte[] getPhotobyId(long id) {
		ContentResolver  resolver = AndroidAdapter.getContext().getContentResolver();
    	Cursor			 photoCursor;
    	byte[] photo = null;
    	
    	photoCursor = resolver.query(PHOTO_CONTENT_URI , null, PHOTO_ID+" = '"+id+"'", null, null);
    	if(photoCursor != null){
    		if(photoCursor.moveToFirst()){
    			photo = photoCursor.getBlob(photoCursor.getColumnIndex(PHOTO));
    		}
    		
    		photoCursor.close();
    	}
    	
    	return photo;
	}

	@Override
	public void setFavoriteEnabled(long contactId, boolean isFavorite) {
		ContentResolver cr = AndroidAdapter.getContext().getContentResolver();
		ContentValues values = new ContentValues(1);
		// isFavorite true writes 1 and false writes 0.
		values.put(Contacts.People.STARRED, isFavorite ? 1 : 0);
		// The update targets the single person path, so no selection is needed, and the count of
		// changed rows is not used.
		Uri	selectedUri = ContentUris.withAppendedId(CONTACTS_CONTENT_URI, contactId);
		cr.update(selectedUri, values, null, null);
	}
	
    @Override
    public boolean deleteContact(long id) {
        return false;
    }

    @Override
    public boolean setContactAsXMPP(NativeContact contact) {
        return false;
    }

}
