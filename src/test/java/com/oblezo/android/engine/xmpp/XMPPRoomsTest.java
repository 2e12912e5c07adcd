/*
 * Tests group chat through the mcast component and through the server's standard MUC. Before each
 * test an McastService component is connected to the Prosody server, and it is stopped after.
 * Alice runs through XMPPAdapter and the app's screens, which Robolectric builds. Bob is a plain
 * Smack connection whose packet collectors show what Alice's client really sent. nextMcast reduces
 * Bob's incoming messages to mcast ones, sendAsBob lets Bob act as a room member, and lastBody
 * reads what Alice's message table holds for a room.
 */
package com.oblezo.android.engine.xmpp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.mv.muc.McastService;
import com.mv.muc.MVMucMessage;
import com.mv.muc.MVMucProvider;
import com.mv.muc.MVMucRoom;
import com.oblezo.android.engine.xmpp.db.XMPPContactsTable;
import com.oblezo.android.engine.xmpp.db.XMPPMessagesTable;
import com.oblezo.android.engine.xmpp.messages.XMPPMessage;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;

import com.oblezo.android.engine.xmpp.contact.XMPPContact;
import com.oblezo.android.pico.BasePicoActivity;
import com.oblezo.android.pico.R;
import com.oblezo.android.pico.xmpp.XMPPContactListAdapter;
import com.oblezo.android.pico.xmpp.XMPPConversationActivity;
import com.oblezo.android.pico.xmpp.XmppSearchContactsListActivity;

import java.util.Collection;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.jivesoftware.smack.PacketCollector;
import org.jivesoftware.smack.RosterListener;
import org.jivesoftware.smack.filter.PacketTypeFilter;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smackx.Form;
import org.jivesoftware.smackx.muc.MultiUserChat;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import testsupport.Prosody;

import static org.robolectric.Shadows.shadowOf;

/**
 * Rooms of the mcast service (the McastService stand-in joined to prosody) and standard MUC
 * invitations on prosody's MUC.
 */
@RunWith(RobolectricTestRunner.class)
public class XMPPRoomsTest extends XMPPTestBase {
	/**
	 * Component created fresh per test, so no room state carries from one test to the next.
	 */
	private McastService mcast;

	@Before
	public void startMcast() throws Exception {
		mcast = new McastService(Prosody.HOST, prosody.componentPort(), Prosody.MCAST, Prosody.MCAST_SECRET);
		mcast.start();
	}

	@After
	public void stopMcast() {
		mcast.stop();
	}

	/**
	 * Reads Bob's messages one by one and skips any that MVMucProvider cannot turn into an mcast
	 * message, such as plain chat. It returns null once 30 seconds pass with nothing, so a missing
	 * packet makes the caller's field access throw instead of hanging the test.
	 */
	private static MVMucMessage nextMcast(PacketCollector collector) {
		while (true) {
			Message m = (Message) collector.nextResult(30000);
			if (m == null) {
				return null;
			}
			MVMucMessage mcast = MVMucProvider.toMVMucMessage(m);
			if (mcast != null) {
				return mcast;
			}
		}
	}

	/**
	 * Addressing the packet to the mcast service, not to Alice, makes it reach her as a message
	 * from a room member. A null subject or body simply leaves that field empty for the given
	 * xmlns.
	 */
	private void sendAsBob(String groupId, String xmlns, String subject, String body) {
		MVMucMessage m = new MVMucMessage(groupId, xmlns);
		m.subject = subject;
		m.body = body;
		m.setTo(Prosody.MCAST);
		bob.sendPacket(m);
	}

	/**
	 * Returns the last entry of the conversation's stored messages, or null when none are stored
	 * yet, so it can be polled inside waitFor.
	 */
	private static String lastBody(String conversation) {
		List<XMPPMessage> messages = XMPPMessagesTable.getInstance().getMessages(conversation);
		return messages.isEmpty() ? null : messages.get(messages.size() - 1).body;
	}

	/**
	 * Walks one room through its whole life: creation from the member picker, invite, sending,
	 * receiving, a rename by each side, and leaving.
	 */
	@Test
	public void createInviteTalkRenameAndLeave() throws Exception {
		connectAlice();
		connectBob();
		befriend();
		XMPPAdapter alice = XMPPAdapter.getInstance();
		// Alice's MUC host must resolve to the mcast component, or the room operations below would
		// go to another service.
		assertEquals(Prosody.MCAST, alice.getMucHost());
		bob.getChatManager().createChat(ALICE_JID, null).sendMessage("hi alice");
		waitFor("Bob's message", () -> callbacks.messages.contains(BOB_JID + ":hi alice"));
		// Cleared so that the poll after Bob's room message sees that entry and not the earlier
		// chat line.
		callbacks.messages.clear();
		// and asked a second buddy, who has not answered yet
		BlockingQueue<String> updated = new LinkedBlockingQueue<String>();
		// Collects every address whose roster entry changes, so the test can wait for Carol's
		// unanswered request to be recorded.
		alice.getRoster().addRosterListener(new RosterListener() {
			public void entriesUpdated(Collection<String> addresses) {
				updated.addAll(addresses);
			}

			public void entriesAdded(Collection<String> addresses) {
			}

			public void entriesDeleted(Collection<String> addresses) {
			}

			public void presenceChanged(Presence presence) {
			}
		});
		alice.addUser("carol@" + Prosody.DOMAIN, "Carol");
		// Waiting here means the roster already holds an entry for Carol, with no answer from her,
		// before the picker is built.
		waitFor("Carol's request pending", () -> updated.contains("carol@" + Prosody.DOMAIN));
		// Created before the room exists so that the invite cannot arrive before anyone collects
		// it.
		PacketCollector toBob = bob.createPacketCollector(new PacketTypeFilter(Message.class));

		// create room: its member picker offers the buddy; Done makes the room and opens it
		Activity picker = Robolectric.buildActivity(XmppSearchContactsListActivity.class,
				new Intent().putExtra("muc", true).putExtra("roomName", "friends")).setup().get();
		// The list may fill after setup. waitFor therefore retries the scan until Bob's contact
		// row is present, then clicks that row's view to pick him.
		ListView list = (ListView) picker.findViewById(R.id.listView1);
		waitFor("Bob offered", () -> {
			for (int i = 0; i < list.getAdapter().getCount(); i++) {
				Object row = ((XMPPContactListAdapter) list.getAdapter()).getContectList().get(i);
				if (row instanceof XMPPContact && BOB_JID.equals(((XMPPContact) row).jid)) {
					list.getAdapter().getView(i, null, list).performClick();
					return true;
				}
			}
			return false;
		});
		// The Done button is looked up from the window's decor view. Clicking it creates the room
		// and starts the conversation screen.
		picker.getWindow().getDecorView().findViewById(R.id.xmpp_create_tv).performClick();
		Intent opened = shadowOf(picker).getNextStartedActivity();
		assertEquals(XMPPConversationActivity.class.getName(), opened.getComponent().getClassName());
		// The conversation's JID extra is the new room's group id, used for every later lookup.
		String groupId = opened.getStringExtra(BasePicoActivity.JID);
		// The invite carries the room name as its subject and lists Bob among the new contacts.
		MVMucMessage invite = nextMcast(toBob);
		assertEquals(MVMucMessage.INVITE, invite.xmlns);
		assertEquals("friends", invite.subject);
		assertTrue(invite.newContacts.contains(BOB_JID));
		assertTrue(XMPPContactsTable.getInstance().getContact(groupId).isGroup);

		// Typing into the field and clicking send goes through the same path a user would take.
		Activity room = Robolectric.buildActivity(XMPPConversationActivity.class, opened).setup().get();
		((EditText) room.findViewById(R.id.conversation_message_et)).setText("hi all");
		room.findViewById(R.id.conversation_send_btn).performClick();
		MVMucMessage message = nextMcast(toBob);
		assertEquals(MVMucMessage.MESSAGE, message.xmlns);
		assertEquals("hi all", message.body);
		waitFor("sent to the room", () -> "hi all".equals(lastBody(groupId)));

		sendAsBob(groupId, MVMucMessage.MESSAGE, "friends", "hello room");
		// The callback reports room messages as "groupId:body", keyed by the room and not by Bob.
		assertEquals(groupId + ":hello room", callbacks.messages.poll(10, TimeUnit.SECONDS));
		assertEquals("hello room", lastBody(groupId));

		// A SUBJECT packet from a member renames the room in Alice's contact table. It needs no
		// body.
		sendAsBob(groupId, MVMucMessage.SUBJECT, "best friends", null);
		waitFor("renamed by Bob", () -> "best friends".equals(XMPPContactsTable.getInstance().getName(groupId)));

		// what XmppGroupNameActivity does
		assertTrue(alice.mvMucSetSubject(groupId, "old friends"));
		MVMucMessage subject = nextMcast(toBob);
		assertEquals(MVMucMessage.SUBJECT, subject.xmlns);
		assertEquals("old friends", subject.subject);

		// A LEAVING packet takes Bob off the room's roster. Alice then leaves herself, and the
		// room is gone from the adapter.
		sendAsBob(groupId, MVMucMessage.LEAVING, "old friends", null);
		waitFor("Bob left", () -> !alice.getMVMucRoom(groupId).roster.contains(BOB_JID));
		assertTrue(alice.mvMucleaveRoom(groupId));
		assertNull(alice.getMVMucRoom(groupId));
	}

	/**
	 * Bob invites Alice while she is offline. When she logs in, her client must fetch the room
	 * from the service and rebuild it.
	 */
	@Test
	public void roomsAreAskedForAtLogin() throws Exception {
		connectBob();
		MVMucMessage invite = new MVMucMessage("room-7", MVMucMessage.INVITE);
		invite.subject = "team";
		invite.newContacts.add(ALICE_JID);
		invite.setTo(Prosody.MCAST);
		bob.sendPacket(invite);
		// a disco query to the service is answered after the invite, which goes before it on the same stream
		org.jivesoftware.smackx.packet.DiscoverInfo disco = new org.jivesoftware.smackx.packet.DiscoverInfo();
		disco.setTo(Prosody.MCAST);
		PacketCollector answer = bob.createPacketCollector(new org.jivesoftware.smack.filter.PacketIDFilter(disco.getPacketID()));
		bob.sendPacket(disco);
		// A null here would mean the service sent no disco reply within 30 seconds.
		assertNotNull(answer.nextResult(30000));
		// Cancelled so this collector stops keeping Bob's later packets.
		answer.cancel();

		connectAlice();
		waitFor("room restored", () -> XMPPAdapter.getInstance().getMVMucRoom("room-7") != null);
		MVMucRoom room = XMPPAdapter.getInstance().getMVMucRoom("room-7");
		assertEquals("team", room.subject);
		// Bob is in the restored room's roster even though only Alice was listed in the invite.
		assertTrue(room.roster.contains(BOB_JID));
		assertTrue(XMPPContactsTable.getInstance().getContact("room-7").isGroup);
	}

	/**
	 * Standard MUC on the conference host: Bob creates a room, unlocks it, and invites Alice. Her
	 * client must accept the invitation on its own.
	 */
	@Test
	public void standardRoomInvitationIsJoined() throws Exception {
		connectAlice();
		connectBob();
		String room = "lounge@" + Prosody.CONFERENCE;
		MultiUserChat muc = new MultiUserChat(bob, room);
		muc.join("bob");
		// Submitting an empty form accepts the default configuration, which unlocks the new room
		// so others can enter.
		muc.sendConfigurationForm(new Form(Form.TYPE_SUBMIT));
		muc.invite(ALICE_JID, "come in");
		// Alice's occupant nickname in the room is her bare JID.
		waitFor("Alice joined", () -> muc.getOccupant(room + "/" + ALICE_JID) != null);
		assertNotNull(XMPPAdapter.getInstance().getConferenceList().getConference(room));
	}
}
