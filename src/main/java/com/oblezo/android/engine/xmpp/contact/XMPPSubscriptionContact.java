/*
 * Mutable holder that pairs a jid with a Smack Presence packet, plus selected and rejected flags
 * that start false and change only through their setters.
 */
package com.oblezo.android.engine.xmpp.contact;

import org.jivesoftware.smack.packet.Presence;

public class XMPPSubscriptionContact {

	private boolean isSelected;
	private Presence presence;
	private String jid;
	private boolean rejected;

	/**
	 * Sets both fields through the public setters, so any logic added to them also applies on
	 * construction.
	 */
	public XMPPSubscriptionContact(String jid, Presence presence) {
		setJid(jid);
		setPresence(presence);
	}

	public void setSelected(boolean isSelected) {
		this.isSelected = isSelected;
	}

	/**
	 * @return isSelected
	 */
	public boolean isSelected() {
		return isSelected;
	}

	public void setPresence(Presence presence) {
		this.presence = presence;
	}

	/**
	 * @return presence
	 */
	public Presence getPresence() {
		return presence;
	}

	public void setJid(String jid) {
		this.jid = jid;
	}

	/**
	 * @return jid
	 */
	public String getJid() {
		return jid;
	}

	public void setRejected(boolean rejected) {
		this.rejected = rejected;
	}

	/**
	 * @return rejected
	 */
	public boolean getRejected() {
		return rejected;
	}
}
