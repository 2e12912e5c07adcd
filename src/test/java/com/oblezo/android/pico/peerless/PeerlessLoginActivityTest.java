package com.oblezo.android.pico.peerless;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;
import android.widget.TextView;

import com.oblezo.android.engine.MVPhoneCommands;
import com.oblezo.android.media.service.AudioEngineService;
import com.oblezo.android.pico.PicoUtils;
import com.oblezo.android.pico.R;
import com.oblezo.android.pico.login.LoginDriver;
import com.oblezo.android.pico.resource.ResourceManager;
import com.oblezo.android.pico.start.AppStart;
import com.oblezo.standin.cmms.CmmsStandInServer;

import java.util.Arrays;

import testsupport.Kamailio;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Peerless (vendor "PEERLESS" through the app's string override) against the CMMS stand-in: the
 * welcome screen's continue fetches the credentials of the device's IMEI and logs in to the main
 * screen, which registers the SIP account the CMMS login hands out at kamailio; a device the CMMS
 * doesn't know gets the app's message.
 */
@RunWith(RobolectricTestRunner.class)
public class PeerlessLoginActivityTest {

    private CmmsStandInServer cmms;
    private final LoginDriver driver = new LoginDriver();

    @Before
    public void setUp() throws Exception {
        cmms = new CmmsStandInServer("peerless.example");
        // This address is only a default; the login test replaces it with the running kamailio's
        // before continue, and the unknown-device test never gets to SIP.
        cmms.setSipServer("127.0.0.1", 5070);
        // a device the operator provisioned: its IMEI and account
        CmmsStandInServer.Subscriber device = cmms.addSubscriber("+15550001");
        device.imei = "356938035643809";
        device.userName = Kamailio.ALICE;
        device.password = Kamailio.ALICE_PASSWORD;
        cmms.setLanguageFile(RuntimeEnvironment.getApplication().getString(R.string.default_domain_name), "en", 1, "<strings/>");
        cmms.start(0);
        LoginDriver.overrideStrings("vendor", "PEERLESS");
        // the CMMS addresses, through the same override (a string array of the sto)
        ResourceManager.getInstance().getCurrentSto().getStringArrayList().put("cmms_urls",
                Arrays.asList("http://127.0.0.1:" + cmms.getPort()));
        ResourceManager.getInstance().saveSto();
    }

    @After
    public void tearDown() {
        cmms.stop();
    }

    /**
     * Sets the id the shadowed TelephonyManager returns as the device id; each test calls it
     * before starting the screen, so the login sends that IMEI.
     */
    private void deviceImei(String imei) {
        TelephonyManager telephony = (TelephonyManager) RuntimeEnvironment.getApplication().getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(telephony).setDeviceId(imei);
    }

    @Test
    public void continueLogsInWithTheDevicesCredentials() throws Exception {
        Kamailio kamailio = new Kamailio();
        kamailio.start();
        try {
            cmms.setSipServer(Kamailio.HOST, kamailio.port());
            // the audio engine runs in a process of its own: its binder, as Android hands it on bind
            Intent audio = new Intent(RuntimeEnvironment.getApplication(), AudioEngineService.class);
            // Without this, Robolectric has no service to bind. The binder of a created
            // AudioEngineService is registered for this intent, so the app's bind gets it.
            shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(audio,
                    audio.getComponent(), Robolectric.buildService(AudioEngineService.class, audio).create().get().onBind(audio));
            AppStart.wifiOnLoopback(RuntimeEnvironment.getApplication());
            deviceImei("356938035643809");
            driver.start(PeerlessLoginActivity.class);
            driver.click(R.id.continue_btn);
            // awaitStarted returns the intent that launches the main screen, which is then built
            // as a real activity; the main screen is what registers the account.
            driver.start(PicoUtils.getMainGuiClass().asSubclass(Activity.class), LoginDriver.awaitStarted(PicoUtils.getMainGuiClass()));
            // Polls until the engine reports registration with kamailio, proving the credentials
            // the CMMS handed out were used.
            LoginDriver.waitUntil(MVPhoneCommands::isRegistered);
        } finally {
            // Stopped in finally so a failed wait still releases kamailio before later tests.
            kamailio.stop();
        }
    }

    @Test
    public void anUnknownDeviceShowsTheAppsMessage() throws Exception {
        deviceImei("000000000000000");
        driver.start(PeerlessLoginActivity.class);
        driver.click(R.id.continue_btn);
        // Waits until the continue button is no longer shown, the sign that the screen has handled
        // the CMMS reply.
        LoginDriver.waitUntil(new LoginDriver.Condition() {
            public boolean met() {
                return !driver.current.findViewById(R.id.continue_btn).isShown();
            }
        });
        // The expected text is read from the app's own string resource through the current
        // activity.
        assertEquals(driver.current.getString(R.string.paltel_error_target_user_was_not_located),
                ((TextView) driver.current.findViewById(R.id.peerless_text_tv)).getText().toString());
    }
}
