/*
 * Shared fixture for the XMPP tests. It runs one Prosody server per test class and gives each test
 * fresh app state plus a Smack connection for Bob. Before any connection, each test initializes
 * AndroidAdapter on Robolectric's application, sets Alice as XMPPAdapter's local JID and clears
 * the DB tables. Afterwards it stops the adapter and disconnects Bob. Callbacks puts what the
 * adapter reports into blocking queues, so the test thread can poll them with a timeout. waitFor
 * runs the main looper between checks, so work posted there under Robolectric gets to run.
 */
package com.oblezo.android.engine.xmpp;

import android.app.Application;

import com.oblezo.android.engine.xmpp.contentProvider.DBTables;
import com.oblezo.android.infra.AndroidAdapter;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.packet.Presence;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

import testsupport.Prosody;

/**
 * Alice is the app (XMPPAdapter, started as BasePicoStart.startXMPP does); Bob is a plain Smack
 * client on the same prosody.
 */
public abstract class XMPPTestBase {
	protected static Prosody prosody;
	/**
	 * JUnit builds a new instance for each test, so these queues never hold entries left over from
	 * an earlier test.
	 */
	protected final Callbacks callbacks = new Callbacks();
	/**
	 * Stays null until connectBob runs; tearDown checks for that before disconnecting.
	 */
	protected org.jivesoftware.smack.XMPPConnection bob;

	/** What XMPPAdapter reports to its XMPPCallbacks. */
	public static class Callbacks implements XMPPCallbacks {
		/**
		 * One entry per setConnectionState call; connectAlice takes the first one and requires it
		 * to be true.
		 */
		public final BlockingQueue<Boolean> states = new LinkedBlockingQueue<Boolean>();
		public final BlockingQueue<String> messages = new LinkedBlockingQueue<String>();
		public final BlockingQueue<Presence> subscriptions = new LinkedBlockingQueue<Presence>();

		public void incomingMessage(String from, String body) {
			messages.add(from + ":" + body);
		}

		public void setConnectionState(boolean connected) {
			states.add(connected);
		}

		public void subscriptionRequest(String from, Presence presence) {
			// Only the stanza is kept; its sender can be read from the presence itself.
			subscriptions.add(presence);
		}

		public void groupChatPresenceChanged(String jid, Presence presence) {
		}
	}

	@BeforeClass
	public static void startProsody() throws Exception {
		prosody = new Prosody();
		prosody.start();
	}

	@AfterClass
	public static void stopProsody() throws Exception {
		prosody.stop();
	}

	@Before
	public void setUpApp() {
		// Sends Robolectric's log output to stdout, so the adapter's logging shows up in the test
		// output.
		ShadowLog.stream = System.out;
		Application app = RuntimeEnvironment.getApplication();
		AndroidAdapter.init(app, false);
		XMPPAdapter.getInstance().setLocalJid(Prosody.ALICE, Prosody.DOMAIN);
		// Runs before any start, so no connection writes into tables that still hold rows from the
		// previous test.
		DBTables.getInstance().clear();
	}

	@After
	public void tearDown() {
		XMPPAdapter.getInstance().stop(RuntimeEnvironment.getApplication(), true);
		// Guards tests that never connect Bob.
		if (bob != null) {
			bob.disconnect();
		}
	}

	protected void startAlice(String password) {
		// A failover of 0 seconds.
		startAlice(password, 0);
	}

	/** As BasePicoStart.startXMPP does (failover: seconds until XMPPAlarmReceiver reopens). */
	protected void startAlice(String password, int failover) {
		// Hands over this test's callbacks, so every state change, message and subscription
		// request lands in its queues.
		XMPPAdapter.getInstance().start(RuntimeEnvironment.getApplication(), Prosody.HOST, Prosody.DOMAIN, prosody.port(),
				Prosody.ALICE, password, false, null, 30, 5, failover, 0, true, callbacks);
	}

	protected void connectAlice() throws Exception {
		startAlice(Prosody.ALICE_PASSWORD);
		// A null (nothing within 30 s) or a false (for example a failed login) both fail this
		// assert.
		org.junit.Assert.assertEquals(Boolean.TRUE, callbacks.states.poll(30, TimeUnit.SECONDS));
	}

	protected org.jivesoftware.smack.XMPPConnection connectBob() throws Exception {
		ConnectionConfiguration config = new ConnectionConfiguration(Prosody.HOST, prosody.port(), Prosody.DOMAIN);
		// Bob connects without TLS.
		config.setSecurityMode(ConnectionConfiguration.SecurityMode.disabled);
		bob = new org.jivesoftware.smack.XMPPConnection(config);
		bob.connect();
		// Logs in with the resource "test".
		bob.login(Prosody.BOB, Prosody.BOB_PASSWORD, "test");
		return bob;
	}

	/** Alice adds Bob, Bob accepts and asks back, Alice accepts: both see each other's presence. */
	protected void befriend() throws Exception {
		bob.getRoster().setSubscriptionMode(org.jivesoftware.smack.Roster.SubscriptionMode.manual);
		XMPPAdapter.getInstance().addUser(BOB_JID, "Bob");
		// Sends subscribed before subscribe: Bob first accepts Alice's request, then asks back, in
		// the same order as XMPPRosterTest.
		for (String type : new String[] {"subscribed", "subscribe"}) {
			Presence p = new Presence(Presence.Type.valueOf(type));
			p.setTo(ALICE_JID);
			bob.sendPacket(p);
		}
		// Bob's roster entry for Alice becomes both only after Alice has also accepted, so the
		// wait covers the whole exchange.
		waitFor("mutual subscription", () -> {
			org.jivesoftware.smack.RosterEntry e = bob.getRoster().getEntry(ALICE_JID);
			return e != null && e.getType() == org.jivesoftware.smack.packet.RosterPacket.ItemType.both;
		});
	}

	/**
	 * Bare JIDs, user@domain with no resource, built from Prosody's constants.
	 */
	protected static final String ALICE_JID = Prosody.ALICE + "@" + Prosody.DOMAIN;
	protected static final String BOB_JID = Prosody.BOB + "@" + Prosody.DOMAIN;

	/** Waits (up to 30 s) until the condition holds, running the main looper meanwhile. */
	protected static void waitFor(String what, Callable<Boolean> condition) throws Exception {
		// A wall-clock deadline 30000 ms from now.
		long end = System.currentTimeMillis() + 30000;
		while (System.currentTimeMillis() < end) {
			// Runs the main looper's queued tasks before each check, so results posted to it
			// become visible.
			ShadowLooper.idleMainLooper();
			if (Boolean.TRUE.equals(condition.call())) {
				return;
			}
			// Between checks other threads get time to work; at 50 ms per round there are roughly
			// 600 checks before the AssertionError.
			Thread.sleep(50);
		}
		throw new AssertionError("timed out waiting for " + what);
	}
}
