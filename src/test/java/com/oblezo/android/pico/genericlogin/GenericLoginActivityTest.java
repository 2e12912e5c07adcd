/*
 * Runs the generic login activity against a CmsStandInServer on a free local port, with one user
 * and an empty language file. The app's cms and token_service strings point at the server before
 * the activity is built. setUp then pumps the main looper until the login button exists, because
 * the form only appears after earlier asynchronous steps. Each test fills the form and reads the
 * message of the latest dialog. Every test gets its own server, started in setUp and stopped in
 * tearDown.
 */
package com.oblezo.android.pico.genericlogin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Looper;
import android.widget.EditText;

import com.oblezo.android.pico.R;
import com.oblezo.android.pico.resource.ResourceManager;
import com.oblezo.standin.cms.CmsStandInServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import testsupport.CmsTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * The generic (Galvelor) login screen against the CMS stand-in on 127.0.0.1: the form appears
 * after the token and language steps, and what the user types gets the app's own messages.
 */
@RunWith(CmsTestRunner.class)
public class GenericLoginActivityTest {

    private CmsStandInServer cms;
    private GenericLoginActivity activity;

    @Before
    public void setUp() throws Exception {
        cms = new CmsStandInServer();
        cms.setSipServer("127.0.0.1", 5070);
        cms.addUser("alice", "secret", "example.net", "1001");
        cms.setLanguageFile("galvelor", "en", 1, "<strings/>");
        // Port 0 lets the server choose a free port, which getPort reads back for the URL.
        cms.start(0);
        String url = "http://127.0.0.1:" + cms.getPort();
        // Set before the activity is built, so its startup requests go to this server.
        ResourceManager.getInstance().setStringValue("cms", url);
        ResourceManager.getInstance().setStringValue("token_service", url);

        activity = Robolectric.buildActivity(GenericLoginActivity.class).setup().get();
        waitUntil(new Condition() {
            public boolean met() {
                return activity.findViewById(R.id.upc_loginBtn) != null;
            }
        });
    }

    @After
    public void tearDown() {
        cms.stop();
    }

    private interface Condition {
        boolean met();
    }

    /**
     * Polls for up to 30 seconds, idling the main looper between checks so callbacks posted by
     * background work run. The 20 ms sleep gives worker threads time, and a timeout fails with
     * "timed out".
     */
    private static void waitUntil(Condition condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 30000;
        while (!condition.met()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    private void login(String user, String password) {
        ((EditText) activity.findViewById(R.id.upc_usernameET)).setText(user);
        ((EditText) activity.findViewById(R.id.upc_passwordET)).setText(password);
        activity.findViewById(R.id.upc_loginBtn).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Returns the latest dialog's message as text, or null when no dialog has been shown. A dialog
     * that is not an AlertDialog throws ClassCastException.
     */
    private static String latestMessage() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog == null ? null : String.valueOf(shadowOf((AlertDialog) dialog).getMessage());
    }

    @Test
    public void anEmptyPasswordShowsTheMissingSettingsMessage() {
        // The message is asserted right after the click with no wait, so an empty password must be
        // refused without a server round trip.
        login("alice@example.net", "");
        assertEquals(activity.getString(R.string.missing_settings_message), latestMessage());
    }

    @Test
    public void aWrongPasswordShowsTheWrongCredentialsMessage() throws Exception {
        login("alice@example.net", "wrong");
        final String expected = activity.getString(R.string.wrong_credentials_message);
        // A wrong password needs the server's answer, so the dialog appears later and is polled
        // for.
        waitUntil(new Condition() {
            public boolean met() {
                return expected.equals(latestMessage());
            }
        });
    }
}
