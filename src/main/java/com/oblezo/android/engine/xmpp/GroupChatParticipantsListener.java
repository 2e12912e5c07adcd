/*
 * Smack packet listener for multi-user-chat presence. It shortens the sender address with
 * XMPPAdapter.getShortJid and forwards the presence to xmppCallbacks.groupChatPresenceChanged only
 * when that short address contains the adapter's mucHost. Other presences and other packet types
 * are only logged.
 */
package com.oblezo.android.engine.xmpp;

import com.oblezo.mvutil.Log;

import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.packet.Presence;

public class GroupChatParticipantsListener implements PacketListener {
	private static final String TAG = "GroupChatParticipantsListener";
	private XMPPAdapter xmppAdapter;

	public GroupChatParticipantsListener(XMPPAdapter xmppAdapter) {
		this.xmppAdapter = xmppAdapter;
	}

	@Override
	public void processPacket(Packet packet) {
		Log.d(TAG, "GroupChatParticipantsListener processPacket: "
				+ packet.getClass());
		if (packet instanceof Presence) {
			Presence presence = (Presence) packet;
			Log.d(TAG, "presence: " + presence.toXML());
			Log.d(TAG, "from: " + presence.getFrom());
			String from = xmppAdapter.getShortJid(presence.getFrom());
			// mucHost is checked for null before contains, and contains is a substring test, so
			// the host matching anywhere in the short address is enough.
			if (xmppAdapter.mucHost != null && from.contains(xmppAdapter.mucHost)) {
				Log.d(TAG, "Muc presence received");
				xmppAdapter.xmppCallbacks.groupChatPresenceChanged(from,
						presence);
			} 
		} 
	}
}
