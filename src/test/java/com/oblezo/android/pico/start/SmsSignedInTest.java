/*
 * Sends two messages from the compose screen, switching the user's configured transport on the CMS
 * between them, and checks where each one arrives. The Steps' before hook receives the CMS and its
 * user ahead of run; it turns SMS on with the WEBSERVICES transport and keeps both in fields for
 * run. The first message must be recorded in cms.sentSms; the second must reach the far end as a
 * SIP MESSAGE while sentSms stays at one entry. Both must be stored with success status.
 */
package com.oblezo.android.pico.start;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.view.KeyEvent;
import android.widget.EditText;

import com.oblezo.android.pico.R;
import com.oblezo.android.pico.keypad.SmsEntry;
import com.oblezo.android.pico.keypad.SmsTable;
import com.oblezo.android.pico.login.LoginManager;
import com.oblezo.miniphone.FarEndPhone;
import com.oblezo.standin.cms.CmsStandInServer;
import com.oblezo.ws.manager.CmsWrapper;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;

/**
 * SMS of the signed-in app, sent from the compose screen by the transport the CMS configuration
 * of the user names (cc esms and smst, handed out by the CMS stand-in with the login): WEBSERVICES
 * sends it through the CMS (the stand-in records it), SIP as a SIP MESSAGE through kamailio to the
 * far end. Either way the message is stored as sent.
 */
@RunWith(AppStart.OwnSandbox.class)
public class SmsSignedInTest {

    /** Compose: types the number (Enter adds it), the text, and presses send. */
    static void compose(AppStart start, Activity smsTab, String number, String text) throws Exception {
        smsTab.findViewById(R.id.sms_compose_btn).performClick();
        start.awaitCurrent("com.oblezo.android.pico.SmsComposeActivity", 30000);
        Activity compose = start.current;
        EditText to = (EditText) compose.findViewById(R.id.new_number_et);
        to.setText(number);
        to.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        ((EditText) compose.findViewById(R.id.conversation_message_et)).setText(text);
        compose.findViewById(R.id.conversation_send_btn).performClick();
        // Sending moves the app to the conversation screen, which is awaited before returning.
        start.awaitCurrent("com.oblezo.android.pico.SmsConversationActivity", 30000);
    }

    /** Waits (up to 30 s) for the stored message to number to get its send status, and returns it. */
    static SmsTable.SmsStatus status(AppStart start, String number) throws Exception {
        long end = System.currentTimeMillis() + 30000;
        while (System.currentTimeMillis() < end) {
            // Only the first stored entry for the number is examined; a null status means it has
            // not settled yet, and null comes back after 30 s for the assertion to report.
            List<SmsEntry> sent = SmsTable.getInstance().getSmsByPhoneNumber(number);
            if (!sent.isEmpty() && sent.get(0).status != null)
                return sent.get(0).status;
            start.pump(100);
        }
        return null;
    }

    @Test
    public void composeSendsThroughTheCmsOrAsSipMessageAsTheCmsConfigures() throws Exception {
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        final StringBuilder checked = new StringBuilder();
        AppStart.Result result = AppStart.run(new PrintStream(printed, true), false, new AppStart.Steps() {
            CmsStandInServer cms;
            CmsStandInServer.User user;

            @Override
            public void before(CmsStandInServer cms, CmsStandInServer.User user) {
                this.cms = cms;
                this.user = user;
                user.smsEnabled = true;
                user.smsTransport = "WEBSERVICES";
            }

            public void run(AppStart start, FarEndPhone bob, int port) throws Exception {
                Activity sms = start.tabsByTag.get("SMS");
                assertNotNull(start.tabsByTag.keySet().toString(), sms);
                compose(start, sms, "0549876543", "Running late");
                assertEquals(SmsTable.SmsStatus.success, status(start, "0549876543"));
                // Each sentSms entry is the user name, the number and the text.
                assertArrayEquals(new String[] {user.name, "0549876543", "Running late"}, cms.sentSms.get(0));
                checked.append("cms ");

                // the user's configuration on the CMS changes to SIP; the app's next combined login takes it
                user.smsTransport = "SIP";
                // Installs a fresh combined login result, so the app reads the changed transport
                // without signing in again.
                LoginManager.setClrw(CmsWrapper.combinedLogin());
                compose(start, sms, AppStart.CALLEE, "See you at 8");
                assertEquals("message See you at 8", start.awaitFarEnd(bob, "message"));
                assertEquals(SmsTable.SmsStatus.success, status(start, AppStart.CALLEE));
                // Still a single entry, so the second message did not go through the CMS.
                assertEquals(1, cms.sentSms.size());
                checked.append("sip");
            }
        });
        assertNull(printed.toString(), result.stoppedAt);
        assertEquals("cms sip", checked.toString());
    }
}
