/*
 * Checks contact details that Alice fetches on demand: a vCard avatar, fetched when Bob's presence
 * announces a new photo hash, and Bob's last activity after he goes offline. Both rely on
 * befriend, so that Bob's presence reaches Alice's roster. The results are read back from the
 * contacts table or returned by the adapter.
 */
package com.oblezo.android.engine.xmpp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.oblezo.android.engine.xmpp.db.XMPPContactsTable;

import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.packet.DefaultPacketExtension;
import org.jivesoftware.smackx.packet.LastActivity;
import org.jivesoftware.smackx.packet.VCard;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class XMPPContactInfoTest extends XMPPTestBase {

	@Test
	public void avatarFromTheVCardAndLastActivity() throws Exception {
		connectAlice();
		connectBob();
		befriend();
		byte[] avatar = {(byte) 0x89, 'P', 'N', 'G', 1, 2, 3};
		VCard vCard = new VCard();
		vCard.setFirstName("Bob");
		vCard.setAvatar(avatar);
		// Stores the vCard on the server under Bob's account, where Alice's fetch will find it.
		vCard.save(bob);

		// the presence announces a new avatar hash (XEP-0153); Alice fetches the vCard
		Presence presence = new Presence(Presence.Type.available);
		DefaultPacketExtension update = new DefaultPacketExtension("x", "vcard-temp:x:update");
		// Any hash value that differs from the stored one triggers the fetch. Alice then keeps the
		// avatar bytes unchanged and marks the vCard as received.
		update.setValue("photo", "0123456789abcdef");
		presence.addExtension(update);
		bob.sendPacket(presence);
		waitFor("avatar", () -> XMPPContactsTable.getInstance().getAvatar(BOB_JID) != null);
		assertArrayEquals(avatar, XMPPContactsTable.getInstance().getAvatar(BOB_JID));
		assertTrue(XMPPContactsTable.getInstance().isGotVcard(BOB_JID));

		bob.disconnect();
		// Cleared after disconnecting, so later code does not use the closed connection.
		bob = null;
		Thread.sleep(2000); // the idle time counts whole seconds from when the server saw bob go
		LastActivity last = XMPPAdapter.getInstance().getLastActivity(BOB_JID);
		assertNotNull(last);
		// With a two-second wait, the server's whole-second idle time has to be at least 1.
		assertTrue(last.getIdleTime() >= 1);
	}
}
