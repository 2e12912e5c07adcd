/*
 * Checks a start triggered by an incoming call push. AppStart runs the push variant of its start
 * and writes its trace into a buffer. The test then looks only at the part of that trace after the
 * push marker. On that part it checks the order of the screens and that the incoming call screen
 * names the callee.
 */
package com.oblezo.android.pico.start;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;
import org.junit.runner.RunWith;

/**
 * A start by an incoming call push: after login and standby (app closed, push kept on), the push
 * service's START broadcast brings the app from its main screen through splash to the incoming
 * call screen.
 */
@RunWith(AppStart.OwnSandbox.class)
public class AppStartPushTest {

    /**
     * The whole run happens inside AppStart.run, so the only evidence left afterwards is the
     * printed trace and the Result.
     */
    @Test
    public void incomingCallPushStartsTheAppThroughSplashToTheIncomingCall() throws Exception {
        // Every printed line lands in this buffer; the PrintStream flushes automatically, so
        // toString sees all of it.
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        // The true argument is the only difference from AppStartTest's one-argument run.
        AppStart.Result result = AppStart.run(new PrintStream(printed, true), true);

        String out = printed.toString();
        // A failure message carries the whole trace, so the log of a stopped run is visible in the
        // report.
        assertNull(out, result.stoppedAt);
        // If the push marker is missing, indexOf gives -1 and substring throws, so a run without a
        // push fails here.
        String afterPush = out.substring(out.indexOf("[start] push:"));
        // Both searches start at the push marker, so screens shown during the earlier login are
        // never counted.
        int splash = afterPush.indexOf("[screen] com.oblezo.android.pico.SplashActivity");
        int incoming = afterPush.indexOf("[screen] com.oblezo.android.pico.IncomingCallActivity");
        // splash is never 0, because afterPush begins with the push marker; the check requires
        // splash before incoming.
        assertTrue(out, splash > 0 && incoming > splash);
        // The callee must appear at or after the incoming call screen's line, not just somewhere
        // in the trace.
        assertTrue(out, afterPush.substring(incoming).contains(AppStart.CALLEE));
    }
}
