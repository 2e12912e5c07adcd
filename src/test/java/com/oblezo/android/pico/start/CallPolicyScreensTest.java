/*
 * Applies call policy changes to the account's live configuration during a registered run. The
 * changes are made inside a Steps callback that runs after login. Each change is followed by
 * building a new CallPolicy from LoginManager.getClrw(). There are three phases in a fixed order:
 * a short number that reaches bob, a white list that blocks the call, and a direct check of a
 * prefix rule on the same configuration. The string checked records each phase that finished, and
 * the outer assert compares it once the run is over.
 */
package com.oblezo.android.pico.start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.EditText;

import com.oblezo.android.engine.MVPhoneCommands;
import com.oblezo.android.pico.R;
import com.oblezo.android.pico.login.LoginManager;
import com.oblezo.android.pico.policy.CallPolicy;
import com.oblezo.android.pico.policy.CallPolicyAnswer;
import com.oblezo.miniphone.FarEndPhone;
import com.oblezo.ws.hostlynx.services.distribution.client.base.BPrefixManipulator;
import com.oblezo.ws.hostlynx.services.distribution.client.base.BShortNumber;
import com.oblezo.ws.hostlynx.services.distribution.client.base.BSimplifiedBasicClientConfiguration;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.Collections;
import java.util.HashSet;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowToast;

/**
 * The call policy of the account's CMS configuration, applied to what the user dials on the dial
 * pad of the logged-in, registered app: a short number calls its full number (the far end, bob);
 * under a call completion white list that holds no number, with implied GSM calls not allowed, the
 * calling screen rejects the call and nothing reaches the far end; a prefix rule changes only a
 * number that starts with its prefix, and keeps the number's star.
 */
@RunWith(AppStart.OwnSandbox.class)
public class CallPolicyScreensTest {

    @Test
    public void shortNumberCallsTheFullNumberAndACallOffTheWhiteListIsRejected() throws Exception {
        // The callback runs inside AppStart.run, so its results are reported through checked and
        // through result.stoppedAt.
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        final StringBuilder checked = new StringBuilder();
        // false selects the ordinary login start, not the push start; bob is the far-end phone and
        // port is unused here.
        AppStart.Result result = AppStart.run(new PrintStream(printed, true), false, new AppStart.Steps() {
            public void run(AppStart start, FarEndPhone bob, int port) throws Exception {
                Activity dialPad = start.tabsByTag.get("DialPad");
                // cc is the live configuration object, so the setters below change the account the
                // app is using right now.
                BSimplifiedBasicClientConfiguration cc = LoginManager.getClrw().getCc();
                BShortNumber shortNumber = new BShortNumber();
                // The short number "22" maps to the full number "bob", the far end's name.
                shortNumber.setSn("22");
                shortNumber.setFn("bob");
                // A new set holding just this entry replaces whatever short numbers the
                // configuration had before.
                cc.setSn(new HashSet<BShortNumber>(Collections.singleton(shortNumber)));
                // as the login builds it from the CMS's configuration
                LoginManager.callPolicy = new CallPolicy(LoginManager.getClrw());
                // Two presses of the 2 key enter "22" on the dial pad.
                dialPad.findViewById(R.id.dialnumber_2_number_ib).performClick();
                dialPad.findViewById(R.id.dialnumber_2_number_ib).performClick();
                dialPad.findViewById(R.id.dialnumber_call_button).performClick();
                // The click only starts the call; pumping runs the app so the INVITE can go out.
                start.pump(200);
                // awaitFarEnd returns the far end's event line. The line "incoming alice" proves
                // that "22" was dialed as bob.
                assertEquals("incoming alice", start.awaitFarEnd(bob, "incoming"));
                // bob rejects with 486, so the call ends without ever being answered.
                bob.send("reject 486");
                start.awaitFarEnd(bob, "terminated");
                // The loop pumps for up to 30 s until the engine has dropped the session; the next
                // phase needs an idle engine.
                for (long end = System.currentTimeMillis() + 30000; !MVPhoneCommands.getSessions().isEmpty() && System.currentTimeMillis() < end; )
                    start.pump(100);
                assertTrue(MVPhoneCommands.getSessions().toString(), MVPhoneCommands.getSessions().isEmpty());
                checked.append("short number ");

                // A white list that is switched on but empty, together with implied GSM calls
                // turned off, leaves no number allowed.
                cc.setCcpwl(true);
                cc.setCcp(new HashSet<String>());
                cc.setAigc(false);
                // The policy is rebuilt here as well, because the changed configuration only takes
                // effect in a new CallPolicy.
                LoginManager.callPolicy = new CallPolicy(LoginManager.getClrw());
                ((EditText) dialPad.findViewById(R.id.dialnumber_number_et)).setText("bob");
                dialPad.findViewById(R.id.dialnumber_call_button).performClick();
                start.pump(500);
                // The rejection shows up only as a toast, and no session is opened.
                assertEquals(start.current.getString(R.string.call_rejected), ShadowToast.getTextOfLatestToast());
                assertTrue(MVPhoneCommands.getSessions().toString(), MVPhoneCommands.getSessions().isEmpty());
                checked.append("rejected");

                // a prefix rule changes only a number that starts with its prefix, and keeps a star
                BPrefixManipulator national = new BPrefixManipulator();
                // The asserts below show what this rule does: "0441234567*1" becomes
                // "+41441234567*1", so the leading "0" is dropped, "+41" goes in front and the
                // "*1" stays.
                national.setOp("0");
                national.setNoctr(1);
                national.setAp("+41");
                cc.setPm(new HashSet<BPrefixManipulator>(Collections.singleton(national)));
                // The white list is switched off again, so only the prefix rule decides.
                cc.setCcpwl(false);
                // This policy is local and is not stored in LoginManager, so the app's own policy
                // is not changed.
                CallPolicy callPolicy = new CallPolicy(LoginManager.getClrw());
                CallPolicyAnswer answer = new CallPolicyAnswer();
                // Both the dial number and the user number take the rewritten form.
                callPolicy.checkCallPolicy("0441234567*1", answer);
                assertEquals("+41441234567*1", answer.dialNumber);
                assertEquals("+41441234567*1", answer.userNumber);
                // The same answer object is reused; "5550" does not start with "0", so userNumber
                // stays "5550".
                callPolicy.checkCallPolicy("5550", answer);
                assertEquals("5550", answer.userNumber);

            }
        });
        assertNull(printed.toString(), result.stoppedAt);
        // The prefix phase appends nothing to checked, so its only proof is its own asserts.
        assertEquals("short number rejected", checked.toString());
    }
}
