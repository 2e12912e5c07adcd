package com.oblezo.android.pico.genericlogin.bezeq;

import static org.junit.Assert.assertEquals;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import com.oblezo.android.pico.R;
import com.oblezo.android.pico.login.LoginDriver;
import com.oblezo.android.pico.preferences.Prefs;
import com.oblezo.standin.cms.CmsStandInServer;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

import testsupport.CmsTestRunner;

/**
 * Bezeq (vendor "bezeq" through the app's string override) against the CMS stand-in: after the
 * token, language and push-token steps, the user id typed on the existing-user screen, or found in
 * an SMS of the inbox, becomes the login's id; an empty id gets the app's message.
 */
@RunWith(CmsTestRunner.class)
public class BezeqLoginActivityTest {

    /** One server for the class: the app's CMS client keeps its base URL in static state, as in one process. */
    private static CmsStandInServer cms;
    private final LoginDriver driver = new LoginDriver();

    /** The phone's SMS inbox (content://sms/inbox) holding the message of the operator. */
    public static class SmsInbox extends ContentProvider {
        static String body;

        public boolean onCreate() {
            return true;
        }

        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(new String[] {"_id", "address", "date", "body"});
            if (body != null)
                cursor.addRow(new Object[] {1, "Bezeq", String.valueOf(System.currentTimeMillis()), body});
            return cursor;
        }

        public String getType(Uri uri) {
            return null;
        }

        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    @Before
    public void setUp() throws Exception {
        if (cms == null) {
            cms = new CmsStandInServer();
            cms.setSipServer("127.0.0.1", 5070);
            CmsStandInServer.User user = cms.addUser("0501234567", "secret", "bezeq.example", "2001");
            user.phoneNumber = "0501234567";
            cms.addDevice("4829130", user);
            cms.addDevice("5551212", user);
            cms.setLanguageFile(org.robolectric.RuntimeEnvironment.getApplication().getString(R.string.default_domain_name), "en", 1,
                    "<strings/>");
            cms.start(0);
        }
        String url = "http://127.0.0.1:" + cms.getPort();
        LoginDriver.overrideStrings("vendor", "bezeq", "cms", url, "token_service", url);
        SmsInbox.body = null;
        Robolectric.setupContentProvider(SmsInbox.class, "sms");
    }

    @AfterClass
    public static void stopServer() {
        cms.stop();
    }

    /*
     * The combined login that follows (and so the terms and the main screen) waits for the CMS
     * client: CmsManagerV7 signs its client token with the credential hash of a user name and
     * password, which a login by user id alone never has (NullPointerException in getAuthValue).
     */
    @Test
    public void theUserIdTypedOnTheExistingUserScreenOrFoundInAnSmsIsTheLoginsId() throws Exception {
        driver.start(BezeqLoginActivity.class);
        driver.click(R.id.bezeq_login_existing_user_Button);
        driver.type(R.id.bezeq_uuid_ET, "5551212");
        driver.click(R.id.bezeq_loginBtn);
        awaitLoginId("5551212");

        SmsInbox.body = "Your Galvelor code: 4829130";
        driver.start(BezeqLoginActivity.class);
        awaitLoginId("4829130");
    }

    private static void awaitLoginId(final String id) throws Exception {
        LoginDriver.waitUntil(new LoginDriver.Condition() {
            public boolean met() {
                return id.equals(Prefs.getSPUuid());
            }
        });
    }

    @Test
    public void anEmptyUserIdShowsTheAppsMessage() throws Exception {
        driver.start(BezeqLoginActivity.class);
        driver.click(R.id.bezeq_login_existing_user_Button);
        driver.click(R.id.bezeq_loginBtn);
        assertEquals(driver.current.getString(R.string.missing_settings_message), LoginDriver.latestMessage());
    }
}
