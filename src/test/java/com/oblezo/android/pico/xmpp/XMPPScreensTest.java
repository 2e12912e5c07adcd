/*
 * Opens the app's XMPP screens under Robolectric, some with Alice, and at times Bob, connected to
 * a prosody server. Each screen's action is checked through its views, the intents it starts, or
 * what the other side of the connection sees. Contacts and messages are put straight into the
 * local table and message list for screens that only read them. Every screen goes through open,
 * which records its controller so closeScreens can pause, stop and destroy it after the test.
 * Conditions reached over the network are polled with waitFor, while work posted to the main
 * thread is run with ShadowLooper.idleMainLooper.
 */
package com.oblezo.android.pico.xmpp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.oblezo.android.engine.xmpp.XMPPAdapter;
import com.oblezo.android.engine.xmpp.XMPPTestBase;
import com.oblezo.android.engine.xmpp.contact.XMPPContact;
import com.oblezo.android.engine.xmpp.contact.XMPPContactRoster;
import com.oblezo.android.engine.xmpp.db.XMPPContactsTable;
import com.oblezo.android.engine.xmpp.extras.XMPPUtils;
import com.oblezo.android.pico.BasePicoActivity;
import com.oblezo.android.pico.DrawingActivity;
import com.oblezo.android.pico.R;
import com.oblezo.android.pico.contentsharing.CSAudioPlayer;
import com.oblezo.android.pico.contentsharing.CSHandler;
import com.oblezo.android.pico.contentsharing.ContentType;
import com.oblezo.android.pico.contentsharing.CountingMultipartRequestEntity;

import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.packet.RosterPacket;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;


import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;

import org.robolectric.android.controller.ActivityController;

import static org.robolectric.Shadows.shadowOf;

/**
 * Each XMPP screen opens and does its action, with Alice connected to prosody.
 */
@RunWith(RobolectricTestRunner.class)

public class XMPPScreensTest extends XMPPTestBase {

	/**
	 * Builds an explicit intent naming the screen's class under the package
	 * "com.Galvelor.android.pico", with the contact's JID in the BasePicoActivity.JID extra.
	 */
	private static Intent jid(Class<? extends Activity> screen, String jid) {
		return new Intent().setClassName("com.Galvelor.android.pico", screen.getName()).putExtra(BasePicoActivity.JID, jid);
	}

	/**
	 * Controllers of the screens this test opened, closed in closeScreens.
	 */
	private final List<ActivityController<? extends Activity>> opened = new ArrayList<ActivityController<? extends Activity>>();

	/**
	 * setup runs the screen through create, start and resume. The controller is recorded before
	 * setup, so closeScreens also reaches a screen whose setup fails.
	 */
	private Activity open(ActivityController<? extends Activity> screen) {
		opened.add(screen);
		return screen.setup().get();
	}

	/**
	 * Pauses, stops and destroys every opened screen so that no screen stays alive into the next
	 * test.
	 */
	@After
	public void closeScreens() {
		for (ActivityController<? extends Activity> screen : opened) {
			screen.pause().stop().destroy();
		}
	}

	/**
	 * Puts Bob into the local contacts table with a two-way subscription; nothing is sent to the
	 * server.
	 */
	private static void addBob() {
		new XMPPContact(BOB_JID, "Bob", RosterPacket.ItemType.both, new ArrayList<String>()).insertToDB();
	}

	@Test
	public void addContactScreenAddsTheUser() throws Exception {
		connectAlice();
		Activity screen = open(Robolectric.buildActivity(XMPPAddContactActivity.class));
		((EditText) screen.findViewById(R.id.group_name_et)).setText("bob");
		screen.findViewById(R.id.save_button).performClick();
		// The add goes over the connection, so the test polls Alice's server roster until Bob's
		// entry appears, then waits until the screen finishes.
		waitFor("bob in the roster", () -> XMPPAdapter.getInstance().getRoster().getEntry(BOB_JID) != null);
		waitFor("closed", () -> screen.isFinishing());
	}

	@Test
	public void profileScreenSetsTheStatus() throws Exception {
		connectAlice();
		connectBob();
		befriend();
		Activity screen = open(Robolectric.buildActivity(XMPPProfileActivity.class));
		// prosody offers no invisibility
		assertEquals(View.GONE, screen.findViewById(R.id.my_status_invisible_layout).getVisibility());
		// Picks the away mode; the status text and the save follow.
		screen.findViewById(R.id.my_status_away_layout).performClick();
		((EditText) screen.findViewById(R.id.my_status_edit_status)).setText("at lunch");
		screen.findViewById(R.id.my_status_save_btn).performClick();
		// Checks from Bob's side that his roster reports Alice away with the typed status.
		waitFor("Bob sees Alice away", () -> {
			Presence p = bob.getRoster().getPresence(ALICE_JID);
			return p.getMode() == Presence.Mode.away && "at lunch".equals(p.getStatus());
		});
		// and Alice, signed in again while Bob was away, sees his presence on his contact once he is back
		bob.disconnect();
		// Alice's roster must see Bob unavailable before she is stopped and reconnected.
		waitFor("Bob gone", () -> !XMPPAdapter.getInstance().getRoster().getPresence(BOB_JID).isAvailable());
		XMPPAdapter.getInstance().stop(RuntimeEnvironment.getApplication(), true);
		// Cleared so that the states recorded from here on belong to the new connection.
		callbacks.states.clear();
		connectAlice();
		connectBob();
		// Bob returns with mode dnd, status "in a meeting" and priority 1. Alice's contact roster
		// must turn that into XMPPShowType.DND with the same status text.
		bob.sendPacket(new Presence(Presence.Type.available, "in a meeting", 1, Presence.Mode.dnd));
		waitFor("Alice sees Bob busy", () -> {
			XMPPContact contact = XMPPAdapter.getInstance().getContactRoster().getContact(BOB_JID);
			return contact.getShowType() == XMPPUtils.XMPPShowType.DND && "in a meeting".equals(contact.getStatusStr());
		});
	}

	@Test
	public void subscriptionsScreenAcceptsABuddysRequest() throws Exception {
		connectAlice();
		connectBob();
		// prosody keeps the rosters between tests: Alice starts without Bob
		XMPPAdapter.getInstance().removeUser(BOB_JID);
		waitFor("Bob removed", () -> XMPPAdapter.getInstance().getRoster().getEntry(BOB_JID) == null);
		// A subscribe request from Bob addressed to Alice's JID, which must be listed on Alice's
		// side before the screen opens.
		Presence subscribe = new Presence(Presence.Type.subscribe);
		subscribe.setTo(ALICE_JID);
		bob.sendPacket(subscribe);
		waitFor("request listed", () -> !XMPPAdapter.getInstance().getContactRoster().getSubscriptionList().isEmpty());
		Activity screen = open(Robolectric.buildActivity(XMPPSubscriptionsActivity.class));
		ListView list = (ListView) screen.findViewById(R.id.subscriptions_listview);
		// Clicking row 0 selects the first listed request before the accept button is pressed.
		list.getAdapter().getView(0, null, list).performClick();
		screen.findViewById(R.id.subscriptions_accept_btn).performClick();
		// The request counts as accepted once Bob's roster entry for Alice has subscription to or
		// both.
		waitFor("Bob subscribed to Alice", () -> {
			org.jivesoftware.smack.RosterEntry e = bob.getRoster().getEntry(ALICE_JID);
			return e != null && (e.getType() == RosterPacket.ItemType.to || e.getType() == RosterPacket.ItemType.both);
		});
	}

	@Test
	public void createRoomScreenGoesOnToPickTheMembers() {
		// No connection is needed here: saving a name only starts the member picker.
		Activity screen = open(Robolectric.buildActivity(XMPPCreateRoomActivity.class));
		((EditText) screen.findViewById(R.id.group_name_et)).setText("friends");
		screen.findViewById(R.id.save_button).performClick();
		Intent next = shadowOf(screen).getNextStartedActivity();
		assertEquals(XmppSearchContactsListActivity.class.getName(), next.getComponent().getClassName());
		assertEquals("friends", next.getStringExtra("roomName"));
		assertTrue(next.getBooleanExtra("muc", false));
	}

	@Test
	public void searchContactsScreenPicksRoomMembers() throws Exception {
		addBob();
		Activity screen = open(Robolectric.buildActivity(XmppSearchContactsListActivity.class,
				new Intent().putExtra("muc", true).putExtra("roomName", "friends")));
		ListView list = (ListView) screen.findViewById(R.id.listView1);
		// Waits for two rows for the one contact; the click at position 1 picks Bob, as the
		// assertions below confirm.
		waitFor("contacts listed", () -> list.getAdapter() != null && list.getAdapter().getCount() == 2);
		XMPPContactListAdapter adapter = (XMPPContactListAdapter) list.getAdapter();
		adapter.getView(1, null, list).performClick();
		assertEquals(1, adapter.getMucContacts().size());
		assertEquals(BOB_JID, adapter.getMucContacts().get(0));
	}

	/** A roster change reloads the list: the contacts picked and the search typed stay. */
	@Test
	public void searchContactsScreenKeepsThePicksAndTheSearchOverAReload() throws Exception {
		addBob();
		new XMPPContact("carol@" + testsupport.Prosody.DOMAIN, "Carol", RosterPacket.ItemType.both, new ArrayList<String>()).insertToDB();
		Activity screen = open(Robolectric.buildActivity(XmppSearchContactsListActivity.class,
				new Intent().putExtra("muc", true).putExtra("roomName", "friends")));
		ListView list = (ListView) screen.findViewById(R.id.listView1);
		// Waits for four rows, with Bob and Carol in the table.
		waitFor("contacts listed", () -> list.getAdapter() != null && list.getAdapter().getCount() == 4);
		XMPPContactListAdapter before = (XMPPContactListAdapter) list.getAdapter();
		before.getView(1, null, list).performClick();
		((EditText) screen.findViewById(R.id.contact_list_search_et)).setText("bo");
		// The typed "bo" filters the list to two rows at once.
		assertEquals(2, list.getAdapter().getCount());
		// Signals a contact change; the screen builds a new adapter, which the identity check
		// below waits for.
		com.oblezo.android.pico.keypad.BaseSyncContacts.onContactsChanged();
		waitFor("contacts reloaded", () -> list.getAdapter() != before);
		XMPPContactListAdapter after = (XMPPContactListAdapter) list.getAdapter();
		// The new adapter still has Bob picked and still shows the two rows of the "bo" filter.
		assertEquals(Arrays.asList(BOB_JID), after.getMucContacts());
		assertEquals(2, after.getCount());
	}

	@Test
	public void drawingScreenOpensForTheContact() {
		addBob();
		// A JID found in the contacts table keeps the screen open, while one missing from it,
		// nobody@localhost, makes it finish.
		Activity screen = open(Robolectric.buildActivity(DrawingActivity.class, jid(DrawingActivity.class, BOB_JID)));
		assertFalse(screen.isFinishing());
		// sharing the sketch goes through CSUtils.saveDrawing, whose MediaStore insert of "_data"
		// Robolectric (like Android 10+) refuses; see the report
		Activity noContact = open(Robolectric.buildActivity(DrawingActivity.class, jid(DrawingActivity.class, "nobody@localhost")));
		assertTrue(noContact.isFinishing());
	}

	@Test
	public void groupNameScreenOpens() {
		// A group contact stored locally, whose current name the screen shows in its edit field.
		XMPPContact room = new XMPPContact("room1", "old name");
		room.isGroup = true;
		XMPPContactsTable.getInstance().setContact(room);
		Activity screen = open(Robolectric.buildActivity(XmppGroupNameActivity.class, new Intent().putExtra("GROUP", "room1")));
		assertEquals("old name", ((EditText) screen.findViewById(R.id.group_name_et)).getText().toString());
		// not connected: the rename is refused and the screen stays
		screen.findViewById(R.id.save_button).performClick();
		assertFalse(screen.isFinishing());
	}

	/** A chat message to the app's full JID is notified, as the app starts its chat (BasePicoStart.startXMPP). */
	@Test
	public void incomingMessageIsNotified() throws Exception {
		android.app.Application app = org.robolectric.RuntimeEnvironment.getApplication();
		// Alice's user name and domain are stored in the preferences before the adapter is started
		// with a new XMPPCallbackHandler.
		com.oblezo.android.pico.preferences.Prefs2.setString(com.oblezo.android.pico.preferences.Prefs2.PF.XMPP_LOCAL_USERNAME, testsupport.Prosody.ALICE);
		com.oblezo.android.pico.preferences.Prefs2.setString(com.oblezo.android.pico.preferences.Prefs2.PF.XMPP_DOMAIN, testsupport.Prosody.DOMAIN);
		XMPPAdapter.getInstance().start(app, testsupport.Prosody.HOST, testsupport.Prosody.DOMAIN, prosody.port(), testsupport.Prosody.ALICE,
				testsupport.Prosody.ALICE_PASSWORD, false, null, 30, 5, 0, 0, true, new com.oblezo.android.engine.xmpp.XMPPCallbackHandler());
		waitFor("connected", () -> XMPPAdapter.getInstance().isConnected());
		connectBob();
		org.jivesoftware.smack.packet.Message hello = new org.jivesoftware.smack.packet.Message(
				XMPPAdapter.getInstance().xmppConnection.getUser(), org.jivesoftware.smack.packet.Message.Type.chat);
		hello.setBody("hello alice");
		bob.sendPacket(hello);
		org.robolectric.shadows.ShadowNotificationManager notifications = shadowOf(
				(android.app.NotificationManager) app.getSystemService(android.content.Context.NOTIFICATION_SERVICE));
		// Polls all posted notifications for one whose content text is the message body.
		waitFor("the message notified", () -> notifications.getAllNotifications().stream().anyMatch(
				n -> "hello alice".equals(String.valueOf(shadowOf(n).getContentText()))));
	}

	@Test
	public void conversationScreenListsTheMessages() {
		addBob();
		// The message goes into the message list before the screen opens, so the list has at least
		// that row.
		XMPPAdapter.getInstance().getMessageList().addMessage(BOB_JID, "Bob", "hello alice", false, false, BOB_JID, "m1", false, false, null);
		Activity screen = open(Robolectric.buildActivity(XMPPConversationActivity.class, jid(XMPPConversationActivity.class, BOB_JID)));
		ListView list = (ListView) screen.findViewById(R.id.conversation_listview);
		assertNotNull(list.getAdapter());
		assertTrue(list.getAdapter().getCount() >= 1);
	}

	/** The open conversation, reused for a share that names no contact: the contact the user picks gets that share. */
	@Test
	public void conversationReusedForAShareAttachesThatShare() {
		addBob();
		// The controller is kept so that a second intent can be delivered to the same screen.
		ActivityController<XMPPConversationActivity> conversation = Robolectric.buildActivity(XMPPConversationActivity.class,
				jid(XMPPConversationActivity.class, BOB_JID));
		Activity screen = open(conversation);
		android.net.Uri photo = android.net.Uri.parse("content://media/external/images/media/7");
		// A share intent with a photo URI and a MIME type but no JID; the screen asks for a
		// contact through a picker started for a result.
		conversation.newIntent(new Intent().putExtra("NOTIFICATION_MESSAGE", "share").putExtra("uri", photo).putExtra("share_type", "image/jpeg"));
		Intent picker = shadowOf(screen).getNextStartedActivityForResult().intent;
		assertEquals(XmppSearchContactsListActivity.class.getName(), picker.getComponent().getClassName());
		// Returns Bob's JID with the picker's result code. The screen must then start the
		// attaching screen with the same URI and Bob's JID.
		shadowOf(screen).receiveResult(picker, XmppSearchContactsListActivity.ON_RESLUT, new Intent().putExtra(BasePicoActivity.JID, BOB_JID));
		Intent attaching = shadowOf(screen).getNextStartedActivity();
		assertNotNull("no share attached", attaching);
		assertEquals(XmppAttachingActivity.class.getName(), attaching.getComponent().getClassName());
		assertEquals(photo, attaching.getParcelableExtra("uri"));
		assertEquals(BOB_JID, attaching.getStringExtra(BasePicoActivity.JID));
	}

	/** Opened without a contact, so the picker shows, while an upload reports its progress. */
	@Test
	public void conversationPickingAContactTakesAnUploadsProgress() throws Exception {
		Activity screen = open(Robolectric.buildActivity(XMPPConversationActivity.class));
		// getProgressListener is reached by reflection; a full report of 100 of 100 for video id 7
		// is delivered while the screen is open.
		Method upload = CSHandler.class.getDeclaredMethod("getProgressListener", ContentType.class, long.class);
		upload.setAccessible(true);
		try {
			((CountingMultipartRequestEntity.ProgressListener) upload.invoke(CSHandler.getInstanec(), ContentType.VIDEO, 7L)).transferred(100, 100);
			// Runs whatever the report posted to the main thread, so the screen handles it before
			// the check.
			ShadowLooper.idleMainLooper();
		} finally {
			// Clearing the shared progress map keeps id 7 out of later tests.
			CSHandler.clearProgressMap();
		}
		assertFalse(screen.isFinishing());
	}

	/** Bob's presence changes while a voice message plays: it plays on. */
	@Test
	public void conversationPlaysAVoiceMessageOnOverAPresenceChange() throws Exception {
		addBob();
		android.net.Uri voice = android.net.Uri.fromFile(File.createTempFile("voice", ".aac"));
		// ShadowMediaPlayer needs media info for the data source; this one is 5000 ms long with no
		// preparation delay.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(RuntimeEnvironment.getApplication(), voice), new ShadowMediaPlayer.MediaInfo(5000, 0));
		// An outgoing voice recording to Bob, which becomes the last row of the conversation list.
		XMPPAdapter.getInstance().getMessageList().addOutgoingCSTmpMessage(BOB_JID, "", false, voice, ContentType.AUDIO_RECORDING);
		Activity screen = open(Robolectric.buildActivity(XMPPConversationActivity.class, jid(XMPPConversationActivity.class, BOB_JID)));
		ListView list = (ListView) screen.findViewById(R.id.conversation_listview);
		list.getAdapter().getView(list.getAdapter().getCount() - 1, null, list).findViewById(R.id.audio_play_outgoing).performClick();
		// Both fields are read by reflection: the player started by the click, and the listener
		// the screen holds for contact changes.
		Field player = XMPPConversationActivity.class.getDeclaredField("audioPlayer");
		Field presence = XMPPConversationActivity.class.getDeclaredField("contactChangedListener");
		player.setAccessible(true);
		presence.setAccessible(true);
		CSAudioPlayer playing = (CSAudioPlayer) player.get(screen);
		assertTrue(playing.isPlaying());
		((XMPPContactRoster.ContactChangedListener) presence.get(screen)).contactsChanged(Arrays.asList(BOB_JID));
		// Runs the main thread's work queued by the contact change for Bob fired just above.
		ShadowLooper.idleMainLooper();
		assertSame("the voice message restarted", playing, player.get(screen));
		assertTrue("the voice message stopped", playing.isPlaying());
	}

	@Test
	public void recentChatsProfileSubscriptionsParticipantsAndAttachingOpen() {
		addBob();
		XMPPAdapter.getInstance().getMessageList().addMessage(BOB_JID, "Bob", "hello alice", false, false, BOB_JID, "m1", false, false, null);
		XMPPContact room = new XMPPContact("room1", "friends");
		room.isGroup = true;
		XMPPContactsTable.getInstance().setContact(room);
		// Each screen here needs only local data: Bob and his message for recent chats, room1 for
		// the participants screen, and Bob's JID with an IMAGE type for attaching.
		for (ActivityController<? extends Activity> screen : Arrays.asList(
				Robolectric.buildActivity(XMPPRecentChatsActivity.class),
				Robolectric.buildActivity(XMPPProfileActivity.class),
				Robolectric.buildActivity(XMPPSubscriptionsActivity.class),
				Robolectric.buildActivity(XMPPMucParticipantsActivity.class, new Intent().putExtra(XMPPMucParticipantsActivity.GROUP, "room1")),
				Robolectric.buildActivity(XmppAttachingActivity.class, jid(XmppAttachingActivity.class, BOB_JID).putExtra("ATTACHMENT_TYPE", "IMAGE")))) {
			// Any screen that finishes during setup fails the test.
			assertFalse(open(screen).isFinishing());
		}
	}
}
