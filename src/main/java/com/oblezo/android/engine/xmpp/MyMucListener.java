/*
 * Processes custom group-chat packets. An MVMucMessage is routed by its xmlns: invites build or
 * extend a room's roster and leaving notices remove the sender. Message, subject, shared-content
 * and location packets are stored in the message list and announced through the adapter callbacks,
 * and a receipt is sent afterwards if one was requested. An MVMucIQHolder carries a list of rooms,
 * each stored through putRoom. Group ids are lowercased before any lookup, so rooms created here
 * and rooms looked up later share the same key.
 */
package com.oblezo.android.engine.xmpp;

import com.oblezo.android.engine.xmpp.db.XMPPContactsTable;
import com.oblezo.android.engine.xmpp.db.XMPPMucsTable;
import com.mv.muc.MVMucIQ;
import com.mv.muc.MVMucIQHolder;
import com.mv.muc.MVMucMessage;
import com.mv.muc.MVMucRoom;

import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.packet.Packet;

public class MyMucListener implements PacketListener {
	private XMPPAdapter xmppAdapter;

	public MyMucListener(XMPPAdapter xmppAdapter) {
		this.xmppAdapter = xmppAdapter;
	}

	@Override
	public void processPacket(Packet packet) {
		if (packet instanceof MVMucMessage) {
			MVMucMessage messagePacket = (MVMucMessage) packet;
			messagePacket.groupId = messagePacket.groupId.toLowerCase();
			String xmlns = messagePacket.xmlns;
			String local = XMPPAdapter.getInstance().getLocalJid();
			String from = XMPPAdapter.getInstance().getJidFromResource(messagePacket.getFrom());
			// When the local user is among the new contacts, the room is created before the lookup
			// below, so an invite for a room not yet known still finds it.
			if (messagePacket.newContacts.contains(local)) {
				XMPPAdapter.getInstance().putRoom(messagePacket.groupId, messagePacket.subject);
			}
			MVMucRoom room = XMPPAdapter.getInstance().getMVMucRoom(messagePacket.groupId);
			if (xmlns.equals("urn:ixlator:xmpp:mcast:invite") && room != null) {
				// The packet's full roster plus the sender is copied only into a room with no
				// members yet; later invites only add the new contacts.
				if (room.roster.isEmpty()) {					
					for (String mem : messagePacket.roster) {	                                               
						room.addContactToRoster(mem);
						XMPPAdapter.getInstance().addMucContact(messagePacket.groupId, mem);
					}
					room.addContactToRoster(from);
					XMPPAdapter.getInstance().addMucContact(messagePacket.groupId, from);
				}
				
				// Skipping the local user keeps it out of the room roster, matching the removal of
				// the local jid in the IQ branch.
				for (String mem : messagePacket.newContacts) {  
					if (!local.equals(mem)) {// add all except me 
						room.addContactToRoster(mem);
						XMPPAdapter.getInstance().addMucContact(messagePacket.groupId, mem);
					}
				}
				XMPPAdapter.getInstance().getMessageList().messageListChanged(messagePacket.groupId);
				xmppAdapter.xmppCallbacks.incomingMessage(messagePacket.groupId, xmppAdapter.newRoomMsg);
			} else if (xmlns.equals("urn:ixlator:xmpp:mcast:leaving") && room != null) {
				room.removeContactToRoster(from);
				String name = XMPPAdapter.getInstance().getNameFromJid(from);
				XMPPAdapter.getInstance().addLeavigRoomMessage(room.groupId, room.subject, XMPPAdapter.getInstance().getMucName(name));
				XMPPMucsTable.getInstance().removContactFromMuc(messagePacket.groupId, from);
				XMPPAdapter.getInstance().getMessageList().messageListChanged(messagePacket.groupId);
			} else if (xmlns.equals("urn:ixlator:xmpp:mcast:message")) {
				MVMucRoom mvMucRoom = XMPPAdapter.getInstance().getMVMucRoom(messagePacket.groupId);
				// Messages for a room that is not known are dropped without being stored or
				// announced.
				if (mvMucRoom!=null) {
					XMPPAdapter.getInstance().getMessageList().addMessage(messagePacket.groupId, from, messagePacket.body, false, false, from, messagePacket.getPacketID(), true, false,null);
					xmppAdapter.xmppCallbacks.incomingMessage(messagePacket.groupId, messagePacket.body);
				}
			} else if (xmlns.equals("urn:ixlator:xmpp:mcast:subject")) {				
				MVMucRoom mvMucRoom = XMPPAdapter.getInstance().getMVMucRoom(messagePacket.groupId);
				if (mvMucRoom!=null) {
					// The new subject is written to the room and to the contacts table, where it
					// is stored as the group's name, and the name-changed line that is added
					// becomes the notification text.
					room.subject = messagePacket.subject;
					XMPPContactsTable.getInstance().setName(messagePacket.groupId, messagePacket.subject);
					String name = XMPPAdapter.getInstance().getNameFromJid(from);
					String msg = XMPPAdapter.getInstance().addRoomNameChangedMessage(room.groupId, room.subject, XMPPAdapter.getInstance().getMucName(name));
					XMPPAdapter.getInstance().getContactRoster().contactsChanged(messagePacket.groupId);
					xmppAdapter.xmppCallbacks.incomingMessage(messagePacket.groupId, msg);
				}
			} else if (xmlns.equals("urn:ixlator:xmpp:mcast:oob")) {	
				MVMucRoom mvMucRoom = XMPPAdapter.getInstance().getMVMucRoom(messagePacket.groupId);
				if (mvMucRoom!=null) {
					// Details are built from the packet's content id, access token and
					// description, and the description's body text serves as both the stored text
					// and the notification text.
					ContentSharingMessage.ContentSharingMessageDetails cs = new ContentSharingMessage.ContentSharingMessageDetails(messagePacket.contentId,messagePacket.accessToken,messagePacket.desc);
					XMPPAdapter.getInstance().getMessageList().addMessage(messagePacket.groupId, from, cs.getDescription().getBodyStr(), false, false, from, messagePacket.getPacketID(), true, false,cs);
					xmppAdapter.xmppCallbacks.incomingMessage(messagePacket.groupId, cs.getDescription().getBodyStr());
				}
			} else if (xmlns.equals("urn:ixlator:xmpp:mcast:location")) {	
				MVMucRoom mvMucRoom = XMPPAdapter.getInstance().getMVMucRoom(messagePacket.groupId);
				if (mvMucRoom!=null) {
					// Coordinates arrive as strings; Double.parseDouble throws on null or
					// non-numeric text, which leaves processPacket without storing the message or
					// sending a receipt.
					ContentSharingMessage.ContentSharingMessageDetails cs = new ContentSharingMessage.ContentSharingMessageDetails(Double.parseDouble(messagePacket.latitude),Double.parseDouble(messagePacket.longitude));
					XMPPAdapter.getInstance().getMessageList().addMessage(messagePacket.groupId, from, messagePacket.body, false, false, from, messagePacket.getPacketID(), true, false,cs);
					xmppAdapter.xmppCallbacks.incomingMessage(messagePacket.groupId, messagePacket.body);						
				}
			} else if (xmlns.equals("urn:ixlator:xmpp:mcast:icon")) { // icon updates are not handled
				XMPPAdapter.getInstance().getMVMucRoom(messagePacket.groupId);
			}
			// Runs after every branch, including unknown namespaces and rooms that were not found.
			if (messagePacket.receipts) {
				XMPPAdapter.getInstance().sendReceiptMessage(messagePacket);
			}
		} else if (packet instanceof MVMucIQHolder) {
			MVMucIQHolder mucHolder = (MVMucIQHolder) packet;			
			for (MVMucIQ muc : mucHolder.mucs){
				// The local jid is removed from each room's contact list, so putRoom receives only
				// the other members.
				muc.contacts.remove(xmppAdapter.getLocalJid());
				muc.groupId = muc.groupId.toLowerCase();
				xmppAdapter.putRoom(muc.groupId, muc.subject,muc.contacts);
			}				
		}
	}
}
