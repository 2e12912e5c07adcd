/*
 * Coordinates chat message storage across the messages, attached-content and contacts tables, then
 * tells registered listeners which conversation changed. addMessage either updates an outgoing
 * content-sharing row stored earlier by addOutgoingCSTmpMessage or inserts a new message, its
 * attachment and the contact's last-message summary. Deletes and delivery marks follow the same
 * order: write the tables first, then call messageListChanged so listeners re-read fresh data.
 */
package com.oblezo.android.engine.xmpp.messages;

import android.net.Uri;

import com.oblezo.android.engine.xmpp.ContentSharingMessage;
import com.oblezo.android.engine.xmpp.XMPPAdapter;
import com.oblezo.android.engine.xmpp.XMPPCallbackHandler;
import com.oblezo.android.engine.xmpp.db.XMPPAttachedMessageTable;
import com.oblezo.android.engine.xmpp.db.XMPPContactsTable;
import com.oblezo.android.engine.xmpp.db.XMPPMessagesTable;
import com.oblezo.android.infra.AndroidAdapter;
import com.oblezo.android.pico.contentsharing.CSHandler;
import com.oblezo.android.pico.contentsharing.CSObject;
import com.oblezo.android.pico.contentsharing.CSUtils;
import com.oblezo.android.pico.contentsharing.ContentType;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class XMPPMessageList {

	/**
	 * Duplicates are allowed: a listener added twice is called twice, and remove drops only its
	 * first occurrence.
	 */
	private final List<MessageListChangedListener> messageListChangedListeners;

	private XMPPAdapter xmppAdapter;

	public XMPPMessageList(XMPPAdapter xmppAdapter) {
		messageListChangedListeners = new ArrayList<MessageListChangedListener>();
		this.xmppAdapter = xmppAdapter;
	}

	public void registerMessageListChangedListener(
			MessageListChangedListener listener) {
		messageListChangedListeners.add(listener);
	}

	public void unregisterMessageListChangedListener(
			MessageListChangedListener listener) {
		messageListChangedListeners.remove(listener);
	}

	public void messageListChanged(String conversationId) {
		messageListChanged(conversationId, false);
	}

	public void messageListChanged(String conversationId, boolean isPopUp) {
		// Listeners are called in registration order on the caller's thread; one that unregisters
		// from inside the callback makes this loop throw ConcurrentModificationException.
		for (MessageListChangedListener listener : messageListChangedListeners) {
			listener.messageListChanged(conversationId, isPopUp);
		}
	}

	public List<XMPPMessage> getConversation(String conversationId) {
		return XMPPMessagesTable.getInstance().getMessages(conversationId);
	}

	public interface MessageListChangedListener {
		public void messageListChanged(String conversationId, boolean isPopUp);
	}

	public void addMessage(String conversationId, String contactName,
			String message, boolean isOutgoing, boolean read, String contact,
			String messageId, boolean isGroupChat,boolean isRead, ContentSharingMessage.ContentSharingMessageDetails cs) {
		
		// Outgoing non-location attachments already have a stored row whose id is cs.recordId, so
		// that row is updated instead of inserting a new one.
		if(cs != null && isOutgoing && cs.getDescription() != ContentType.LOCATION)
		{
			// With the "defaultMessageId" placeholder nothing is written and no listener is
			// notified.
			if(!messageId.equals("defaultMessageId"))
			{
				// Gives row cs.recordId the real messageId, then moves its time to now.
				XMPPMessagesTable.getInstance().fixNonSentCSMessages(cs.recordId,messageId);
				XMPPMessagesTable.getInstance().setMessageToCurrentTime(cs.recordId);
				messageListChanged(conversationId);
			}
		}
		else
		{
			// Lowercasing here makes the CurrentJid comparison and the contacts-table key match
			// the lowercased conversationId stored in the message.
			conversationId = conversationId.toLowerCase();
			long createTime = System.currentTimeMillis();	
			// isRead is stored on the message, while read only drives the contact's unread flag
			// below; isAttached is true exactly when cs is given.
			XMPPMessage newMessage = new XMPPMessage(xmppAdapter.getLocalJid(),
					conversationId,	contactName,createTime,message, isOutgoing, contact,
					messageId, isGroupChat, isRead, cs != null);
	
			// The returned row id keys the attachment row and the thumbnail request.
			long recordId = XMPPMessagesTable.getInstance().setMessage(newMessage);
			
					
			if(cs != null)
			{
				XMPPAttachedMessageTable.getInstance().setMessage(new CSObject(recordId,cs.getContentId(),cs.getAccessToken(),conversationId,XMPPAdapter.getInstance().getLocalJid(),cs.getDescription()));
				// Location attachments get no thumbnail request.
				if(cs.getDescription() != ContentType.LOCATION)
					CSHandler.getInstanec().getTunmnail(cs.getContentId(), cs.getAccessToken(), recordId, cs.getDescription(),conversationId);
			}
	
			// Outgoing starts at 0 and incoming at 3; markSentMessage later sets 1 and
			// markRecievedMessage sets 2.
			int lastMessageStatus = isOutgoing ? 0 : 3;
	
			//if the current chat is the same add mark it as read
			if(XMPPCallbackHandler.CurrentJid != null && XMPPCallbackHandler.CurrentJid.equals(conversationId))
			{
				// When this conversation is the one open, !read becomes false so the contact is
				// not flagged unread.
				read = true;
			} 
			
			XMPPContactsTable.getInstance().addMesssage(conversationId, !read,message,lastMessageStatus);
			
			//do this only for incoming message
			if(!isGroupChat && !isOutgoing){
				// Last-seen changes only for one-to-one incoming messages, not group chats or own
				// messages.
				XMPPContactsTable.getInstance().setLastSeen(conversationId,System.currentTimeMillis());
			}

			messageListChanged(conversationId, true);
		}
	}

	public long addOutgoingCSTmpMessage(String conversationId, String message,boolean isGroupChat,
			Uri uri, ContentType type) {
		long createTime = System.currentTimeMillis();
		// Stored as outgoing, read and attached, with "CS_TEMP_ID" as id and the local JID as both
		// contact and contactName; the constructor lowercases conversationId, but the attachment
		// and contact rows below use it as passed.
		XMPPMessage newMessage = new XMPPMessage(xmppAdapter.getLocalJid(),conversationId,xmppAdapter.getLocalJid(),createTime,
				message, true, xmppAdapter.getLocalJid(),"CS_TEMP_ID", isGroupChat, true, true);

		long recordId = XMPPMessagesTable.getInstance().setMessage(newMessage);
		// Only the file name of the resolved path is stored with the attachment.
		String filename = new File(CSUtils.getRealPathFromURI(AndroidAdapter.getContext(), uri)).getName();
		XMPPAttachedMessageTable.getInstance().setMessage(new CSObject(recordId,filename,conversationId,XMPPAdapter.getInstance().getLocalJid(),type));
		
		byte[] thumbnail = CSUtils.getImageThumbnail(uri);
		// The thumbnail is optional; the content Uri is stored either way.
		if(thumbnail != null)
			XMPPAttachedMessageTable.getInstance().setThumbnail(recordId, thumbnail);
		
		XMPPAttachedMessageTable.getInstance().setContent(recordId, uri);
	
		int lastMessageStatus = 0;//unsent
		// Status 0 and unread flag false, matching addMessage's outgoing case.
		XMPPContactsTable.getInstance().addMesssage(conversationId, false,message,lastMessageStatus);
		
		return recordId;
	}

	public void deleteMessage(String jid, List<XMPPMessage> rowIds) {
		XMPPMessagesTable.getInstance().deleteMessage(rowIds);
		XMPPAttachedMessageTable.getInstance().deleteMessage(rowIds);
		
		// Reloads what remains, so the contact summary reflects the delete.
		List<XMPPMessage> list = getConversation(jid);
		
		if(!list.isEmpty())
		{
			XMPPMessage last = list.get(list.size() - 1);
			// The final element of the reloaded list becomes the contact's last message text,
			// passing its isRecived value.
			XMPPContactsTable.getInstance().setLastMesssageText(jid, last.body, last.isRecived);
		} else {
			// With nothing left, the whole conversation is cleared, which also notifies listeners,
			// so they receive two notifications in total.
			deleteConversation(jid, false);
		}
		
		messageListChanged(jid);
	}

	// delete all the messages in the conversation and reset the last message text
	// isDelete - whether the contact is removed from the list
	public void deleteConversation(String jid, boolean isDelete) {
		
		
		int isDeleteVal = 1;
		String lastMessage = "";
		// isDelete false stores "" and 1; true stores null and 0.
		if(isDelete)
		{
			isDeleteVal = 0;
			lastMessage = null;
		}
		XMPPContactsTable.getInstance().setLastMesssageText(jid, lastMessage, isDeleteVal);
		
		XMPPMessagesTable.getInstance().removeMessages(jid);
		XMPPAttachedMessageTable.getInstance().removeMessages(jid);
		messageListChanged(jid);
	}

	public void markRecievedMessage(String from, String attributeValue) {
		int state = 2;
		// Sets state 2 on the message with id attributeValue and on the contact's last status,
		// then notifies the conversation found by that message id, with isPopUp true.
		XMPPMessagesTable.getInstance().markRevicedMessage(
				attributeValue, state);
		XMPPContactsTable.getInstance().setLastMesssageStatus(from,
				state);
		messageListChanged(
				XMPPMessagesTable.getInstance().getConversationIdByMessageId(
						attributeValue), true);
	}

	public void markSentMessage(String from, String attributeValue) {
		// Same steps as markRecievedMessage but with state 1.
		int state = 1;
		XMPPMessagesTable.getInstance().markRevicedMessage(
				attributeValue, state);
		XMPPContactsTable.getInstance().setLastMesssageStatus(from,
				state);
		messageListChanged(
				XMPPMessagesTable.getInstance().getConversationIdByMessageId(
						attributeValue), true);
	}

	public void resetUnreadMessages(String from) {
		// Only the contacts table changes; no listener is notified.
		XMPPContactsTable.getInstance().resetUnreadMessages(from);
	}
}
