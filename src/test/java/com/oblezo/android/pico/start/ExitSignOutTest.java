/*
 * Checks sign-out from the exit screen and provides the exit helper that the shutdown test shares.
 * The helper goes through the settings tab to ExitActivity and presses the chosen button. It then
 * confirms the dialog by the proceed button's text and pumps until the app is unregistered and
 * closed. After sign-out, the customer id and the call log must both be cleared.
 */
package com.oblezo.android.pico.start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.widget.Button;

import com.oblezo.android.engine.MVPhoneCommands;
import com.oblezo.android.pico.R;
import com.oblezo.android.pico.keypad.CallEntry;
import com.oblezo.android.pico.keypad.CallsTable;
import com.oblezo.android.pico.preferences.Prefs;
import com.oblezo.miniphone.FarEndPhone;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowDialog;

/**
 * The exit screen on the logged-in, registered app (its standby is AppStartPushTest's, its shutdown
 * ExitShutdownTest's): sign-out unregisters, closes the app and forgets the account and the call
 * log, so that the next start asks for the login again.
 */
@RunWith(AppStart.OwnSandbox.class)
public class ExitSignOutTest {

    @Test
    public void signOutUnregistersAndForgetsTheAccountAndTheCallLog() throws Exception {
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        final StringBuilder checked = new StringBuilder();
        AppStart.Result result = AppStart.run(new PrintStream(printed, true), false, new AppStart.Steps() {
            public void run(AppStart start, FarEndPhone bob, int port) throws Exception {
                // One entry is added to the call log so that the sign-out has something to erase.
                CallsTable.getInstance().addCall(new CallEntry("bob", 1700000000000L, 1700000060000L, 1, "In"));
                exit(start, R.id.signout_Button);
                assertFalse(MVPhoneCommands.isRegistered());
                assertEquals("CLOSED", start.appState());
                // Sign-out clears the stored customer id, which is why the next start asks for the
                // login again.
                assertNull(Prefs.getCustomerId());
                // The entry added above must be gone, unlike after a shutdown.
                assertTrue(CallsTable.getInstance().getCalls(0).isEmpty());
                checked.append("sign-out");

            }
        });
        assertNull(printed.toString(), result.stoppedAt);
        assertEquals("sign-out", checked.toString());
    }

    /** Settings tab, the exit screen's button, and proceed on the confirmation; waits for the app to close. */
    static void exit(AppStart start, int button) throws Exception {
        // Settings is looked up by its tab tag; R.id.Button_shutdown is the settings button that
        // opens the exit screen.
        start.tabsByTag.get("Settings").findViewById(R.id.Button_shutdown).performClick();
        start.awaitCurrent("com.oblezo.android.pico.ExitActivity", 30000);
        // Both waits give up after 30 s. The button lookup after them relies on the view being
        // present.
        start.awaitView(button, 30000);
        start.current.findViewById(button).performClick();
        // Pumping lets the confirmation dialog appear before it is fetched as the latest dialog.
        start.pump(200);
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        String proceed = start.current.getString(R.string.exit_warning_proceed);
        boolean clicked = false;
        // The proceed button is found by its text, not by its slot, so this works whichever side
        // the dialog puts it on.
        for (int which : new int[] {AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEGATIVE}) {
            Button b = confirm.getButton(which);
            // The clicked flag makes sure that only one button is ever pressed.
            if (b != null && proceed.equals(b.getText().toString()) && !clicked) {
                b.performClick();
                clicked = true;
            }
        }
        // The assert fails if neither button carried the proceed text.
        assertTrue("no " + proceed + " button", clicked);
        long end = System.currentTimeMillis() + 30000;
        // The loop pumps until both conditions hold, or for 30 s at most; it asserts nothing, so
        // the callers check the final state.
        while ((MVPhoneCommands.isRegistered() || !"CLOSED".equals(start.appState())) && System.currentTimeMillis() < end)
            start.pump(100);
    }
}
