/*
 * Drives the country selection and login screens with LoginDriver against one CmsStandInServer
 * shared by the class, which holds one domain and a user in it. setUp only renews the string
 * overrides. Tests share the app's stored preferences, so each sets the domain or remember-me
 * state it needs. One test goes from country selection through the terms to the main screen. One
 * checks the local and server error messages. One logs in after storing the registration id as the
 * saved push token.
 */
package com.oblezo.android.pico.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.CompoundButton;
import android.widget.ListView;

import com.oblezo.android.pico.PicoUtils;
import com.oblezo.android.pico.R;
import com.oblezo.android.pico.gcm.GCMWrapper;
import com.oblezo.android.pico.preferences.Prefs;
import com.oblezo.android.pico.preferences.Prefs2;
import com.oblezo.standin.cms.CmsStandInServer;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

import testsupport.CmsTestRunner;

/**
 * UPC (vendor "UPC" through the app's string override) against the CMS stand-in on 127.0.0.1:
 * country selection picks the domain, the login with remember-me and the terms dialog reach the
 * main screen; empty fields and a wrong password get the app's messages.
 */
@RunWith(CmsTestRunner.class)
public class UPCLoginActivityTest {

    /** One server for the class: the app's CMS client keeps its base URL in static state, as in one process. */
    private static CmsStandInServer cms;
    private final LoginDriver driver = new LoginDriver();

    @Before
    public void setUp() throws Exception {
        if (cms == null) {
            cms = new CmsStandInServer();
            cms.setSipServer("127.0.0.1", 5070);
            // This is the only domain, so the country list has exactly one entry.
            cms.addDomain("upc.example", "CH", "Switzerland");
            cms.addUser("alice", "secret", "upc.example", "1001");
            cms.setLanguageFile("upc.example", "en", 1, "<strings/>");
            cms.start(0);
        }
        String url = "http://127.0.0.1:" + cms.getPort();
        LoginDriver.overrideStrings("vendor", "UPC", "upc_login_mode", "1", "cms", url, "token_service", url);
    }

    @AfterClass
    public static void stopServer() {
        cms.stop();
    }

    @Test
    public void countrySelectionThenLoginReachesTheMainScreen() throws Exception {
        driver.start(UPCCountrySelection.class);
        driver.click(R.id.upc_country_select_next_button);
        final ListView countries = (ListView) driver.await(R.id.upc_select_your_country_lv);
        LoginDriver.waitUntil(new LoginDriver.Condition() {
            public boolean met() {
                // The adapter is filled only after the server's domain list arrives; waiting for
                // one entry ensures row 0 is that domain.
                return countries.getAdapter() != null && countries.getAdapter().getCount() == 1;
            }
        });
        // getView builds a row for position 0, since the ListView has no laid-out children.
        countries.performItemClick(countries.getAdapter().getView(0, null, countries), 0, 0);
        driver.click(R.id.upc_country_selected_confirm_button);

        driver.follow(UPCLoginActivity.class);
        // Confirming the country must have stored its domain before the login screen opened.
        assertEquals("upc.example", Prefs.getDomain());
        CompoundButton remember = (CompoundButton) driver.await(R.id.myswitch);
        // setChecked only notifies listeners when the state changes, so toggling off then on makes
        // the change to true reach the screen whatever the starting state.
        remember.setChecked(false);
        remember.setChecked(true);
        driver.type(R.id.upc_usernameET, "alice");
        driver.type(R.id.upc_passwordET, "secret");
        driver.click(R.id.upc_loginBtn);
        // the terms and conditions on a first login
        driver.acceptTerms();
        LoginDriver.awaitStarted(PicoUtils.getMainGuiClass());
        assertTrue(Prefs.getRememberMe());
        // The customer id stored by the login must be marked activated.
        assertTrue(Prefs.isActivated(Prefs.getCustomerId()));
    }

    @Test
    public void emptyFieldsAndAWrongPasswordShowTheAppsMessages() throws Exception {
        Prefs.setDomain("upc.example");
        driver.start(UPCLoginActivity.class);
        driver.type(R.id.upc_usernameET, "alice");
        driver.click(R.id.upc_loginBtn);
        // The missing password is caught before any request, so the message is read at once. The
        // wrong password needs the server, so awaitMessage polls for it.
        assertEquals(driver.current.getString(R.string.missing_settings_message), LoginDriver.latestMessage());

        driver.type(R.id.upc_passwordET, "wrong");
        driver.click(R.id.upc_loginBtn);
        LoginDriver.awaitMessage(driver.current.getString(R.string.wrong_credentials_message));
    }

    @Test
    public void aLoginWhosePushTokenIsTheStoredOneReachesTheMainScreen() throws Exception {
        // Added to the shared server as a user that no other test logs in.
        cms.addUser("bob", "secret", "upc.example", "1002");
        Prefs.setDomain("upc.example");
        // a user an earlier test remembered would log in by himself
        Prefs.setRememberMe(false);
        LoginDriver.registerPush();
        // Stores the current registration id as the saved push token, which is the case this test
        // covers.
        Prefs2.setString(Prefs2.PF.PALTEL_PUSH_TOKEN, GCMWrapper.getInstance().getRegistrationId());
        driver.start(UPCLoginActivity.class);
        driver.type(R.id.upc_usernameET, "bob");
        driver.type(R.id.upc_passwordET, "secret");
        driver.click(R.id.upc_loginBtn);
        driver.acceptTerms();
        LoginDriver.awaitStarted(PicoUtils.getMainGuiClass());
    }
}
