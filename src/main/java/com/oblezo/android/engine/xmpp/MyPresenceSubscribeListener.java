/*
 * Reacts to incoming presence packets. Subscription requests and confirmations from unknown
 * contacts are recorded in the contact roster and reported through the callbacks. Those from known
 * contacts are accepted automatically on a background thread, and unsubscribe requests are
 * answered with unsubscribed. Presence from the user's own account keeps the local avatar in step
 * with the advertised hash and, unless the user is invisible, updates the local presence.
 */
package com.oblezo.android.engine.xmpp;

import com.oblezo.android.engine.xmpp.contact.XMPPContact;
import com.oblezo.android.engine.xmpp.db.XMPPContactsTable;
import com.oblezo.android.engine.xmpp.db.XMPPPresencesTable;
import com.oblezo.mvutil.Log;

import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.packet.Presence;

public class MyPresenceSubscribeListener implements PacketListener {
	private static final String TAG = "MyPresSubList";
	private XMPPAdapter xmppAdapter;

	public MyPresenceSubscribeListener(XMPPAdapter xmppAdapter) {
		this.xmppAdapter = xmppAdapter;
	}

	private void subscriptionRequest(String from, final Presence presence) {
		
		final XMPPContact fromContact = xmppAdapter.getContactRoster().getContact(from);
		if (fromContact == null || fromContact.unknownContact) {
			xmppAdapter.getContactRoster().subscriptionRequest(from,presence);
			// The callback fires only when the roster's subscription list holds at least one
			// pending entry after this one is recorded.
			if (!xmppAdapter.getContactRoster().getSubscriptionList().isEmpty()) {
				xmppAdapter.xmppCallbacks.subscriptionRequest(from,presence);
			}
		} else {
			Thread th = new Thread(new Runnable() {
				
				@Override
				public void run() {
					xmppAdapter.enableSubscription(presence,true);
				}
			});
			th.start();			
		}
	}

	@Override
	public void processPacket(Packet packet) {
		// Any packet other than a Presence makes this cast throw; PresenceSubscribeFilter accepts
		// only Presence packets.
		Presence presence = (Presence) packet;		
		Presence.Type type = presence.getType();
		if (type == Presence.Type.subscribe || type == Presence.Type.subscribed) {
			String from = presence.getFrom();
			String jid = xmppAdapter.getShortJid(from);
			subscriptionRequest(jid, presence);
		} else if (type == Presence.Type.unsubscribe) {
			Presence typed = new Presence(Presence.Type.unsubscribed);
			typed.setTo(presence.getFrom());
			xmppAdapter.xmppConnection.sendPacket(typed);
		} else if (type == Presence.Type.available || type == Presence.Type.error ||type == Presence.Type.unavailable) {
			String jid = presence.getFrom();
			jid = xmppAdapter.getShortJid(jid);
			// Presence of these types from other accounts is ignored here.
			if (jid.equals(xmppAdapter.getLocalJid())) {
				checkSelfHush(xmppAdapter, presence);				
				if (!xmppAdapter.getLocalUser().isInvisibale()) {
					xmppAdapter.getLocalUser().setPresence(presence,presence.getFrom());
				}
			}
		} else {
			Log.d(TAG, "MyPresenceSubscribeListener: " + type);			
		}
	}

	private void checkSelfHush(XMPPAdapter xmpp, Presence presence) {
		String hash = xmpp.getAvatarHash(presence);
		
		if (hash!=null) {
			// NO_HASH means the avatar was removed, so the stored hash and avatar are cleared. Any
			// other hash triggers a download only when it differs from the saved one, and a null
			// hash changes nothing.
			if (!hash.equals("NO_HASH")) {
				String savedHash = XMPPPresencesTable.getInstance().getImageHash(xmpp.getLocalJid());
				if (!hash.equals(savedHash)) {
					xmpp.getLocalUser().downloadPicture(hash);
				}
			} else {
				XMPPPresencesTable.getInstance().setImageHash(xmpp.getLocalJid(), null);
				XMPPContactsTable.getInstance().setAvatar(xmpp.getLocalJid(), null);
				xmpp.getLocalUser().localUserChanged();
			}
		}
	}
}
