/*
 * Runs the full default start and checks what it leaves behind. The list of visited screens is
 * reduced to a sequence of screen changes. That sequence must begin with launcher, splash, the
 * generic login and the tab host, and must contain the dial pad and settings tabs. It must also
 * show the calling screen before the connected one. Finally, the Result's flags and the far end's
 * event log must show a registration, a chat connection, and a call that was placed and then
 * terminated.
 */
package com.oblezo.android.pico.start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;


/**
 * The start command's path (AppStart): from the launcher through splash, the vendor's login
 * screen and the main screen with its tabs to the registered state (SIP and chat), a call to the far end and
 * the hang-up.
 */
@RunWith(AppStart.OwnSandbox.class)
public class AppStartTest {

    @Test
    public void appStartsLogsInRegistersCallsAndHangsUp() throws Exception {
        // The trace only serves as the failure message; the checks use the structured Result.
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        AppStart.Result result = AppStart.run(new PrintStream(printed, true));

        assertNull(printed.toString(), result.stoppedAt);
        // Repeated entries of the same screen are collapsed into one. For example, "A x", "A y",
        // "B z", "A w" becomes A, B, A, so the index checks below count changes of screen, not
        // individual log lines.
        List<String> screens = new ArrayList<String>();
        for (String screen : result.screens) {
            // Each entry is the class name followed by a space and more text. An entry without a
            // space makes indexOf return -1, and substring then throws.
            String name = screen.substring(0, screen.indexOf(' '));
            if (screens.isEmpty() || !screens.get(screens.size() - 1).equals(name))
                screens.add(name);
        }
        String pico = "com.oblezo.android.pico.";
        // The fixed positions 0 to 3 depend on the collapsing above; duplicated lines would shift
        // them.
        assertEquals(pico + "MainLauncherActivity", screens.get(0));
        assertEquals(pico + "SplashActivity", screens.get(1));
        assertEquals(pico + "genericlogin.GenericLoginActivity", screens.get(2));
        assertEquals(pico + "login.PicoStartTab", screens.get(3));
        assertTrue(screens.toString(), screens.contains(pico + "DialPadActivity"));
        assertTrue(screens.toString(), screens.contains(pico + "SettingsActivity"));
        // indexOf compares first appearances, so the calling screen must have shown up before the
        // first connected screen.
        assertTrue(screens.toString(), screens.indexOf(pico + "CallingActivity") < screens.indexOf(pico + "ConnectedActivity"));
        assertTrue(result.registered);
        assertTrue(result.chatConnected);
        // the terms page finished loading: its loading dialog can't time out into a connection error
        assertFalse(com.oblezo.android.pico.ui.ProgressDialogExtended.getDialog().isShowing());
        // The far end's first event is the incoming call from alice, the app's account.
        assertEquals("incoming alice", result.farEnd.get(0));
        // The last event must be a termination, so the hang-up reached the far end.
        assertTrue(result.farEnd.toString(), result.farEnd.get(result.farEnd.size() - 1).startsWith("terminated"));
    }
}
