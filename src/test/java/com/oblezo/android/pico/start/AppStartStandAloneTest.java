/*
 * Checks the stand-alone start, which runs with no server. The test runs AppStart.runStandAlone
 * with its trace captured in a buffer. It then checks which screen names appear in that trace and
 * which do not, without checking their order.
 */
package com.oblezo.android.pico.start;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;
import org.junit.runner.RunWith;

/**
 * The stand-alone mode (stand_alone_enable, account from R.raw.clrw) starts without any server:
 * from the launcher through splash straight to the main screen, no login screen, and on to the
 * account screen of a first stand-alone start.
 */
@RunWith(AppStart.OwnSandbox.class)
public class AppStartStandAloneTest {

    /**
     * This run takes no Steps callback, so everything is judged from the printed trace.
     */
    @Test
    public void standAloneStartsWithoutServerOrLogin() throws Exception {
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        AppStart.Result result = AppStart.runStandAlone(new PrintStream(printed, true));

        String out = printed.toString();
        // Null means the run was expected to pass every stage; the trace is the failure message.
        assertNull(out, result.stoppedAt);
        assertTrue(out, out.contains("[screen] com.oblezo.android.pico.SplashActivity"));
        // The main screen is the tab host PicoStartTab.
        assertTrue(out, out.contains("[screen] com.oblezo.android.pico.login.PicoStartTab"));
        assertTrue(out, out.contains("[screen] com.oblezo.android.pico.AccountActivity"));
        // This matches any class whose name contains LoginActivity, so it also rules out
        // GenericLoginActivity.
        assertFalse(out, out.contains("LoginActivity"));
    }
}
