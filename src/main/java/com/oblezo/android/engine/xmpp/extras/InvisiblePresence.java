/*
 * Sends an available presence with the given status and priority, but rewrites its XML to carry
 * type="invisible", so the server sees invisibility while Smack treats it as available.
 */
package com.oblezo.android.engine.xmpp.extras;

import org.jivesoftware.smack.packet.Presence;

/**
 * A presence of type "invisible". Stock Smack 3.2.1's Presence.Type has no such value (the
 * original used a patched Smack), so this presence is written with type="invisible" and is
 * recognised by its class.
 */
public class InvisiblePresence extends Presence {

	public InvisiblePresence(String status, int priority) {
		super(Presence.Type.available, status, priority, null);
	}

	@Override
	public String toXML() {
		// Available presences are written without a type attribute, so the new attribute is never
		// duplicated.
		return super.toXML().replaceFirst("<presence", "<presence type=\"invisible\"");
	}
}
