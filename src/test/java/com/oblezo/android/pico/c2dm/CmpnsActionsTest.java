/*
 * Exercises the broadcast paths from the CMPNS client services to C2dmReciver. Initialising
 * CmpnsService with OS_2_1_AND_DOWN stores a POP- token. With OS_2_2_AND_UP it registers with C2DM
 * and leaves the GCM id alone. A lost connection posts a push-state notification that logoff
 * removes, and missed-call pushes are filtered against call ids already recorded as answered. Each
 * test triggers the services, then runStartedService finds the intent service that C2dmReciver
 * started and runs its work synchronously. Protected onHandleIntent methods are reached by
 * reflection so they too run on the test thread.
 */
package com.oblezo.android.pico.c2dm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;

import com.Galvelor.android.pico.GCMIntentService;
import com.google.android.c2dm.C2DMBaseReceiver;
import com.google.android.c2dm.C2DMessaging;
import com.google.android.gcm.GCMRegistrar;
import com.ixlator.android.cmpnsclient.service.C2DMServiceConfiguration;
import com.ixlator.android.cmpnsclient.service.CmpnsAddress;
import com.ixlator.android.cmpnsclient.service.CmpnsConnectivityIntentService;
import com.ixlator.android.cmpnsclient.service.CmpnsService;
import com.ixlator.android.cmpnsclient.service.ICmpnsApiService;
import com.oblezo.android.pico.gcm.GCMWrapper;
import com.oblezo.android.pico.gcm.MissedCall.MissedCall;
import com.oblezo.android.pico.keypad.CallsTable;
import com.oblezo.android.pico.preferences.Prefs;
import com.oblezo.android.pico.preferences.PrefsArrayWrapper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowConnectivityManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The cmpns TOKEN, PUSH_STATE and MISSED_CALL broadcasts, sent by the CMPNS services as they do
 * it, reach C2dmReciver and C2dmIntentService / MissedCallsIntentService.
 */
@RunWith(RobolectricTestRunner.class)
public class CmpnsActionsTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /** Runs the intent service that C2dmReciver started for the last broadcast. */
    private void runStartedService() {
        shadowOf(Looper.getMainLooper()).idle();
        Intent intent = shadowOf(app).getNextStartedService();
        // getNextStartedService returns null once the queue is empty, which ends the loop without
        // a match.
        while (intent != null && !intent.getComponent().getClassName().startsWith(C2dmReciver.class.getPackage().getName())) {
            intent = shadowOf(app).getNextStartedService();
        }
        assertNotNull(intent);
        if (MissedCallsIntentService.class.getName().equals(intent.getComponent().getClassName())) {
            Robolectric.buildService(MissedCallsIntentService.class, intent).create().get().doWakefulWork(intent);
        } else {
            Robolectric.buildService(C2dmIntentService.class, intent).create().get().doWakefulWork(intent);
        }
    }

    @Test
    public void cmpnsServiceInitHandsTheSocketTokenToTheApp() throws Exception {
        ICmpnsApiService service = ICmpnsApiService.Stub.asInterface(
                Robolectric.buildService(CmpnsService.class).create().get().onBind(new Intent(app, CmpnsService.class)));
        // With OS_2_1_AND_DOWN and an empty sender, init produces a token starting with POP-,
        // which the app should end up storing.
        service.init(new C2DMServiceConfiguration("en", 1, 0, 0, "OS_2_1_AND_DOWN", "alice",
                Collections.singletonList(new CmpnsAddress("127.0.0.1", 9)), "pass", 0, "", "UNLOCK", "UNLOCK",
                60, 15, 3, false, false));
        runStartedService();
        assertTrue(Prefs.getDeviceRegistrationID().startsWith("POP-"));
        // The app's registration id equals the service token, which shows the TOKEN broadcast
        // reached C2dmIntentService.
        assertEquals(service.getToken(), Prefs.getDeviceRegistrationID());
    }

    @Test
    public void c2dmRegistrationIdReachesTheCmpnsServiceAndLeavesTheGcmId() throws Exception {
        // GCM is registered first so the test can later show that the C2DM registration leaves the
        // GCM id unchanged.
        GCMWrapper.getInstance().initGCM("gcm-sender");
        Intent gcm = shadowOf(app).getNextStartedService();
        // onHandleIntent handles the GCM registration reply synchronously, storing the id that
        // GCMRegistrar returns next.
        Robolectric.buildService(GCMIntentService.class, gcm).create().get().onHandleIntent(gcm);
        String gcmId = GCMRegistrar.getRegistrationId(app);
        // A Google account is added before the OS_2_2_AND_UP init with a c2dm sender, giving C2DM
        // an account to register with.
        shadowOf(AccountManager.get(app)).addAccount(new Account("alice@gmail.com", "com.google"));

        ICmpnsApiService service = ICmpnsApiService.Stub.asInterface(
                Robolectric.buildService(CmpnsService.class).create().get().onBind(new Intent(app, CmpnsService.class)));
        service.init(new C2DMServiceConfiguration("en", 1, 0, 0, "OS_2_2_AND_UP", "alice",
                Collections.singletonList(new CmpnsAddress("127.0.0.1", 9)), "pass", 0, "c2dm-sender", "UNLOCK", "UNLOCK",
                60, 15, 3, false, false));
        Intent registration = shadowOf(app).getNextStartedService();
        assertEquals(CmpnsService.class.getName(), registration.getComponent().getClassName());
        // CmpnsService is a C2DMBaseReceiver; its protected onHandleIntent is made accessible so
        // the registration intent is processed synchronously.
        java.lang.reflect.Method handle = C2DMBaseReceiver.class.getDeclaredMethod("onHandleIntent", Intent.class);
        handle.setAccessible(true);
        handle.invoke(Robolectric.buildService(CmpnsService.class, registration).create().get(), registration);
        runStartedService();

        // The C2DM id is non-empty and serves both as the service token and as the app's
        // registration id, while the GCM id from the start is unchanged.
        assertTrue(C2DMessaging.getRegistrationId(app).length() > 0);
        assertEquals(C2DMessaging.getRegistrationId(app), service.getToken());
        assertEquals(service.getToken(), Prefs.getDeviceRegistrationID());
        assertEquals(gcmId, GCMRegistrar.getRegistrationId(app));

        // a C2DM message reaches it as well, and it hands the message to the app
        app.sendBroadcast(new Intent(C2DMBaseReceiver.C2DM_INTENT).putExtra("message", "c2dm-message")
                .setPackage(app.getPackageName()).addCategory(app.getPackageName()));
        shadowOf(Looper.getMainLooper()).idle();
        // The C2DM broadcast may first start another service, so at most one intent is skipped to
        // reach CmpnsService.
        Intent message = shadowOf(app).getNextStartedService();
        if (!CmpnsService.class.getName().equals(message.getComponent().getClassName()))
            message = shadowOf(app).getNextStartedService();
        handle.invoke(Robolectric.buildService(CmpnsService.class, message).create().get(), message);
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        // The last broadcast is START_ACTION carrying the message text, which is how CmpnsService
        // forwards a C2DM message to the app.
        assertEquals(C2dmReciver.START_ACTION, sent.get(sent.size() - 1).getAction());
        assertEquals("c2dm-message", sent.get(sent.size() - 1).getStringExtra("message"));
    }

    @Test
    public void lostNetworkShowsThePushStateAndLogoffRemovesIt() throws Exception {
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The registration id goes into the client library's own Prefs class, not the app's Prefs.
        new com.ixlator.android.cmpnsclient.Prefs(app).setDeviceRegistrationID("POP-1");
        ShadowConnectivityManager cm = shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE));
        // A null active network makes the connectivity service see the connection as lost.
        cm.setActiveNetworkInfo(null);
        Intent change = new Intent(ConnectivityManager.CONNECTIVITY_ACTION).setClass(app, CmpnsConnectivityIntentService.class);
        java.lang.reflect.Method handle = CmpnsConnectivityIntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
        handle.setAccessible(true);
        // onHandleIntent is invoked by reflection so the connectivity change is handled
        // synchronously before runStartedService looks for the resulting service.
        handle.invoke(Robolectric.buildIntentService(CmpnsConnectivityIntentService.class, change).create().get(), change);
        runStartedService();
        assertEquals(1, shadowOf(nm).size());
        // The notification text is read from the android.text extra and must mention DISCONNECTED.
        assertTrue(shadowOf(nm).getAllNotifications().get(0).extras.getString("android.text").contains("DISCONNECTED"));

        // logoff goes through a freshly bound CmpnsService; the service it starts must cancel the
        // push-state notification.
        ICmpnsApiService.Stub.asInterface(Robolectric.buildService(CmpnsService.class).create().get()
                .onBind(new Intent(app, CmpnsService.class))).logoff();
        runStartedService();
        assertEquals(0, shadowOf(nm).size());
    }

    @Test
    public void missedCallsBecomeLogRowsAndTheNotificationExceptAnsweredOnes() {
        // call-answered is recorded as handled first, so only the call-missed entry yields a log
        // row and the single notification.
        PrefsArrayWrapper.getMissedCallCallID().addStringToList("call-answered");
        ArrayList<MissedCall> calls = new ArrayList<MissedCall>();
        calls.add(new MissedCall("0501230001", "Ann", 1700000000000L, "call-answered", null));
        calls.add(new MissedCall("0501230002", "Ben", 1700000001000L, "call-missed", null));
        app.sendBroadcast(new Intent(C2dmReciver.MISSED_CALL_ACTION).setPackage(app.getPackageName()).putExtra("data", calls));
        runStartedService();

        assertEquals(0, CallsTable.getInstance().getCallsByPhoneNumber("0501230001").size());
        assertEquals(1, CallsTable.getInstance().getCallsByPhoneNumber("0501230002").size());
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(1, shadowOf(nm).size());
    }
}
