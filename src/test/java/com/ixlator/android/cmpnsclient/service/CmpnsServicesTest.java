/*
 * Robolectric tests covering what starts CmpnsService: a boot broadcast, the creation of
 * CmpnsFailoverService, and a start through CmpnsServiceConnection after a stop. One more test
 * checks that an alarm with no configuration leaves CmpnsAlarmAndLocks.flag false. The helper
 * drains the shadow application's queue of started-service intents, so each check consumes what
 * the earlier steps queued.
 */
package com.ixlator.android.cmpnsclient.service;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import com.ixlator.android.cmpnsclient.Prefs;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The ways CmpnsService gets started: BOOT_COMPLETED through the manifest's CmpnsBootReceiver,
 * and CmpnsFailoverService when it is created.
 */
@RunWith(RobolectricTestRunner.class)
public class CmpnsServicesTest {

    /**
     * Pops queued start intents until one names CmpnsService. Intents before that match are
     * consumed, and a false result leaves the queue empty, so a later call sees only services
     * started after this one.
     */
    private static boolean startedCmpnsService(Application app) {
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            if (intent.getComponent() != null && CmpnsService.class.getName().equals(intent.getComponent().getClassName())) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void bootAndTheFailoverServiceStartTheCmpnsService() {
        Application app = RuntimeEnvironment.getApplication();
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        // The broadcast is delivered through the main looper, so the looper has to be idled before
        // the receiver has run.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(startedCmpnsService(app));

        Robolectric.buildService(CmpnsFailoverService.class).create();
        // The earlier call already drained the queue up to the boot start, so this true can only
        // come from the failover service's create.
        assertTrue(startedCmpnsService(app));
    }

    @Test
    public void anAlarmWithoutConfigurationLeavesTheNextAlarmFree() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        new Prefs(app).setDeviceRegistrationID("POP-1");
        new CmpnsAlarmAndLocks().onReceive(app, new Intent());
        // The flag is polled for up to 5 s in 20 ms steps rather than read once, so the test
        // tolerates work the receiver finishes after onReceive returns.
        long end = System.currentTimeMillis() + 5000;
        while (CmpnsAlarmAndLocks.flag && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        assertFalse(CmpnsAlarmAndLocks.flag);
    }

    @Test
    public void startAfterStopStartsTheServiceAgain() {
        Application app = RuntimeEnvironment.getApplication();
        CmpnsService service = Robolectric.buildService(CmpnsService.class).create().get();
        // Robolectric binds a component name only to a binder registered here; registering the
        // service's own binder lets startCmpnService connect.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, CmpnsService.class), service.onBind(new Intent()));
        CmpnsServiceConnection.startCmpnService(app);
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(CmpnsServiceConnection.getService());
        CmpnsServiceConnection.stopC2DMService(app);
        // Forgets the starts queued so far, so the check below sees only the start made after the
        // stop.
        shadowOf(app).clearStartedServices();
        CmpnsServiceConnection.startCmpnService(app);
        assertTrue(startedCmpnsService(app));
    }
}
