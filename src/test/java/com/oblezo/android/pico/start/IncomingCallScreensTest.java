/*
 * Drives one signed-in app session through three call flows against the far end, and checks each
 * screen change by waiting for the current activity's class name and for the lines the far end
 * reports. The steps run inside the Steps callback, which appends a word to checked after each
 * phase. The outer assertions require stoppedAt to be null and the whole word sequence to be
 * present, so a phase that never ran still fails. The phases must run in this order: the recent
 * calls checks rely on the two incoming calls placed before them.
 */
package com.oblezo.android.pico.start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.ListView;
import android.widget.TextView;

import com.oblezo.android.engine.MVPhoneCommands;
import com.oblezo.android.pico.R;
import com.oblezo.android.pico.keypad.CallEntry;
import com.oblezo.miniphone.FarEndPhone;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;
import org.junit.runner.RunWith;

/**
 * Incoming calls on the logged-in, registered app: the far end (bob) calls, the incoming call
 * screen's accept button connects the call, and when bob hangs up the in-call screen closes once the
 * hang-up tone has played; bob calls again and decline rejects it. The recent calls tab then has
 * bob's row; it opens the details with both calls, whose call button calls him back: bob is busy,
 * and the calling screen closes after the busy tone, back on the main screen.
 */
@RunWith(AppStart.OwnSandbox.class)
public class IncomingCallScreensTest {

    @Test
    public void incomingCallIsAnsweredAndRejectedAndCalledBackFromRecentCalls() throws Exception {
        // Collects everything AppStart prints; it is used only as the failure message when the run
        // stopped.
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        // Final so the anonymous Steps can append to it; the joined words show how far the flow
        // got.
        final StringBuilder checked = new StringBuilder();
        AppStart.Result result = AppStart.run(new PrintStream(printed, true), false, new AppStart.Steps() {
            public void run(AppStart start, FarEndPhone bob, int port) throws Exception {
                bob.send("call alice");
                start.awaitCurrent("com.oblezo.android.pico.IncomingCallActivity", 30000);
                start.awaitView(R.id.call_buttons_accept, 30000);
                start.current.findViewById(R.id.call_buttons_accept).performClick();
                // Both states are awaited in turn, so the far end must report the accepted call
                // opening and then open before the in-call screen is expected.
                start.awaitFarEnd(bob, "state OPENING");
                start.awaitFarEnd(bob, "state OPEN");
                start.awaitCurrent("com.oblezo.android.pico.ConnectedActivity", 30000);
                // Kept so that after the hang-up the test can prove this very in-call activity was
                // destroyed, not merely that another screen came to the front.
                Activity call = start.current;
                bob.send("hangup");
                start.awaitFarEnd(bob, "terminated");
                start.awaitCurrent("com.oblezo.android.pico.login.PicoStartTab", 30000);
                assertTrue(call.isDestroyed());
                checked.append("answer hangup ");

                bob.send("call alice");
                start.awaitCurrent("com.oblezo.android.pico.IncomingCallActivity", 30000);
                start.awaitView(R.id.call_buttons_decline, 30000);
                start.current.findViewById(R.id.call_buttons_decline).performClick();
                start.awaitFarEnd(bob, "terminated");
                // Polls in 100 ms pumps for up to 30 s until the engine holds no session, because
                // the far end's terminated report can arrive before the app has dropped the
                // declined call.
                for (long end = System.currentTimeMillis() + 30000; !MVPhoneCommands.getSessions().isEmpty() && System.currentTimeMillis() < end; )
                    start.pump(100);
                assertTrue(MVPhoneCommands.getSessions().isEmpty());
                checked.append("reject ");

                // The recent calls tab is found by its tab tag; the pump gives its list time to
                // show both earlier calls.
                Activity recents = start.tabsByTag.get("RecentCall");
                start.pump(200);
                ListView list = (ListView) recents.findViewById(R.id.recentcalls_listview);
                // the list has a row a number; the details list each call
                assertEquals(1, list.getAdapter().getCount());
                assertEquals("bob", ((CallEntry) list.getAdapter().getItem(0)).phoneNumber);
                // Taps row 0 with a freshly built row view, which must open the details screen for
                // that number.
                list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
                start.pump(200);
                start.awaitCurrent("com.oblezo.android.pico.upc.CallInfoUpcActivity", 30000);
                assertTrue(((TextView) start.current.findViewById(R.id.number_tv)).getText().toString().contains("bob"));
                // Two entries: the answered call and the declined one.
                assertEquals(2, ((ListView) start.current.findViewById(R.id.listView1)).getAdapter().getCount());
                checked.append("details ");
                start.current.findViewById(R.id.call_btn).performClick();
                start.pump(200);
                // The details' call button places an outgoing call, which the far end reports as
                // incoming from alice.
                assertEquals("incoming alice", start.awaitFarEnd(bob, "incoming"));
                call = start.current;
                assertEquals("com.oblezo.android.pico.CallingActivity", call.getClass().getName());
                // The far end refuses with status 486; the test then needs the start tab in front
                // and the calling activity destroyed.
                bob.send("reject 486");
                start.awaitFarEnd(bob, "terminated");
                start.awaitCurrent("com.oblezo.android.pico.login.PicoStartTab", 30000);
                assertTrue(call.isDestroyed());
                checked.append("call back busy");
            }
        });
        // A non-null stoppedAt fails with everything AppStart printed as the message.
        assertNull(printed.toString(), result.stoppedAt);
        assertEquals("answer hangup reject details call back busy", checked.toString());
    }
}
