/*
 * Holds one synced contact row, read from and written to the database through setValues and
 * getValues, with its phones, emails and addresses kept in the per-type tables under the same id.
 * Each list is either loaded lazily by id on first get or, when a contact is being built, created
 * empty by initPhonesAndEmails and filled by the add methods. The photo is fetched from the native
 * contacts by photoId and cached. Equality goes by id.
 */
package com.oblezo.android.pico.keypad;

import android.content.ContentValues;

import com.oblezo.android.engine.xmpp.contentProvider.DBBaseTable;
import com.oblezo.android.engine.xmpp.contentProvider.DBColumn;
import com.oblezo.android.engine.xmpp.contentProvider.DBObject;
import com.oblezo.android.infra.nativecontacts.NativeContactAdapter;
import com.oblezo.android.pico.keypad.BaseSyncContacts.SyncStatus;
import com.oblezo.android.pico.keypad.SyncAddressesTable.SyncAddress;
import com.oblezo.android.pico.keypad.SyncEmailsTable.SyncEmail;
import com.oblezo.android.pico.keypad.SyncPhonesTable.SyncPhone;

import java.util.ArrayList;
import java.util.List;

public class SyncContact extends DBObject {

	public String displayName;
	public long id;
	public long photoId = -1;
	public long hash =-1;
	public String accountName;
	public String accountType;
	public boolean favorite;
	private String nameAsNumber;
	private SyncStatus status = SyncStatus.none;
	private List<SyncPhonesTable.SyncPhone> phones;
	private List<SyncEmailsTable.SyncEmail> emails;
	private List<SyncAddressesTable.SyncAddress> addresses;
	public String job;
	public String company;
	private byte[] photo;
	public String xmppJid;
	
	/**
	 * Loads once; later calls return the cached list even if the table changes.
	 */
	public List<SyncPhonesTable.SyncPhone> getPhones() {
		if (phones == null) {
			phones = SyncPhonesTable.getInstance().getPhones(id);
		}

		return phones;
	}

	public List<SyncEmailsTable.SyncEmail> getEmails() {
		if (emails == null) {
			emails = SyncEmailsTable.getInstance().getemails(id);
		}
		return emails;
	}

	public List<SyncAddressesTable.SyncAddress> getAddresses(){
		if (addresses == null){
			addresses = SyncAddressesTable.getInstance().getAddresses(id);
		}
		return addresses;
	}
	
	/**
	 * Must run before addPhone, addEmail or addAddress when the lists were never loaded, since
	 * those call add on the field directly.
	 */
	public void initPhonesAndEmails() {
		phones = new ArrayList<SyncPhonesTable.SyncPhone>();
		emails = new ArrayList<SyncEmailsTable.SyncEmail>();
		addresses = new ArrayList<SyncAddressesTable.SyncAddress>();
	}

	public void addPhone(SyncPhone p) {
		phones.add(p);
	}

	public void addEmail(SyncEmail e) {
		emails.add(e);
	}

	public void addAddress(SyncAddress add){
		addresses.add(add);
	}
	/**
	 * Returns the first phone whose number contains num, else the first phone; e.g. numbers
	 * 0501234567 and 031112222 with num 1112 give 031112222. An empty phone list makes get(0)
	 * throw.
	 */
	public String getPhoneLikeNumber(String num) {
		getPhones();
		for (SyncPhone p : phones) {
			if (p.getNumber().contains(num)) {
				return p.getNumber();
			}
		}
		return phones.get(0).getNumber();
	}

	/**
	 * A null result is not cached, so the native lookup repeats on the next call.
	 */
	public byte[] getPhoto() {
		if (photo == null) {
			photo = NativeContactAdapter.getInstance().getPhotobyId(photoId);
		}
		return photo;
	}

	public void setPhoto(byte[] photo) {
		this.photo = photo;
	}

	/**
	 * Stores the converted form; setValues assigns NAME_AS_NUMBER as read, without converting
	 * again.
	 */
	public void setNameAsNumber(String nameAsNumber) {
		this.nameAsNumber = CharacterConvertor.getInstance()
				.getNumberFromString(nameAsNumber);
	}

	public String getDisplayName() {
		return displayName;
	}

	@Override
	public DBObject createNewObject() {
		return new SyncContact();
	}

	public void setSyncStatus(SyncStatus status) {
		this.status = status;
	}

	/**
	 * Column names must match getValues exactly, including DIAPLAY_NAME; SYNC_STATUS must be an
	 * exact SyncStatus name or valueOf throws.
	 */
	@Override
	public void setValues(List<DBColumn> columns) {
		for (DBColumn column : columns) {
			if (column.columnName.equals("DIAPLAY_NAME")) {
				this.displayName = (String) column.columnValue;
			} else if (column.columnName.equals("JID")) {
				this.xmppJid = (String) column.columnValue;
			} else if (column.columnName.equals("FAVORITE")) {
				this.favorite = intToBoolean((Integer) column.columnValue);
			} else if (column.columnName.equals("CONTACT_ID")) {
				this.id = (Long) column.columnValue;
			} else if (column.columnName
					.equals("NATIVE_PHOTO_ID")) {
				this.photoId = (Long) column.columnValue;
			} else if (column.columnName
					.equals("ACCOUNT_NAME")) {
				this.accountName = (String) column.columnValue;
			} else if (column.columnName
					.equals("NAME_AS_NUMBER")) {
				this.nameAsNumber = (String) column.columnValue;
			} else if (column.columnName
					.equals("ACCOUNT_TYPE")) {
				this.accountType = (String) column.columnValue;
			} else if (column.columnName.equals("JOB")) {
				this.job = (String) column.columnValue;
			} else if (column.columnName.equals("COMPANY")) {
				this.company = (String) column.columnValue;
			} else if (column.columnName.equals("HASH")) {
				this.hash = (Long) column.columnValue;
			} else if (column.columnName.equals("SYNC_STATUS")) {
				this.status = SyncStatus.valueOf((String) column.columnValue);
			}
		}
	}

	@Override
	public ContentValues getValues() {

		ContentValues cv = new ContentValues();
		cv.put("DIAPLAY_NAME",
				DBBaseTable.turnStrToEmpty(displayName));
		cv.put("FAVORITE", favorite);
		cv.put("CONTACT_ID", id);
		// A photo id of 0 is rewritten to -1 on the object itself, so 0 and -1 both reach the
		// table as -1.
		if (this.photoId == 0 ){
			this.photoId = -1;
		}
		cv.put("NATIVE_PHOTO_ID", this.photoId);
		cv.put("HASH" , this.hash);
		cv.put("ACCOUNT_NAME", accountName);
		cv.put("ACCOUNT_TYPE", accountType);
		cv.put("JOB", job);
		cv.put("COMPANY", company);
		cv.put("NAME_AS_NUMBER",
				DBBaseTable.turnStrToEmpty(nameAsNumber));
		cv.put("SYNC_STATUS", status.toString());
		cv.put("SENT_TO_CMMS", status.toString());
		// JID is left out when null or empty, so such contacts write no JID column at all.
		if (xmppJid != null && !xmppJid.equals("")){
			cv.put("JID", xmppJid);
		}
		return cv;
	}

	@Override
	public boolean equals(Object o) {
		if (o instanceof SyncContact) {
			SyncContact c = (SyncContact) o;
			if (c.id == id) {
				return true;
			}
		}
		return super.equals(o);
	}
}
