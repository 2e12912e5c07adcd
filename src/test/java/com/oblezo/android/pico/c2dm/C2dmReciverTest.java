/*
 * Sends the MISSED_CALL broadcast with one MissedCall in its data extra and lets the main looper
 * deliver it to C2dmReciver. It then runs the MissedCallsIntentService that the receiver started
 * by calling doWakefulWork directly, and checks that exactly one MISSED row exists for the number
 * in CallsTable.
 */
package com.oblezo.android.pico.c2dm;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.oblezo.android.pico.gcm.MissedCall.MissedCall;
import com.oblezo.android.pico.keypad.CallEntry;
import com.oblezo.android.pico.keypad.CallsTable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/**
 * The cmpns MISSED_CALL broadcast, as CmpnsService sends it, reaches C2dmReciver, whose intent
 * service writes the missed calls into the call log (CallsTable).
 */
@RunWith(RobolectricTestRunner.class)
public class C2dmReciverTest {

    @Test
    public void missedCallPushBecomesAMissedCallLogRow() {
        Application app = RuntimeEnvironment.getApplication();
        ArrayList<MissedCall> calls = new ArrayList<MissedCall>();
        calls.add(new MissedCall("0509876543", "Bob", 1700000000000L, "call-1", null));
        // The MissedCall list travels in the data extra, and setPackage limits delivery to this
        // app.
        Intent push = new Intent(C2dmReciver.MISSED_CALL_ACTION).setPackage(app.getPackageName()).putExtra("data", calls);
        app.sendBroadcast(push);
        shadowOf(Looper.getMainLooper()).idle();

        // Robolectric only records the started service, so the test takes that intent and runs the
        // work itself.
        Intent serviceIntent = shadowOf(app).getNextStartedService();
        assertEquals(MissedCallsIntentService.class.getName(), serviceIntent.getComponent().getClassName());
        // doWakefulWork runs synchronously on the created service, so CallsTable is written before
        // the assertions read it.
        Robolectric.buildService(MissedCallsIntentService.class, serviceIntent).create().get().doWakefulWork(serviceIntent);

        List<CallEntry> rows = CallsTable.getInstance().getCallsByPhoneNumber("0509876543");
        assertEquals(1, rows.size());
        assertEquals(CallEntry.CallType.MISSED, rows.get(0).callType);
    }
}
