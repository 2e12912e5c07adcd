/*
 * Keeps the local contact store in step with the Smack roster and with presence traffic, and tells
 * registered listeners which JIDs changed. Roster callbacks and presence callbacks write contacts
 * into XMPPContactsTable and its related tables, then queue each affected JID through
 * contactsChanged. A Timer started by startPresenceTimer drains that queue on each tick and hands
 * one batched list to every listener, so a burst of updates reaches them as one notification per
 * period. Pending subscription requests live only in memory in subscriptionContactMap, and a
 * read-and-reset flag reports whether that map changed. The roster-sync methods do nothing when
 * PicoUtils.getStringBoolean reports cmms_phone_design as true.
 */
package com.oblezo.android.engine.xmpp.contact;

import com.oblezo.android.engine.xmpp.XMPPAdapter;
import com.oblezo.android.engine.xmpp.db.XMPPContactsTable;
import com.oblezo.android.engine.xmpp.db.XMPPGroupsTable;
import com.oblezo.android.engine.xmpp.db.XMPPPhonesTable;
import com.oblezo.android.engine.xmpp.db.XMPPPresencesTable;
import com.oblezo.android.engine.xmpp.extras.XMPPUtils;
import com.oblezo.android.pico.PicoUtils;
import com.oblezo.android.pico.R;
import com.oblezo.android.pico.keypad.SyncContactManager;
import com.oblezo.android.pico.keypad.SyncContactsTable;
import com.oblezo.mvutil.Log;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.jivesoftware.smack.Roster;
import org.jivesoftware.smack.RosterEntry;
import org.jivesoftware.smack.RosterGroup;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.packet.RosterPacket;
import org.jivesoftware.smackx.packet.CMMSData;

public class XMPPContactRoster {

    private static final String TAG = "XMPPContactRoster";
    /**
     * Registered listeners; changeContacts copies this list under the lock and calls the copy, so
     * listeners are invoked without holding the monitor.
     */
    private final List<ContactChangedListener> contactChangedListeners = new ArrayList<ContactChangedListener>();
    /**
     * Pending subscribe requests keyed by JID, filled by subscriptionRequest and drained by
     * contactsAdded and removeSubscribeContact.
     */
    private final Map<String, XMPPSubscriptionContact> subscriptionContactMap = new HashMap<String, XMPPSubscriptionContact>();
    private XMPPAdapter xmppAdapter;
    /**
     * Starts true, so the first timer tick calls changeContacts even with an empty queue and
     * listeners receive an empty list once.
     */
    private boolean isPresenceChanged = true;
    /**
     * JIDs queued since the last tick, guarded by this; the same JID queued twice appears twice in
     * the next batch.
     */
    private List<String> changedJids = new ArrayList<String>();
    /**
     * Null whenever no timer is running; startPresenceTimer creates a timer only while this is
     * null.
     */
    private Timer updateContactTime;
    /**
     * Set whenever the pending-subscription map changes; cleared only by isSubscribtionChanged.
     */
    private boolean subscribtionChanged;

    public XMPPContactRoster(XMPPAdapter xmppAdapter) {
        this.xmppAdapter = xmppAdapter;
    }

    /**
     * A cancelled java.util.Timer cannot schedule again, so the field is nulled to let
     * startPresenceTimer build a fresh one.
     */
    public void stopPresenceTimer() {
        if (updateContactTime != null) {
            updateContactTime.cancel();
            updateContactTime.purge();
            updateContactTime = null;
        }
    }

    /**
     * The period is in milliseconds and 0 disables batching entirely; otherwise the first tick
     * runs at once and then repeats, e.g. 500 gives ticks at 0, 500, 1000 ms. A second call while
     * a timer exists is ignored, so changing the period needs stopPresenceTimer first.
     */
    public void startPresenceTimer(final int presencePeriod) {
        if (presencePeriod == 0) {
            Log.d(TAG, "XMPP no presence");
        } else {
            if (updateContactTime == null) {
                updateContactTime = new Timer();
                
                updateContactTime.schedule(new TimerTask() {
                    public void run() {
                        // Runs on the Timer's own background thread, so listener callbacks never
                        // arrive on the caller's thread; ticks with nothing queued are skipped.
                        if (isPresenceChanged) {
                            changeContacts();
                        }
                    }
                }, 0, presencePeriod);
            }
        }
    }

    public synchronized void registerOnContactChangedListener(ContactChangedListener contactChangedListener) {
        contactChangedListeners.add(contactChangedListener);
    }

    public synchronized void unregisterOnContactChangedListener(ContactChangedListener contactChangedListener) {
        contactChangedListeners.remove(contactChangedListener);
    }

    /**
     * Safe entry point for any thread: it only records the JID and raises the flag, and delivery
     * waits for the next timer tick.
     */
    public synchronized void contactsChanged(String jid) {
        isPresenceChanged = true;
        changedJids.add(jid);
    }

    /**
     * The flag is cleared before the queue is copied, so a JID queued after the copy raises it
     * again and goes out on the next tick rather than being lost.
     */
    private void changeContacts() {
        isPresenceChanged = false;
        List<String> list = new ArrayList<String>();
        List<ContactChangedListener> listeners;
        synchronized (this) {
            for (String s : changedJids) {
                list.add(s);
            }
            // Copy and clear happen together, so JIDs queued during delivery wait for the next tick.
            changedJids.clear();
            // Delivering to a snapshot lets listeners register or unregister from inside their
            // callback without disturbing this loop.
            listeners = new ArrayList<ContactChangedListener>(contactChangedListeners);
        }
        for (ContactChangedListener contactChangedListener : listeners) {
            contactChangedListener.contactsChanged(list);
        }
    }

    /**
     * Null or empty JIDs return null without touching the database.
     */
    public synchronized XMPPContact getContact(String jid) {
        if (jid == null || jid.equals("")) {
            return null;
        }
        return XMPPContactsTable.getInstance().getContact(jid);
    }

    /**
     * The public getContacts variants differ only in the flags they pass to XMPPContactsTable; the
     * filter is always normalized first.
     */
    public synchronized List<XMPPContact> getContacts(String filter, boolean onlineOnly, boolean sortByOnline, String group) {
        final String preparedFilter = normalizeFilter(filter);

        return XMPPContactsTable.getInstance().getContacts(preparedFilter, onlineOnly, sortByOnline, group, false, false, true,
                true);
    }

    public synchronized List<XMPPContact> getContacts(String filter) {
        final String preparedFilter = normalizeFilter(filter);

        return XMPPContactsTable.getInstance().getContacts(preparedFilter, false, false, null, false, false, true, true);
    }

    public synchronized List<XMPPContact> getContactsFavorites(String filter) {
        final String preparedFilter = normalizeFilter(filter);

        return XMPPContactsTable.getInstance().getContacts(preparedFilter, false, false, null, true, true, true, false);
    }

    public synchronized List<XMPPContact> getContactsByLastMessage(String filter) {
        final String preparedFilter = normalizeFilter(filter);

        return XMPPContactsTable.getInstance().getContacts(preparedFilter, false, false, null, true, false, false, false);
    }

    public synchronized List<XMPPContact> getContactswithSocial(String filter, boolean withoutGroups) {
        final String preparedFilter = normalizeFilter(filter);

        return XMPPContactsTable.getInstance().getContactsWithSocial(preparedFilter, false, false, null, false, false, withoutGroups, true);
    }

    public void setFavorite(String jid, boolean isFavorite) {
        XMPPContactsTable.getInstance().setFavorite(jid, isFavorite);
    }

    /**
     * A presence for a JID with no stored contact still gets recorded, using a contact whose name
     * is the JID; only the presence row is written.
     */
    public void presenceChanged(String jid, Presence presence) {
        XMPPContact contact = getContact(jid);
        if (contact == null) {
            contact = new XMPPContact(jid, jid);
        }
        contact.setPresence(presence);
        contact.insertPresenceToDB();
        contactsChanged(jid);
    }

    /**
     * Flattens the entry's groups into their names, in the collection's iteration order.
     */
    private List<String> getGroups(Collection<RosterGroup> RosterGroupList) {
        List<String> groupsList = new ArrayList<String>();
        for (RosterGroup r : RosterGroupList) {
            groupsList.add(r.getName());
        }
        return groupsList;
    }

    /**
     * Full roster reload as mark-and-sweep: everything is marked old, each entry is re-inserted,
     * and whatever getOldContacts still returns afterwards has its native link cleared and is
     * deleted. No JIDs are queued through contactsChanged here.
     */
    public void newContacts(Collection<RosterEntry> entries) {

        if (!PicoUtils.getStringBoolean(R.string.cmms_phone_design)) {
            XMPPContactsTable.getInstance().markAllAsOld();
            XMPPGroupsTable.getInstance().markAllAsOld();
            
            for (RosterEntry entry : entries) {
    
                // The roster can list the local account itself; it is skipped so the user never
                // appears as their own contact.
                if (entry.getUser().equals(xmppAdapter.getLocalJid()))
                    continue;
    
                List<String> groupsList = getGroups(entry.getGroups());
                XMPPContact contact = new XMPPContact(entry.getUser(), entry.getName(), entry.getType(),
                                                             groupsList);
                // CMMSData only overrides the contact's own value when the entry carries one.
                if(CMMSData.of(entry) != null){
                    contact.cmmsData = CMMSData.of(entry);    
                }
                
                contact.insertToDB();
                // Avatar download starts only when neither a vCard has been fetched nor a presence
                // image hash recorded for this JID.
                if (!XMPPContactsTable.getInstance().isGotVcard(entry.getUser()) &&
                        (!XMPPPresencesTable.getInstance().isGotHash(entry.getUser()))) {
                	xmppAdapter.getPictureManager().startDownloadingImage(contact);
                }
                checkTypeNone(entry);
                Log.d(TAG, "added: user=" + entry.getUser() + " name=" + entry.getName() + " status=" + entry.getStatus()
                        + " type=" + entry.getType());
                
                // Links the JID to its native address-book entry through the nativeEntryId carried
                // in cmmsData.
                SyncContactManager.getInstance().setXMPPContactInNative(contact.getJID(), contact.cmmsData.nativeEntryId);
            }
            
            List<XMPPContact> old = XMPPContactsTable.getInstance().getOldContacts();
            
            for(XMPPContact tOld : old){
                // The native link is cleared while the old rows still exist, because their
                // cmmsData is needed to find the native entry before removeAllOld deletes them.
                SyncContactsTable.getInstance().setJid(tOld.cmmsData.nativeEntryId, "");
            }
            
            XMPPContactsTable.getInstance().removeAllOld();
            XMPPGroupsTable.getInstance().removeAllOld();        
            
            // Native sync is told once, after the sweep, rather than per entry.
            SyncContactManager.onContactsChanged(); 
        }
    }

    /**
     * A stored contact that is not flagged unknownContact is left untouched but still queued;
     * otherwise it is rebuilt from the roster entry.
     */
    public void contactsAdded(Collection<String> addresses) {

        if (!PicoUtils.getStringBoolean(R.string.cmms_phone_design)) {

            Roster roaster = xmppAdapter.getRoster();
            for (String address : addresses) {
                RosterEntry entry = roaster.getEntry(address);
                XMPPContact contact = getContact(entry.getUser());
                if (contact == null || contact.unknownContact) {
                    contact = new XMPPContact(entry.getUser(), entry.getName(), entry.getType(),
                            getGroups(entry.getGroups()));
                    
                    if(CMMSData.of(entry) != null){
                        contact.cmmsData = CMMSData.of(entry);    
                    }
                    
                    contact.insertToDB();
                    if (!XMPPContactsTable.getInstance().isGotVcard(entry.getUser())&&
                            (!XMPPPresencesTable.getInstance().isGotHash(entry.getUser()))) {
                    	xmppAdapter.getPictureManager().startDownloadingImage(contact);
                    }
                    Log.d(TAG, "added: user=" + entry.getUser() + " name=" + entry.getName() + " status=" + entry.getStatus()
                            + " type=" + entry.getType());

                    // if contact come and we have subscription
                    checkTypeNone(entry);
                    // The roster add answers any pending subscribe request from this JID, so it is
                    // dropped, and subscription notifications are cleared once no requests remain.
                    XMPPSubscriptionContact subscriptionContact = subscriptionContactMap.get(entry.getUser());

                    if (subscriptionContact != null) {
                        subscribtionChanged = true;
                        subscriptionContactMap.remove(entry.getUser());
                        
                        if ( subscriptionContactMap.isEmpty() ) {
                            XMPPUtils.removeSubscriptionsNotifications();
                        }
                    }
                    
                    SyncContactManager.getInstance().setXMPPContactInNative(contact.getJID(), contact.cmmsData.nativeEntryId);
                }

                // Both calls run per address, so adding three addresses queues three JIDs and
                // triggers three native sync notifications.
                contactsChanged(entry.getUser());

                SyncContactManager.onContactsChanged();
            }

        }
    }

    private void checkTypeNone(RosterEntry entry) {
        if (entry.getType() == RosterPacket.ItemType.none) {
            RosterPacket.ItemStatus status = entry.getStatus();
            if (status != null) {
                if (status.toString().equals(RosterPacket.ItemStatus.SUBSCRIPTION_PENDING.toString())) {
                }
            }
        }
    }

    /**
     * The collection holds only the entries that changed (a roster push); contacts absent from it
     * stay, and removed ones come through contactsDeleted.
     */
    public void contactsUpdated(Collection<String> addresses) {

        // Existing contacts are updated in place; entries without a stored contact are created as
        // in contactsAdded.
        if (!PicoUtils.getStringBoolean(R.string.cmms_phone_design)) {

            Roster roaster = xmppAdapter.getRoster();
            for (String address : addresses) {
                RosterEntry entry = roaster.getEntry(address);
                // An address the roster no longer knows is still queued, using the raw address
                // instead of the entry's user.
                if (entry != null) {
                    XMPPContact contact = getContact(entry.getUser());
                    if (contact != null) {
                        //contact exists - update it
                        
                        if(CMMSData.of(entry) != null){
                            contact.cmmsData = CMMSData.of(entry);    
                        }
                        List<String> groupsList = getGroups(entry.getGroups());
                        // Group rows are deleted before updateContact writes the new list, so a
                        // group dropped from the entry disappears rather than lingering.
                        XMPPGroupsTable.getInstance().removeAllGroupsByContact(entry.getUser());
                        contact.updateContact(entry.getName(), entry.getStatus(), entry.getType(), groupsList);
                        
                        SyncContactManager.getInstance().setXMPPContactInNative(contact.getJID(), contact.cmmsData.nativeEntryId);
                        
                        Log.d(TAG, "updated: user=" + entry.getUser() + " name=" + entry.getName() + " status=" + entry.getStatus()
                            + " type=" + entry.getType());
                    }
                    else {
                        //contact doesn't exist - create a new one
                        List<String> groupsList = getGroups(entry.getGroups());
                        contact = new XMPPContact(entry.getUser(), entry.getName(), entry.getType(),
                                                               groupsList);
                        if(CMMSData.of(entry) != null){
                            contact.cmmsData = CMMSData.of(entry);    
                        }
                        contact.insertToDB();
                        if (!XMPPContactsTable.getInstance().isGotVcard(entry.getUser()) &&
                                (!XMPPPresencesTable.getInstance().isGotHash(entry.getUser()))) {
                        	xmppAdapter.getPictureManager().startDownloadingImage(contact);
                        }
                        checkTypeNone(entry);
                        Log.d(TAG, "added: user=" + entry.getUser() + " name=" + entry.getName() + " status=" + entry.getStatus()
                                + " type=" + entry.getType());
                        
                        SyncContactManager.getInstance().setXMPPContactInNative(contact.getJID(), contact.cmmsData.nativeEntryId);
                    }
                    checkTypeNone(entry);
                }
                contactsChanged(entry != null ? entry.getUser() : address);
            }

            // An empty string is queued after the addresses, so an update of a and b yields a
            // batch like [a, b, ""] when nothing else was queued in between.
            contactsChanged("");
            SyncContactManager.onContactsChanged();
        }
    }

    /**
     * Each address is handled in its own try, so one failure is logged and the rest still run; the
     * native link is reset before the row is removed, and the address is queued either way.
     */
    public void contactsDeleted(Collection<String> addresses) {

        if (!PicoUtils.getStringBoolean(R.string.cmms_phone_design)) {
        
            for (String address : addresses) {
                try {
                    Log.d(TAG, "contactsDeleted: " + address);
                    SyncContactManager.getInstance().resetXMPPContact(address);
                    XMPPContactsTable.getInstance().removeContact(address);
                    XMPPGroupsTable.getInstance().removeAllGroupsByContact(address);
                } catch (Exception e) {
                    Log.e(TAG, "Oops ", e);
                }
                contactsChanged(address);
            }
        }
    }

    /**
     * Returns a copy, so callers may modify it; HashMap order means no particular order of
     * requests.
     */
    public List<XMPPSubscriptionContact> getSubscriptionList() {
        List<XMPPSubscriptionContact> contactList = new ArrayList<XMPPSubscriptionContact>();

        contactList.addAll(subscriptionContactMap.values());

        return contactList;
    }

    /**
     * Dismisses a pending request, flags the change and queues the JID so listeners refresh.
     */
    public void removeSubscribeContact(String jid) {
        subscriptionContactMap.remove(jid);
        subscribtionChanged = true;
        contactsChanged(jid);
    }

    /**
     * Deletes only the contacts row, without the native-link and group cleanup contactsDeleted
     * performs.
     */
    public void removeContactFromDB(String jid) {
        XMPPContactsTable.getInstance().removeContact(jid);
        contactsChanged(jid);

    }

    /**
     * While a request from this JID is pending, further presences are ignored. A subscribe is
     * stored as pending; an available presence from an unknown JID creates a contact of type both
     * with no groups and the hash "no hash"; any other presence type changes nothing.
     */
    public void subscriptionRequest(String jid, Presence presence) {
        XMPPSubscriptionContact subContact = subscriptionContactMap.get(jid);
        if (subContact != null) {
            Log.d(TAG, "subscriptionRequest, contact is not null?");
        } else {
            if (presence.getType() == Presence.Type.subscribe) {
                subContact = new XMPPSubscriptionContact(jid, presence);
                subscriptionContactMap.put(jid, subContact);
                subscribtionChanged = true;
                contactsChanged(jid);
            }
            else if (presence.getType() == Presence.Type.available) {
                // Another client accept the subscription request 
                if (getContact(jid) == null) {
                    XMPPContact contact = new XMPPContact(jid, jid, RosterPacket.ItemType.both, new ArrayList<String>());
                    contact.setPresence(presence, "no hash");
                    contact.insertToDB();
                    contactsChanged(jid);
                }
            }
        }
    }

    public int getUnreadMessagesCount() {
        return XMPPContactsTable.getInstance().getUnreadMessagesCount();
    }

    /**
     * The message list is notified even when no contact exists for the JID.
     */
    public void setContactTyping(String jid, boolean isTyping) {
        XMPPContact contact = getContact(jid);

        if (null != contact) {
            contact.isTyping = isTyping;
            XMPPContactsTable.getInstance().setContactTyping(contact);
        }

        xmppAdapter.getMessageList().messageListChanged(jid);
    }

    public boolean isContactTyping(String jid) {
        return XMPPContactsTable.getInstance().isContactTyping(jid);
    }

    /**
     * Resolves the number to a JID through the phones table, then reuses getContact, which returns
     * null if that lookup yields null or empty.
     */
    public XMPPContact getContactByPhoneNumber(String phoneNumber) {

        if (phoneNumber == null || phoneNumber.equals("")) {
            return null;
        }

        String jid = XMPPPhonesTable.getInstance().getContactByPhoneNumber(phoneNumber);

        return getContact(jid);
    }

    // ***********************************************************************
    // Private Method
    // ***********************************************************************

    private String normalizeFilter(String rawFilter) {
        // Null or blank input becomes ""; anything else is trimmed and lower-cased, e.g. "  Ann "
        // becomes "ann".
        String filter = "";

        if (rawFilter != null) {
            rawFilter = rawFilter.trim();
            if (rawFilter.length() == 0) {
                filter = "";
            }
            else {
                filter = rawFilter.toLowerCase();
            }
        }

        return filter;
    }

    /**
     * Receives one batch per timer tick; the list may hold duplicates and the "" entry queued by
     * contactsUpdated.
     */
    public static interface ContactChangedListener {

        public void contactsChanged(List<String> jid);
    }

	/**
	 * Read-and-reset: the first call after a change returns true and later calls return false
	 * until the subscription map changes again.
	 */
	public boolean isSubscribtionChanged() {
		boolean toReturn = subscribtionChanged;
		subscribtionChanged = false;
		return toReturn;
	}
}
