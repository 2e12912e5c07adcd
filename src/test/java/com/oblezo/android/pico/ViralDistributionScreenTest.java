/*
 * Runs the viral distribution screen against a CmsStandInServer on a free local port, with two
 * native contacts of which only one number belongs to a CMS user. The screen is first opened
 * unsigned to get the connection error. The test then runs the sign-in chain through CmsWrapper
 * and LoginManager by hand and retries through the dialog. After that the list marks the CMS user,
 * a checked contact stays selected while the search hides it, and that contact is sent to
 * SmsComposeActivity. The about and help screens then load their HTML from the same server, and
 * the finally block clears the combined login and stops the server so later tests start unsigned.
 */
package com.oblezo.android.pico;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static com.oblezo.android.pico.SettingsScreensTest.addNativeContact;
import static com.oblezo.android.pico.SettingsScreensTest.contactList;
import static com.oblezo.android.pico.SettingsScreensTest.open;
import static com.oblezo.android.pico.SettingsScreensTest.row;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.provider.ContactsContract;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;

import com.oblezo.android.pico.keypad.SyncContactManager;
import com.oblezo.android.pico.login.LoginDriver;
import com.oblezo.android.pico.login.LoginManager;
import com.oblezo.android.pico.preferences.Prefs;
import com.oblezo.standin.cms.CmsStandInServer;
import com.oblezo.ws.hostlynx.services.distribution.client.base.BActivateResultWrapperV2;
import com.oblezo.ws.manager.CmsWrapper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.Arrays;

import testsupport.CmsTestRunner;

/**
 * Viral distribution with the CMS stand-in: before sign-in the CMS query fails and the screen
 * offers a retry; signed in (CMS version 7, as LoginHandler signs in), the screen hands the native
 * numbers to the CMS, marks the ones of its users and sends the chosen ones (also those the search
 * hides) to SMS compose with the viral message; about and (brands without the UPC help site) help
 * show the CMS's content pages.
 * CmsTestRunner: the stand-in serves Hessian too.
 */
@RunWith(CmsTestRunner.class)
public class ViralDistributionScreenTest {

    @Test
    public void viralDistributionMarksTheCmsUsersAndComposesTheInviteAndAboutAndHelpShowTheCmsPages() throws Exception {
        Robolectric.setupContentProvider(ContactScreensTest.ContactsProvider.class, ContactsContract.AUTHORITY);
        // The helpers from SettingsScreensTest insert the native contacts, and the sync makes them
        // visible to the screen.
        addNativeContact("Alice", "Smith", "+972501111111", null);
        addNativeContact("Bob", "Brown", "+972502222222", null);
        SyncContactManager.getInstance().syncContacts();
        CmsStandInServer cms = new CmsStandInServer();
        // Only the first number is tied to a CMS user, which is why its row shows the app image
        // and the second row does not.
        cms.addUser("alice", "secret", "example.net", "1001").phoneNumber = "+972501111111";
        // Port 0 lets the server pick a free port, which is read back with getPort.
        cms.start(0);
        try {
            // the app's settings for the CMS, and its help from the CMS's content page (not the UPC help site)
            String url = "http://127.0.0.1:" + cms.getPort();
            // overrideStrings takes key and value pairs; the CMS and token_service keys both point
            // at the one local server.
            LoginDriver.overrideStrings("cms", url, "token_service", url, "upc_settings_use_help", "0");
            // not signed in yet: the CMS query fails and the screen offers a retry
            SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
            // open clicks the settings button and builds the activity it started; nothing is
            // signed in yet, so the screen's CMS query fails.
            Activity viral = open(settings, R.id.Button_viral_settings, ViralDistributionActivity.class);
            LoginDriver.awaitMessage(viral.getString(R.string.connection_error_message));

            // signed in with CMS version 7 (the app's cms_version) as LoginHandler chains it, then retry
            LoginManager.initCmsWrapper();
            assertNotNull(CmsWrapper.getToken());
            assertTrue(CmsWrapper.firstAuthenticate("alice", "secret", "example.net").isOperationResult());
            BActivateResultWrapperV2 activated = CmsWrapper.activateV2("alice", "secret", "example.net", "-1");
            Prefs.setSPUuid(activated.getUniqueUserIdentifier());
            CmsWrapper.setUniqueUserIdentifier(activated.getUniqueUserIdentifier());
            LoginManager.setClrw(CmsWrapper.combinedLogin());
            assertNotNull(LoginManager.getClrw());
            // Retry is clicked only after the combined login is stored, so the screen's second CMS
            // query can succeed.
            LoginDriver.clickDialogButton(viral.getString(R.string.upc_retry));

            ListView lv = contactList(viral);
            // Both synced contacts are listed.
            assertEquals(2, lv.getAdapter().getCount());
            // the CMS knows Alice's number as a user of the app, not Bob's
            assertEquals(View.VISIBLE, row(lv, "+972501111111").findViewById(R.id.viral_app_image).getVisibility());
            assertEquals(View.GONE, row(lv, "+972502222222").findViewById(R.id.viral_app_image).getVisibility());
            // The second contact is checked before the search; filtering on "ali" then hides its
            // row, but the send still includes it.
            row(lv, "+972502222222").findViewById(R.id.viral_checkbox).performClick();
            ((EditText) viral.findViewById(R.id.viral_contact_list_search_et)).setText("ali");
            // "ali" matches only the first contact, leaving one row.
            assertEquals(1, lv.getAdapter().getCount());
            viral.findViewById(R.id.viral_send_button).performClick();
            Intent compose = shadowOf(viral).getNextStartedActivity();
            assertEquals(SmsComposeActivity.class.getName(), compose.getComponent().getClassName());
            // The number list holds only the checked, hidden number; the visible CMS user was
            // never checked.
            assertEquals(new ArrayList<String>(Arrays.asList("+972502222222")), compose.getStringArrayListExtra(SmsComposeActivity.NUMBER_LIST));
            assertEquals(viral.getString(R.string.viral_message), compose.getStringExtra(SmsComposeActivity.MESSAGE_TEXT));

            // about: the content page that came with the CMS login
            Activity about = open(settings, R.id.Button_about_settings, AboutContentActivity.class);
            // The HTML comes from the WebView shadow's last loadDataWithBaseURL call, which holds
            // the content page the activity loaded from the CMS.
            String page = shadowOf((WebView) about.findViewById(R.id.unique_help_tv)).getLastLoadDataWithBaseURL().data;
            assertTrue(page, page.contains("ABOUT page of example.net"));
            Activity help = open(settings, R.id.Button_help_settings, HelpContentActivity.class);
            page = shadowOf((WebView) help.findViewById(R.id.unique_help_tv)).getLastLoadDataWithBaseURL().data;
            assertTrue(page, page.contains("HELP page of example.net"));
        } finally {
            // Runs even when an assertion fails, so the signed-in state and the server never
            // outlive the test.
            LoginManager.setClrw(null);
            cms.stop();
        }
    }
}
