/*
 * Sends real broadcasts through the application so the receivers declared in the manifest run as
 * they would on a device. Each test then drains the main looper and looks at which activity or
 * service the shadow application recorded as started. The boot tests toggle the auto-start
 * preference. The connectivity test marks the login state active and delivers a connected Wi-Fi
 * NetworkInfo in the intent's extra.
 */
package com.oblezo.android.pico.receivers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import com.oblezo.android.pico.SplashActivity;
import com.oblezo.android.pico.intentservice.ConnectivityService;
import com.oblezo.android.pico.login.LoginManager;
import com.oblezo.android.pico.preferences.Prefs;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

/**
 * BOOT_COMPLETED and CONNECTIVITY_CHANGE sent as Android sends them, to the manifest receivers.
 */
@RunWith(RobolectricTestRunner.class)
public class BootAndConnectivityReceiversTest {

    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Every test runs with an SP UUID already stored in the preferences.
        Prefs.setSPUuid("uuid-1");
    }

    private void boot() {
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        // Broadcasts are delivered through the main looper; idling it runs the receiver before the
        // assertions look for started components.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void bootStartsTheAppWhenAutoStartIsOn() {
        Prefs.setAutoStartupMode(true);
        boot();
        // getNextStartedActivity takes the oldest recorded start, so this is the first activity
        // launched after the boot.
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(SplashActivity.class.getName(), started.getComponent().getClassName());
    }

    @Test
    public void bootLeavesTheAppClosedWhenAutoStartIsOff() {
        Prefs.setAutoStartupMode(false);
        boot();
        // null means the boot started no activity at all.
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void aNetworkComingBackStartsTheConnectivityService() {
        // The login state is set to ACTIVE before the network change is delivered.
        LoginManager.setAppState(LoginManager.AppLoginState.ACTIVE);
        NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        // The NetworkInfo goes in EXTRA_NETWORK_INFO, the extra CONNECTIVITY_ACTION carries it in.
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION).putExtra(ConnectivityManager.EXTRA_NETWORK_INFO, wifi));
        shadowOf(Looper.getMainLooper()).idle();

        Intent service = shadowOf(app).getNextStartedService();
        assertEquals(ConnectivityService.class.getName(), service.getComponent().getClassName());
    }
}
