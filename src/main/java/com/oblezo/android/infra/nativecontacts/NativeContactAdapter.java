/*
 * Base for device contact access, with one shared instance whose concrete subclass getInstance
 * picks from the platform API level. Subclasses supply every column name, content URI and query
 * through abstract setters and methods. The base class builds on those values for SIM reads and
 * writes through the content resolver, and adds helpers for phone-number cleanup, SQL quoting and
 * turning type numbers into labels. Email and PhoneNumber store both the numeric type and its
 * label, looked up in the platform string arrays emailAddressTypes and phoneTypes. The SIM methods
 * and the type lookups obtain their Context from AndroidAdapter.getContext(), so that context must
 * be available before they run.
 */
package com.oblezo.android.infra.nativecontacts;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import com.oblezo.android.infra.AndroidAdapter;

import java.util.List;

public abstract class NativeContactAdapter {
	
	private static final String TAG = "NativeContactAdapter";
	
	private static NativeContactAdapter instance;
	
	/**
	 * Lazily creates the single instance; the lock stops two threads from each creating one.
	 * Build.VERSION.SDK is the API level as a string, e.g. "5" parses to 5 and selects
	 * NativeContactNewVersion, while "4" selects NativeContactOldVersion. A non-numeric value
	 * would throw NumberFormatException.
	 */
	public static synchronized NativeContactAdapter getInstance() {
		if (instance == null) {
			//determine android version
			String version = Build.VERSION.SDK;
			int release = Integer.parseInt(version);
			if(release > 4){
				Log.i(TAG, "release > 4 = " +release);				
				instance = new NativeContactNewVersion();
			}else{
				Log.i(TAG, "release <= 4 = " +release);				
				instance = new NativeContactOldVersion();
			}
		}
		
		return instance;
	}

	/**
	 * Inserts the name under the SIM_TAG column and the number under SIM_NUMBER at SIM_URI. It
	 * returns true whatever the insert returns; only an exception signals failure.
	 */
	public synchronized boolean addContactToSim(String name, String number){
		Uri simUri = Uri.parse(SIM_URI);
		ContentValues cv = new ContentValues();
		cv.put(SIM_TAG, name); 
		cv.put(SIM_NUMBER, number); 
		Context ctx = AndroidAdapter.getContext();
		ctx.getContentResolver().insert(simUri, cv); 
		return true;
	}

	/**
	 * Returns the first SIM entry whose name equals displayName exactly. When nothing matches it
	 * still returns an empty NativeContact, never null. The cursor is closed before returning.
	 */
	public synchronized NativeContact getContactFromSim(String displayName){
		Uri simUri = Uri.parse(SIM_URI);
		Context ctx = AndroidAdapter.getContext();
		Cursor c = ctx.getContentResolver().query(simUri, null, null, null, null);
		String tmpName;
		NativeContact contact = new NativeContact();
		if (c != null){
			while (c.moveToNext()) {
				tmpName = c.getString(c.getColumnIndex(SIM_NAME));
				if(tmpName != null && tmpName.equals(displayName)){
					contact.displayName = tmpName;
					contact.firstName = tmpName;
					// SIM entries carry a single number, stored with type 1, which getTypeAsString
					// maps to the first phoneTypes label.
					NativeContactAdapter.PhoneNumber phone = new NativeContactAdapter.PhoneNumber(1,c.getString(c.getColumnIndex(SIM_NUMBER)));
					contact.phones.add(phone);
					break;
				}
			}
			c.close();
		}
		return contact;
	}
	
	/**
	 * The abstract methods below are implemented by the subclass getInstance picked, so their
	 * queries follow that API level's contact schema.
	 */
	public abstract List<NativeContact> getContacts(boolean hasPhone);
	
	public abstract List<NativeContactSimple> getSimpleContacts(boolean hasPhone);
	
	public abstract NativeContactSimple getSimpleContact(long contactId);
	
    public abstract NativeContact getContactById(long contactId);
    
    public abstract byte[] getPhotobyId(long contactId);
    
    public abstract Cursor getCursorContacts(boolean hasPhoneNumber);
    
    public abstract List<String> getEmailsById(long contactId);

    public abstract boolean setContactAsXMPP(NativeContact contact);
    
    public abstract NativeContact getContactByPhoneNumber(String number);
    
    public abstract String getNameByPhoneNumber(String number);
       
	public abstract boolean addContact(String displayName, String jidAsEmail, 
						   String jidAsPhone, int contactId, String oblezoProvider,
						   int emailType, byte[] bitmap, String email,
						   String phone);	
    
    public abstract boolean editContact(NativeContact contact, byte[] photo);

    public abstract boolean deleteContact(long contactId);
    
    public abstract long addContact(NativeContact contact, byte[] bitmap, String email, String phone);
        	
    // Strips dashes, parentheses and spaces from the number
    public String cleanPhoneNumber(String number){
     	// Example: "(555) 123-4567" becomes "5551234567". Each contains check only skips a replace
     	// that would change nothing; a null number throws.
     	if (number.contains("-")) {
			number = number.replace("-", "");
		} 
    	if (number.contains(")")) {
			number = number.replace(")", "");
		} 
    	if (number.contains("(")) {
			number = number.replace("(", "");
		} 
    	if (number.contains(" ")) {
			number = number.replace(" ", "");
		} 
     	
    	return  number;
    }
    
    public boolean intToBoolean(int integer){
    	// Any nonzero value, including negatives such as -1, maps to true.
    	return ((integer == 0)? false:true);
    }
    
    /**
     * Type is 1-based, so type 2 reads items[1]. Any out-of-range type, such as 0, a negative or a
     * value past the end, falls back to items[0]. With an empty array the fallback throws too.
     */
    private static String getTypeAsString(int type,int array) {
    	String[] items = AndroidAdapter.getContext().getResources().getStringArray(array);
    	String phoneNumber = "";
    	try {
    		phoneNumber = items[type-1];
    	}
    	catch (Exception e) {
    		phoneNumber = items[0];
    	}
    	return phoneNumber;
    }
 
    // Returns the 1-based type of the label, or 0 when it is not found
    private static int getTypeAsInt(String type,int array) {
       	// Matching is exact and case-sensitive, and the first equal entry wins when labels repeat;
       	// a null entry throws inside the try, which then returns 0.
       	String[] items = AndroidAdapter.getContext().getResources().getStringArray(array);
    	int index = 0;
    	try {
    		for (String i:items) {
    			if (i.equals(type))
    				return index + 1;
    			index++;
    		}
    	}
    	catch (Exception e) {
    	}
    	return 0;
    }   
    
    /**
     * Holds one email address with its numeric type and the matching emailAddressTypes label;
     * deleted is a plain flag other code may set.
     */
    public static class Email {
        public final long _id;
        public String type;
        public int 	typeAsNumber;
        public String email;
        
       	public boolean deleted = false;

		public Email(long _id, int type, String email) {
            this._id = _id;
            this.type = getTypeAsString(type,android.R.array.emailAddressTypes);
            this.typeAsNumber = type;
            this.email = email;
        }
       
		public Email(int type, String email) {
            // Constructors that take no row id set _id to -1.
            this._id = -1;
            this.type = getTypeAsString(type,android.R.array.emailAddressTypes);
            this.typeAsNumber = type;
            this.email = email;
        }
		
		/**
		 * The label is converted to a number and back: an unknown label gives typeAsNumber 0, and
		 * getTypeAsString(0) then falls back to items[0], so type holds the first label while
		 * typeAsNumber stays 0.
		 */
		public Email(String type, String email) {
            this._id = -1;
            int itype =  getTypeAsInt(type,android.R.array.emailAddressTypes);
            this.type = getTypeAsString(itype,android.R.array.emailAddressTypes);
            this.typeAsNumber = itype;
            this.email = email;
        }
    }
    
    /**
     * Holds one phone number with its numeric type and the matching phoneTypes label. Every
     * constructor removes only dashes; spaces and parentheses are kept, unlike cleanPhoneNumber,
     * and a null number throws.
     */
    public static class PhoneNumber {
        public long _id;
        public int 	typeAsNumber;
        public String type;
        public String number;
        
       	public boolean deleted = false;

        public PhoneNumber(long _id, int type, String number) {
            this._id = _id;
            this.typeAsNumber = type;
            this.type = getTypeAsString(type,android.R.array.phoneTypes);
            this.number = number.replace("-", "");
        }

		public PhoneNumber(int type, String number) {
            this._id = -1;
            this.typeAsNumber = type;
            this.type = getTypeAsString(type,android.R.array.phoneTypes);
            this.number = number.replace("-", "");
        }
       
		public PhoneNumber(String type, String number) {
            this._id = -1;
            int itype =  getTypeAsInt(type,android.R.array.phoneTypes);
            this.type = getTypeAsString(itype,android.R.array.phoneTypes);
            this.typeAsNumber = itype;
            this.number = number.replace("-", "");
        }
		
    }	

	protected String cleanSQLValue(String originalStr) {
        // Doubles each single quote so the value can sit inside a quoted SQL literal, e.g. it's
        // becomes it''s.
        return originalStr.replaceAll("'", "''");
    }
		
/******************************************************************************************************************************************************/
//	General Attributes
/******************************************************************************************************************************************************/

	public final String CONTACT_ID = setContactId();
	/**
	 * Each final field in these sections is filled by calling its abstract setter while
	 * NativeContactAdapter is constructed, before the subclass's own fields are initialized.
	 * Implementations must therefore return constants and not read subclass instance state, which
	 * is still at default values at that point.
	 */
	protected abstract String setContactId();
	
	public final String PHOTO_ID = setPhotoId();
	protected abstract String setPhotoId();
	
	public final String DISPLAY_NAME = setDisplayName();
	protected abstract String setDisplayName();
	
	public final String CONTACT_CONTENT_TYPE = setContactContentType();
	protected abstract String setContactContentType();
	
	public final String CONTACT_CONTENT_ITEM_TYPE = setContactContentItemType();
	protected abstract String setContactContentItemType();
	
	public final String IN_VISIBLE_GROUP = setInVisibleGroup();
	protected abstract String setInVisibleGroup();

	public final String STARRED = setStarred();
	protected abstract String setStarred();
	
	public final String HAS_PHONE = setHasPhone();
	protected abstract String setHasPhone();
	
	public final Uri CONTACTS_CONTENT_URI = setContactsContentUri();
	protected abstract Uri setContactsContentUri();
	
	public final String RAW_CONTACT_ID = setRawContactId();
	protected abstract String setRawContactId();
	
	public final String CONTACT_ID_RAW = setContactIdRaw();
	protected abstract String setContactIdRaw();
	
	public final String ACCOUNT_NAME = setAccountName();
	protected abstract String setAccountName();
	
	public final String ACCOUNT_TYPE = setAccountType();
	protected abstract String setAccountType();

	public final Uri RAW_CONTACTS_CONTENT_URI = setRawContactsContentUri();
	protected abstract Uri setRawContactsContentUri();
	
	public final String STRUCTURED_NAME_CONTENT_ITEM_TYPE = setStructuredNameContentItemType();
	protected abstract String setStructuredNameContentItemType();
	
	public final String PHONE_CONTENT_ITEM_TYPE = setPhoneContentItemType();
	protected abstract String setPhoneContentItemType();

	public final String EMAIL_CONTENT_ITEM_TYPE = setEmailContentItemType();
	protected abstract String setEmailContentItemType();
	

	public final String PHOTO_CONTENT_ITEM_TYPE = setPhotoContentItemType();
	protected abstract String setPhotoContentItemType();
	
	public final String DATA_PHOTO_ID = setDataPhotoId();
	protected abstract String setDataPhotoId();
	
	public final String PHOTO = setPhoto();
	protected abstract String setPhoto();
	
	public final String DATA_MIMETYPE = setDataMimetype();
	protected abstract String setDataMimetype();
	
	public final String GIVEN_NAME = setGivenName();
	protected abstract String setGivenName();
	
	public final String MIDDLE_NAME = setMiddleName();
	protected abstract String setMiddleName();
	
	public final String FAMILY_NAME = setFamilyName();
	protected abstract String setFamilyName();

	public final String DATA_RAW_CONTACT_ID = setDataRawContactId();
	protected abstract String setDataRawContactId();
	
	public final Uri DATA_CONTENT_URI = setDataContentUri();
	protected abstract Uri setDataContentUri();

/******************************************************************************************************************************************************/
//	Phone Attributes
/******************************************************************************************************************************************************/

	public final String PHONE_CONTACT_ID = setPhoneContactId();
	protected abstract String setPhoneContactId();
	
	public final String PHONE_RAW_CONTACT_ID = setPhoneRawContactId();
	protected abstract String setPhoneRawContactId();
	
	public final String PHONE_NUMBER = setPhoneNumber();
	protected abstract String setPhoneNumber();
	
	public final String PHONE_TYPE = setPhoneType();
	protected abstract String setPhoneType();
	
	public final String PHONE_DISPLAY_NAME = setPhoneDisplayName();
	protected abstract String setPhoneDisplayName();
	
	public final String PHONE_IS_PRIMARY = setPhoneIsPrimery();
	protected abstract String setPhoneIsPrimery();
	
	public final Uri PHONE_CONTENT_URI = setPhoneContentUri();
	protected abstract Uri setPhoneContentUri();

/******************************************************************************************************************************************************/
//	Email Attributes
/******************************************************************************************************************************************************/
	
	public final String EMAIL_RAW_CONTACT_ID = setEmailRawContactId();
	protected abstract String setEmailRawContactId();
	
	public final String EMAIL_CONTACT_ID = setEmailContactId();
	protected abstract String setEmailContactId();
	
	public final String EMAIL_NAME = setEmailName();
	protected abstract String setEmailName();
	
	public final String EMAIL_TYPE = setEmailType();
	protected abstract String setEmailType();
	
	public final Uri EMAIL_CONTENT_URI = setEmailContentUri();
	protected abstract Uri setEmailContentUri();
	
/******************************************************************************************************************************************************/
//	Sim
/******************************************************************************************************************************************************/
	
	public final String SIM_NAME = setSimName();
	/**
	 * addContactToSim writes the name under SIM_TAG, while getContactFromSim reads it from
	 * SIM_NAME. Whether a written entry can be found again by name depends on the column names the
	 * subclass returns for these two setters.
	 */
	protected abstract String setSimName();
	
	public final String SIM_NUMBER = setSimNumber();
	protected abstract String setSimNumber();
	
	public final String SIM_TAG = setSimTag();
	protected abstract String setSimTag();
	
	public final String SIM_URI = setSimUri();
	/**
	 * A string that addContactToSim and getContactFromSim pass to Uri.parse on each call.
	 */
	protected abstract String setSimUri();
	
	public abstract NativeContact getContactByDisplayName(String displayName);
	
	public abstract void setFavoriteEnabled(long contactId, boolean isFavorited);
		
	public abstract NativeContact getContact(Cursor c);
		
	public abstract NativeContact getContactByJid(String jid);
	
	public abstract boolean editContact(long identity, String email, int emailType, String phone, int phoneType);

}
