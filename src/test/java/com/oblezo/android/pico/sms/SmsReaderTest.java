/*
 * Registers SmsReader's receiver for a plain activity and an EditText, sends an SMS_RECEIVED
 * broadcast carrying one PDU, and checks that the code taken from the message text is written into
 * the field. tearDown unregisters the receiver with the same activity it was added for.
 */
package com.oblezo.android.pico.sms;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * SMS_RECEIVED, with a PDU as the radio delivers it, reaches the receiver SmsReader registers and
 * the code from the text lands in the login field.
 */
@RunWith(RobolectricTestRunner.class)
public class SmsReaderTest {

    /**
     * Kept in a field so tearDown can unregister the receiver with the activity it was added for.
     */
    private Activity activity;

    @After
    public void tearDown() {
        SmsReader.removeSmsBroadcastReceiver(activity);
    }

    // SMS-DELIVER PDU from +15551234567, 7-bit text "Code: 482913"
    private static byte[] pdu() {
        String hex = "00040B915155214365F70000212121513200000CC337B9AC03D170B25C6C06";
        // Two hex digits make one byte, so the array is half the string's length and each pair is
        // parsed in base 16.
        byte[] b = new byte[hex.length() / 2];
        for (int i = 0; i < b.length; i++) {
            b[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        return b;
    }

    @Test
    public void receivedSmsFillsTheCodeField() {
        Application app = RuntimeEnvironment.getApplication();
        activity = Robolectric.buildActivity(Activity.class).create().get();
        EditText code = new EditText(activity);
        // The receiver is registered against the activity and writes into this field.
        SmsReader.addSmsBroadcastReceiver(activity, code);

        // The pdus extra is an Object array with one byte array per message part, the form in
        // which SMS_RECEIVED carries it.
        Intent sms = new Intent("android.provider.Telephony.SMS_RECEIVED").putExtra("pdus", new Object[] { pdu() });
        app.sendBroadcast(sms);
        // The registered receiver runs only once the main looper is idled.
        shadowOf(Looper.getMainLooper()).idle();

        // Only the digits of the code end up in the field, not the rest of the message text.
        assertEquals("482913", code.getText().toString());
    }
}
