/*
 * A singleton built on BaseSyncContacts. syncContacts compares the native contacts with the sync
 * tables and reports each change to a callback, which collects added, modified and deleted lists.
 * sendRecords posts them through CmmsApi, then marks the table as sent, resets contacts and links
 * the XMPP contacts. A JsonManagerException from the post skips all of those later steps. The sync
 * methods and sendRecords are synchronized on the instance, so a one-contact send from a
 * background thread waits for a running sync.
 */
package com.oblezo.android.pico.paltel;

import com.ixlator.android.cmmsclient.api.CmmsApiAddressBookSyncResponse;
import com.ixlator.android.cmmsclient.api.CmmsApiRawAddressBookEntry;
import com.ixlator.android.cmmsclient.data.CmmsApi;
import com.ixlator.android.cmmsclient.data.JsonManagerException;
import com.oblezo.android.pico.keypad.BaseSyncContacts;
import com.oblezo.android.pico.keypad.SyncContact;
import com.oblezo.android.pico.keypad.SyncContactsTable;
import com.oblezo.android.pico.keypad.SyncEmailsTable;
import com.oblezo.android.pico.keypad.SyncPhonesTable;
import com.oblezo.mvutil.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps the CMMS copy of the address book in step with the native one: each sync of the native
 * contacts sends the added, modified and deleted records (everything, with refreshAll, the first
 * time) through CmmsApi.checkAddressBookRecords. The server then adds the app users among them to
 * the XMPP roster, which syncXMPPContacts links back to the native contacts. A failed send leaves
 * the contacts' sync status as it is, so CheckSyncedContacts can send them later.
 */
public class CMMSAdderessBookRecords extends BaseSyncContacts {

	private static final String TAG = "CMMSAdderessBookRecords";

	/**
	 * True until the whole address book has been sent once.
	 */
	public static boolean firstTime = true;

	private static CMMSAdderessBookRecords instance;

	private CMMSAdderessBookRecords() {
	}

	public static synchronized CMMSAdderessBookRecords getInstance() {
		if (instance == null) {
			instance = new CMMSAdderessBookRecords();
		}
		return instance;
	}

	/**
	 * Syncs the native contacts into the sync tables and sends the changes to CMMS.
	 */
	public synchronized void syncAddressBookRecords() throws JsonManagerException {
		final List<SyncContact> added = new ArrayList<SyncContact>();
		final List<SyncContact> modified = new ArrayList<SyncContact>();
		final List<SyncContact> deleted = new ArrayList<SyncContact>();
		// First-time and later callbacks feed the same lists; the callback only collects changes
		// and sends nothing itself.
		syncContacts(new SyncCallBack() {
			public void onSyncStart() {
			}

			public void onFirstAdded(SyncContact sync) {
				added.add(sync);
			}

			public void onFirstModified(SyncContact sync) {
				modified.add(sync);
			}

			public void onFirstDeleted(SyncContact sync) {
				deleted.add(sync);
			}

			public void onAdded(SyncContact sync) {
				added.add(sync);
			}

			public void onModified(SyncContact sync) {
				modified.add(sync);
			}

			public void onDeleted(SyncContact sync) {
				deleted.add(sync);
			}

			public void onSyncDone() {
			}
		});
		// On the first run the collected lists are ignored, and every contact in the table is sent
		// with refreshAll set.
		if (firstTime) {
			sendRecords(true, SyncContactsTable.getInstance().getContacts(false), null, null);
		} else {
			sendRecords(false, added, modified, deleted);
		}
	}

	/**
	 * Sends the contacts whose changes have not reached CMMS yet (run when the network comes back).
	 */
	public synchronized void CheckSyncedContacts() {
		try {
			if (firstTime) {
				// Until a full send has succeeded, a status lookup would be incomplete, so the
				// whole book is synced and sent instead.
				syncAddressBookRecords();
				return;
			}
			SyncContactsTable table = SyncContactsTable.getInstance();
			List<SyncContact> added = table.getContactsBySyncStatus(SyncStatus.added);
			List<SyncContact> modified = table.getContactsBySyncStatus(SyncStatus.modified);
			List<SyncContact> deleted = table.getContactsBySyncStatus(SyncStatus.deleted);
			// Nothing pending means no network call is made.
			if (!added.isEmpty() || !modified.isEmpty() || !deleted.isEmpty()) {
				sendRecords(false, added, modified, deleted);
			}
		} catch (Exception e) {
			// All failures, including JsonManagerException, stop here and are only logged, so the
			// caller is unaffected.
			Log.e(TAG, "CheckSyncedContacts failed", e);
		}
	}

	public void addContact(final SyncContact contact) {
		sendOneRecord(contact, true);
	}

	public void editContact(final SyncContact contact) {
		sendOneRecord(contact, false);
	}

	private void sendOneRecord(final SyncContact contact, final boolean isNew) {
		// Runs on its own thread, so addContact and editContact return at once; failures are only
		// logged.
		new Thread(new Runnable() {
			public void run() {
				List<SyncContact> list = new ArrayList<SyncContact>();
				list.add(contact);
				try {
					// The single contact goes in the added or the modified slot and the other
					// slots are null. toRecords passes null through unchanged.
					sendRecords(false, isNew ? list : null, isNew ? null : list, null);
				} catch (Exception e) {
					Log.e(TAG, "sending contact " + contact.id + " failed", e);
				}
			}
		}, TAG).start();
	}

	private synchronized void sendRecords(boolean refreshAll, List<SyncContact> added, List<SyncContact> modified, List<SyncContact> deleted)
			throws JsonManagerException {
		CmmsApiAddressBookSyncResponse response = CmmsApi.checkAddressBookRecords(refreshAll, toRecords(added), toRecords(modified), toRecords(deleted));
		Log.d(TAG, "checkAddressBookRecords: " + response);
		// Runs only after checkAddressBookRecords returns. On failure the statuses stay unchanged,
		// so CheckSyncedContacts can find and resend them.
		SyncContactsTable.getInstance().setSentToCMMS();
		resetContacts();
		if (refreshAll) {
			// Cleared only when a full send succeeds, so a failed first send is retried in full.
			firstTime = false;
		}
		syncXMPPContacts();
	}

	private static List<CmmsApiRawAddressBookEntry> toRecords(List<SyncContact> contacts) {
		if (contacts == null) {
			return null;
		}
		List<CmmsApiRawAddressBookEntry> records = new ArrayList<CmmsApiRawAddressBookEntry>();
		for (SyncContact contact : contacts) {
			// Null entries are skipped rather than sent.
			if (contact == null) {
				continue;
			}
			List<String> phones = new ArrayList<String>();
			List<String> emails = new ArrayList<String>();
			if (contact.getPhones() != null) {
				for (SyncPhonesTable.SyncPhone phone : contact.getPhones()) {
					phones.add(phone.getNumber());
				}
			}
			if (contact.getEmails() != null) {
				for (SyncEmailsTable.SyncEmail email : contact.getEmails()) {
					emails.add(email.email);
				}
			}
			// The id is cast to int, so an id above Integer.MAX_VALUE wraps; for example,
			// 2147483648 becomes -2147483648. The two fields after the name are sent as empty
			// strings.
			records.add(new CmmsApiRawAddressBookEntry((int) contact.id, contact.displayName, "", "", emails, phones));
		}
		return records;
	}
}
