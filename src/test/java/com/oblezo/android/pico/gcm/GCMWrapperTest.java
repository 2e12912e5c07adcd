/*
 * Checks push registration and delivery end to end under Robolectric, which queues started
 * services instead of running them. initGCM queues a service intent, and runNextGcmIntent hands it
 * to GCMIntentService by hand; after that the wrapper counts as registered. A RECEIVE broadcast
 * then queues a second service intent, and handling it broadcasts the START_ACTION of C2dmReciver.
 * GCMWrapper is a process-wide singleton, and the test asserts it starts unregistered.
 */
package com.oblezo.android.pico.gcm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.Galvelor.android.pico.GCMIntentService;
import com.oblezo.android.pico.R;
import com.oblezo.android.pico.c2dm.C2dmReciver;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * GCMWrapper registers through the GCM stand-in (the manifest's GCMIntentService gets the
 * registration), and a pushed incoming call reaches C2dmReciver as the cmpns START action.
 */
@RunWith(RobolectricTestRunner.class)
public class GCMWrapperTest {

    /**
     * Takes the next queued service intent, checks that it targets GCMIntentService, builds that
     * service and calls onHandleIntent directly. If no intent is queued, the getComponent call
     * throws.
     */
    private Intent runNextGcmIntent(Application app) {
        Intent intent = shadowOf(app).getNextStartedService();
        assertEquals(GCMIntentService.class.getName(), intent.getComponent().getClassName());
        GCMIntentService service = Robolectric.buildService(GCMIntentService.class, intent).create().get();
        service.onHandleIntent(intent);
        return intent;
    }

    @Test
    public void initGcmRegistersAndAnIncomingCallPushIsHandedToTheCmpnsReceiver() {
        Application app = RuntimeEnvironment.getApplication();
        assertFalse(GCMWrapper.getInstance().isRegistered());

        GCMWrapper.getInstance().initGCM(app.getString(R.string.c2dm_sender_id));
        runNextGcmIntent(app);
        assertTrue(GCMWrapper.getInstance().isRegistered());

        Intent push = new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("messageType", "c.a.n.i.c")
                .putExtra("callId", "call-7").putExtra("callerId", "0501112222");
        // setPackage and the package category limit the broadcast to the app's own receiver.
        // Idling the main looper delivers it, so its GCMIntentService intent is queued before it
        // is taken.
        app.sendBroadcast(push.setPackage(app.getPackageName()).addCategory(app.getPackageName()));
        shadowOf(Looper.getMainLooper()).idle();
        runNextGcmIntent(app);
        shadowOf(Looper.getMainLooper()).idle();

        // Scans every broadcast sent so far and keeps the last one with START_ACTION. If none was
        // sent, start stays null and the final assertion throws NullPointerException instead of
        // failing.
        Intent start = null;
        for (Intent i : shadowOf(app).getBroadcastIntents()) {
            if (C2dmReciver.START_ACTION.equals(i.getAction())) {
                start = i;
            }
        }
        assertTrue(start.getStringExtra("message").contains("call-7"));
    }
}
