/*
 * Events the XMPP listeners raise: incoming messages, connection state changes, subscription
 * requests and group-chat presence changes.
 */
package com.oblezo.android.engine.xmpp;

import org.jivesoftware.smack.packet.Presence;

public interface XMPPCallbacks {
	public void incomingMessage(String from, String body);
	public void setConnectionState(boolean connected);
	public void subscriptionRequest(String from, Presence presence);
	void groupChatPresenceChanged(String jid, Presence presence);	
}
