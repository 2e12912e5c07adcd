/*
 * Forwards Smack roster events to the adapter's contact roster. Presence changes are reduced to
 * the short jid and routed: a jid containing the MUC host goes to the group-chat presence
 * callback, and any other jid goes to the contact roster.
 */
package com.oblezo.android.engine.xmpp;

import com.oblezo.mvutil.Log;

import java.util.Collection;

import org.jivesoftware.smack.RosterListener;
import org.jivesoftware.smack.packet.Presence;

public class MyRosterListener implements RosterListener {
	static final String TAG = "Roster";
	private XMPPAdapter xmppAdapter;
	
	public MyRosterListener(XMPPAdapter xmppAdapter) {
		this.xmppAdapter = xmppAdapter;
	}

	@Override
	public void entriesAdded(Collection<String> addresses) {
		xmppAdapter.getContactRoster().contactsAdded(addresses);
	}

	@Override
	public void entriesDeleted(Collection<String> addresses) {
		xmppAdapter.getContactRoster().contactsDeleted(addresses);
	}

	@Override
	public void entriesUpdated(Collection<String> addresses) {
		xmppAdapter.getContactRoster().contactsUpdated(addresses);
	}

	@Override
	public void presenceChanged(Presence presence) {
		String jid = presence.getFrom();
		presenceChanged(xmppAdapter.getShortJid(jid), presence);
	}
	
	public void presenceChanged(String jid, Presence presence) {
		String status = presence.getStatus();
		Presence.Mode mode = presence.getMode();
		Presence.Type type = presence.getType();
		Log.d(TAG, "presence changed jid=" + jid + "status="  + status + " mode=" + mode + " type=" + type);
		
		String muchost = xmppAdapter.getMucHost();
		// This is a substring test, so any jid whose text contains the MUC host counts as group
		// presence, not only one whose domain equals it; a null MUC host sends everything to the
		// contact roster.
		if (muchost!=null && jid.contains(muchost)) {
			Log.d(TAG, "Muc presence received");	
			groupChatPresenceChanged(jid, presence);
		} else {
			xmppAdapter.getContactRoster().presenceChanged(jid, presence);	
		}
	}
	
	public void groupChatPresenceChanged(String jid,Presence presence) {
		xmppAdapter.xmppCallbacks.groupChatPresenceChanged(jid,presence);
	}
}
