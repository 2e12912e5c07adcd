/*
 * Resolves phone numbers to contacts or display names and normalizes numbers for the rest of the
 * app. Name and contact lookups try several stores in a fixed order: the synced address book, then
 * XMPP mappings when a feature flag is on, then social contacts. Number normalization uses
 * libphonenumber with a region taken from the current STO domain ID, or else from the SIM country,
 * which is cached in a shared static field, or else from a literal default. Adding a number opens
 * the native contact editor with ADDRESS_BOOK_GET as the request code.
 */
package com.oblezo.android.pico.addressbook;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.Contacts;
import android.provider.Contacts.People;
import android.provider.Contacts.PeopleColumns;
import android.provider.ContactsContract;
import android.telephony.TelephonyManager;

import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.PhoneNumberUtil.PhoneNumberFormat;
import com.google.i18n.phonenumbers.Phonenumber;
import com.oblezo.android.engine.xmpp.XMPPAdapter;
import com.oblezo.android.engine.xmpp.contact.XMPPContact;
import com.oblezo.android.engine.xmpp.db.XMPPContactsTable;
import com.oblezo.android.infra.AndroidAdapter;
import com.oblezo.android.infra.nativecontacts.NativeContactAdapter;
import com.oblezo.android.pico.PicoUtils;
import com.oblezo.android.pico.R;
import com.oblezo.android.pico.keypad.SyncContact;
import com.oblezo.android.pico.keypad.SyncContactsTable;
import com.oblezo.android.pico.resource.ResourceManager;
import com.oblezo.android.pico.social.SocialContactsTable;
import com.oblezo.mvutil.Log;
import com.oblezo.mvutil.device.DeviceUtils;

public class AddressBookUtils {

	private static final String TAG = "ABU";

	/**
	 * Read from the SIM only while null and then reused by both ParseNumberToE164 and
	 * isValidateNumber.
	 */
	private static String SimCountryCode;

	public static final String UNKNOWN_NUMBER = "-1";

	public static final String PRIVATE_NUMBER = "-2";

	public static String UNKNOWN = "Unknown";

	/**
	 * Request code passed to startActivityForResult when the contact editor is opened.
	 */
	public static final int ADDRESS_BOOK_GET = 1;
	public static final int ADDRESS_BOOK_DELETE = 2;

	public static void addContactToContactList(Activity activity, String phoneNumber) {

		// On Donut or older, the legacy Contacts API is written directly: insert an unstarred
		// person with an empty name, add a mobile phone row under it, then open that person for
		// editing. Newer versions only launch the system insert screen prefilled with the number,
		// so nothing is stored until the user saves.
		if (DeviceUtils.isCurrentVersionLowerOrEqualTo(android.os.Build.VERSION_CODES.DONUT)) {
			ContentValues values = new ContentValues();
			values.put(PeopleColumns.NAME, "");
			values.put(PeopleColumns.STARRED, 0);
			if (activity == null) {
				Log.i(TAG, "no application context, application is probably destroyed"); //$NON-NLS-1$
				return;
			}
			Uri uri = activity.getContentResolver().insert(People.CONTENT_URI, values);
			// The phone row must live in the phones directory under the person URI just inserted,
			// which ties the number to that person.
			Uri phoneUri = Uri.withAppendedPath(uri, People.Phones.CONTENT_DIRECTORY);
			values.clear();
			values.put(Contacts.Phones.TYPE, Contacts.Phones.TYPE_MOBILE);
			values.put(People.NUMBER, phoneNumber);
			activity.getContentResolver().insert(phoneUri, values);
			Intent intent = new Intent(Intent.ACTION_EDIT, People.CONTENT_URI);
			intent.setData(uri);
			activity.startActivityForResult(intent, AddressBookUtils.ADDRESS_BOOK_GET);
		}
		else {
			Intent intent = new Intent(ContactsContract.Intents.Insert.ACTION);
			intent.setType(NativeContactAdapter.getInstance().CONTACT_CONTENT_ITEM_TYPE);
			intent.putExtra(ContactsContract.Intents.Insert.NAME, "");
			intent.putExtra(ContactsContract.Intents.Insert.PHONE, phoneNumber);
			activity.startActivityForResult(intent, AddressBookUtils.ADDRESS_BOOK_GET);
		}
	}

	/**
	 * Each candidate is trimmed and compared case-insensitively, except the "***" prefix check,
	 * which is case-sensitive. For example, "  anonymous " and "" both return true.
	 */
	public static boolean isUnknownNumber(String phoneNumber) {
		if (phoneNumber.trim().equalsIgnoreCase("") || 
				phoneNumber.trim().startsWith("***") || 
				phoneNumber.trim().equalsIgnoreCase("Secrecy invoke") ||
				phoneNumber.trim().equalsIgnoreCase("Restricted") || 
				phoneNumber.trim().equalsIgnoreCase("unavailable") ||
				phoneNumber.trim().equalsIgnoreCase("Anonymous")
				) {
			return true;
		} else
			return false;
	}

	/**
	 * Lookup order: unknown markers return UNKNOWN. Otherwise the synced table is searched by
	 * number. If xmpp_enable is set, the number is treated as a SIP user name and mapped to a JID
	 * whose synced name is used, else a JID built from the number gives an XMPP contact name.
	 * Social contacts are tried last, and the number itself is returned when every store misses.
	 */
	public static String getNameByPhoneNumber(String phoneNum) {
		String name = null;
		String phoneNumber = phoneNum;
		if (AddressBookUtils.isUnknownNumber(phoneNum)) {
			return UNKNOWN;
		}

		SyncContactsTable syncContactsTable = SyncContactsTable.getInstance();

		name = syncContactsTable.getNameByPhoneNumber(phoneNum);

		if (name == null && PicoUtils.getStringBoolean(R.string.xmpp_enable)) {
			String jid = XMPPContactsTable.getInstance().getJidBySipUserName(phoneNum);
			name = SyncContactsTable.getInstance().getNameByJid(jid);
			if (name == null) {
				jid = XMPPAdapter.getInstance().getJidFromName(phoneNum);
				XMPPContact contact = XMPPContactsTable.getInstance().getContact(jid);
				if (contact != null) {
					name = contact.getName();
				}
			}
		}

		if (name == null) {
			name = SocialContactsTable.getInstance().getNameByPhoneNumber(phoneNumber);
		}
		
		if (name != null) {
			return name;
		} else {
			return phoneNumber;
		}
	}	

	/**
	 * Looks up by E.164 number first. Only when cmms_enable is set does it try XMPP. The JID built
	 * from the number is used only when the SIP-user-name mapping yields no JID, not when that JID
	 * has no synced contact. Returns null if nothing matches.
	 */
	public static SyncContact getContactsByPhoneNumber(String phoneNumber) {
		SyncContact contact = AddressBookUtils.getContactByInternationalNumber(phoneNumber);

		if (contact == null && PicoUtils.getStringBoolean(R.string.cmms_enable)) {
			String jid = XMPPContactsTable.getInstance().getJidBySipUserName(phoneNumber);
			if (jid != null) {
				contact = SyncContactsTable.getInstance().getContactByJid(jid);
			} else {
				jid = XMPPAdapter.getInstance().getJidFromName(phoneNumber);
				if (jid != null) {
					contact = SyncContactsTable.getInstance().getContactByJid(jid);
				}
			}
		}
		return contact;
	}

	/**
	 * looks up the synced contact by its E.164 number
	 * 
	 * @param phoneNumber
	 * @return the contact if found, null otherwise
	 */
	private static SyncContact getContactByInternationalNumber(String phoneNumber) {
		return SyncContactsTable.getInstance().getContactByE164Number(phoneNumber);
	}

	/**
	 * method which put correct number for xmpp: many contacts are stored
	 * with a leading 0 instead of the prefix (the first three characters of
	 * the local jid), so the 0 is replaced by that prefix and a "+" before
	 * the prefix is dropped
	 */
	public static String getCorrectXMPPNumber(String phoneNumber) {
		// With a local JID of "123abc@host" the prefix is "123": "0456" becomes "123456",
		// "+123456" becomes "123456", and "123456" is unchanged. Any exception, such as a local
		// JID shorter than three characters, leaves the input as it was.
		try {
			String local3 = XMPPAdapter.getInstance().getLocalJid().substring(0, 3);
			if (!phoneNumber.startsWith(local3)) {
				if (phoneNumber.startsWith("0")) {
					phoneNumber = local3 + phoneNumber.substring(1);
				} else {
					if (phoneNumber.startsWith("+" + local3)) {
						phoneNumber = phoneNumber.substring(1);
					}
				}
			}
		} catch (Throwable th) {

		}
		return phoneNumber; 
	}
	
	/**
	 * A leading "00" is rewritten to "+" and the number is parsed with a null region, as is any
	 * number already starting with "+". Other numbers need a resolved region. A possible number is
	 * formatted as E.164, otherwise the original text is returned.
	 */
	public static String ParseNumberToE164(String number)
	{
		String CountryCode = null;
		String OutputNumber = "";
		
		String origNumber = number;
		
		if(number.startsWith("00"))
		{
			number = "+" + number.substring(2);
		}
		else if(!number.startsWith("+"))
		{
			CountryCode = ResourceManager.getInstance().getCurrentSto().getDomainID();
			
			// The domain ID is used as a region only when it is exactly two characters long.
			if(CountryCode.length() != 2)
			{
				// try to get sim card country code
				if(SimCountryCode==null)
				{
					TelephonyManager telephonyManager = (TelephonyManager) AndroidAdapter.getContext().getSystemService(Context.TELEPHONY_SERVICE);	    	  
					SimCountryCode = telephonyManager.getSimCountryIso();				
				}
					
				CountryCode = SimCountryCode;
			}

			if(CountryCode==null)
			{
				CountryCode = "IL";
			}				
					
			// libphonenumber expects upper-case region codes, and the SIM ISO code may be lower
			// case.
			CountryCode = CountryCode.toUpperCase();
		}					

		try
		{
			Phonenumber.PhoneNumber PhNumber = 	PhoneNumberUtil.getInstance().parse(number, CountryCode);
			
			 if(PhoneNumberUtil.getInstance().isPossibleNumber(PhNumber))
			{
				OutputNumber = PhoneNumberUtil.getInstance().format(PhNumber, PhoneNumberFormat.E164);
			}
			 else
			 {
				 OutputNumber = origNumber;
			 }
		}
		catch (NumberParseException e)
		{
			Log.e(TAG , "Error: " + e);
		}
				
	    // Covers the parse-failure path, where OutputNumber is still empty, so callers always get
	    // the original number rather than "".
	    if(OutputNumber == null || OutputNumber.equals(""))
	    {
	    	OutputNumber = origNumber;
	    }
	    return OutputNumber;
	}
	
	/**
	 * Resolves the region the same way as ParseNumberToE164 but without the "00" rewrite. Returns
	 * libphonenumber's possibility check, which is length-based and not full validation, or false
	 * when parsing fails.
	 */
	public static boolean isValidateNumber(String number)
	{
		String CountryCode = ResourceManager.getInstance().getCurrentSto().getDomainID();
		
		if(CountryCode.length() != 2)
		{
			// try to get sim card country code
			if(SimCountryCode==null)
			{
				TelephonyManager telephonyManager = (TelephonyManager) AndroidAdapter.getContext().getSystemService(Context.TELEPHONY_SERVICE);	    	  
				SimCountryCode = telephonyManager.getSimCountryIso();				
			}
			
			CountryCode = SimCountryCode;
		}

		if(CountryCode==null)
		{
			CountryCode = "IL";
		}				
				
		CountryCode = CountryCode.toUpperCase();
		
		try
		{
			Phonenumber.PhoneNumber PhNumber = 	PhoneNumberUtil.getInstance().parse(number, CountryCode);
						
			return PhoneNumberUtil.getInstance().isPossibleNumber(PhNumber);
		}
		catch (NumberParseException e)
		{
			return false;
		}
	}
}
