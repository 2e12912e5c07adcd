package com.oblezo.android.pico.genericlogin.gvt;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.support.v4.view.ViewPager;
import android.webkit.WebView;

import com.oblezo.android.pico.R;
import com.oblezo.android.pico.login.LoginDriver;
import com.oblezo.android.pico.preferences.Prefs;
import com.oblezo.standin.cms.CmsStandInServer;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import testsupport.CmsTestRunner;

/**
 * GVT (vendor "GVT", CMS version 8, through the app's string override) against the CMS stand-in:
 * the tutorial's last page leads to the login, check-user and the portal (its OAuth redirects, as
 * the portal sends them, reach the page's client); the CMS validates the access token, and one it
 * doesn't know gets the app's message.
 *
 * The number chooser that follows a valid token waits for the resources: the layout
 * gvt_phone_number_selection declares gvt_phone_number_selection_listview as a LinearLayout,
 * which GVTPhoneNumberSelectionAdapter casts to ListView (ClassCastException).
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
            cms.start(0);
        }
        String url = "http://127.0.0.1:" + cms.getPort();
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

        driver.follow(GVTCheckUserActivity.class);
        driver.click(R.id.gvt_check_user_continue_btn);
        driver.follow(GVTPortalActivity.class);
        WebView portal = (WebView) driver.current.findViewById(R.id.gvt_portal_webview);
        android.webkit.WebViewClient client = shadowOf(portal).getWebViewClient();
        client.shouldOverrideUrlLoading(portal, GVTPortalActivity.REDIRECT_URL_AUTHORIZE_VALUE + "?code=c-1");
        client.shouldOverrideUrlLoading(portal, GVTPortalActivity.REDIRECT_URL_ACCESS_VALUE + "?access_token=tok-2");

        driver.current = login;
        LoginDriver.awaitMessage(login.getString(R.string.connection_error_message));
        assertEquals("tok-2", Prefs.getAccessToken());
    }
}
