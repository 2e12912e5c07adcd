/*
 * Checks the adapter's connection lifecycle. Every transition is reported through the
 * callbacks.states queue as TRUE or FALSE, and the test polls that queue before checking
 * isConnected. A failed login must leave an alarm aimed at XMPPAlarmReceiver, and running that
 * receiver by hand reconnects.
 */
package com.oblezo.android.engine.xmpp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;
import static org.junit.Assert.assertTrue;

import android.app.AlarmManager;
import android.content.Context;

import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;

import testsupport.Prosody;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class XMPPConnectionTest extends XMPPTestBase {

	@Test
	public void startStopAndReopen() throws Exception {
		connectAlice();
		assertTrue(XMPPAdapter.getInstance().isConnected());
		assertEquals(ALICE_JID, XMPPAdapter.getInstance().getLocalJid());

		XMPPAdapter.getInstance().stop(RuntimeEnvironment.getApplication(), false);
		// stop reports FALSE on the state queue before isConnected turns false.
		assertEquals(Boolean.FALSE, callbacks.states.poll(30, TimeUnit.SECONDS));
		assertFalse(XMPPAdapter.getInstance().isConnected());

		// what XMPPAlarmReceiver does
		new XMPPAlarmReceiver().onReceive(RuntimeEnvironment.getApplication(), null);
		assertEquals(Boolean.TRUE, callbacks.states.poll(15, TimeUnit.SECONDS));
		assertTrue(XMPPAdapter.getInstance().isConnected());
	}

	@Test
	public void wrongPasswordIsReported() throws Exception {
		// Logging in with the wrong password has to report FALSE within 15 seconds, not leave the
		// state queue empty.
		startAlice("not-" + Prosody.ALICE_PASSWORD, 60);
		assertEquals(Boolean.FALSE, callbacks.states.poll(15, TimeUnit.SECONDS));
		assertFalse(XMPPAdapter.getInstance().isConnected());
		// the failover alarm will try again
		AlarmManager alarms = (AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE);
		ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(alarms).getNextScheduledAlarm();
		assertNotNull(alarm);
		// The alarm's saved intent must target XMPPAlarmReceiver, the same receiver the previous
		// test runs by hand to reconnect.
		assertEquals(XMPPAlarmReceiver.class.getName(), shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
	}
}
