/*
 * Connects a second Smack client as BOB to the same prosody server the app's XMPP connection uses,
 * sends a chat message to ALICE's bare JID, and polls the app's XMPP message table for it. The
 * stored body is copied into a StringBuilder inside the Steps, because the assertions run after
 * AppStart.run returns. The notification check also runs afterwards, against the shadow of the
 * application's NotificationManager.
 */
package com.oblezo.android.pico.start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import com.oblezo.android.engine.xmpp.XMPPAdapter;
import com.oblezo.android.engine.xmpp.db.XMPPMessagesTable;
import com.oblezo.android.engine.xmpp.messages.XMPPMessage;
import com.oblezo.miniphone.FarEndPhone;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.List;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.packet.Message;
import org.junit.Test;
import org.junit.runner.RunWith;

import testsupport.Prosody;

/**
 * Chat of the signed-in app, with the chat account the CMS hands out at login: a buddy (a plain
 * Smack client on the same prosody) writes to the user's bare JID, and the message is stored and notified.
 */
@RunWith(AppStart.OwnSandbox.class)
public class XMPPSignedInTest {

    @Test
    public void aMessageToTheBareJidIsStored() throws Exception {
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        final StringBuilder stored = new StringBuilder();
        AppStart.Result result = AppStart.run(new PrintStream(printed, true), false, new AppStart.Steps() {
            public void run(AppStart start, FarEndPhone farEnd, int port) throws Exception {
                // The port is read from the app's live connection so the buddy reaches the same
                // server; security is disabled for this plain connection.
                ConnectionConfiguration config = new ConnectionConfiguration(Prosody.HOST,
                        XMPPAdapter.getInstance().xmppConnection.getPort(), Prosody.DOMAIN);
                config.setSecurityMode(ConnectionConfiguration.SecurityMode.disabled);
                XMPPConnection buddy = new XMPPConnection(config);
                buddy.connect();
                buddy.login(Prosody.BOB, Prosody.BOB_PASSWORD, "test");
                // Addressed with no resource, so the server decides which of alice's sessions gets
                // it.
                Message message = new Message(Prosody.ALICE + "@" + Prosody.DOMAIN, Message.Type.chat);
                message.setBody("hello alice");
                buddy.sendPacket(message);
                long end = System.currentTimeMillis() + 30000;
                // The loop ends once a body is stored or 30 s pass; messages are looked up by the
                // sender's bare JID.
                while (stored.length() == 0 && System.currentTimeMillis() < end) {
                    List<XMPPMessage> messages = XMPPMessagesTable.getInstance().getMessages(Prosody.BOB + "@" + Prosody.DOMAIN);
                    if (!messages.isEmpty())
                        stored.append(messages.get(0).body);
                    start.pump(100);
                }
                // Disconnecting inside the steps means the buddy never outlives the app session.
                buddy.disconnect();
            }
        });
        assertNull(printed.toString(), result.stoppedAt);
        assertEquals("hello alice", stored.toString());
        // and the user is notified of it
        NotificationManager notifications = (NotificationManager) org.robolectric.RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        StringBuilder shown = new StringBuilder();
        for (Notification notification : shadowOf(notifications).getAllNotifications())
            shown.append(notification.extras.getCharSequence(Notification.EXTRA_TEXT)).append(';');
        assertTrue(shown.toString(), shown.toString().contains("hello alice"));
    }
}
