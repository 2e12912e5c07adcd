/*
 * Handles one-to-one XMPP messages from Smack's chat layer, branching on the message type. For
 * chat and normal messages it updates the sender's typing flag from any chat-state extension and
 * picks up optional shared-content or location details. It then answers or records delivery
 * receipts through sendRecieved, and stores the message in the adapter's message list before
 * raising the incoming-message callback. Groupchat, headline and error messages only get the
 * receipt handling. All state lives in the XMPPAdapter passed to the constructor.
 */
package com.oblezo.android.engine.xmpp;

import com.oblezo.android.engine.xmpp.db.XMPPContactsTable;
import com.oblezo.mvutil.Log;

import org.jivesoftware.smack.Chat;
import org.jivesoftware.smack.MessageListener;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.PacketExtension;
import org.jivesoftware.smackx.ChatState;
import org.jivesoftware.smackx.packet.ChatStateExtension;

public class MyMessageListener implements MessageListener {
	private static final String TAG = "XMPPMessage";
	private XMPPAdapter xmppAdapter;

	public MyMessageListener(XMPPAdapter xmppAdapter) {
		this.xmppAdapter = xmppAdapter;
	}

	private void typing(String jid, boolean isTyping) {
		xmppAdapter.getContactRoster().setContactTyping(jid, isTyping);
	}

	@SuppressWarnings("incomplete-switch")
	@Override
	public void processMessage(Chat chat, Message message) {
		if (message == null) {
			Log.d(TAG, "Empty message received");
			return; 
		}
		Message.Type type = message.getType();
		switch (type) {
		case chat:
		case normal: 
			Log.d(TAG,type + " " + chat + " received message: " + message.getBody());
			PacketExtension chatStatesExtension = message.getExtension("http://jabber.org/protocol/chatstates");
			if ((chatStatesExtension != null)) {
				Log.d(TAG,"Extension element name: " + chatStatesExtension.getElementName());
				Log.d(TAG,"Extension namespace: " + chatStatesExtension.getNamespace());
				if (chatStatesExtension instanceof ChatStateExtension) {
					try {
						String jid = chat.getParticipant(); // user@domain/xxxx
						// The chat state comes from the extension's element name; a name with no
						// matching ChatState constant makes valueOf throw, which the catch below
						// handles.
						ChatState chatState = ChatState.valueOf(chatStatesExtension.getElementName());
						switch (chatState) {
							case active:
								typing(xmppAdapter.getShortJid(jid), false);
								break;
							case composing:
								typing(xmppAdapter.getShortJid(jid), true);
								break;
							// inactive leaves the typing flag as it was; active and paused both
							// clear it, and only composing sets it.
							case inactive:
								break;
							case paused:
								typing(xmppAdapter.getShortJid(jid), false);
								break;
						}
						Log.d(TAG, "chat state = " + chatState);
					} catch (Exception e) {
						Log.e(TAG, "Chat state exception", e);
						// This break leaves the outer switch, so a failed chat-state parse also
						// skips the receipt handling and the storing of the message below.
						break;
					}
				}
			}
			
			// Shared-content details take priority, and location is looked up only when there are
			// none, so at most one set of details is attached.
			ContentSharingMessage.ContentSharingMessageDetails cs = handleContentSharing(message);
			if (cs == null) {
				cs = handleLocation(message);				
			}
			// Receipts are answered with type chat even when the incoming message had type normal.
			sendRecieved(chat, message,Message.Type.chat);
			String msg = message.getBody();
			String from = chat.getParticipant(); // user@domain/xxxx
			from = xmppAdapter.getShortJid(from);
			// A message is stored when it has non-empty text or carries details, so a location
			// with an empty body is kept, while a bodiless chat-state notification is not.
			if ((msg != null && !msg.equals("")) || cs != null) {				
				// Senders whose domain equals the MUC host are neither stored nor announced here.
				if(!xmppAdapter.getDomain(from).equals(xmppAdapter.getMucHost())) {
					String name = XMPPContactsTable.getInstance().getName(from);
					xmppAdapter.getMessageList().addMessage(from, name, msg, false, false, from, message.getPacketID(),false,false, cs);
					xmppAdapter.xmppCallbacks.incomingMessage(from, msg);
				}
			}
			break;
			
		case groupchat:
			sendRecieved(chat, message,Message.Type.groupchat); //TODO: consider save the group chat that have been recieved.
			Log.d(TAG, "Groupchat message:\n" + message.getBody() + "\nIgnored!");
			break;
			
		case headline:
			sendRecieved(chat, message,Message.Type.headline);
			Log.d(TAG, "Headline message:\n" + message.getBody() + "\nIgnored!");
			break;
			
		case error:
			sendRecieved(chat, message,Message.Type.error);
			Log.d(TAG, "Error message:\n" + message.getBody() + "\nIgnored!");
			break;
		}
	}

	private ContentSharingMessage.ContentSharingMessageDetails handleLocation(Message message) {
		ContentSharingMessage.ContentSharingMessageDetails contentSharingMessageDetails = null;
		PacketExtension locationExtension = message.getExtension("urn:ixlator:xmpp:location");
		if (locationExtension instanceof LocationMessageExtention) {
			LocationMessageExtention location = (LocationMessageExtention)locationExtension;
			contentSharingMessageDetails = location.getContentSharingMessageDetails();
		}
		return contentSharingMessageDetails;
	}

	private ContentSharingMessage.ContentSharingMessageDetails handleContentSharing(Message message) {
		ContentSharingMessage.ContentSharingMessageDetails contentSharingMessageDetails = null;
		PacketExtension extension = message.getExtension("urn:ixlator:xmpp:oob");
		if (extension instanceof ContentSharingMessage) {
			ContentSharingMessage extention = (ContentSharingMessage) extension;
			contentSharingMessageDetails = extention.getContentSharingMessageDetails();
		}
		return contentSharingMessageDetails;
	}
	
	/**
	 * A receipt extension with no id is read as a request: a reply carrying the incoming packet id
	 * is built and sent on a new thread, and send failures are only logged. An extension with an
	 * id is read as an acknowledgement, and that id is marked received under the sender's short
	 * jid. Messages without a VerifyMessageExtension are left alone.
	 */
	private void sendRecieved(final Chat chat,final Message message,final Message.Type type) {
		PacketExtension rExt = message.getExtension("urn:xmpp:receipts");
		if (rExt instanceof VerifyMessageExtension) {
			VerifyMessageExtension verifyMessageExtension = (VerifyMessageExtension) rExt;
			if (verifyMessageExtension.getId() == null) {
				Thread th = new Thread(new Runnable() {
					@Override
					public void run() {
						try {
							Message message1 = new Message(chat.getParticipant(), type);
							VerifyMessageExtension ext = new VerifyMessageExtension(false);
							ext.setId(message.getPacketID());
							message1.addExtension(ext);
							chat.sendMessage(message1);
						} catch (Throwable t) {
							Log.d(TAG, "cannot send message", t);
						}
					}
				});
				th.start();
			} else {
				String from = chat.getParticipant(); // user@domain/xxxx
				from = xmppAdapter.getShortJid(from);
				xmppAdapter.getMessageList().markRecievedMessage(from,verifyMessageExtension.getId());
			}
		}
	}

}
