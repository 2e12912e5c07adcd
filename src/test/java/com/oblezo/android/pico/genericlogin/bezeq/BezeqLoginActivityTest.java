package com.oblezo.android.pico.genericlogin.bezeq;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import com.oblezo.android.pico.PicoUtils;
import com.oblezo.android.pico.R;
import com.oblezo.android.pico.gcm.GCMWrapper;
import com.oblezo.android.pico.login.LoginDriver;
import com.oblezo.android.pico.login.LoginManager;
import com.oblezo.android.pico.preferences.Prefs;
import com.oblezo.standin.cms.CmsStandInServer;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

import testsupport.CmsTestRunner;

/**
 * Bezeq (vendor "bezeq" through the app's string override) against the CMS stand-in: after the
 * token, language and push-token steps, the user id typed on the existing-user screen, or found in
 * an SMS of the inbox, is the id of the combined login; the terms follow, then the push token goes
 * to Bezeq's push service for that id and the main screen opens. An empty id and one the CMS
 * doesn't know get the app's messages.
 *
 * A login by user id alone signs its client token with that id: the CMS clients that do so are
 * versions 4, 5 and 5-JSON; of these only 5-JSON (cms_version 9) also serves the language file
 * that Bezeq's login fetches. Version 7 signs with the hash of a user name and password (or the
 * one an activation stored), which a Bezeq user never has.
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
        LoginDriver.overrideStrings("vendor", "bezeq", "cms_version", "9", "cms", url, "token_service", url);
        SmsInbox.body = null;
        // the app's static state keeps a user an earlier test logged in, who would go straight on
        Prefs.setCustomerId(null);
        LoginManager.setClrw(null);
        Robolectric.setupContentProvider(SmsInbox.class, "sms");
        LoginDriver.registerPush();
    }

    @AfterClass
    public static void stopServer() {
        cms.stop();
    }

    @Test
    public void theUserIdInAnSmsLogsInThroughTheTermsToTheMainScreen() throws Exception {
        SmsInbox.body = "Your Galvelor code: 4829130";
        driver.start(BezeqLoginActivity.class);
        driver.acceptTerms();
        LoginDriver.awaitStarted(PicoUtils.getMainGuiClass());
        assertEquals("4829130", Prefs.getSPUuid());
        assertEquals(GCMWrapper.getInstance().getRegistrationId(), cms.getDevice("4829130").pushToken);
    }

    @Test
    public void theUserIdTypedOnTheExistingUserScreenLogsInAndAnUnknownOneGetsTheAppsMessage() throws Exception {
        driver.start(BezeqLoginActivity.class);
        driver.click(R.id.bezeq_login_existing_user_Button);
        driver.type(R.id.bezeq_uuid_ET, "0000000");
        driver.click(R.id.bezeq_loginBtn);
        LoginDriver.awaitMessage(driver.current.getString(R.string.gvt_error_user_not_found_msg));

        driver.type(R.id.bezeq_uuid_ET, "5551212");
        driver.click(R.id.bezeq_loginBtn);
        driver.loadPage(R.id.upcdialog_webView);
        assertEquals("5551212", Prefs.getSPUuid());
    }

    @Test
    public void thePhonesLabelReachesBezeqsPushServiceAsTyped() {
        Prefs.setSPUuid("4829130");
        BezeqServerManager.getInstance().updatePushToken("הטלפון של דנה", "push-1");
        assertEquals("הטלפון של דנה", cms.getDevice("4829130").label);
    }

    /** Bezeq's push service moves on its own host, then to another one (localhost for 127.0.0.1). */
    @Test
    public void theAuthorizationFollowsARedirectOnlyOnTheSameHost() throws Exception {
        final List<String> seen = new ArrayList<String>();
        final HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            seen.add(path + " " + exchange.getRequestHeaders().containsKey("Authorization"));
            int port = server.getAddress().getPort();
            if (path.equals("/rest/BezeqPushRESTService/updatePushToken")) {
                exchange.getResponseHeaders().set("Location", "http://127.0.0.1:" + port + "/moved");
                exchange.sendResponseHeaders(302, -1);
            } else if (path.equals("/moved")) {
                exchange.getResponseHeaders().set("Location", "http://localhost:" + port + "/elsewhere");
                exchange.sendResponseHeaders(302, -1);
            } else {
                exchange.sendResponseHeaders(200, 2);
                exchange.getResponseBody().write("{}".getBytes("UTF-8"));
            }
            exchange.close();
        });
        server.start();
        try {
            LoginDriver.overrideStrings("cms", "http://127.0.0.1:" + server.getAddress().getPort());
            Prefs.setSPUuid("4829130");
            JSONObject reply = BezeqServerManager.getInstance().updatePushToken("phone", "push-1");
            assertEquals("[/rest/BezeqPushRESTService/updatePushToken true, /moved true]", seen.toString());
            assertNull(reply);
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void anEmptyUserIdShowsTheAppsMessage() throws Exception {
        driver.start(BezeqLoginActivity.class);
        driver.click(R.id.bezeq_login_existing_user_Button);
        driver.click(R.id.bezeq_loginBtn);
        assertEquals(driver.current.getString(R.string.missing_settings_message), LoginDriver.latestMessage());
    }
}
