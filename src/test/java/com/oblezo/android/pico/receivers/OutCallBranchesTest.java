/*
 * Covers two more OutCallReceiver branches. With Wi-Fi as the active network, an ordered
 * NEW_OUTGOING_CALL broadcast reaches the final receiver with its number unchanged, and no
 * activity is started. With the app open and the phone marked registered, the interception
 * activity is enabled in the package manager. A tel: call through the video interception activity
 * then opens the GSM-or-VoIP popup, and choosing VoIP starts DialerService; its work is run by
 * hand and launches the dial pad with the number and a start flag. tearDown clears the registered
 * flag, which is static phone state shared with later tests.
 */
package com.oblezo.android.pico.receivers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Looper;

import com.oblezo.android.engine.MVPhoneCommands;
import com.oblezo.android.pico.CallInterceptionActivity;
import com.oblezo.android.pico.CallVideoInterceptionActivity;
import com.oblezo.android.pico.DialPadActivity;
import com.oblezo.android.pico.PopUpActivity;
import com.oblezo.android.pico.intentservice.DialerService;
import com.oblezo.android.pico.preferences.Prefs;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

/**
 * OutCallReceiver's other branches: a network that is not the one for interception lets the
 * native call go; once registered, the interception activities are on and a tel: call they take
 * asks the user to choose VoIP or GSM (ask_user_to_choose_voip_or_gsm); VoIP goes through
 * DialerService to the dial pad.
 */
@RunWith(RobolectricTestRunner.class)
public class OutCallBranchesTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @After
    public void tearDown() {
        MVPhoneCommands.setRegisteredState(false);
    }

    @Test
    public void onWifiTheNativeCallGoesUntouched() {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The active network is a connected Wi-Fi network for this dial.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        // The GSM flag is off, so a number that passes through cannot be explained by the redial
        // branch.
        Prefs.setSPNextCallToGsm(false);
        final String[] result = { "not delivered" };
        Intent intent = new Intent(Intent.ACTION_NEW_OUTGOING_CALL).putExtra(Intent.EXTRA_PHONE_NUMBER, "0501234567");
        // The final receiver of an ordered broadcast runs last and sees the result data as the
        // receivers before it left it; null would mean the call was cancelled.
        app.sendOrderedBroadcast(intent, null, new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent i) {
                result[0] = getResultData();
            }
        }, null, Activity.RESULT_OK, "0501234567", null);
        shadowOf(Looper.getMainLooper()).idle();

        // The number comes back unchanged and no activity starts, so the native call proceeds with
        // no redial and no popup.
        assertEquals("0501234567", result[0]);
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void whenRegisteredTheInterceptedCallAsksTheUserAndVoipGoesToTheDialPad() {
        Prefs.setAppOpen(true);
        MVPhoneCommands.setRegisteredState(true);
        PackageManager pm = app.getPackageManager();
        // With the registered flag set, the package manager reports the interception activity as
        // enabled, checked before the call is placed.
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
                pm.getComponentEnabledSetting(new ComponentName(app, CallInterceptionActivity.class)));

        // Only create runs, and the popup it starts is recorded on the shadow application once the
        // looper is idled.
        Robolectric.buildActivity(CallVideoInterceptionActivity.class,
                new Intent(Intent.ACTION_CALL, Uri.parse("tel:0501234567"))).create();
        shadowOf(Looper.getMainLooper()).idle();

        Intent popup = shadowOf(app).getNextStartedActivity();
        assertEquals(PopUpActivity.class.getName(), popup.getComponent().getClassName());
        assertEquals(PopUpActivity.PopupType.DIALOG_ASK_GSM_OR_VOIP, popup.getSerializableExtra("popup_option"));
        assertEquals("0501234567", popup.getStringExtra("phone_number"));

        // the user picks VoIP (item 1): DialerService opens the dial pad placing the call
        Robolectric.buildActivity(PopUpActivity.class, popup).setup();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        Intent service = shadowOf(app).getNextStartedService();
        assertEquals(DialerService.class.getName(), service.getComponent().getClassName());
        // Robolectric records the service start but does not run it, so the work method is called
        // directly with the started intent.
        Robolectric.buildService(DialerService.class, service).create().get().doWakefulWork(service);
        Intent dialPad = shadowOf(app).getNextStartedActivity();
        assertEquals(DialPadActivity.class.getName(), dialPad.getComponent().getClassName());
        assertEquals("0501234567", dialPad.getStringExtra("RemoteUID"));
        // StartCall arrives as a Boolean extra alongside RemoteUID, so the dial pad opens with the
        // call to place.
        assertEquals(Boolean.TRUE, dialPad.getSerializableExtra("StartCall"));
    }
}
