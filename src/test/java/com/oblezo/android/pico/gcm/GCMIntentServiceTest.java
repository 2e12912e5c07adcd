/*
 * Delivers GCM pushes the way the platform does and checks where each messageType ends up. The
 * push helper builds a RECEIVE broadcast from the messageType and pairs of extras and lets the
 * main looper deliver it. It then takes the GCMIntentService intent that was started, runs
 * onHandleIntent synchronously and idles again for posted work. The tests cover a commercial
 * message stored in Prefs2 and notified, a missed call told to GCMWrapper's static listener, and a
 * message forwarded to C2dmReciver as START_ACTION.
 */
package com.oblezo.android.pico.gcm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.Galvelor.android.pico.GCMIntentService;
import com.oblezo.android.notification.CommercialMessageObject;
import com.oblezo.android.pico.c2dm.C2dmReciver;
import com.oblezo.android.pico.preferences.Prefs2;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * A GCM message, delivered as Android does (RECEIVE to GCMBroadcastReceiver, which starts the
 * GCMIntentService), goes to the handler its messageType names.
 */
@RunWith(RobolectricTestRunner.class)
public class GCMIntentServiceTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * The missed-call listener is static, so it is cleared after each test to keep it from
     * reaching the next one.
     */
    @After
    public void tearDown() {
        GCMWrapper.missedCallPushListener = null;
    }

    /**
     * extras alternates keys and values, and an odd count makes extras[i + 1] throw. For push("x",
     * "a", "1") the loop runs once with i at 0 and puts a=1.
     */
    private void push(String messageType, String... extras) {
        Intent push = new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("messageType", messageType);
        for (int i = 0; i < extras.length; i += 2) {
            push.putExtra(extras[i], extras[i + 1]);
        }
        // setPackage and the package category aim the broadcast at this app's GCM receiver.
        app.sendBroadcast(push.setPackage(app.getPackageName()).addCategory(app.getPackageName()));
        shadowOf(Looper.getMainLooper()).idle();
        Intent intent = shadowOf(app).getNextStartedService();
        assertEquals(GCMIntentService.class.getName(), intent.getComponent().getClassName());
        Robolectric.buildService(GCMIntentService.class, intent).create().get().onHandleIntent(intent);
        // The second idle runs whatever the handler posted back to the main looper before the test
        // asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void commercialMessageIsStoredAndNotified() {
        push("c.a.n.c", "id", "m-1", "body", "Half price", "header", "Offer", "url", "http://127.0.0.1/offer");
        // The stored message is read back as a CommercialMessageObject; header becomes its title
        // and body its message.
        CommercialMessageObject message = (CommercialMessageObject) Prefs2.getClassJson(Prefs2.PEF.COMMERCIAL_MESSAGE);
        assertEquals("Offer", message.getTitle());
        assertEquals("Half price", message.getMsg());
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(1, shadowOf(nm).size());
    }

    @Test
    public void missedCallIsToldToTheListener() {
        // A one-element array lets the anonymous listener record the number, since it cannot
        // assign a local variable.
        final String[] told = { null };
        GCMWrapper.missedCallPushListener = new GCMWrapper.MissedCallPushListener() {
            @Override
            public void onMissedCall(String number) {
                told[0] = number;
            }
        };
        // The number arrives in the extra named f.
        push("c.a.n.m.c", "f", "0501113333");
        assertEquals("0501113333", told[0]);
    }

    @Test
    public void xmppMessageIsHandedToTheCmpnsReceiver() {
        push("c.a.n.i.m", "jid", "bob@127.0.0.1", "body", "hi");
        Intent start = null;
        // Keeps the last START_ACTION broadcast found, in case earlier ones were also sent.
        for (Intent i : shadowOf(app).getBroadcastIntents()) {
            if (C2dmReciver.START_ACTION.equals(i.getAction())) {
                start = i;
            }
        }
        assertNotNull(start);
        // C2dmReciver is a manifest receiver: since Android 8 it gets only broadcasts aimed at the package
        assertEquals(app.getPackageName(), start.getPackage());
        assertTrue(start.getStringExtra("message").contains("bob@127.0.0.1"));
    }
}
