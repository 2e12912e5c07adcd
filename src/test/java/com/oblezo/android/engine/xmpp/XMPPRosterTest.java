/*
 * Tests Alice's roster and presence handling against a live server with Bob as a raw Smack client.
 * It covers adding a contact through mutual subscription, then presence, unsubscribing and
 * removal. It checks that presence rows are removed per contact and resource, and that a request
 * from an unknown user goes on the pending list and can be accepted. Alice's side is checked only
 * through XMPPAdapter and the contact and presence tables, which fill asynchronously, so most
 * checks poll with waitFor.
 */
package com.oblezo.android.engine.xmpp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import com.oblezo.android.engine.xmpp.contact.XMPPContact;
import com.oblezo.android.engine.xmpp.contact.XMPPPresence;
import com.oblezo.android.engine.xmpp.db.XMPPContactsTable;
import com.oblezo.android.engine.xmpp.db.XMPPPresencesTable;
import com.oblezo.android.engine.xmpp.extras.XMPPUtils;

import java.util.concurrent.TimeUnit;

import org.jivesoftware.smack.PacketCollector;
import org.jivesoftware.smack.Roster;
import org.jivesoftware.smack.filter.PacketTypeFilter;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.packet.RosterPacket;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import testsupport.Prosody;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class XMPPRosterTest extends XMPPTestBase {

	/**
	 * Skips presences of other types until one of the given type arrives. Returns null when 30
	 * seconds pass without any presence.
	 */
	private static Presence next(PacketCollector collector, Presence.Type type) {
		while (true) {
			Presence p = (Presence) collector.nextResult(30000);
			if (p == null || p.getType() == type) {
				return p;
			}
		}
	}

	/**
	 * Null while Alice's contact table has no row for Bob.
	 */
	private static XMPPContact bobContact() {
		return XMPPContactsTable.getInstance().getContact(BOB_JID);
	}

	@Test
	public void addAcceptPresenceAndRemove() throws Exception {
		connectAlice();
		connectBob();
		// Manual mode stops Bob's library from answering Alice's request by itself, so the test
		// sends the replies by hand.
		bob.getRoster().setSubscriptionMode(Roster.SubscriptionMode.manual);
		PacketCollector toBob = bob.createPacketCollector(new PacketTypeFilter(Presence.class));

		XMPPAdapter.getInstance().addUser(BOB_JID, "Bob");
		Presence subscribe = next(toBob, Presence.Type.subscribe);
		assertNotNull(subscribe);
		// Bob accepts and asks back; Alice knows Bob now and accepts at once
		Presence subscribed = new Presence(Presence.Type.subscribed);
		subscribed.setTo(ALICE_JID);
		bob.sendPacket(subscribed);
		Presence ask = new Presence(Presence.Type.subscribe);
		ask.setTo(ALICE_JID);
		bob.sendPacket(ask);
		assertNotNull(next(toBob, Presence.Type.subscribed));
		// a roster push rewrites the contact's row before its group rows, so both are waited for
		waitFor("both, in the default group", () -> bobContact() != null
				&& bobContact().type == RosterPacket.ItemType.both
				&& XMPPAdapter.getInstance().getContactRoster().getContacts("", false, false,
						XMPPUtils.getDefaultGroupName()).size() == 1);
		assertEquals("Bob", bobContact().getName());

		// Priority 1 with mode dnd must be stored as show type DND.
		bob.sendPacket(new Presence(Presence.Type.available, "busy", 1, Presence.Mode.dnd));
		waitFor("dnd", () -> XMPPContactsTable.getInstance().getShowType(BOB_JID) == XMPPUtils.XMPPShowType.DND);

		// Alice first unsubscribes, which Bob sees as an unsubscribe presence, and then removes
		// the contact. Its row must then disappear.
		assertEquals(true, XMPPAdapter.getInstance().unsubscribeContact(BOB_JID));
		assertNotNull(next(toBob, Presence.Type.unsubscribe));
		assertEquals(true, XMPPAdapter.getInstance().removeUser(BOB_JID));
		waitFor("removed", () -> bobContact() == null);
	}

	/**
	 * Runs with no connection, writing presence rows directly. Two contacts share the resource
	 * "phone", and removing Bob's row must leave Carol's.
	 */
	@Test
	public void removingOneContactsResourceKeepsOtherContactsWithTheSameResource() {
		String carol = "carol@" + Prosody.DOMAIN;
		for (String jid : new String[] {BOB_JID, carol}) {
			XMPPPresence presence = new XMPPPresence(ALICE_JID, jid);
			presence.resource = "phone";
			presence.showType = XMPPUtils.XMPPShowType.AVAILABLE;
			XMPPPresencesTable.getInstance().setPresence(presence);
		}

		XMPPPresencesTable.getInstance().removePresenceByResource(BOB_JID, "phone");

		XMPPPresence bob = new XMPPPresence(ALICE_JID, BOB_JID);
		// Fills the given object in place. Bob has no row left, so it reads back as OFFLINE.
		XMPPPresencesTable.getInstance().getPresenceByPriority(bob);
		assertEquals(XMPPUtils.XMPPShowType.OFFLINE, bob.showType);
		XMPPPresence stored = new XMPPPresence(ALICE_JID, carol);
		XMPPPresencesTable.getInstance().getPresenceByPriority(stored);
		assertEquals(XMPPUtils.XMPPShowType.AVAILABLE, stored.showType);
	}

	/**
	 * A subscribe from someone not on the roster must reach the subscriptions callback and the
	 * pending list, not the contacts table.
	 */
	@Test
	public void requestFromUnknownUserIsAcceptedOnTheSubscriptionsScreen() throws Exception {
		connectAlice();
		connectBob();
		PacketCollector toBob = bob.createPacketCollector(new PacketTypeFilter(Presence.class));
		Presence ask = new Presence(Presence.Type.subscribe);
		ask.setTo(ALICE_JID);
		bob.sendPacket(ask);

		Presence request = callbacks.subscriptions.poll(30, TimeUnit.SECONDS);
		assertNotNull(request);
		assertEquals(1, XMPPAdapter.getInstance().getContactRoster().getSubscriptionList().size());
		assertNull(bobContact());
		// what XMPPSubscriptionsActivity does on accept
		XMPPAdapter.getInstance().enableSubscription(request, true);
		XMPPAdapter.getInstance().getContactRoster().removeSubscribeContact(BOB_JID);
		// Accepting sends Bob a subscribed presence.
		assertNotNull(next(toBob, Presence.Type.subscribed));
	}
}
