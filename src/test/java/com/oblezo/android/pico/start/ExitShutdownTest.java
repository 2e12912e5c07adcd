/*
 * Checks the exit screen's shutdown during a registered run. Inside the callback, a call log entry
 * is added first. Then ExitSignOutTest.exit is driven with the shutdown button. Afterwards the
 * test checks registration, app state, the push setting and the call log. The result is the
 * counterpart of ExitSignOutTest, where the same log entry is erased.
 */
package com.oblezo.android.pico.start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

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

/**
 * The exit screen's shutdown on the logged-in, registered app: it unregisters, closes the app and
 * its push service, and keeps the call log.
 */
@RunWith(AppStart.OwnSandbox.class)
public class ExitShutdownTest {

    @Test
    public void shutdownUnregistersAndClosesTheAppAndItsPushService() throws Exception {
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        final StringBuilder checked = new StringBuilder();
        AppStart.Result result = AppStart.run(new PrintStream(printed, true), false, new AppStart.Steps() {
            public void run(AppStart start, FarEndPhone bob, int port) throws Exception {
                // An incoming call from bob lasting 60 s, with times in epoch milliseconds, gives
                // the log one entry to keep.
                CallsTable.getInstance().addCall(new CallEntry("bob", 1700000000000L, 1700000060000L, 1, "In"));
                // exit returns once the app is unregistered and closed, or after 30 s; the asserts
                // below decide which of the two happened.
                ExitSignOutTest.exit(start, R.id.shutdown_Button);
                assertFalse(MVPhoneCommands.isRegistered());
                assertEquals("CLOSED", start.appState());
                // A shutdown also turns off the push service, so no push can restart the app.
                assertFalse(Prefs.isPushServiceEnabled());
                // Exactly one entry must remain after the shutdown; sign-out leaves the log empty
                // instead.
                assertEquals(1, CallsTable.getInstance().getCalls(0).size());
                checked.append("shutdown");
            }
        });
        assertNull(printed.toString(), result.stoppedAt);
        // checked proves that the callback's asserts all ran.
        assertEquals("shutdown", checked.toString());
    }
}
