/*
 * Follows a SIP timer from insertion to execution through the system alarm. With
 * AlarmScheduledExecutorService installed as SipTimer's executor, inserting a job must arm an
 * AlarmManager alarm. The test reads that alarm through Robolectric's shadow and fires its
 * PendingIntent by hand. Robolectric records started services instead of running them, so the test
 * builds AlarmService from the recorded intent and calls its work itself. The job counts down a
 * latch, which proves that the due timer ran.
 */
package com.oblezo.android.infra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.oblezo.android.infra.intentservice.AlarmService;
import com.oblezo.sip.stack.util.MVTimerJob;
import com.oblezo.sip.stack.util.SipTimer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * A wake-up SIP timer under AlarmScheduledExecutorService (use_alarm_schedule) arms the system
 * alarm; when it fires, AlarmReceiver starts AlarmService, which runs the due timer.
 */
@RunWith(RobolectricTestRunner.class)
public class AlarmReceiverTest {

    @After
    public void tearDown() {
        // SipTimer's executor is shared across tests, so it is reset here to keep the alarm
        // executor out of later tests.
        SipTimer.setCustomScheduledExecutorService(null);
    }

    @Test
    public void firedAlarmRunsTheDueSipTimerThroughAlarmService() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        AndroidAdapter.init(app, true);
        SipTimer.setCustomScheduledExecutorService(AlarmScheduledExecutorService.getSelf());
        final CountDownLatch ran = new CountDownLatch(1);
        // Inserted with a delay of 50; the sleep of 60 below waits past that.
        SipTimer.insert(new MVTimerJob(false, true) {
            @Override
            public long process() {
                ran.countDown();
                return 0;
            }
        }, 50);

        AlarmManager am = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        // The insert alone must have armed this alarm; nothing else in the test schedules one.
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(am).getNextScheduledAlarm();
        assertNotNull(alarm);
        // targeting Android 12+ a PendingIntent must say whether it is mutable
        assertTrue(shadowOf(alarm.operation).isImmutable());
        // Makes the job due before the alarm is fired, so the service finds something to run.
        Thread.sleep(60);
        alarm.operation.send();
        // Delivers the broadcast to AlarmReceiver, which must start AlarmService.
        shadowOf(Looper.getMainLooper()).idle();

        Intent service = shadowOf(app).getNextStartedService();
        assertEquals(AlarmService.class.getName(), service.getComponent().getClassName());
        // Runs the service's work on the test thread with the same intent the receiver started it
        // with.
        Robolectric.buildService(AlarmService.class, service).create().get().doWakefulWork(service);
        // Waits up to 5 s in case the job runs on another thread.
        assertTrue(ran.await(5, TimeUnit.SECONDS));
    }
}
