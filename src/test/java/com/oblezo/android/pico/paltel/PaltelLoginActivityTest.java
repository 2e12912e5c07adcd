/*
 * Drives the Paltel sign-up screens under Robolectric against a local CMMS server that knows the
 * typed subscriber numbers and records each code it sends, keyed by number. setUp points the app
 * at that server through the string overrides and the "cmms_urls" list in ResourceManager's
 * current settings, registers push and resets the accepted-terms flag. tearDown stops the server
 * and drops the SMS receiver. The first test walks the whole flow to the main screen, the second
 * checks which number gets a code, and the third parses a login response on its own.
 */
package com.oblezo.android.pico.paltel;

import static org.junit.Assert.assertEquals;

import com.ixlator.android.cmmsclient.api.CmmsApiLoginResponse;
import com.oblezo.android.pico.PicoUtils;
import com.oblezo.android.pico.R;
import com.oblezo.android.pico.login.LoginDriver;
import com.oblezo.android.pico.preferences.Prefs2;
import com.oblezo.android.pico.resource.ResourceManager;
import com.oblezo.android.pico.sms.SmsReader;
import com.oblezo.standin.cmms.CmmsStandInServer;

import java.util.Arrays;
import java.util.Collections;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Paltel (vendor "PALTEL" through the app's string override) against the CMMS stand-in: welcome,
 * terms, address book permission, the validation form, the code the CMMS sent by SMS, signup and
 * login reach the main screen.
 */
@RunWith(RobolectricTestRunner.class)
public class PaltelLoginActivityTest {

    /**
     * A fresh server is built for each test, so sentCodes starts empty for each test's count.
     */
    private CmmsStandInServer cmms;
    private final LoginDriver driver = new LoginDriver();

    @Before
    public void setUp() throws Exception {
        cmms = new CmmsStandInServer("paltel.example");
        cmms.setSipServer("127.0.0.1", 5070);
        cmms.addSubscriber("97000000000");
        cmms.setLanguageFile(RuntimeEnvironment.getApplication().getString(R.string.default_domain_name), "en", 1, "<strings/>");
        cmms.start(0);
        LoginDriver.overrideStrings("vendor", "PALTEL", "cmms_enable", "1", "xmpp_enable", "1");
        // The app takes its CMMS addresses from this list, which is saved by saveSto before any
        // screen starts.
        ResourceManager.getInstance().getCurrentSto().getStringArrayList().put("cmms_urls",
                Arrays.asList("http://127.0.0.1:" + cmms.getPort()));
        ResourceManager.getInstance().saveSto();
        LoginDriver.registerPush();
        // the preferences keep the terms an earlier test of the class accepted
        Prefs2.setBoolean(Prefs2.PF.UPC_T_AND_C, false);
    }

    @After
    public void tearDown() {
        cmms.stop();
        // a test that ends waiting for the code leaves the SMS receiver of its screen registered
        SmsReader.removeSmsBroadcastReceiver(RuntimeEnvironment.getApplication());
    }

    @Test
    public void validationSmsCodeSignupAndLoginReachTheMainScreen() throws Exception {
        PaltelLoginActivity activity = driver.start(PaltelLoginActivity.class);
        driver.click(R.id.continue_btn);
        driver.acceptTerms();
        // Grants the address book permission that is asked for after the terms.
        LoginDriver.clickDialogButton(activity.getString(R.string.allow));
        driver.type(R.id.paltel_number_et, "97000000000");
        driver.type(R.id.mobile_number_et, "0500000000");
        driver.type(R.id.paltel_email_et, "demo.user@mail.example");
        driver.type(R.id.mobile_pass_key_et, "1234");
        driver.click(R.id.validate_btn);
        // Dismisses the dialog shown after validation, before the code screen.
        LoginDriver.clickDialogButton(activity.getString(R.string.ok_button));
        // Types the code the server sent by SMS to that subscriber, as the user would.
        driver.type(R.id.signup_et, cmms.sentCodes.get("97000000000"));
        driver.click(R.id.signup_btn);
        LoginDriver.awaitStarted(PicoUtils.getMainGuiClass());
        assertEquals(1, cmms.sentCodes.size());
    }

    @Test
    public void theNumberTheUserEntersIsTheOneValidated() throws Exception {
        cmms.addSubscriber("97022222222");
        // With the terms already accepted, this run goes from the welcome screen to the form
        // without acceptTerms or the permission dialog.
        Prefs2.setBoolean(Prefs2.PF.UPC_T_AND_C, true);
        PaltelLoginActivity activity = driver.start(PaltelLoginActivity.class);
        driver.click(R.id.continue_btn);
        driver.type(R.id.paltel_number_et, "97022222222");
        driver.type(R.id.mobile_number_et, "0502222222");
        driver.type(R.id.paltel_email_et, "user@mail.example");
        driver.type(R.id.mobile_pass_key_et, "1234");
        driver.click(R.id.validate_btn);
        LoginDriver.clickDialogButton(activity.getString(R.string.ok_button));
        // Both numbers are subscribers, but only the typed one, 97022222222, got a code.
        assertEquals(Collections.singleton("97022222222"), cmms.sentCodes.keySet());
    }

    @Test
    public void theCallerIdHeaderFeatureOfTheLoginResponseReachesTheSettings() {
        CmmsApiLoginResponse response = new CmmsApiLoginResponse(Collections.emptyList(), Collections.emptyList(),
                Collections.emptyList(), null, Collections.singletonMap("com.ixlator.feature.clip", "true"),
                Collections.emptyList(), Collections.emptyList());
        // The response's "com.ixlator.feature.clip" feature, with value "true", comes out as the
        // "clip.header.enabled" attribute of the parsed settings.
        assertEquals("true", CMMSClrwParser.parse(response).getAttribute("clip.header.enabled"));
    }
}
