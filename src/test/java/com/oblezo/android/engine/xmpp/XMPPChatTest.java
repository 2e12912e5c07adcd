/*
 * Exercises one-to-one chat between Alice's adapter and a raw Bob connection. It covers delivery
 * receipts carried by VerifyMessageExtension, the unread counter and last-message fields in the
 * contacts table, typing notifications, and messages queued while Alice is offline. The isRecived
 * status of a stored message moves from 1 (sent) to 2 (delivered) when a receipt with the matching
 * packet id arrives.
 */
package com.oblezo.android.engine.xmpp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.oblezo.android.engine.xmpp.db.XMPPContactsTable;
import com.oblezo.android.engine.xmpp.db.XMPPMessagesTable;
import com.oblezo.android.engine.xmpp.messages.XMPPMessage;

import java.util.List;
import java.util.concurrent.TimeUnit;

import org.jivesoftware.smack.PacketCollector;
import org.jivesoftware.smack.filter.PacketTypeFilter;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smackx.ChatState;
import org.jivesoftware.smackx.packet.ChatStateExtension;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class XMPPChatTest extends XMPPTestBase {

	/**
	 * Skips bodiless traffic such as chat states and receipts. It returns null after 30 seconds
	 * with nothing received.
	 */
	private static Message nextWithBody(PacketCollector collector) {
		while (true) {
			Message m = (Message) collector.nextResult(30000);
			if (m == null || m.getBody() != null) {
				return m;
			}
		}
	}

	@Test
	public void receiveWithReceiptTypingAndUnreadCount() throws Exception {
		connectAlice();
		connectBob();
		PacketCollector toBob = bob.createPacketCollector(new PacketTypeFilter(Message.class));

		Message hello = new Message(ALICE_JID, Message.Type.chat);
		hello.setBody("hello alice");
		// A VerifyMessageExtension built with true asks the receiver for a delivery receipt.
		hello.addExtension(new VerifyMessageExtension(true));
		bob.sendPacket(hello);

		// The callback reports each incoming message as sender JID, a colon, then the body.
		assertEquals(BOB_JID + ":hello alice", callbacks.messages.poll(30, TimeUnit.SECONDS));
		List<XMPPMessage> conversation = XMPPAdapter.getInstance().getMessageList().getConversation(BOB_JID);
		assertEquals(1, conversation.size());
		assertEquals("hello alice", conversation.get(0).body);
		assertEquals(1, XMPPContactsTable.getInstance().getUnreadMessagesCount());
		assertEquals("hello alice", XMPPContactsTable.getInstance().getContact(BOB_JID).lastMsgText);

		Message typing = new Message(ALICE_JID, Message.Type.chat);
		typing.addExtension(new ChatStateExtension(ChatState.composing));
		bob.sendPacket(typing);
		waitFor("typing", () -> XMPPAdapter.getInstance().getContactRoster().isContactTyping(BOB_JID));

		// Alice confirms the delivery with the id of Bob's message
		Message receipt = null;
		// Scans at most five messages for the receipt, since chat states and other messages can
		// arrive first. It fails at once if 30 seconds pass without any message.
		for (int i = 0; i < 5 && receipt == null; i++) {
			Message m = (Message) toBob.nextResult(30000);
			assertNotNull("no receipt", m);
			if (m.getExtension(VerifyMessageExtension.NAMESPACE) instanceof VerifyMessageExtension) {
				receipt = m;
			}
		}
		// The receipt must name the packet id of Bob's original message. That id is how the sender
		// matches it.
		assertEquals(hello.getPacketID(), ((VerifyMessageExtension) receipt.getExtension(VerifyMessageExtension.NAMESPACE)).getId());

		// the conversation screen opened
		XMPPAdapter.getInstance().sendReadMessages(BOB_JID);
		// After sendReadMessages the unread count drops from 1 to 0.
		assertEquals(0, XMPPContactsTable.getInstance().getUnreadMessagesCount());
	}

	@Test
	public void sendIsMarkedDeliveredByTheReceipt() throws Exception {
		connectAlice();
		connectBob();
		PacketCollector toBob = bob.createPacketCollector(new PacketTypeFilter(Message.class));

		XMPPAdapter.getInstance().sendMessage(BOB_JID, "hi bob", false);
		Message m = nextWithBody(toBob);
		assertEquals("hi bob", m.getBody());
		VerifyMessageExtension request = (VerifyMessageExtension) m.getExtension(VerifyMessageExtension.NAMESPACE);
		assertNotNull(request);
		List<XMPPMessage> conversation = XMPPMessagesTable.getInstance().getMessages(BOB_JID);
		assertEquals(1, conversation.size());
		// A status of 1 means sent but not yet confirmed.
		assertEquals(1, conversation.get(0).isRecived); // sent

		Message receipt = new Message(m.getFrom(), Message.Type.chat);
		// A VerifyMessageExtension built with false is the receipt itself, and setId ties it to
		// the message being confirmed.
		VerifyMessageExtension received = new VerifyMessageExtension(false);
		received.setId(m.getPacketID());
		receipt.addExtension(received);
		bob.sendPacket(receipt);
		// Once the receipt carrying that packet id is processed, both the stored message and the
		// contact's last-message status become 2.
		waitFor("delivered", () -> XMPPMessagesTable.getInstance().getMessages(BOB_JID).get(0).isRecived == 2);
		assertEquals(2, XMPPContactsTable.getInstance().getContact(BOB_JID).lastMsgStatus);
	}

	@Test
	public void messageWrittenOfflineIsSentAtLogin() throws Exception {
		connectBob();
		PacketCollector toBob = bob.createPacketCollector(new PacketTypeFilter(Message.class));
		XMPPAdapter.getInstance().sendMessage(BOB_JID, "later", false);
		// With Alice offline, no packet exists yet, so the stored row keeps the table's
		// DEFAULT_MESSAGE_ID in lower case.
		assertEquals(XMPPMessagesTable.DEFAULT_MESSAGE_ID.toLowerCase(), XMPPMessagesTable.getInstance().getMessages(BOB_JID).get(0).id);

		connectAlice();
		// Logging in flushes the queued message to Bob. The same row is updated to sent rather
		// than a second row being added.
		assertEquals("later", nextWithBody(toBob).getBody());
		List<XMPPMessage> conversation = XMPPMessagesTable.getInstance().getMessages(BOB_JID);
		assertEquals(1, conversation.size());
		assertEquals(1, conversation.get(0).isRecived); // sent
	}
}
