package com.oblezo.android.pico.pelephone;

import static org.junit.Assert.assertEquals;

import com.oblezo.android.pico.PicoUtils;
import com.oblezo.android.pico.R;
import com.oblezo.android.pico.login.LoginDriver;
import com.oblezo.android.pico.resource.ResourceManager;
import com.oblezo.standin.cmms.CmmsStandInServer;

import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Pelephone (vendor "PELEPHONE" through the app's string override) against the CMMS stand-in:
 * welcome, the number, the code the CMMS sent by SMS, the terms popup signed, login to the main
 * screen; an empty number gets the app's message.
 */
@RunWith(RobolectricTestRunner.class)
public class PelephoneLoginActivityTest {

    private CmmsStandInServer cmms;
    private final LoginDriver driver = new LoginDriver();

    @Before
    public void setUp() throws Exception {
        cmms = new CmmsStandInServer("pelephone.example");
        cmms.setSipServer("127.0.0.1", 5070);
        cmms.addSubscriber("0502345678");
        cmms.setLanguageFile(RuntimeEnvironment.getApplication().getString(R.string.default_domain_name), "en", 1, "<strings/>");
        cmms.start(0);
        // The vendor, CMMS switch and country strings are overridden before any activity starts.
        LoginDriver.overrideStrings("vendor", "PELEPHONE", "cmms_enable", "1", "cmms_country", "IL");
        ResourceManager.getInstance().getCurrentSto().getStringArrayList().put("cmms_urls",
                Arrays.asList("http://127.0.0.1:" + cmms.getPort()));
        ResourceManager.getInstance().saveSto();
        LoginDriver.registerPush();
    }

    @After
    public void tearDown() {
        cmms.stop();
    }

    /* One flow (the app keeps its login state in static fields, as in one process): an empty number first. */
    @Test
    public void anEmptyNumberIsRefusedThenNumberSmsCodeAndTermsReachTheMainScreen() throws Exception {
        PelephoneLoginActivity activity = driver.start(PelephoneLoginActivity.class);
        driver.click(R.id.continue_btn);
        driver.click(R.id.validate_btn);
        // The empty number is refused with the app's empty-fields message; the dialog is then
        // dismissed so the same activity can go on.
        LoginDriver.awaitMessage(activity.getString(R.string.empty_fields_body));
        org.robolectric.shadows.ShadowDialog.getLatestDialog().dismiss();

        driver.type(R.id.paltel_number_et, "0502345678");
        driver.click(R.id.validate_btn);
        LoginDriver.clickDialogButton(activity.getString(R.string.ok_button));
        driver.type(R.id.signup_et, cmms.sentCodes.get("0502345678"));
        driver.click(R.id.signup_btn);
        // Here the terms come after signup, and login only completes once they are accepted.
        driver.click(R.id.pelephone_tc_btn);
        LoginDriver.awaitStarted(PicoUtils.getMainGuiClass());
        assertEquals(true, cmms.getSubscriber("0502345678").popupSigned);
    }
}
