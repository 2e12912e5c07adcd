/*
 * Sends location, shared-content, contact-card and file-transfer attachments between Alice's
 * adapter and a raw Bob connection through the test server. Each test then checks two things: what
 * went over the wire, decoded by the Smack extension classes, and what the adapter stored in the
 * messages table and the attached-messages table. The stored rows are linked by recordId. Network
 * tests wait on packet collectors or waitFor polling, because delivery and storage happen on other
 * threads.
 */
package com.oblezo.android.engine.xmpp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.oblezo.android.dbcontacttest.NativeContactObject;
import com.oblezo.android.engine.xmpp.db.XMPPAttachedMessageTable;
import com.oblezo.android.engine.xmpp.db.XMPPMessagesTable;
import com.oblezo.android.engine.xmpp.messages.XMPPMessage;
import com.oblezo.android.pico.contentsharing.CSObject;
import com.oblezo.android.pico.contentsharing.ContentType;

import java.io.File;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import org.jivesoftware.smack.PacketCollector;
import org.jivesoftware.smack.SmackConfiguration;
import org.jivesoftware.smack.filter.PacketTypeFilter;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smackx.filetransfer.FileTransferManager;
import org.jivesoftware.smackx.filetransfer.FileTransferNegotiator;
import org.jivesoftware.smackx.filetransfer.OutgoingFileTransfer;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.xmlpull.mxp1.MXParser;
import org.xmlpull.v1.XmlPullParser;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class XMPPAttachmentsTest extends XMPPTestBase {

	/**
	 * Discards every message that lacks an extension in the given namespace. It returns null only
	 * when 30 seconds pass with no message at all, so callers that dereference the result fail
	 * with an exception rather than hang.
	 */
	private static Message nextWith(PacketCollector collector, String namespace) {
		while (true) {
			Message m = (Message) collector.nextResult(30000);
			if (m == null || m.getExtension(namespace) != null) {
				return m;
			}
		}
	}

	@Test
	public void locationIsSentAndStored() throws Exception {
		connectAlice();
		connectBob();
		PacketCollector toBob = bob.createPacketCollector(new PacketTypeFilter(Message.class));

		// The details carry latitude 32.5 and longitude 34.75, which the receiving side reads back
		// exactly, with zero tolerance.
		XMPPAdapter.getInstance().sendMessage(BOB_JID, "here", false,
				new ContentSharingMessage.ContentSharingMessageDetails(32.5, 34.75));

		LocationMessageExtention location = (LocationMessageExtention) nextWith(toBob, "urn:ixlator:xmpp:location")
				.getExtension("urn:ixlator:xmpp:location");
		assertEquals(32.5, location.getLatitude(), 0);
		assertEquals(34.75, location.getLongitude(), 0);
		// Sending stores exactly one row under Bob's JID, flagged isAttached. Its recordId is the
		// key into the attached-messages table, whose row must have the LOCATION type.
		List<XMPPMessage> sent = XMPPMessagesTable.getInstance().getMessages(BOB_JID);
		assertEquals(1, sent.size());
		assertTrue(sent.get(0).isAttached);
		assertEquals(ContentType.LOCATION, XMPPAttachedMessageTable.getInstance().getMessages(sent.get(0).recordId).type);
	}

	@Test
	public void sharedContentAndContactAreParsedBack() throws Exception {
		connectAlice();
		connectBob();
		// Listens on Alice's own adapter connection, so it sees the message as the adapter
		// receives it.
		PacketCollector toAlice = XMPPAdapter.getInstance().xmppConnection.createPacketCollector(new PacketTypeFilter(Message.class));

		Message m = new Message(ALICE_JID, Message.Type.chat);
		m.setBody("a picture");
		m.addExtension(new ContentSharingMessage(new ContentSharingMessage.ContentSharingMessageDetails("cid-1", "token-1", ContentType.IMAGE)));
		NativeContactObject card = new NativeContactObject();
		card.setNameGiven("Carol");
		m.addExtension(new ContactMessageExtension(card));
		bob.sendPacket(m);

		// The content-sharing extension is expected under the oob namespace. The contact card
		// rides in the same message under the contact namespace.
		Message received = nextWith(toAlice, "urn:ixlator:xmpp:oob");
		assertNotNull(received);
		assertEquals("Carol", ((ContactMessageExtension) received.getExtension("urn:ixlator:xmpp:contact")).getContact().getNameGiven());
		// The adapter stores the incoming message on its own thread, so the check polls until
		// exactly one row exists before reading the attachment.
		waitFor("stored", () -> XMPPMessagesTable.getInstance().getMessages(BOB_JID).size() == 1);
		CSObject attached = XMPPAttachedMessageTable.getInstance().getMessages(XMPPMessagesTable.getInstance().getMessages(BOB_JID).get(0).recordId);
		assertEquals("cid-1", attached.contentId);
		assertEquals("token-1", attached.accessToken);
		assertEquals(ContentType.IMAGE, attached.type);
	}

	/**
	 * A pure parser round trip: the card is serialised with toXML and parsed back, with no
	 * connection needed.
	 */
	@Test
	public void contactCardWithAnEmptyMiddleNameIsParsedBack() throws Exception {
		NativeContactObject card = new NativeContactObject();
		card.setNameGiven("Carol");
		card.setNameMiddle("");
		card.setNameFamily("Brown");
		XmlPullParser parser = new MXParser();
		parser.setInput(new StringReader(new ContactMessageExtension(card).toXML()));
		// Moves the parser onto the extension's start tag, which is where the parsing constructor
		// expects to begin.
		parser.next();
		NativeContactObject parsed = new ContactMessageExtension(parser).getContact();
		// An empty middle name must come back as an empty string, not null, and must not disturb
		// the family name that follows it.
		assertEquals("", parsed.getNameMiddle());
		assertEquals("Brown", parsed.getNameFamily());
	}

	@Test
	public void receivedFileTransferIsStored() throws Exception {
		// in-band bytestreams through prosody only: no SOCKS5 streamhosts on other addresses
		SmackConfiguration.setLocalSocks5ProxyEnabled(false);
		// A static flag, so it is reset in the finally block below. Otherwise later tests in the
		// same JVM would inherit in-band-only transfers.
		FileTransferNegotiator.IBB_ONLY = true;
		// MyFileTransferListener stores every received file as "testdoc.txt" in the working directory
		File stored = new File("testdoc.txt");
		try {
			connectAlice();
			connectBob();
			File src = File.createTempFile("transfer", ".txt");
			Files.write(src.toPath(), "file body".getBytes(StandardCharsets.UTF_8));
			OutgoingFileTransfer transfer = new FileTransferManager(bob)
					.createOutgoingFileTransfer(XMPPAdapter.getInstance().xmppConnection.getUser());
			transfer.sendFile(src, "a document");
			// Checks the full content as well as existence, because the file can exist before the
			// last bytes are written.
			waitFor("stored", () -> stored.exists()
					&& "file body".equals(new String(Files.readAllBytes(stored.toPath()), StandardCharsets.UTF_8)));
			src.delete();
		} finally {
			// Deletes the stored file even on failure, so a leftover file cannot satisfy the wait
			// in a later run.
			stored.delete();
			FileTransferNegotiator.IBB_ONLY = false;
			SmackConfiguration.setLocalSocks5ProxyEnabled(true);
		}
	}
}
