/*
 * Packet filter that accepts Presence packets of every type and rejects all other packets,
 * including null.
 */
package com.oblezo.android.engine.xmpp;

import org.jivesoftware.smack.filter.PacketFilter;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.packet.Presence;

public class PresenceSubscribeFilter implements PacketFilter {
	private XMPPAdapter xmppAdapter;
	
	public PresenceSubscribeFilter(XMPPAdapter xmppAdapter) {
		this.xmppAdapter = xmppAdapter;
	}
	@Override
	public boolean accept(Packet packet) {
		return packet instanceof Presence;
	}
}
