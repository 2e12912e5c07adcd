/*
 * Checks what the notification code posts to the NotificationManager, read back through
 * Robolectric's shadow by notification id. The cases are the registration indicator, the ongoing
 * call notification, the missed call notification that appears when the call log gains an entry,
 * and a commercial message whose tap goes through CommercialMessageReceiver. setUp registers
 * DBProvider1 under DBProvider's authority, so the tables the code writes to have a provider
 * behind them. It also clears them, so each test starts empty.
 */
package com.oblezo.android.notification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.Galvelor.android.pico.DBProvider1;
import com.oblezo.android.engine.xmpp.contentProvider.DBTables;
import com.oblezo.android.infra.AndroidAdapter;
import com.oblezo.android.pico.ConnectedActivity;
import com.oblezo.android.pico.DBProvider;
import com.oblezo.android.pico.R;
import com.oblezo.android.pico.SplashActivity;
import com.oblezo.android.pico.keypad.CallEntry;
import com.oblezo.android.pico.keypad.CallsTable;
import com.oblezo.android.pico.preferences.Prefs2;
import com.oblezo.android.pico.receivers.CommercialMessageReceiver;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowNotificationManager;

// A plain Application: notifications need only AndroidAdapter's context, not PhApp's start-up.
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class NotificationUtilsTest {

    private Application app;
    private ShadowNotificationManager notifications;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        AndroidAdapter.init(app, false);
        Robolectric.setupContentProvider(DBProvider1.class, DBProvider.AUTHORITY);
        DBTables.getInstance().clear();
        notifications = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
    }

    @Test
    public void registeredStateIsAnOngoingNotification() {
        NotificationUtils.getInstance().setRegisterState(true);
        // 171 is the id the registration state is posted under, as this test shows.
        Notification n = notifications.getNotification(171);
        assertNotNull(n);
        assertEquals(R.drawable.indicator_green, n.icon);
        // The ongoing flag keeps the indicator from being swiped away while the state is shown.
        assertTrue((n.flags & Notification.FLAG_ONGOING_EVENT) != 0);

        NotificationUtils.getInstance().setRegisterState(false);
        // The same id is updated in place; only the icon switches from green to red.
        assertEquals(R.drawable.indicator_red, notifications.getNotification(171).icon);
        NotificationUtils.getInstance().removeRegisterState();
        assertNull(notifications.getNotification(171));
    }

    @Test
    public void tappingTheCallNotificationOpensTheCurrentCall() {
        NotificationUtils.getInstance().addCustomNotificationCall(ConnectedActivity.class, "alice", "00:05");
        // The second call replaces the first under id 172, so tapping opens the latest call: its
        // RemoteUID extra is "bob", not "alice".
        NotificationUtils.getInstance().addCustomNotificationCall(ConnectedActivity.class, "bob", "00:01");
        // getSavedIntent returns the intent the PendingIntent would send, without sending it.
        Intent tapped = shadowOf(notifications.getNotification(172).contentIntent).getSavedIntent();
        assertEquals("bob", tapped.getStringExtra("RemoteUID"));
    }

    @Test
    public void missedCallInTheCallLogShowsTheMissedCallNotification() {
        // No notification method is called here: the call log's addCall alone posts the missed
        // call notification under 173.
        CallsTable.getInstance().addCall(new CallEntry("+972501111111", 1000, 1000, 3, "Bob"));
        Notification n = notifications.getNotification(173);
        assertNotNull(n);
        assertEquals(R.drawable.icon_missed_call, n.icon);
        // Auto-cancel removes the notification once it is tapped.
        assertTrue((n.flags & Notification.FLAG_AUTO_CANCEL) != 0);
    }

    @Test
    public void commercialMessageReachesTheReceiver() {
        // The message is stored and notified under id 178.
        CommercialMessageUtils.createCommercialMessage(CommercialMessageObject.CommercialMessageType.OTHER,
                "m1", "c.a.n.c", "Sale today", "Offer", "");
        Notification n = notifications.getNotification(178);
        assertNotNull(n);

        Intent tapped = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(CommercialMessageReceiver.class.getName(), tapped.getComponent().getClassName());
        // The receiver is run directly with the saved intent, since the PendingIntent is never
        // sent.
        new CommercialMessageReceiver().onReceive(app, tapped);

        // Handling the tap clears the stored commercial message and opens SplashActivity.
        assertNull(Prefs2.getClassJson(Prefs2.PEF.COMMERCIAL_MESSAGE));
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(SplashActivity.class.getName(), started.getComponent().getClassName());
    }
}
