/*
 * Tests the interception handshake around NEW_OUTGOING_CALL. The dial helper sends the broadcast
 * ordered, with the number as the initial result data and a final receiver that captures the
 * result; null means a receiver cancelled the native call. The SP next-call-to-GSM flag links the
 * two steps. The first dial cancels the call, redials it as an ACTION_CALL tel: intent and sets
 * the flag; the next dial lets the number through and clears the flag. A last test shows that a
 * tel: call taken by the interception activity while the app is closed opens the app-closed popup.
 */
package com.oblezo.android.pico.receivers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import com.oblezo.android.pico.CallInterceptionActivity;
import com.oblezo.android.pico.PopUpActivity;
import com.oblezo.android.pico.login.LoginManager;
import com.oblezo.android.pico.preferences.Prefs;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * NEW_OUTGOING_CALL as Android sends it (ordered, with the number as result data) through the
 * manifest's OutCallReceiver, and the tel: call that CallInterceptionActivity hands back to it.
 */
@RunWith(RobolectricTestRunner.class)
public class OutCallReceiverTest {

    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
    }

    private String dial(String number) {
        // Starts as a marker string so that a final receiver that never ran can be told apart from
        // a null result.
        final String[] result = { "not delivered" };
        Intent intent = new Intent(Intent.ACTION_NEW_OUTGOING_CALL).putExtra(Intent.EXTRA_PHONE_NUMBER, number);
        app.sendOrderedBroadcast(intent, null, new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent i) {
                result[0] = getResultData();
            }
        }, null, Activity.RESULT_OK, number, null);
        shadowOf(Looper.getMainLooper()).idle();
        return result[0];
    }

    @Test
    public void nativeCallIsCancelledAndRedialledForTheInterceptionActivity() {
        Prefs.setSPNextCallToGsm(false);

        // null result data means OutCallReceiver cleared it, so the native call is not placed.
        assertNull(dial("0501234567"));

        Intent call = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:0501234567", call.getDataString());
        // The flag is now set, so the redialled call passes through the next time the receiver
        // sees it.
        assertTrue(Prefs.getSPNextCallToGsm());
    }

    @Test
    public void theRedialledCallGoesToGsmOnce() {
        Prefs.setSPNextCallToGsm(true);

        // The same number comes back, so this time the native call goes ahead.
        assertEquals("0501234567", dial("0501234567"));
        // The flag is cleared again, so only the one redialled call is let through to GSM.
        assertFalse(Prefs.getSPNextCallToGsm());
    }

    @Test
    public void interceptedTelCallWhileTheAppIsClosedShowsTheAppClosedPopup() {
        Prefs.setAppOpen(false);
        // Along with the app-open flag off, LoginManager holds no login result.
        LoginManager.setClrw(null);

        Robolectric.buildActivity(CallInterceptionActivity.class,
                new Intent(Intent.ACTION_CALL, Uri.parse("tel:0501234567"))).create();
        shadowOf(Looper.getMainLooper()).idle();

        Intent popup = shadowOf(app).getNextStartedActivity();
        assertEquals(PopUpActivity.class.getName(), popup.getComponent().getClassName());
        assertEquals(PopUpActivity.PopupType.DIALOG_APP_CLOSED, popup.getSerializableExtra("popup_option"));
    }
}
