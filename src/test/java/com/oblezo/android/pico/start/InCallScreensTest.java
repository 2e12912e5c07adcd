/*
 * Places a call from the dial pad and uses the in-call buttons during a registered run. The
 * callback types bob's number, waits for the far end to answer and for ConnectedActivity to open,
 * and then captures the engine's first session. After that it presses hold twice, mute twice,
 * speaker, and a DTMF key, each checked on the engine or on bob. The end button comes last, and
 * the test waits until the engine has no sessions left. Each step appends a word to checked, so
 * the final string shows how far the sequence got.
 */
package com.oblezo.android.pico.start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.EditText;

import com.oblezo.android.engine.MVPhoneCommands;
import com.oblezo.android.media.AcAudioManager;
import com.oblezo.android.pico.R;
import com.oblezo.android.pico.login.LoginManager;
import com.oblezo.miniphone.FarEndPhone;
import com.oblezo.miniphone.Session;
import com.oblezo.sip.stack.dialog.DialogState;
import com.oblezo.ws.hostlynx.services.distribution.DistributionEnums;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;
import org.junit.runner.RunWith;

/**
 * The dial pad and the in-call screen on the logged-in, registered app: the user types the far
 * end's number on the dial pad tab and presses call; CallingActivity places the call, and on the
 * connected screen hold, mute, speaker and the keypad's keys reach the engine and the far end
 * before the end button hangs up.
 */
@RunWith(AppStart.OwnSandbox.class)
public class InCallScreensTest {

    @Test
    public void dialPadCallsAndInCallButtonsReachTheFarEnd() throws Exception {
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        final StringBuilder checked = new StringBuilder();
        AppStart.Result result = AppStart.run(new PrintStream(printed, true), false, new AppStart.Steps() {
            public void run(AppStart start, FarEndPhone bob, int port) throws Exception {
                Activity dialPad = start.tabsByTag.get("DialPad");
                // If no tab is registered under the "DialPad" tag, the current tab is used as the
                // dial pad instead.
                if (dialPad == null)
                    dialPad = start.tab;
                ((EditText) dialPad.findViewById(R.id.dialnumber_number_et)).setText("bob");
                dialPad.findViewById(R.id.dialnumber_call_button).performClick();
                start.pump(200);
                assertEquals("incoming alice", start.awaitFarEnd(bob, "incoming"));
                // bob answers, and the call is treated as connected only after bob reports the
                // state OPEN.
                bob.send("answer");
                start.awaitFarEnd(bob, "state OPEN");
                start.awaitCurrent("com.oblezo.android.pico.ConnectedActivity", 30000);
                start.awaitView(R.id.call_buttons_hold, 30000);
                // The connected screen is kept, and every button below is pressed on this same
                // activity.
                Activity call = start.current;

                // The session is taken once; the helper tracks it across both re-INVITEs.
                Session session = MVPhoneCommands.getSession(MVPhoneCommands.getSessions().get(0));
                call.findViewById(R.id.call_buttons_hold).performClick();
                // Hold is sent as a re-INVITE, which bob reports.
                start.awaitFarEnd(bob, "reinvite");
                // false means the call is held, so the call waits until the session has no audio
                // codecs.
                awaitReinviteDone(start, session, false);
                assertTrue(MVPhoneCommands.isIMakeSessionOnHold(MVPhoneCommands.getSessions().get(0)));
                // the second press as soon as the hold is done
                call.findViewById(R.id.call_buttons_hold).performClick();
                start.awaitFarEnd(bob, "reinvite");
                // true waits for the audio codecs to come back.
                awaitReinviteDone(start, session, true);
                assertFalse(MVPhoneCommands.isIMakeSessionOnHold(MVPhoneCommands.getSessions().get(0)));
                checked.append("hold ");

                call.findViewById(R.id.call_buttons_mute).performClick();
                // Mute is a plain engine flag that changes at once, so no pumping is needed.
                assertTrue(MVPhoneCommands.muteState);
                call.findViewById(R.id.call_buttons_mute).performClick();
                assertFalse(MVPhoneCommands.muteState);
                checked.append("mute ");

                call.findViewById(R.id.call_buttons_speaker).performClick();
                // The speaker press switches the audio route directly; there is no far-end event
                // to wait for.
                assertEquals(AcAudioManager.AudioRoute.SPEAKER, AcAudioManager.getInstance().getCurrentAudioRoute());
                checked.append("speaker ");

                // the CMS's DTMF mode for the account: SIP INFO, which the far end reports
                LoginManager.clrw.getCc().setDsm(DistributionEnums.DtmfSendMode.SIP_INFO);
                call.findViewById(R.id.call_buttons_dtmf).performClick();
                // Pumping lets the DTMF keypad appear before its key is pressed.
                start.pump(200);
                call.findViewById(R.id.dialnumber_7_number_ib).performClick();
                String info = start.awaitFarEnd(bob, "info");
                // The check ignores case, so the 7 key counts as sent whether the INFO body writes
                // the signal key in capitals or not.
                assertTrue(info, info.toLowerCase().contains("signal=7"));
                checked.append("dtmf ");

                call.findViewById(R.id.call_buttons_end_call).performClick();
                // awaitFarEnd returns bob's line; it must begin with "terminated".
                assertTrue(start.awaitFarEnd(bob, "terminated").startsWith("terminated"));
                long end = System.currentTimeMillis() + 30000;
                // The engine drops the session a little after bob's event, so the test pumps in 50
                // ms steps for up to 30 s.
                while (!MVPhoneCommands.getSessions().isEmpty() && System.currentTimeMillis() < end)
                    start.pump(50);
                assertTrue(MVPhoneCommands.getSessions().isEmpty());
                checked.append("end");
            }
        });
        assertNull(printed.toString(), result.stoppedAt);
        assertEquals("hold mute speaker dtmf end", checked.toString());
    }

    /** Runs the app (30 s) until the call's re-INVITE is done (OPEN again) with audio (resumed) or without (held). */
    private static void awaitReinviteDone(AppStart start, Session session, boolean audio) throws Exception {
        // The deadline covers both conditions together, not each one on its own.
        long end = System.currentTimeMillis() + 30000;
        // The loop keeps pumping while the dialog is not OPEN or the audio state is still wrong.
        // For example, with audio true and the codecs still empty, isEmpty() equals audio, so the
        // loop goes on.
        while ((session.getState() != DialogState.OPEN || session.getUsingAudioCodecs(true).isEmpty() == audio)
                && System.currentTimeMillis() < end)
            start.pump(50);
        // If the wait timed out, these asserts report which of the two conditions was never
        // reached.
        assertEquals(DialogState.OPEN, session.getState());
        assertEquals(audio, !session.getUsingAudioCodecs(true).isEmpty());
    }
}
