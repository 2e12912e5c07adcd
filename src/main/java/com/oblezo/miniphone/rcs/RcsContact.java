/*
 * Holds a remote user's address and display name together with the RCS capabilities last learned
 * for that user; updateCapability refreshes them by sending an OPTIONS request whose answer
 * replaces the set.
 */
package com.oblezo.miniphone.rcs;

import com.oblezo.miniphone.Account;
import com.oblezo.sip.stack.SipException;

import java.util.Collections;
import java.util.EnumSet;
import java.util.Set;

/*
 *  RcsContact carries information about user and RCS capabilities.
 */
public class RcsContact {
	final String user;
	final String displayName;
	Set<RcsCapability> capabilities = Collections.synchronizedSet( EnumSet.noneOf(RcsCapability.class));
	RcsOptionsClient optionsClient;
	public RcsContact(String user, String displayName) throws SipException {
		this.user = user;
		this.displayName = displayName;
	}
	public Set<RcsCapability> getCapabilites() {
		return capabilities;
	}
	/**
	 * Swaps the reference, so a set obtained earlier from getCapabilites keeps its old contents.
	 */
	protected void replaceCapabilites(Set<RcsCapability> caps)  {
		this.capabilities = caps;
	}
	/**
	 * Each call builds a new client that sends its request at once; results arrive later through
	 * the callbacks.
	 */
	public void updateCapability(Account account, RcsCapabilityCallbacks callbacks)
			throws SipException {
		optionsClient = new RcsOptionsClient(account, this, callbacks);
	}
	@Override
	public String toString() {
		// For user "u1", an empty display name and chat support, this yields "u1 [TAG_RCSE_CHAT]".
		StringBuilder sb = new StringBuilder();
		sb.append(user);
		if (displayName != null && displayName.length() > 0) {
			sb.append(' ').append(displayName);
		}
		sb.append(' ');
		sb.append(capabilities.toString());
		return sb.toString();
	}
}
