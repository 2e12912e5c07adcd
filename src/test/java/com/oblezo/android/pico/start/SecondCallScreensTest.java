/*
 * Holds two calls at once from the signed-in app and runs the in-call screen's second-call
 * features in a fixed order: add call, swap, merge and split, attended transfer, then a blind
 * transfer on a new call. The test method starts carol's far end on the port AppStart passes in,
 * runs steps, and stops carol in finally; bob comes from AppStart.run. steps reads the engine's
 * state through MVPhoneCommands (session list, active session, conference flag) and the far ends'
 * reports through awaitFarEnd, and each phase starts from the state the one before left. dial
 * types on the dial pad and option taps an item of the add call button's popup menu.
 */
package com.oblezo.android.pico.start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.MenuItem;
import android.widget.EditText;
import android.widget.PopupMenu;

import com.oblezo.android.engine.MVPhoneCommands;
import com.oblezo.android.pico.R;
import com.oblezo.miniphone.FarEndPhone;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowPopupMenu;

import testsupport.Kamailio;

/**
 * A second call from the in-call screen, on the logged-in, registered app with two far ends (bob
 * and carol): add call brings the main screen's contacts tab up, the second call is placed from the dial pad and holds
 * the first; swap; merge into a conference through the in-call options, and the button splits it again; the attended
 * transfer refers the held far end to the other and the app leaves both calls; the blind transfer
 * of a single call refers bob to the number typed next on the dial pad.
 */
@RunWith(AppStart.OwnSandbox.class)
public class SecondCallScreensTest {

    @Test
    public void addCallSwapMergeSplitAndTransfersFromTheInCallScreen() throws Exception {
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        final StringBuilder checked = new StringBuilder();
        AppStart.Result result = AppStart.run(new PrintStream(printed, true), false, new AppStart.Steps() {
            public void run(AppStart start, FarEndPhone bob, int port) throws Exception {
                FarEndPhone carol = new FarEndPhone();
                // Carol registers with her own account from the loopback address 127.0.0.3.
                carol.start(port, Kamailio.CAROL, Kamailio.CAROL_PASSWORD, "127.0.0.3");
                try {
                    // Steps sit in a static method; carol is stopped in finally so a failing step
                    // does not leave her far end running.
                    steps(start, bob, carol, checked);
                } finally {
                    carol.stop();
                }
            }
        });
        assertNull(printed.toString(), result.stoppedAt);
        // The words are appended only as each phase passes, so this shows the last phase reached.
        assertEquals("add swap merge split transfer blind transfer", checked.toString());
    }

    static void steps(AppStart start, FarEndPhone bob, FarEndPhone carol, StringBuilder checked) throws Exception {
        // The dial pad tab is looked up once and reused for every number, including while the
        // in-call screen is in front.
        Activity dialPad = start.tabsByTag.get("DialPad");
        dial(start, dialPad, "bob");
        start.awaitFarEnd(bob, "incoming");
        bob.send("answer");
        start.awaitCurrent("com.oblezo.android.pico.ConnectedActivity", 30000);
        start.awaitView(R.id.call_buttons_add_call, 30000);
        Activity call = start.current;

        // add call: the options' "add call" brings the main screen (its contacts tab) to the front;
        // the number is dialled on its dial pad
        option(start, call, R.string.add_call);
        start.awaitCurrent("com.oblezo.android.pico.login.PicoStartTab", 30000);
        dial(start, dialPad, "carol");
        assertEquals("incoming alice", start.awaitFarEnd(carol, "incoming"));
        carol.send("answer");
        start.awaitFarEnd(carol, "state OPEN");
        // Placing the second call makes the app re-invite bob, which his far end reports as a
        // reinvite.
        start.awaitFarEnd(bob, "reinvite");
        start.awaitCurrent("com.oblezo.android.pico.ConnectedActivity", 30000);
        // The pump lets the engine settle its session list before it is read.
        start.pump(500);
        call = start.current;
        assertEquals(2, MVPhoneCommands.getSessions().size());
        // Sessions are listed in the order the calls were placed: index 0 is bob's, index 1
        // carol's, and the newest call is the active one.
        String bobCall = MVPhoneCommands.getSessions().get(0);
        String carolCall = MVPhoneCommands.getSessions().get(1);
        assertEquals(carolCall, MVPhoneCommands.getActiveSessionID());
        checked.append("add ");

        assertTrue(call.findViewById(R.id.call_buttons_swap).isEnabled());
        // Each swap re-invites both far ends; after the first one bob's session is active, after
        // the second carol's is again.
        call.findViewById(R.id.call_buttons_swap).performClick();
        start.awaitFarEnd(bob, "reinvite");
        start.awaitFarEnd(carol, "reinvite");
        start.pump(500);
        assertEquals(bobCall, MVPhoneCommands.getActiveSessionID());
        call.findViewById(R.id.call_buttons_swap).performClick();
        start.awaitFarEnd(carol, "reinvite");
        start.awaitFarEnd(bob, "reinvite");
        start.pump(500);
        assertEquals(carolCall, MVPhoneCommands.getActiveSessionID());
        checked.append("swap ");

        // Merging is chosen from the options; only bob's reinvite is awaited, bob being the held
        // call at this point.
        option(start, call, R.string.conference_title);
        start.awaitFarEnd(bob, "reinvite");
        start.pump(500);
        assertTrue(MVPhoneCommands.isInConference());
        checked.append("merge ");
        // in a conference the button itself splits
        call.findViewById(R.id.call_buttons_add_call).performClick();
        start.pump(300);
        // The split leaves the conference, but which call ends up active is not asserted here.
        assertFalse(MVPhoneCommands.isInConference());
        checked.append("split ");

        // the held call is referred to the active one
        boolean bobActive = bobCall.equals(MVPhoneCommands.getActiveSessionID());
        // The held and active far ends are derived from the engine's active session rather than
        // assumed after the split.
        FarEndPhone held = bobActive ? carol : bob;
        FarEndPhone active = bobActive ? bob : carol;
        option(start, call, R.string.transfer_title);
        String refer = start.awaitFarEnd(held, "refer ");
        // The REFER to the held far end must name the active party's user and carry Replaces,
        // which marks an attended transfer.
        assertTrue(refer, refer.contains((bobActive ? "bob" : "carol") + "@") && refer.contains("Replaces"));
        // The active far end then receives a call from the held party that replaces its current
        // one.
        start.awaitFarEnd(active, "incoming " + (bobActive ? "carol" : "bob") + " replaces");
        // The app leaves both calls: wait up to 30 s for the engine's session list to empty.
        long end = System.currentTimeMillis() + 30000;
        while (!MVPhoneCommands.getSessions().isEmpty() && System.currentTimeMillis() < end)
            start.pump(100);
        assertTrue(MVPhoneCommands.getSessions().isEmpty());
        // The two far ends are now connected to each other, so one hanging up ends the call for
        // the other.
        held.send("hangup");
        start.awaitFarEnd(active, "terminated");
        checked.append("transfer ");

        // blind transfer: one call, the options' transfer, and the number typed on the dial pad
        dial(start, dialPad, "bob");
        start.awaitFarEnd(bob, "incoming alice");
        bob.send("answer");
        start.awaitCurrent("com.oblezo.android.pico.ConnectedActivity", 30000);
        start.awaitView(R.id.call_buttons_add_call, 30000);
        // With a single call, transfer brings the start tab to the front, and the next number
        // dialled becomes the transfer target instead of a new call.
        option(start, start.current, R.string.transfer_title);
        start.awaitCurrent("com.oblezo.android.pico.login.PicoStartTab", 30000);
        dial(start, dialPad, "carol");
        refer = start.awaitFarEnd(bob, "refer ");
        // A blind transfer's REFER names carol and carries no Replaces.
        assertTrue(refer, refer.contains("carol@") && !refer.contains("Replaces"));
        // Carol sees the transferred call as coming from bob.
        assertEquals("incoming bob", start.awaitFarEnd(carol, "incoming"));
        carol.send("answer");
        end = System.currentTimeMillis() + 30000;
        while (!MVPhoneCommands.getSessions().isEmpty() && System.currentTimeMillis() < end)
            start.pump(100);
        assertTrue(MVPhoneCommands.getSessions().isEmpty());
        carol.send("hangup");
        start.awaitFarEnd(bob, "terminated");
        checked.append("blind transfer");
    }

    /**
     * Sets the number, presses call and pumps 200 ms; it does not wait for the call itself, so
     * callers await the far end.
     */
    private static void dial(AppStart start, Activity dialPad, String number) throws Exception {
        ((EditText) dialPad.findViewById(R.id.dialnumber_number_et)).setText(number);
        dialPad.findViewById(R.id.dialnumber_call_button).performClick();
        start.pump(200);
    }

    /** The add call button's options menu, and the item with the title titleId tapped. */
    private static void option(AppStart start, Activity call, int titleId) throws Exception {
        // Outside a conference this button opens the options; in a conference it splits instead,
        // so option only works while the calls are not merged.
        call.findViewById(R.id.call_buttons_add_call).performClick();
        start.pump(100);
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        assertNotNull("no options menu", popup);
        // Items are matched on the localized title; if several match, the last one wins, and none
        // fails the test.
        String title = call.getString(titleId);
        MenuItem item = null;
        for (int i = 0; i < popup.getMenu().size(); i++)
            if (popup.getMenu().getItem(i).getTitle().toString().equals(title))
                item = popup.getMenu().getItem(i);
        assertNotNull(title + " not offered", item);
        // The item is delivered straight to the popup's click listener through its shadow.
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(item);
        start.pump(200);
    }
}
