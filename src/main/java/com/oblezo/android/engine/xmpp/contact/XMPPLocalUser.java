/*
 * Holds the signed-in user's own contact record and presence, and notifies registered listeners
 * whenever it changes. setLocalUser replaces the contact built in the constructor with one keyed
 * by the JID and stores it fresh in XMPPContactsTable, so JID-based reads depend on it having run.
 * setStatus maps the chosen show type to a Smack presence, sends it through the adapter and stores
 * it locally only when the send succeeds. The presence setters and the background avatar download
 * each end by calling localUserChanged.
 */
package com.oblezo.android.engine.xmpp.contact;

import android.graphics.Bitmap;

import com.oblezo.android.engine.xmpp.XMPPAdapter;
import com.oblezo.android.engine.xmpp.db.XMPPContactsTable;
import com.oblezo.android.engine.xmpp.db.XMPPPresencesTable;
import com.oblezo.android.engine.xmpp.extras.InvisiblePresence;
import com.oblezo.android.engine.xmpp.extras.XMPPUtils;
import com.oblezo.mvutil.Log;

import java.util.ArrayList;
import java.util.List;

import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smackx.packet.VCard;

public class XMPPLocalUser {
    private static final String TAG = "XMPPLocalUser";

    public interface LocalUserChangedListener {
        public void localUserChanged();
    }

    /**
     * Listeners are called on whatever thread triggers the change, including the avatar download
     * thread.
     */
    private final List<LocalUserChangedListener> localUserChangedListeners = new ArrayList<LocalUserChangedListener>();
    private XMPPAdapter xmppAdapter;
    private String localJid;
    private XMPPContact localCaontact;
    /**
     * Volatile so the null check in downloadPicture sees the worker clearing it; non-null while a
     * download is running.
     */
    private volatile Thread downloadAvatarThread;

    public XMPPLocalUser(XMPPAdapter aXMPPAdapter) { 
        localCaontact = new XMPPContact(xmppAdapter); 
        xmppAdapter = aXMPPAdapter; 
    }

    public void registerLocalUserChangedListener(LocalUserChangedListener localUserChangedListener) {
        localUserChangedListeners.add(localUserChangedListener);
    }

    public void unregisterLocalUserChangedListener(LocalUserChangedListener localUserChangedListener) {
        localUserChangedListeners.remove(localUserChangedListener);
    }

    /**
     * Calls every listener in registration order on the caller's thread.
     */
    public void localUserChanged() {

        for (LocalUserChangedListener localUserChangedListener : localUserChangedListeners) {
            localUserChangedListener.localUserChanged();
        }
    }

    public String getLocalJid() {
        return localJid;
    }

    /**
     * Any existing row for the JID is removed first, so the stored record restarts with only the
     * JID as its name.
     */
    public void setLocalUser(String user) {
        localJid = user;
        localCaontact = new XMPPContact(localJid, localJid);
        XMPPContactsTable.getInstance().removeContact(localJid);
        localCaontact.insertToDB();
    }

    public XMPPUtils.XMPPShowType getShowType() {
        return localCaontact.getShowType();
    }

    /**
     * Sends nothing and stores nothing; it only notifies listeners.
     */
    public void setPresenceOffline() {
        localUserChanged();
    }

    /**
     * Returns the saved presence for the caller to send; the local contact is not changed.
     */
    public Presence setPresenceOnline() {
        Presence savedPresenceTmp = localCaontact.getSavedPresence();
        localUserChanged();
        return savedPresenceTmp;
    }

    public String getStatusText() {
        return localCaontact.getStatusStr();
    }

    /**
     * BRB maps to Smack's xa mode, INVISIBLE builds an InvisiblePresence with no type or mode, and
     * OFFLINE sends unavailable. On a failed send it returns false and the local presence stays as
     * it was. Priority comes from the XMPPAdapter singleton, not the adapter held here.
     */
    public boolean setStatus(XMPPUtils.XMPPShowType showType, String statusTxt) {
        Presence.Mode mode = null;
        Presence.Type type = Presence.Type.available;

        switch (showType) {
            case AVAILABLE:
                mode = Presence.Mode.available;
                break;
            case AWAY:
                mode = Presence.Mode.away;
                break;
            case CHAT:
                mode = Presence.Mode.chat;
                break;
            case BRB:
                mode = Presence.Mode.xa;
                break;
            case DND:
                mode = Presence.Mode.dnd;
                break;
            case INVISIBLE:
                type = null; // invisible, see InvisiblePresence
                mode = null;
                break;
            case OFFLINE:
                type = Presence.Type.unavailable;
                mode = null;
                break;
            default:
                break;
        }

        int priority = XMPPAdapter.getInstance().getDefaultPriority();
        
        Presence presence = type == null ? new InvisiblePresence(statusTxt, priority) : new Presence(type, statusTxt, priority, mode);

        boolean res = xmppAdapter.sendMyPresenceToServer(presence);

        if (res) {
            setPresence(presence);
        }

        return res;
    }

    public void setPresence(Presence presence) {
        localCaontact.setPresence(presence);
        localUserChanged();
    }

    public void setPresence(Presence presence, String hash) {
        localCaontact.setPresence(presence, hash);
        localUserChanged();
    }

    /**
     * Falls back to the shared default image when no avatar bitmap is stored.
     */
    public Bitmap getAvatar() {
        Bitmap tmpAvatar = XMPPContactsTable.getInstance().getAvatarBitmap(localCaontact.getJID());
        return tmpAvatar != null ? tmpAvatar : XMPPUtils.getContactDefaultImage();
    }

    /**
     * Only one download runs at a time; a call made while one is running is dropped, hash
     * included. The field is cleared at the end even when not connected.
     */
    public void downloadPicture(final String hash) {
        if (downloadAvatarThread == null) {
            downloadAvatarThread = new Thread(new Runnable() {

                @Override
                public void run() {
                    if (xmppAdapter.isConnected()) {
                        Log.e(TAG, "Downloading self vCard");
                        VCard vCard = xmppAdapter.downloadVCard(localCaontact.getJID());
                        if (vCard != null) {
                            Log.e(TAG, "self vCard is not null!");
                            byte[] mPhotoblob = vCard.getAvatar();
                            if (mPhotoblob != null) {
                                Log.e(TAG, "self vCard have an image!");
                            }
                            else {
                                Log.e(TAG, "self vCard have no image!");
                            }
                            String name = vCard.getFirstName();
                            Log.e(TAG, "self vCard first name: " + name);
                            // The blob is stored even when null, and the hash is recorded so the
                            // same image is not fetched again.
                            XMPPContactsTable.getInstance().setAvatar(localCaontact.getJID(), mPhotoblob);
                            XMPPPresencesTable.getInstance().setImageHash(localCaontact.getJID(), hash);
                            localUserChanged();
                        }
                    }

                    downloadAvatarThread = null;
                }
            });
            downloadAvatarThread.start();
        }
    }

    /**
     * True only when the stored show type is INVISIBLE.
     */
    public boolean isInvisibale() {
        return localCaontact.getShowType() == XMPPUtils.XMPPShowType.INVISIBLE;
    }

}
