/*
 * Mirrors device address-book contacts into a local table and answers lookups by contact id, JID,
 * phone number and sync status. Entries are written from native contact objects, either as full
 * entries with a hash and a sync status or as simple entries with hash -1. Each full entry also
 * rewrites the contact's child rows in the phones, emails and addresses tables, keyed by the same
 * contact id. When a contact is edited, created or marked deleted, its display name is pushed into
 * the message, call and SMS tables for each of its numbers. Every instance call goes through the
 * single instance returned by getInstance.
 */
package com.oblezo.android.pico.keypad;

import android.content.ContentValues;
import android.database.Cursor;
import android.util.Log;

import com.oblezo.android.dbcontacttest.NativeAddress;
import com.oblezo.android.dbcontacttest.NativeContactObject;
import com.oblezo.android.dbcontacttest.NativeContactUtils;
import com.oblezo.android.dbcontacttest.NativeEmail;
import com.oblezo.android.dbcontacttest.NativePhoneNumber;
import com.oblezo.android.engine.xmpp.contentProvider.DBBaseTable;
import com.oblezo.android.engine.xmpp.contentProvider.DBColumn;
import com.oblezo.android.engine.xmpp.db.XMPPContactsTable;
import com.oblezo.android.engine.xmpp.db.XMPPMessagesTable;
import com.oblezo.android.engine.xmpp.db.XMPPNativeJidsTable;
import com.oblezo.android.pico.PicoUtils;
import com.oblezo.android.pico.R;
import com.oblezo.android.pico.addressbook.AddressBookUtils;
import com.oblezo.android.pico.keypad.BaseSyncContacts.SyncStatus;
import com.oblezo.android.pico.keypad.SyncAddressesTable.SyncAddress;
import com.oblezo.android.pico.keypad.SyncEmailsTable.SyncEmail;
import com.oblezo.android.pico.keypad.SyncPhonesTable.SyncPhone;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Table of synced contacts with one row per native contact, keyed by CONTACT_ID; the columns are
 * declared in setColumnList and read and written through the DBBaseTable helpers.
 */
public class SyncContactsTable extends DBBaseTable {

    /**
     * Column names; each constant's value is the same as its name, and DIAPLAY_NAME is used as
     * spelled both in code and in the schema.
     */
    public static final String DIAPLAY_NAME = "DIAPLAY_NAME";
    public static final String JID = "JID";
    public static final String NAME_AS_NUMBER = "NAME_AS_NUMBER";
    public static final String HASH = "HASH";
    public static final String FAVORITE = "FAVORITE";
    public static final String NATIVE_PHOTO_ID = "NATIVE_PHOTO_ID";
    public static final String CONTACT_ID = "CONTACT_ID";
    public static final String SYNC_STATUS = "SYNC_STATUS";
    public static final String SENT_TO_CMMS = "SENT_TO_CMMS";
    public static final String ACCOUNT_NAME = "ACCOUNT_NAME";
    public static final String ACCOUNT_TYPE = "ACCOUNT_TYPE";
    public static final String COMPANY = "COMPANY";
    public static final String JOB = "JOB";

    /**
     * Private so that all access goes through getInstance.
     */
    private SyncContactsTable() {
    }

    static private SyncContactsTable instance;

    /**
     * Creates the instance on the first call and returns that same object on every later call.
     */
    static public SyncContactsTable getInstance() {
        if (instance == null) {
            instance = new SyncContactsTable();
        }
        return instance;

    }

    /**
     * Takes the base class's column list and appends this table's 13 columns in order. HASH,
     * NATIVE_PHOTO_ID and CONTACT_ID are long, FAVORITE is int, and the rest are strings.
     */
    @Override
    public List<DBColumn> setColumnList() {
        List<DBColumn> list = super.setColumnList();
        list.add(new DBColumn(DIAPLAY_NAME, null, String.class));
        list.add(new DBColumn(JID, null, String.class));
        list.add(new DBColumn(NAME_AS_NUMBER, null, String.class));
        list.add(new DBColumn(HASH, null, long.class));
        list.add(new DBColumn(FAVORITE, null, int.class));
        list.add(new DBColumn(NATIVE_PHOTO_ID, null, long.class));
        list.add(new DBColumn(CONTACT_ID, null, long.class));
        list.add(new DBColumn(SYNC_STATUS, null, String.class));
        list.add(new DBColumn(SENT_TO_CMMS, null, String.class));  // 0 - not sent 1 - sent
        list.add(new DBColumn(ACCOUNT_NAME, null, String.class));
        list.add(new DBColumn(ACCOUNT_TYPE, null, String.class));
        list.add(new DBColumn(COMPANY, null, String.class));
        list.add(new DBColumn(JOB, null, String.class));
        return list;
    }

    /**
     * Writes the whole contact object under a condition that matches its CONTACT_ID.
     */
    public void setContact(SyncContact contact) {
        StringBuilder where = getIdString(contact.id);
        insert(contact, where);
    }

    /**
     * Writes the list through the base insert without a per-contact condition, unlike setContact.
     */
    public void setContacts(List<SyncContact> contactList) {
        insert(contactList);
    }

    /**
     * Recomputes the contact's hash, rewrites its row and child rows with status modified, then
     * renames the contact in the message, call and SMS tables for each phone that is not flagged
     * deleted. onContactsChanged runs last, after all writes.
     */
    public void editContact(NativeContactObject contact) {
        long hash = BaseSyncContacts.makeHash(contact);
        // The log tag is a fixed literal.
        Log.d("aaa", "Edited hash: " + hash);
        setEntry(contact, hash, BaseSyncContacts.SyncStatus.modified);
        List<NativePhoneNumber> phones = contact.getPhones();
        for (NativePhoneNumber curr : phones) {
            if (curr.deleted) {
                continue;
            }
            updateXMPPCallsTables(contact.getDisplayName(), curr.getNumber());

        }
        BaseSyncContacts.onContactsChanged();
    }

    /**
     * Creates a contact from its given and family names, keyed by the caller's nativeId rather
     * than the object's own contact id, then adds phones, emails and addresses under that id.
     * Unlike setEntry, it stores phones without checking their deleted flag and sets no hash or
     * sync status.
     */
    public void setNewContact(NativeContactObject contact, long nativeId) {
        SyncContact sContact = new SyncContact();
        // A missing given or family name is left out of the stored name.
        sContact.displayName = ((contact.getNameGiven() != null ? contact.getNameGiven() : "") + " "
                + (contact.getNameFamily() != null ? contact.getNameFamily() : "")).trim();
        // The same nativeId is used as the key for every child row written below.
        sContact.id = nativeId;
        SyncContactsTable.getInstance().setContact(sContact);

        // Each phone gets its own row, and the new name is pushed to the message, call and SMS
        // tables for that number.
        List<NativePhoneNumber> phones = contact.getPhones();
        for (NativePhoneNumber curr : phones) {
            SyncPhone phone = new SyncPhone();
            phone.setNumber(curr.getNumber());
            phone.setType(curr.getPhoneType());
            phone.id = nativeId;
            SyncPhonesTable.getInstance().setPhone(phone);
            updateXMPPCallsTables(sContact.displayName, curr.getNumber());
        }

        List<NativeEmail> emails = contact.getEmails();
        for (NativeEmail curr : emails) {
            SyncEmail email = new SyncEmail();
            // Emails and addresses are keyed by nativeId, like the contact row and phones.
            email.id = nativeId;
            email.email = curr.getEmail();
            email.setType(curr.getEmailType());
            SyncEmailsTable.getInstance().setEmail(email);
        }

        List<NativeAddress> addresses = contact.getAddresses();
        for (NativeAddress curr : addresses) {
            SyncAddress address = new SyncAddress();
            address.id = nativeId;
            address.address = curr.getFullAddress();
            address.setType(curr.getAddressType());
            SyncAddressesTable.getInstance().setSyncAddress(address);
        }

        BaseSyncContacts.onContactsChanged();

    }

    /**
     * Returns contacts whose status is not deleted, sorted by display name ignoring case, so names
     * like "alice" and "Bob" sort as alice, Bob. It is synchronized, unlike the other readers
     * here.
     */
    public synchronized List<SyncContact> getContacts(boolean onlyFavoriteContacts) {
        List<SyncContact> retList = new ArrayList<SyncContact>();
        StringBuilder orderBy = new StringBuilder();
        orderBy.append(DIAPLAY_NAME).append(" COLLATE NOCASE ASC ");
        StringBuilder where = new StringBuilder();
        // The first condition starts the clause and excludes rows marked deleted.
        getWhereString(where, false, SYNC_STATUS, false, SyncStatus.deleted.toString());
        if (onlyFavoriteContacts) {
            // The second call adds to the existing clause and keeps only rows with FAVORITE equal
            // to "1".
            getWhereString(where, true, FAVORITE, true, "1");
        }
        query(new SyncContact(), retList, where, orderBy.toString());
        return retList;
    }

    /**
     * Finds the contact ids whose phones match the number, then loads those contacts with an OR of
     * CONTACT_ID equalities. With no matching ids, it returns an empty list without querying.
     */
    public List<SyncContact> getSmartDialerContacts(String phoneNumber) {
        // The number of ids is capped so the OR clause stays bounded.
        int MAX_MATCH = 99;
        List<SyncContact> retList = new ArrayList<SyncContact>();
        List<String> ids = SyncPhonesTable.getInstance().getIdsByPhoneNumber(phoneNumber);
        if (ids.isEmpty()) {
            return retList;
        }
        StringBuilder where = new StringBuilder();
        // At most MAX_MATCH + 1 ids go into the query
        for (int i = 0; i < ids.size(); i++) {
            String id = ids.get(i);
            where.append(CONTACT_ID).append(" = '").append(id).append("'");

            // The loop stops after the last id or at index MAX_MATCH. For example, with 150 ids it
            // stops after index 99, having written 100 conditions with no trailing OR.
            if (i < ids.size() - 1 && i != MAX_MATCH) {
                where.append(" OR ");
            } else {
                break;
            }

        }
        query(new SyncContact(), retList, where);
        return retList;
    }

    /**
     * Substring match on NAME_AS_NUMBER. Single quotes are doubled so that a name like O'Neil
     * stays inside the literal, and a null argument becomes the text "null" through
     * String.valueOf.
     */
    public List<SyncContact> getContactsByNumberAsName(String name) {
        List<SyncContact> list = new ArrayList<SyncContact>();
        StringBuilder where = new StringBuilder();
        where.append(NAME_AS_NUMBER + " LIKE '%" + String.valueOf(name).replace("'", "''") + "%'");
        query(new SyncContact(), list, where);
        return list;
    }

    /**
     * Reads every row's CONTACT_ID and HASH into a map from id to hash. If two rows share an id,
     * the later one in cursor order wins. With no cursor or no rows, the map is empty.
     */
    public HashMap<Long, Long> getHashList() {
        HashMap<Long, Long> list = new HashMap<Long, Long>();
        StringBuilder where = new StringBuilder();
        String[] cols = {HASH, CONTACT_ID};
        Cursor cursor = queryCursor(where, null, cols);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                int idIndex = cursor.getColumnIndex(CONTACT_ID);
                int hashIndex = cursor.getColumnIndex(HASH);
                do {
                    long id = cursor.getLong(idIndex);
                    long hash = cursor.getLong(hashIndex);
                    list.put(id, hash);
                } while (cursor.moveToNext());
            }
            cursor.close();
        }
        return list;
    }

    /**
     * Returns every CONTACT_ID in cursor order, including rows marked deleted and simple entries.
     */
    public List<Long> getIdList() {
        List<Long> list = new ArrayList<Long>();
        StringBuilder where = new StringBuilder();
        String[] cols = {CONTACT_ID};
        Cursor cursor = queryCursor(where, null, cols);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                int idIndex = cursor.getColumnIndex(CONTACT_ID);

                do {
                    long id = cursor.getLong(idIndex);
                    list.add(id);
                } while (cursor.moveToNext());
            }
            cursor.close();
        }
        return list;
    }

    /**
     * Returns the stored photo id of the first row matching the contact id, or -1 when no row
     * matches or no cursor comes back.
     */
    public long getNAtivePhotoId(long contactId) {
        long retVal = -1;
        StringBuilder where = getIdString(contactId);
        String[] cols = {NATIVE_PHOTO_ID};
        Cursor cursor = queryCursor(where, null, cols);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                int index = cursor.getColumnIndex(NATIVE_PHOTO_ID);
                retVal = cursor.getLong(index);
            }
            cursor.close();
        }
        return retVal;
    }

    /**
     * A resource flag picks the match. In phone-design mode the JID is mapped to a contact id
     * through the native-JID table and matched on CONTACT_ID; otherwise it is matched directly
     * against the JID column. Returns -1 on a null JID or no row.
     */
    public long getNAtivePhotoId(String jid) {
        if (jid == null) {
            return -1;
        }
        long retVal = -1;
        StringBuilder where = new StringBuilder();
        if (PicoUtils.getStringBoolean(R.string.cmms_phone_design)) {
            long id = XMPPNativeJidsTable.getInstance().getContactByJid(jid);
            getWhereString(where, false, CONTACT_ID, true, String.valueOf(id));
        } else {
            getWhereString(where, false, JID, true, jid);
        }

        String[] cols = {NATIVE_PHOTO_ID};
        Cursor cursor = queryCursor(where, null, cols);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                int index = cursor.getColumnIndex(NATIVE_PHOTO_ID);
                retVal = cursor.getLong(index);
            }
            cursor.close();
        }
        return retVal;
    }

    /**
     * Returns the JID of the first row with this contact id, or null when there is none.
     */
    public String getJid(long contactId) {
        String retVal = null;
        StringBuilder where = getIdString(contactId);
        String[] cols = {JID};
        Cursor cursor = queryCursor(where, null, cols);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                int index = cursor.getColumnIndex(JID);
                retVal = cursor.getString(index);
            }
            cursor.close();
        }
        return retVal;
    }

    /**
     * Reads DIAPLAY_NAME by contact id without filtering out deleted rows; returns null when no
     * row matches.
     */
    public String getName(long contactId) {
        String retVal = null;
        StringBuilder where = getIdString(contactId);
        String[] cols = {DIAPLAY_NAME};
        Cursor cursor = queryCursor(where, null, cols);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                int index = cursor.getColumnIndex(DIAPLAY_NAME);
                retVal = cursor.getString(index);
            }
            cursor.close();
        }
        return retVal;
    }

    /**
     * Resolves the row the same way as getNAtivePhotoId(String). It returns null for a null JID or
     * no match.
     */
    public String getNameByJid(String jid) {
        if (jid == null) {
            return null;
        }
        String retVal = null;
        StringBuilder where = new StringBuilder();
        if (PicoUtils.getStringBoolean(R.string.cmms_phone_design)) {
            long id = XMPPNativeJidsTable.getInstance().getContactByJid(jid);
            getWhereString(where, false, CONTACT_ID, true, String.valueOf(id));
        } else {
            getWhereString(where, false, JID, true, jid);
        }
        // Adds a condition to the JID or id match so that contacts marked deleted give no name.
        getWhereString(where, true, SYNC_STATUS, false, SyncStatus.deleted.toString());
        String[] cols = {DIAPLAY_NAME};
        Cursor cursor = queryCursor(where, null, cols);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                int index = cursor.getColumnIndex(DIAPLAY_NAME);
                retVal = cursor.getString(index);
            }
            cursor.close();
        }
        return retVal;
    }

    /**
     * Builds the same id condition that getIdString produces and reads the first display name, or
     * null when there is none.
     */
    public String getNameById(long id) {

        String retVal = null;
        StringBuilder where = new StringBuilder();
        getWhereString(where, false, CONTACT_ID, true, String.valueOf(id));

        String[] cols = {DIAPLAY_NAME};
        Cursor cursor = queryCursor(where, null, cols);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                int index = cursor.getColumnIndex(DIAPLAY_NAME);
                retVal = cursor.getString(index);
            }
            cursor.close();
        }
        return retVal;
    }

    /**
     * Writes only the name and photo id columns for the row with this contact id, leaving the
     * other columns out of the values.
     */
    public void setNameAndPhotoId(long contact_id, String displayName, long pictureId) {
        StringBuilder where = getIdString(contact_id);
        ContentValues cv = new ContentValues();
        cv.put(DIAPLAY_NAME, displayName);
        cv.put(NATIVE_PHOTO_ID, pictureId);
        insert(cv, where);

    }

    /**
     * Writes only the JID column for the row with this contact id.
     */
    public void setJid(long id, String jid) {
        StringBuilder where = getIdString(id);
        ContentValues cv = new ContentValues();
        cv.put(JID, jid);
        insert(cv, where);

    }

    /**
     * Fills a SyncContact from the row matched by JID, or by the mapped contact id in phone-design
     * mode. xmppContactId stays -1 outside that mode, so there a missing JID in the result means
     * no contact.
     */
    public SyncContact getContactByJid(String jid) {
        if (jid == null) {
            return null;
        }
        SyncContact res = new SyncContact();
        StringBuilder where = new StringBuilder();

        long xmppContactId = -1;
        if (PicoUtils.getStringBoolean(R.string.cmms_phone_design)) {
            xmppContactId = XMPPNativeJidsTable.getInstance().getContactByJid(jid);
            getWhereString(where, false, CONTACT_ID, true, String.valueOf(xmppContactId));
        } else {
            getWhereString(where, false, JID, true, jid);

        }
        query(res, where);
        // In phone-design mode, any mapped id other than -1 returns the object even if the query
        // filled no fields.
        if (res.xmppJid == null && xmppContactId == -1) {
            return null;
        }
        return res;
    }

    /**
     * Uses the table only when the first sync is over and the contact has a stored hash. Simple
     * entries store hash -1, and a missing row also reads as -1, so both cases are rebuilt from
     * the native contact instead.
     */
    public SyncContact getContactById(long contactId) {
        // Read from the table once synced, otherwise from the native address book
        if (!BaseSyncContacts.inFirstSync && getHash(contactId) != -1) {
            SyncContact res = new SyncContact();
            query(res, getIdString(contactId));
            // A row without a display name is treated as no contact.
            if (res.displayName == null) {
                return null;
            }
            return res;
        }
        // This path builds the result in memory only and writes nothing to the table.
        NativeContactObject nativeObj = NativeContactUtils.getContactById(contactId);
        if (nativeObj == null) {
            return null;
        }
        return getSyncByNative(nativeObj);
    }

    /**
     * Maps the number to a contact id through the phones table, where -1 means not found, and then
     * reads the stored name.
     */
    public String getNameByPhoneNumber(String phoneNumber) {
        long id = SyncPhonesTable.getInstance().getIdByPhoneNumber(phoneNumber);
        if (id == -1) {
            return null;
        }
        return getName(id);
    }

    /**
     * Same number-to-id step as getNameByPhoneNumber, then the full lookup through getContactById,
     * which may fall back to the native address book.
     */
    public SyncContact getContactByPhoneNumber(String phoneNumber) {
        long id = SyncPhonesTable.getInstance().getIdByPhoneNumber(phoneNumber);
        if (id == -1) {
            return null;
        }
        return getContactById(id);
    }

    /**
     * Like getContactByPhoneNumber, but matches the number in its E.164 form.
     */
    public SyncContact getContactByE164Number(String phoneNumber) {
        long id = SyncPhonesTable.getInstance().getIdByE164Number(phoneNumber);
        if (id == -1) {
            return null;
        }
        return getContactById(id);
    }

    /**
     * Loads the contact, marks its XMPP contact as unknown when it has a non-empty JID, and
     * replaces its name with each phone number in the message, call and SMS tables. Only then does
     * it set SYNC_STATUS to deleted; the row itself stays until a reset removes it. If the contact
     * can't be found, it does nothing.
     */
    public void markAsDeleted(long contactId) {

        SyncContact contact = getContactById(contactId);
        if (contact == null) {
            return;
        }
        List<SyncPhone> numbersList = contact.getPhones();

        String contactJid = contact.xmppJid;
        // Both a null and an empty JID skip the XMPP update.
        if (contactJid != null && contactJid.equals("") == false) {
            XMPPContactsTable.getInstance().setContactASUnknown(contactJid, true);
        }
        // The number is passed as both name and number, so stored history shows the bare number
        // once the contact is gone.
        for (SyncPhone curr : numbersList) {
            updateXMPPCallsTables(curr.getNumber(), curr.getNumber());

        }
        ContentValues cv = new ContentValues();
        cv.put(SYNC_STATUS, SyncStatus.deleted.toString());

        insert(cv, getIdString(contactId));

    }

    /**
     * Deletes this contact's row only; its phone, email and address rows are left untouched.
     */
    public void remove(long contactId) {
        deleteDBObject(getIdString(contactId));

    }

    /**
     * Deletes every simple entry, that is, each row whose HASH is -1 as written by setSimpleEntry.
     */
    public void removeSimpleEntries() {
        StringBuilder where = new StringBuilder();
        getWhereString(where, false, HASH, true, String.valueOf(-1));
        deleteDBObject(where);
    }

    /**
     * Deletes every row whose status is deleted, across all contacts.
     */
    private void removeSyncDeleted() {

        StringBuilder where = new StringBuilder();
        getWhereString(where, false, SYNC_STATUS, true, SyncStatus.deleted.toString());
        deleteDBObject(where);
    }

    /**
     * Adds the deleted-status condition to the id condition, so the row is removed only if it
     * belongs to this contact and is marked deleted.
     */
    private void removeSyncDeleted(long contactId) {

        StringBuilder where = getIdString(contactId);
        getWhereString(where, true, SYNC_STATUS, true, SyncStatus.deleted.toString());
        deleteDBObject(where);
    }

    /**
     * Returns the rows whose SYNC_STATUS equals the enum name of the given status.
     */
    public List<SyncContact> getContactsBySyncStatus(SyncStatus status) {
        List<SyncContact> retVal = new ArrayList<SyncContact>();
        StringBuilder where = new StringBuilder();
        getWhereString(where, false, SYNC_STATUS, true, status.toString());
        query(new SyncContact(), retVal, where);
        return retVal;
    }

    /**
     * Writes the flag to FAVORITE for this contact's row; getContacts later filters favorites by
     * comparing with "1".
     */
    public void setFavorite(long contactId, boolean isFavorite) {

        ContentValues cv = new ContentValues();
        cv.put(FAVORITE, isFavorite);
        insert(cv, getIdString(contactId));
    }

    /**
     * Writes SENT_TO_CMMS = 1 with an empty condition, not a per-contact one.
     */
    public void setSentToCMMS() {

        ContentValues cv = new ContentValues();
        cv.put(SENT_TO_CMMS, 1);
        insert(cv, new StringBuilder());
    }

    /**
     * True only when the row exists and SENT_TO_CMMS reads as 1; a missing row or cursor gives
     * false.
     */
    public boolean isSentToCMMS(long contactId) {
        int result = 0;
        Cursor cursor = queryCursor(getIdString(contactId), null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                // All columns are queried here, so the index is looked up by name.
                result = cursor.getInt(cursor.getColumnIndex(SENT_TO_CMMS));
            }
            cursor.close();
        }
        return result == 1;
    }

    /**
     * Builds a fresh condition matching CONTACT_ID to the given id, which most per-contact methods
     * here start from.
     */
    private StringBuilder getIdString(long contactId) {

        StringBuilder where = new StringBuilder();
        return getWhereString(where, false, CONTACT_ID, true, String.valueOf(contactId));
    }

    /**
     * Pushes the name for the number into the message, call and SMS tables, in that order.
     */
    private void updateXMPPCallsTables(String name, String number) {
        XMPPMessagesTable.getInstance().editContactName(name, number);
        CallsTable.getInstance().editContactName(name, number);
        SmsTable.getInstance().editContactName(name, number);
    }

    /**
     * Drops this contact's row only if it is marked deleted, then sets its row to none if it is
     * not already.
     */
    public void resetSyncStatus(long contactId) {
        removeSyncDeleted(contactId);
        StringBuilder where = getIdString(contactId);
        getWhereString(where, true, SYNC_STATUS, false, SyncStatus.none.toString());
        ContentValues cv = new ContentValues();
        cv.put(SYNC_STATUS, SyncStatus.none.toString());
        insert(cv, where);
    }

    /**
     * Deletes every row marked deleted first, so the following update sets every remaining row
     * whose status is not none to none.
     */
    public void resetSyncStatus() {
        removeSyncDeleted();
        StringBuilder where = new StringBuilder();

        getWhereString(where, false, SYNC_STATUS, false, SyncStatus.none.toString());

        ContentValues cv = new ContentValues();
        cv.put(SYNC_STATUS, SyncStatus.none.toString());
        insert(cv, where);

    }

    /**
     * Builds a SyncContact from a native contact without touching the database. It copies the
     * identity, photo, favorite, account and company fields, and sets the name-as-number from the
     * display name. It then adds each phone, email and address with the contact's id, keeping
     * items flagged deleted, which setEntry skips.
     */
    public SyncContact getSyncByNative(NativeContactObject nativeObj) {

        SyncContact contact = new SyncContact();
        contact.displayName = nativeObj.getDisplayName();
        contact.id = nativeObj.getContactId();
        contact.photoId = nativeObj.getPhotoId();
        contact.favorite = nativeObj.getFavorite();
        contact.accountName = nativeObj.getAccountName();
        contact.accountType = nativeObj.getAccountType();
        contact.company = nativeObj.getCompany();
        contact.job = nativeObj.getCompanytitle();
        contact.setNameAsNumber(nativeObj.getDisplayName());
        // Prepares the contact's child lists before the add calls below.
        contact.initPhonesAndEmails();
        List<NativePhoneNumber> phones = nativeObj.getPhones();
        for (NativePhoneNumber curr : phones) {
            SyncPhone phone = new SyncPhone();
            phone.id = nativeObj.getContactId();
            phone.setNumber(curr.getNumber());
            phone.setType(curr.getPhoneType());
            contact.addPhone(phone);
        }

        List<NativeEmail> emails = nativeObj.getEmails();
        for (NativeEmail curr : emails) {
            SyncEmail email = new SyncEmail();
            email.id = nativeObj.getContactId();
            email.email = curr.getEmail();
            email.setType(curr.getEmailType());
            contact.addEmail(email);
        }

        List<NativeAddress> addresses = nativeObj.getAddresses();
        for (NativeAddress curr : addresses) {
            SyncAddress address = new SyncAddress();
            address.id = nativeObj.getContactId();
            address.address = curr.getFullAddress();
            address.setType(curr.getAddressType());
            contact.addAddress(address);
        }

        return contact;

    }

    /**
     * Writes the contact row with the new hash and status, then replaces each kind of child row.
     * For phones, emails and addresses in turn, it removes the existing rows for the contact id
     * and inserts the non-deleted items with the same status. Removing first keeps items deleted
     * in the native contact from lingering.
     */
    public void setEntry(NativeContactObject nativeObj, Long newHash, SyncStatus status) {

        SyncContact contact = new SyncContact();
        contact.displayName = nativeObj.getDisplayName();
        contact.id = nativeObj.getContactId();
        contact.photoId = nativeObj.getPhotoId();
        contact.favorite = nativeObj.getFavorite();
        contact.accountName = nativeObj.getAccountName();
        contact.accountType = nativeObj.getAccountType();
        contact.company = nativeObj.getCompany();
        contact.job = nativeObj.getCompanytitle();
        contact.hash = newHash;
        contact.setSyncStatus(status);
        contact.setNameAsNumber(nativeObj.getDisplayName());
        // The row is written through setContact, so it matches on this contact's id.
        SyncContactsTable.getInstance().setContact(contact);

        // handle phones
        SyncPhonesTable.getInstance().remove(nativeObj.getContactId());
        List<NativePhoneNumber> phones = nativeObj.getPhones();
        for (NativePhoneNumber curr : phones) {
            // Items flagged deleted are neither stored nor pushed to the message, call and SMS
            // tables.
            if (curr.deleted) {
                continue;
            }
            SyncPhone phone = new SyncPhone();
            phone.id = nativeObj.getContactId();
            phone.setNumber(curr.getNumber());
            phone.setType(curr.getPhoneType());
            phone.setSSyncStatus(status);
            SyncPhonesTable.getInstance().setPhone(phone);
            updateXMPPCallsTables(nativeObj.getDisplayName(), curr.getNumber());

        }

        // handle emails
        SyncEmailsTable.getInstance().remove(nativeObj.getContactId());
        List<NativeEmail> emails = nativeObj.getEmails();
        for (NativeEmail curr : emails) {
            if (curr.deleted) {
                continue;
            }
            SyncEmail email = new SyncEmail();
            email.id = nativeObj.getContactId();
            email.email = curr.getEmail();
            email.setType(curr.getEmailType());
            email.setSSyncStatus(status);
            SyncEmailsTable.getInstance().setEmail(email);
        }

        // handle addresses
        SyncAddressesTable.getInstance().remove(nativeObj.getContactId());
        List<NativeAddress> addresses = nativeObj.getAddresses();
        for (NativeAddress curr : addresses) {
            if (curr.deleted) {
                continue;
            }
            SyncAddress address = new SyncAddress();
            address.id = nativeObj.getContactId();
            address.address = curr.getFullAddress();
            address.setType(curr.getAddressType());
            address.setSSyncStatus(status);
            SyncAddressesTable.getInstance().setSyncAddress(address);
        }
    }

    /**
     * Stores a light entry with only the name, id, photo, favorite flag and name-as-number, and no
     * child rows. A null display name is replaced with "Unknown" on the native object itself as
     * well.
     */
    public void setSimpleEntry(NativeContactObject nativeObj) {
        if (nativeObj.getDisplayName() == null) {
            nativeObj.setDisplayName("Unknown");
        }
        SyncContact contact = new SyncContact();
        contact.displayName = nativeObj.getDisplayName();
        contact.id = nativeObj.getContactId();
        contact.photoId = nativeObj.getPhotoId();
        contact.favorite = nativeObj.getFavorite();
        contact.setNameAsNumber(nativeObj.getDisplayName());
        // -1 marks a simple entry, which removeSimpleEntries deletes and getContactById reads from
        // the native address book.
        contact.hash = -1L;
        SyncContactsTable.getInstance().setContact(contact);
    }

    /**
     * Returns the stored hash, or -1 when no row exists; a simple entry also returns -1, so
     * callers can't tell the two apart.
     */
    public long getHash(long contactId) {
        long result = -1;
        StringBuilder where = getIdString(contactId);
        String[] cols = {HASH};
        Cursor cursor = queryCursor(where, null, cols);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                result = cursor.getLong(cursor.getColumnIndex(HASH));
            }
            cursor.close();
        }
        return result;
    }

    /**
     * Counts every row, including rows marked deleted and simple entries; returns 0 when no cursor
     * is returned.
     */
    public int getcontactsCount() {
        // This counts the rows in the table; the total is then read as an int.
        String[] cols = {"count(_id)"};
        int result = 0;
        Cursor cursor = queryCursor("", null, cols);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                result = cursor.getInt(0);
            }
            cursor.close();
        }
        return result;
    }

    /**
     * Looks up photo ids for a list of numbers by joining the phones table on CONTACT_ID. Each
     * number is converted to E.164 and the conditions are combined with OR. The map is filled from
     * photo id to the matched E.164 numbers. An empty input returns an empty list without
     * querying.
     */
    public ArrayList<String> getPhotoIdsByPhoneNumbers(List<String> numbers, HashMap<String, List<String>> map) {
        ArrayList<String> ids = new ArrayList<String>();
        if (numbers.isEmpty()) {
            return ids;
        }
        // The join condition pairs the phone row's CONTACT_ID with this table's CONTACT_ID, both
        // qualified by the table name.
        String onStr = SyncPhonesTable.getInstance().getExtendColumn(CONTACT_ID) + " = " + getExtendColumn(CONTACT_ID);
        StringBuilder where = new StringBuilder();
        where.append(" ( ");
        // Each number adds one quoted equality. For example, two numbers give " ( col = 'n1' OR
        // col = 'n2' ) ", with the closing bracket written after the last one.
        for (int i = 0; i < numbers.size(); i++) {
            String number = numbers.get(i);
            String number164 = AddressBookUtils.ParseNumberToE164(number);
            where.append(SyncPhonesTable.getInstance().getExtendColumn("PHONE_NUMBER_E164")).append(" = ")
                    .append("'" + String.valueOf(number164).replace("'", "''") + "'");
            if (i < numbers.size() - 1) {
                where.append(" OR ");
            } else {
                where.append(" ) ");
            }

        }
        // The cursor holds columns from both tables, which is why PHONE_NUMBER_E164 can be read
        // from it.
        Cursor cursor = join(SyncPhonesTable.getInstance().tableName, onStr, where.toString());

        if (cursor != null) {
            if (cursor.moveToFirst()) {
                do {
                    String photoId = cursor.getString(cursor.getColumnIndex(NATIVE_PHOTO_ID));
                    String number = cursor.getString(cursor.getColumnIndex("PHONE_NUMBER_E164"));
                    // Creates the photo id's list on first sight, so a contact with several
                    // matched numbers collects all of them under one key.
                    List<String> values = map.get(photoId);
                    if (values == null) {
                        values = new ArrayList<String>();
                        map.put(photoId, values);
                    }
                    values.add(number);
                    // One id is added per joined row, so a photo id repeats in the result for each
                    // number that matched it.
                    ids.add(photoId);
                } while (cursor.moveToNext());
            }
            cursor.close();
        }
        return ids;
    }
}
