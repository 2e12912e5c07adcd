/*
 * Smack packet listener for group-chat messages; it ignores packets that are not Message. For each
 * message it logs the XML and notes whether a urn:xmpp:delay extension is attached. It then
 * compares the part of the sender address that XMPPAdapter.getNameFromSlash returns with the
 * adapter's local JID, to tell its own echoed messages apart from others.
 */
package com.oblezo.android.engine.xmpp;

import com.oblezo.mvutil.Log;

import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.packet.PacketExtension;

public class GroupChatMessageListener implements PacketListener {
	private static final String TAG = "GroupChatMessageListener";
	private XMPPAdapter xmppAdapter;

	public GroupChatMessageListener(XMPPAdapter xmppAdapter) {
		this.xmppAdapter = xmppAdapter;
	}

	@Override
	public void processPacket(Packet packet) {
		Log.d(TAG, "processPacket");
		if (packet instanceof Message) {
			Message m = (Message) packet;
			Log.d(TAG, m.toXML());
			PacketExtension delayedExtension = m
					.getExtension("urn:xmpp:delay");
			if (delayedExtension != null) {
				Log.d(TAG, "this is a delayed message");
			}
			String from = m.getFrom();
			xmppAdapter.getRoomNameFromJid(from);
			String fromShort = xmppAdapter.getNameFromSlash(from);

			String myNickName = xmppAdapter.getLocalJid();
			// A message is treated as self-sent only when getLocalJid and getNameFromSlash return
			// exactly the same string.
			if (myNickName.equals(fromShort)) {
				Log.d(TAG, "Got message from myself");
			} else {
				m.getBody();
			}
		}
	}
}
