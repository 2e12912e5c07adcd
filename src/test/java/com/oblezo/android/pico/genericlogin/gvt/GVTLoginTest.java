package com.oblezo.android.pico.genericlogin.gvt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.v4.view.ViewPager;
import android.webkit.WebView;
import android.widget.ListView;

import com.oblezo.android.pico.PicoUtils;
import com.oblezo.android.pico.R;
import com.oblezo.android.pico.login.LoginDriver;
import com.oblezo.android.pico.preferences.Prefs;
import com.oblezo.standin.cms.CmsStandInServer;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

import testsupport.CmsTestRunner;

/**
 * GVT (vendor "GVT", CMS version 8, through the app's string override) against the CMS stand-in:
 * the tutorial's last page leads to the login, check-user and the portal (its OAuth redirects, as
 * the portal sends them, reach the page's client); the CMS validates the access token, and one it
 * doesn't know gets the app's message. A token it knows leads to the chooser of the token's mobile
 * numbers; the chosen number is activated (CMS version 8 activate), the combined login follows and
 * the main screen opens.
 */
@RunWith(CmsTestRunner.class)
public class GVTLoginTest {

    private static CmsStandInServer cms;
    private final LoginDriver driver = new LoginDriver();

    @Before
    public void setUp() throws Exception {
        if (cms == null) {
            cms = new CmsStandInServer();
            cms.setSipServer("127.0.0.1", 5070);
            cms.setLanguageFile(RuntimeEnvironment.getApplication().getString(R.string.default_domain_name), "en", 1, "<strings/>");
            cms.addUser("gvt-user", "secret", "gvt.example", "3001").phoneNumber = "4133330002";
            cms.addAccessToken("tok-1", Arrays.asList("4133330001", "4133330002"));
            cms.start(0);
        }
        String url = "http://127.0.0.1:" + cms.getPort();
        // the app's static state keeps a customer an earlier test activated, who would skip the portal
        Prefs.setCustomerId(null);
        // GVT's CMS is version 8 (validateUser, activation by the chosen number)
        LoginDriver.overrideStrings("vendor", "GVT", "cms_version", "8", "cms", url, "token_service", url);
    }

    @AfterClass
    public static void stopServer() {
        cms.stop();
    }

    @Test
    public void tutorialCheckUserAndPortalHandTheAccessTokenToTheCmsWhichRefusesAnUnknownOne() throws Exception {
        driver.start(GVTTutorialActivity.class);
        ((ViewPager) driver.await(R.id.pager)).setCurrentItem(2);
        driver.click(R.id.gvt_tutorial_computer_next_btn);
        GVTLoginActivity login = driver.follow(GVTLoginActivity.class);
        portalGrants(login, "tok-2");

        LoginDriver.awaitMessage(login.getString(R.string.connection_error_message));
        assertEquals("tok-2", Prefs.getAccessToken());
    }

    @Test
    public void theNumberChosenForAKnownTokenIsActivatedAndTheMainScreenOpens() throws Exception {
        portalGrants(driver.start(GVTLoginActivity.class), "tok-1");
        ListView numbers = (ListView) driver.await(R.id.gvt_phone_number_selection_listview);
        shadowOf(numbers).populateItems();
        numbers.performItemClick(numbers.getChildAt(1), 1, 1);
        driver.click(R.id.gvt_phone_number_selection_continue_button);

        LoginDriver.awaitStarted(PicoUtils.getMainGuiClass());
        assertEquals("4133330002", Prefs.getCustomerId());
        assertEquals("gvt-user", cms.getDevice(Prefs.getSPUuid()).user.name);
    }

    @Test
    public void theTutorialOfAnActivatedCustomerGivesWayToTheLogin() throws Exception {
        Prefs.setCustomerId("4133330001");
        Prefs.setActivated("4133330001", true);
        GVTTutorialActivity tutorial = driver.start(GVTTutorialActivity.class);
        LoginDriver.awaitStarted(GVTLoginActivity.class);
        assertTrue("the tutorial stays", tutorial.isFinishing());
    }

    /** Check-user and the portal, whose OAuth redirects end with the access token; back on the login screen. */
    private void portalGrants(GVTLoginActivity login, String accessToken) throws Exception {
        driver.follow(GVTCheckUserActivity.class);
        driver.click(R.id.gvt_check_user_continue_btn);
        driver.follow(GVTPortalActivity.class);
        WebView portal = (WebView) driver.current.findViewById(R.id.gvt_portal_webview);
        android.webkit.WebViewClient client = shadowOf(portal).getWebViewClient();
        client.shouldOverrideUrlLoading(portal, GVTPortalActivity.REDIRECT_URL_AUTHORIZE_VALUE + "?code=c-1");
        client.shouldOverrideUrlLoading(portal, GVTPortalActivity.REDIRECT_URL_ACCESS_VALUE + "?access_token=" + accessToken);
        driver.current = login;
    }
}
