/*
 * Smack chat-manager listener that stores each new chat in xmppAdapter.chatMap under its
 * participant JID, replacing any earlier chat for that JID. It attaches a MyMessageListener bound
 * to the same adapter, whether the chat was created locally or remotely.
 */
package com.oblezo.android.engine.xmpp;

import com.oblezo.mvutil.Log;

import org.jivesoftware.smack.Chat;
import org.jivesoftware.smack.ChatManagerListener;

public class MyChatListener implements ChatManagerListener {

	private static final String TAG = "XMPPChat";
	private XMPPAdapter xmppAdapter;
	
	public MyChatListener(XMPPAdapter xmppAdapter) {
		this.xmppAdapter = xmppAdapter;
	}
	
	@Override
	public void chatCreated(Chat chat, boolean createdLocally) {
		String jid = chat.getParticipant();
		Log.d(TAG, "chat created for " + jid);
		
		// Save the chat
		xmppAdapter.chatMap.put(jid, chat);
		
		chat.addMessageListener(new MyMessageListener(xmppAdapter));
	}
}
