/*
 * Keeps local sync tables for contacts, phones, emails and addresses, and in phone design the XMPP
 * contact and jid tables, in step with the device's native contacts. syncContacts chooses a full
 * first sync when FIRST_SYNC_FLAG is set; otherwise it runs an incremental sync that compares
 * makeHash values with stored hashes. A static flag taken through startSync and released through
 * endSync allows one run at a time across instances. A call that arrives during a run sets
 * syncAgain on its instance, so one more pass follows. Changes go to an optional SyncCallBack and
 * to listeners through onContactsChanged, which a one-shot Timer can also fire after a delay.
 */
package com.oblezo.android.pico.keypad;

import com.oblezo.android.dbcontacttest.NativeAddress;
import com.oblezo.android.dbcontacttest.NativeContactObject;
import com.oblezo.android.dbcontacttest.NativeContactUtils;
import com.oblezo.android.dbcontacttest.NativeEmail;
import com.oblezo.android.dbcontacttest.NativePhoneNumber;
import com.oblezo.android.engine.xmpp.XMPPAdapter;
import com.oblezo.android.engine.xmpp.contact.XMPPContact;
import com.oblezo.android.engine.xmpp.db.XMPPContactsTable;
import com.oblezo.android.engine.xmpp.db.XMPPNativeJidsTable;
import com.oblezo.android.pico.PicoUtils;
import com.oblezo.android.pico.R;
import com.oblezo.android.pico.addressbook.AddressBookUtils;
import com.oblezo.android.pico.preferences.Prefs2;
import com.oblezo.mvutil.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

public class BaseSyncContacts {
	private static final String TAG = "BaseSyncContacts";
	/**
	 * Delay in milliseconds before the deferred onContactsChanged fires after an incremental
	 * change.
	 */
	private static final int SYNC_TIME_REFRESH = 30 * 1000; // 30 seconds
	/**
	 * During firstSync, listeners are notified after every 20 simple entries. With 45 contacts
	 * they are notified after entries 20 and 40, then once more after the loop.
	 */
	private static final int FIRST_SYNC_AMOUNT_REFRESH = 20; // 20  contacts
	public enum SyncStatus {
		added, modified, deleted, none
	}
	private Timer updateContactTime;
	/**
	 * True while a deferred notification is pending. While it is true, startSyncTimer does
	 * nothing, so many changes inside one interval give a single notification.
	 */
	private boolean isUpdate;
	private boolean phoneDesign;
	/**
	 * Public and static; it is true only while firstSync is running.
	 */
	public static boolean inFirstSync;
	private boolean syncAgain = false;
	/**
	 * Static, so it is shared by every instance, and it is read or written only inside the
	 * synchronized startSync and endSync.
	 */
	private static boolean syncRunning;
	
	/**
	 * Atomic test-and-set. It returns false when another run already holds the flag, and true
	 * after taking it.
	 */
	private static synchronized boolean startSync()
	{
		if (syncRunning)
			return false;
		syncRunning = true;
		return true;
	}
	
	private static synchronized void endSync()
	{
		syncRunning = false;
	}
	
	/**
	 * Cancels a pending deferred notification. The incremental path calls this once its loop is
	 * done, because onContactsChanged is then called directly.
	 */
	private void stopSyncTimer()
	{
		if (updateContactTime != null)
		{
			updateContactTime.cancel();
			updateContactTime.purge();
			updateContactTime = null;
		}
	}
	
	/**
	 * Schedules a one-shot task updateInterval milliseconds ahead. The task notifies listeners and
	 * clears isUpdate so a later change can schedule again.
	 */
	private void startSyncTimer(int updateInterval)
	{
		if (!isUpdate)
		{
			isUpdate = true;
			updateContactTime = new Timer();
			updateContactTime.schedule(new TimerTask() {
				@Override
				public void run() {
					onContactsChanged();
					isUpdate = false;
				} // run()
			}, updateInterval);
		}
	}
	
	/**
	 * Both the first and the incremental sync report each new contact through onAdded, and both
	 * end with onSyncDone.
	 */
	public interface SyncCallBack {
		public void onSyncStart();
		public void onFirstAdded(SyncContact sync);
		public void onFirstModified(SyncContact sync);
		public void onFirstDeleted(SyncContact sync);
		public void onAdded(SyncContact sync);
		public void onModified(SyncContact sync);
		public void onDeleted(SyncContact sync);
		public void onSyncDone();
	}
	
	public BaseSyncContacts() {
	}

	/**
	 * With a null callback the sync tables are still updated, but the XMPP helpers only run inside
	 * callback branches, so XMPP tables are left alone.
	 */
	public void syncContacts() {
		syncContacts(null);
	}
	
	/**
	 * Rebuilds every sync table and the XMPP tables from the native contacts. Simple entries are
	 * written first for a quick name list, then full rows replace them in bulk. SYNC_FLAG stays
	 * true for the whole run; a concurrent syncContacts call returns early while it runs.
	 */
	private void firstSync(List<NativeContactObject> nativeContacts, SyncCallBack callback) {
		Log.d(TAG,"firstSync");
		inFirstSync = true;
		long time = System.currentTimeMillis();
		Prefs2.setBoolean(Prefs2.PF.SYNC_FLAG, true);			
		SyncContactsTable.getInstance().clearAll();
		
		SyncContactsTable.getInstance().clearAll();// TODO remove it
		SyncPhonesTable.getInstance().clearAll();
		SyncEmailsTable.getInstance().clearAll();
		SyncAddressesTable.getInstance().clearAll();
		
		XMPPContactsTable.getInstance().clearAll();
		XMPPNativeJidsTable.getInstance().clearAll();
		int f = 0;
		for(NativeContactObject nco : nativeContacts)
		{
			// A minimal row per contact lets listeners show names before the full rows are built
			// below.
			SyncContactsTable.getInstance().setSimpleEntry(nco);
			f++;
			if(f == FIRST_SYNC_AMOUNT_REFRESH)
			{
				f = 0;
				onContactsChanged();
			}
		}
		onContactsChanged(); // show list with names
		Log.d(TAG,"firstSync finish simple");
		
		// Rows are gathered in these lists and written in bulk after the loop, instead of one
		// insert per contact.
		List<SyncContact> syncContacts = new ArrayList<SyncContact>();
		List<SyncPhonesTable.SyncPhone> syncPhones = new ArrayList<SyncPhonesTable.SyncPhone>();
		List<SyncEmailsTable.SyncEmail> syncEmails = new ArrayList<SyncEmailsTable.SyncEmail>();
		List<SyncAddressesTable.SyncAddress> syncAddresses = new ArrayList<SyncAddressesTable.SyncAddress>();
		
		List<XMPPNativeJidEntry> xmppNativeJidEntries = new ArrayList<XMPPNativeJidEntry>();
		List<XMPPContact> xmppContactArray = new ArrayList<XMPPContact>();
		
		int x = 0;
		for (final NativeContactObject item : nativeContacts) {
			x++;
			 Log.d(TAG,x+" contact: "+item.getContactId());
			 
			 // getSyncByNative builds the SyncContact together with its phone, email and address
			 // rows, which are collected separately here.
			 SyncContact syncContact = SyncContactsTable.getInstance().getSyncByNative(item);
			 syncContacts.add(syncContact);
	            for(SyncPhonesTable.SyncPhone p : syncContact.getPhones())
	            	syncPhones.add(p);
	            for(SyncEmailsTable.SyncEmail e : syncContact.getEmails())
	            	syncEmails.add(e);
	            for(SyncAddressesTable.SyncAddress a : syncContact.getAddresses())
	            	syncAddresses.add(a);
	            
	            // The stored hash lets the next incremental sync see this contact as unchanged.
	            syncContact.hash = makeHash(item);
				syncContact.setSyncStatus(SyncStatus.added);
				if(callback != null){
					callback.onAdded(syncContact);
					// XMPP entries are gathered only when a callback is given, and
					// addContactXmppPhoneFirstSync adds nothing unless phoneDesign is true.
					addContactXmppPhoneFirstSync(xmppNativeJidEntries, xmppContactArray, item);
				}
		}
		
		Log.d(TAG,"first sync insert DB");
		SyncContactsTable.getInstance().setContacts(syncContacts);
		// Simple entries are dropped only after the full contact rows are written.
		SyncContactsTable.getInstance().removeSimpleEntries();
		Log.d(TAG,"first sync insert DB setContacts");
		SyncPhonesTable.getInstance().setPhones(syncPhones);
		Log.d(TAG,"first sync insert DB setPhones");
		SyncEmailsTable.getInstance().setEmails(syncEmails);
		Log.d(TAG,"first sync insert DB setEmails");
		SyncAddressesTable.getInstance().setAddresses(syncAddresses);
		Log.d(TAG,"first sync insert DB setAddresses");
		
		XMPPContactsTable.getInstance().setContacts(xmppContactArray);
		Log.d(TAG,"first sync insert DB setXMPPContacts");
		XMPPNativeJidsTable.getInstance().setJids(xmppNativeJidEntries);
		Log.d(TAG,"first sync insert DB setJids");
		
		onContactsChanged(); // show list with names
		
		if(callback != null){
			callback.onSyncDone();
		}
		
		time = (System.currentTimeMillis()-time)/1000;
		Log.d(TAG,"on first sync done: "+time+" seconds");
		// Clearing FIRST_SYNC_FLAG sends later calls down the incremental path. If firstSync
		// throws, endSync still runs in the caller's finally, but both flags stay set, so the next
		// call repeats the first sync.
		Prefs2.setBoolean(Prefs2.PF.SYNC_FLAG, false);
		Prefs2.setBoolean(Prefs2.PF.FIRST_SYNC_FLAG, false);
		inFirstSync = false;
	}
	

	/**
	 * Incremental sync: contacts whose stored hash is missing are added, a different hash means
	 * modified, and ids left in the hash map afterwards are deleted. If a sync is already running,
	 * the call only asks for one more pass when the current one ends.
	 */
	public void syncContacts(SyncCallBack callback) {
		Log.d(TAG, "syncContacts");
		// Read on every call; in phone design the native list is fetched with false, otherwise
		// with true.
		phoneDesign = PicoUtils.getStringBoolean(R.string.cmms_phone_design);
		boolean firstSyncFlag = Prefs2.getBoolean(Prefs2.PF.FIRST_SYNC_FLAG);
		// The native list is fetched before the lock check, so a call that is turned away still
		// queries the native contacts.
		List<NativeContactObject> nativeContacts = NativeContactUtils
				.getContactList(!phoneDesign);		
		if(!startSync())
		{
			Log.d(TAG, "already in sync");
			// Repeated calls during one run collapse into one flag, so they cause at most one
			// extra pass.
			syncAgain  = true;
			return;
		}
		if(!firstSyncFlag)
		{
			// Maps contact id to stored hash. syncContact removes each id it sees, so ids left
			// over afterwards belong to contacts that are gone from the native list.
			HashMap<Long, Long> hashContacts = SyncContactsTable
					.getInstance().getHashList();
			long time = System.currentTimeMillis();
			int counter = 0;
			Log.d(TAG, "number of contacts: " + nativeContacts.size());
			try {
				for (final NativeContactObject item : nativeContacts) {
					boolean change = syncContact(item, callback, hashContacts);
					if (change) {
						counter++;
					}
				}
				stopSyncTimer();
				// Leftover ids count as changes. With 3 added or modified contacts and 2 leftover
				// ids, counter ends at 5.
				counter += hashContacts.keySet().size();
				checkForDeletedEntires(hashContacts, callback);
			} finally {
				// In a finally so an exception inside the loop does not leave syncRunning set and
				// block every later sync.
				endSync();
			}
			Prefs2.setBoolean(Prefs2.PF.SYNC_FLAG, false);
			time = (System.currentTimeMillis()-time)/1000;
			Log.d(TAG,"on sync done: "+time+" seconds");
			Log.d(TAG, "end sync contacts. number of changed contacts: " + counter);
			onContactsChanged(); // show list with names
			if(callback != null){
				callback.onSyncDone();
			}
			// Checked after the lock is released, so the recursive call can take it again with the
			// same callback.
			if(syncAgain)
			{
				Log.d(TAG, "contacts changed. sync again");
				syncAgain = false;
				syncContacts(callback);
			}
		}else
		{
			try {
				firstSync(nativeContacts, callback);
			} finally {
				endSync();
			}
		}
		// Runs after both paths, and also at the end of each recursive pass. In phone design the
		// sync statuses of all four tables are then reset.
		SyncPhonesTable.getInstance().sync();
		if(phoneDesign)
			resetContacts();
	}
	
	private boolean syncContact(final NativeContactObject item,
			SyncCallBack callback, HashMap<Long, Long> hashContacts) {
		boolean change = false;
		// getContactChangeType also writes the new hash and status into SyncContactsTable.
		// Removing the id from the map keeps this contact out of the deletion pass.
		SyncStatus type = getContactChangeType(hashContacts, item);
		hashContacts.remove(item.getContactId());
		if (callback != null) {
			switch (type) {
			case added:
				callback.onAdded(SyncContactsTable.getInstance().getSyncByNative(item));
				addContactXmppPhone(item);
				break;
			case modified:
				callback.onModified(SyncContactsTable.getInstance().getSyncByNative(item));
				modifyContactXmppPhone(item);
				break;
			default:
				break;
			}
		}
		if (type != SyncStatus.none) {
			// Each change asks for the deferred notification, but only the first one within an
			// interval schedules it.
			startSyncTimer(SYNC_TIME_REFRESH);
			change = true;
		}
		return change;
	}

	private SyncStatus getContactChangeType(HashMap<Long, Long> hashContacts,
			NativeContactObject item) {
		Long hash = hashContacts.get(item.getContactId());
		Long curHash = makeHash(item);
		// The null test comes first so the comparison with -1 never unboxes a null Long. A stored
		// -1 is treated like a missing hash, and the contact counts as added.
		if (hash == null || hash == -1) {
			Log.d(TAG,"added " +item.getContactId());
			SyncContactsTable.getInstance().setEntry(item, curHash,
					SyncStatus.added);
			return SyncStatus.added;
		} else if (hash.equals(curHash)) {
			return SyncStatus.none;
		} else {
			SyncContactsTable.getInstance().setEntry(item, curHash,
					SyncStatus.modified);
			Log.d(TAG,"name "+ item.getDisplayName());
			Log.d(TAG,"modified "+ item.getContactId());
			Log.d(TAG,"new hash "+ curHash);
			Log.d(TAG,"old hash "+ hash);
			return SyncStatus.modified;
		}
	}

	private void checkForDeletedEntires(HashMap<Long, Long> hashContacts,
			SyncCallBack callback) {
		Set<Long> keySet = hashContacts.keySet();
		for (Long key : keySet) {
			if (callback != null) {
				NativeContactObject item = getContactToDelete(key);
				callback.onDeleted(SyncContactsTable.getInstance().getSyncByNative(item));
				deleteContactXmppPhone(item);
			}
			Log.d(TAG,"deleted "+ key);
			// deleteContact runs for each leftover id, whether or not a callback was given, and
			// notifies listeners once per id.
			deleteContact(key);
		}
	}
	public static NativeContactObject getContactToDelete(long id) {
		NativeContactObject item = new NativeContactObject();
		item.setContactId(id);
		item.setPhones(SyncPhonesTable.getInstance().getPhonesList(id));
		return item;
	}
	/**
	 * Deletes the rows for this id from all four tables, whereas deleteContact only marks them as
	 * deleted.
	 */
	protected void removeEntry(long id) {
		SyncContactsTable.getInstance().remove(id);
		SyncPhonesTable.getInstance().remove(id);
		SyncEmailsTable.getInstance().remove(id);
		SyncAddressesTable.getInstance().remove(id);
	}
	protected void resetContacts(long id) {
		SyncContactsTable.getInstance().resetSyncStatus(id);
		SyncPhonesTable.getInstance().resetSyncStatus(id);
		SyncEmailsTable.getInstance().resetSyncStatus(id);
		SyncAddressesTable.getInstance().resetSyncStatus(id);
	}
	protected void resetContacts() {
		SyncContactsTable.getInstance().resetSyncStatus();
		SyncPhonesTable.getInstance().resetSyncStatus();
		SyncEmailsTable.getInstance().resetSyncStatus();
		SyncAddressesTable.getInstance().resetSyncStatus();
	}
	/**
	 * Additive hash, so the order of phones, emails or addresses does not change it. Two contacts
	 * whose phone lists differ only in order get the same value.
	 */
	public static long makeHash(NativeContactObject nco)
	{
		long res = 0;
		res+=getValue(nco.getDisplayName());
		res+=getValue(nco.getNameGiven());
		res+=getValue(nco.getNameMiddle());
		res+=getValue(nco.getNameFamily());
		for(NativePhoneNumber np : nco.getPhones())
		{
			res+=getValue(np.getNumber());
			res+=getValue(np.getPhoneTypeStr());
		}
		for(NativeEmail ne : nco.getEmails())
			res+=getValue(ne.getEmail());
		for(final NativeAddress na : nco.getAddresses())
			res+=getValue(na.getFullAddress());
		res+=getValue(String.valueOf(nco.getFavorite()));
		res+=getValue(String.valueOf(nco.getPhotoId()));
		res+=getValue(String.valueOf(nco.getAccountName()));
		res+=getValue(String.valueOf(nco.getAccountType()));
		res+=getValue(String.valueOf(nco.getCompany()));
		res+=getValue(String.valueOf(nco.getCompanytitle()));
		
		return res;
	}
	/**
	 * Weighted sum of character codes, with weight i+1 for position i; null gives 0. For "ab" it
	 * is 1*97 + 2*98 = 293, and for "ba" it is 1*98 + 2*97 = 292, so the order of characters
	 * matters within one string.
	 */
	private static long getValue(String str)
	{
		long value = 0;
		if(str != null)
		{
			int len = str.length();
			for(int i=0;i<len;i++)
			{
				value += ((i+1)*str.charAt(i));
			}
		}
		return value;
	}
	// xmpp
	public void syncXMPPContacts()
	{
		if (PicoUtils.getStringBoolean(R.string.xmpp_enable)){
			// The roster is read and linked on a new thread, and listeners are notified once after
			// every contact has been handled.
			new Thread(new Runnable() {
	            public void run() {
	            	List<XMPPContact> xmppContacts = XMPPAdapter.getInstance().getContactRoster().getContacts("");
	        		for (XMPPContact xContact : xmppContacts) {
	        			setXMPPContactInNativeByXMPP(xContact);
	        		}

					onContactsChanged();
	            }
	        }).start();
		}
	}
	
	public void setXMPPContactInNative(String xmppId, long nativeEntry)
	{
		if (PicoUtils.getStringBoolean(R.string.xmpp_enable)){
			SyncContactsTable.getInstance().setJid(nativeEntry, xmppId);
		}
	}
	public void setXMPPContactInNativeByXMPP(XMPPContact xContact){
		if (PicoUtils.getStringBoolean(R.string.xmpp_enable)){
			SyncContact contact = SyncContactsTable.getInstance().getContactById(xContact.cmmsData.nativeEntryId);
			setXMPPContactInNative(contact, xContact);
		}
	}
	/**
	 * Writes only when both objects are present and the stored jid is missing or different, so
	 * unchanged links cause no write.
	 */
	private void setXMPPContactInNative(SyncContact contact, XMPPContact xContact) {
		if(contact != null && xContact != null && (contact.xmppJid == null || !contact.xmppJid.equals(xContact.getJID()))){
			SyncContactsTable.getInstance().setJid(contact.id, xContact.getJID());
		}
	}
	public void resetXMPPContact(String xJid) {
		XMPPContact xmppc = XMPPContactsTable.getInstance().getContact(xJid);
	
		SyncContactsTable.getInstance().setJid(xmppc.cmmsData.nativeEntryId, "");
		onContactsChanged();
	}
	
	public interface SyncContactsChangedListener{
		public void contactsChanged();
	}
	/**
	 * A static list guarded by its own lock; listeners are notified from a copy, so one may be
	 * added or removed during onContactsChanged, also from another thread.
	 */
	private static ArrayList<SyncContactsChangedListener> contactsChangedListeners = new ArrayList<SyncContactsChangedListener>();
	public static void registerContactsChangedListener(SyncContactsChangedListener listener){
		synchronized (contactsChangedListeners) {
			contactsChangedListeners.add(listener);
		}
	}
	public static void unregisterContactsChangedListener(SyncContactsChangedListener listener){
		synchronized (contactsChangedListeners) {
			contactsChangedListeners.remove(listener);
		}
	}
	
	/**
	 * Listeners run on the caller's thread, outside the lock, so a listener that registers or
	 * unregisters does not block or disturb this loop.
	 */
	public static void onContactsChanged(){
		ArrayList<SyncContactsChangedListener> listeners;
		synchronized (contactsChangedListeners) {
			listeners = new ArrayList<SyncContactsChangedListener>(contactsChangedListeners);
		}
		for (SyncContactsChangedListener listener : listeners)
			listener.contactsChanged();
	}

	public void setFavorite(long id, boolean favorite) {
		SyncContactsTable.getInstance().setFavorite(id, favorite);
		onContactsChanged();
	}
	

	/**
	 * The rows are marked in all four tables, then the name is read back by id and passed to
	 * CallsTable and SmsTable before listeners are notified.
	 */
	public static void deleteContact(long id)
	{
		SyncContactsTable.getInstance().markAsDeleted(id);
		SyncPhonesTable.getInstance().markAsDeleted(id);
		SyncEmailsTable.getInstance().markAsDeleted(id);
		SyncAddressesTable.getInstance().markAsDeleted(id);
		
		String name = SyncContactsTable.getInstance().getName(id);
		CallsTable.getInstance().removeContactName(name);
		SmsTable.getInstance().removeContactName(name);
		onContactsChanged();
	}

	// xmpp
	private void addContactXmppPhoneFirstSync(List<XMPPNativeJidEntry> jids,
			List<XMPPContact> contatcsArray, NativeContactObject item) {
		if(phoneDesign)
		{
			for (NativePhoneNumber phone : item.getPhones()) {
				String jid = getJidForPhoneNumber(phone.getNumber());
			
				jids.add(new XMPPNativeJidEntry(item.getContactId(), jid, XMPPAdapter.getInstance().getLocalJid()));
				
				XMPPContact xContact = new XMPPContact(jid, item.getDisplayName());
				xContact.cmmsData.nativeEntryId = item.getContactId();
				xContact.cmmsData.nativePhotoId = item.getPhotoId();
				contatcsArray.add(xContact);
			}
		}
	}
	
	private void addContactXmppPhone(NativeContactObject item) {
		if(phoneDesign)
		{
			for (NativePhoneNumber phone : item.getPhones()) {
				String jid = getJidForPhoneNumber(phone.getNumber());
				XMPPNativeJidsTable.getInstance().setJid(new XMPPNativeJidEntry(item.getContactId(), jid, XMPPAdapter.getInstance().getLocalJid()));
				XMPPContact xContact = new XMPPContact(jid, item.getDisplayName());
				xContact.cmmsData.nativeEntryId = item.getContactId();
				xContact.cmmsData.nativePhotoId = item.getPhotoId();
				XMPPContactsTable.getInstance().setContact(xContact);
			}
		}
	}
	/**
	 * First drops stored jids whose user part matches none of the contact's numbers after E.164
	 * parsing. Then it adds links for numbers whose jid is not yet in the table, and signals a
	 * message-list change for every current number's jid.
	 */
	private void modifyContactXmppPhone(NativeContactObject item) {
		if(phoneDesign)
		{
			List<String> xJids = XMPPNativeJidsTable.getInstance().getJidsBycontact(item.getContactId());
			//remove jids that don't exists under the phone numbers
			for (String jid : xJids) {
				boolean found = false;
				String number = XMPPAdapter.getInstance().getNameFromJid(jid);
				for (NativePhoneNumber phone : item.getPhones()) {
					if (AddressBookUtils.ParseNumberToE164(phone.getNumber()).equals(number)) {
						found = true;
						break;
					}
				}
				if(!found)
				{
					XMPPNativeJidsTable.getInstance().removeJidByContact(jid, item.getContactId());
					XMPPContactsTable.getInstance().removeContact(jid);
				}
			}
			//add new numbers
			for (NativePhoneNumber phone : item.getPhones()) {
				String jid = getJidForPhoneNumber(phone.getNumber());
				// isJidExist is checked over the whole jid table, so a jid already linked to
				// another contact is not added again here.
				if (!XMPPNativeJidsTable.getInstance().isJidExist(jid)) {
					XMPPNativeJidsTable.getInstance().setJid(new XMPPNativeJidEntry(item.getContactId(), jid, XMPPAdapter.getInstance().getLocalJid()));
					XMPPContact xContact = new XMPPContact(jid, item.getDisplayName());
					xContact.cmmsData.nativeEntryId = item.getContactId();
					xContact.cmmsData.nativePhotoId = item.getPhotoId();
					XMPPContactsTable.getInstance().setContact(xContact);
				} 
				XMPPAdapter.getInstance().getMessageList().messageListChanged(jid);
			}
		}
	}
	
	
	private void deleteContactXmppPhone(NativeContactObject item) {
		if(phoneDesign)
		{
			XMPPNativeJidsTable.getInstance().removeAllJidsByContact(item.getContactId());
			for (NativePhoneNumber phone : item.getPhones()) {
				String jid = getJidForPhoneNumber(phone.getNumber());
				XMPPContactsTable.getInstance().removeContact(jid);
			}
		}
	}
	
	/**
	 * In phone design the number is parsed to E.164 and every "+" is removed. If the parsing
	 * returns "+15550100", the jid is "15550100@" followed by the adapter's domain. Otherwise the
	 * number is used as given.
	 */
	public static String getJidForPhoneNumber(String number) {
		if (PicoUtils.getStringBoolean(R.string.cmms_phone_design)){
			number = AddressBookUtils.ParseNumberToE164(number);
			number = number.replace("+", "");
		}
		return number+"@"+XMPPAdapter.getInstance().getDomain();
	}
}
