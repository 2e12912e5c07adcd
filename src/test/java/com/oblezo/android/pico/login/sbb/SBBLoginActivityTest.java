/*
 * Walks the whole flow in one test, because the app keeps login state in static fields. Each test
 * gets a new CmmsStandInServer with one domain, one subscriber and a language file. Its URL goes
 * into the cmms_urls list of the string override, and push registration finishes before the
 * activity starts. chooseTheDomain waits for the domain list to load and confirms its single
 * entry. The test first leaves out the pass key and dismisses the message. It then fills the pass
 * key, types the code the server recorded as sent, accepts the terms and waits for the main
 * screen.
 */
package com.oblezo.android.pico.login.sbb;

import android.widget.ListView;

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

/**
 * SBB (vendor "SBB" through the app's string override) against the CMMS stand-in: the domain
 * chosen from the CMMS's list, the user name, number and pass key, the code the CMMS sent by SMS,
 * the terms and the login reach the main screen; an empty pass key gets the app's message first.
 */
@RunWith(RobolectricTestRunner.class)
public class SBBLoginActivityTest {

    private CmmsStandInServer cmms;
    private final LoginDriver driver = new LoginDriver();

    @Before
    public void setUp() throws Exception {
        cmms = new CmmsStandInServer("sbb.example");
        cmms.setSipServer("127.0.0.1", 5070);
        cmms.setDomainCountry("sbb.example", "ch", "Switzerland");
        cmms.addSubscriber("+41791234567");
        cmms.setLanguageFile("sbb.example", "en", 1, "<strings/>");
        cmms.start(0);
        LoginDriver.overrideStrings("vendor", "SBB", "cmms_enable", "1");
        // cmms_urls is a list, not a single string, so it goes into the override's list map and is
        // saved separately.
        ResourceManager.getInstance().getCurrentSto().getStringArrayList().put("cmms_urls",
                Arrays.asList("http://127.0.0.1:" + cmms.getPort()));
        ResourceManager.getInstance().saveSto();
        LoginDriver.registerPush();
    }

    @After
    public void tearDown() {
        cmms.stop();
    }

    private void chooseTheDomain() throws Exception {
        final ListView domains = (ListView) driver.await(R.id.sbb_domain_list_view);
        LoginDriver.waitUntil(new LoginDriver.Condition() {
            public boolean met() {
                // Waits for exactly one entry, the domain added in setUp, before clicking the
                // first row.
                return domains.getAdapter() != null && domains.getAdapter().getCount() == 1;
            }
        });
        domains.performItemClick(domains.getAdapter().getView(0, null, domains), 0, 0);
        driver.click(R.id.sbb_domain_selected_confirm_button);
    }

    /* One flow (the app keeps its login state in static fields, as in one process): an empty pass key first. */
    @Test
    public void anEmptyPassKeyIsRefusedThenDomainValidationSmsCodeAndTermsReachTheMainScreen() throws Exception {
        SBBLoginActivity activity = driver.start(SBBLoginActivity.class);
        chooseTheDomain();
        driver.type(R.id.sbb_sbb_login_username_value_et, "sbbuser");
        driver.type(R.id.sbb_login_phone_number_value_et, "41791234567");
        driver.click(R.id.sbb_login_confirm_button);
        LoginDriver.awaitMessage(activity.getString(R.string.empty_fields_body));
        // Dismisses the error dialog so it no longer covers the form for the steps that follow.
        org.robolectric.shadows.ShadowDialog.getLatestDialog().dismiss();

        driver.type(R.id.sbb_login_pass_value_et, "1234");
        driver.click(R.id.sbb_login_confirm_button);
        driver.await(R.id.sbb_signup_input_et); // the code is sent while the validation runs
        // sentCodes is keyed by the number with a leading plus, while the form took the number
        // without one.
        driver.type(R.id.sbb_signup_input_et, cmms.sentCodes.get("+41791234567"));
        driver.click(R.id.sbb_signup_confirm_button);
        driver.loadPage(R.id.sbb_tc_webView);
        driver.click(R.id.sbb_tc_confirm_button);
        LoginDriver.awaitStarted(PicoUtils.getMainGuiClass());
    }
}
