/*
 * Multi-user-chat invitation listener that logs each invitation and joins the named room through
 * XMPPAdapter.joinRoom. It passes only the room, so the inviter, reason, password and message play
 * no part in the decision to join.
 */
package com.oblezo.android.engine.xmpp;

import com.oblezo.mvutil.Log;

import org.jivesoftware.smack.Connection;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smackx.muc.InvitationListener;

public class MyInvitationListener implements InvitationListener {

	private static final String TAG = "MyInvitationListener";
	private XMPPAdapter xmppAdapter;

	
	public MyInvitationListener(XMPPAdapter xmppAdapter) {
		super();
		this.xmppAdapter = xmppAdapter;
		
	}

	@Override
	public void invitationReceived(Connection xmppconnection, String room, String inviter, String reason,
			String password, Message message) {
		Log.d(TAG, "Invitation received: " + room+" , "+inviter+" , "+message);
		xmppAdapter.joinRoom(room);
	}
}
