/*
 * Signs in through the app's real login screens against a running kamailio and CmsStandInServer,
 * then drives the settings screens by clicking buttons and building the activities they start with
 * Robolectric. The helpers are static so UninstallDeviceTest can reuse them: nextScreen polls for
 * a started intent, open clicks and checks the target class, press taps a dialog button by its
 * text, signIn prepares both servers and logs in, and appManagement gets past the authenticate
 * screen. Outcomes are checked on the CMS side (devices, serviceActive) as well as on screen. The
 * finally block stops the app's services before the servers.
 */
package com.oblezo.android.pico.start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.widget.Button;
import android.widget.EditText;

import com.oblezo.android.pico.AccountActivity;
import com.oblezo.android.pico.AppManagementActivity;
import com.oblezo.android.pico.AuthenticateUserActivity;
import com.oblezo.android.pico.NetworkSettingsActivity;
import com.oblezo.android.pico.R;
import com.oblezo.android.pico.SettingsActivity;
import com.oblezo.standin.cms.CmsStandInServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import testsupport.Kamailio;

/**
 * Settings of a signed-in app (logged in by the start driver through the real screens against
 * the CMS stand-in and kamailio): the account and network settings screens, reset, and service
 * management: authenticate user (a wrong user name is refused with the app's message, the right
 * one is checked with the CMS) and deactivating the service on the app management screen.
 */
@RunWith(AppStart.OwnSandbox.class)
public class SettingsSignedInTest {

    /**
     * One AppStart per test instance; signIn launches and logs in through it, and stopServices
     * tears it down.
     */
    private final AppStart start = new AppStart();

    /** Runs the main looper until the activity asks for a screen (or ms pass); returns its intent. */
    static Intent nextScreen(Activity from, long ms) throws Exception {
        // Each round idles the main looper and sleeps 20 ms, so work posted to the looper from
        // other threads gets run; on timeout null is returned and the caller asserts.
        long end = System.currentTimeMillis() + ms;
        Intent next;
        while ((next = shadowOf(from).getNextStartedActivity()) == null && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        return next;
    }

    static Activity open(Activity from, int button, Class<? extends Activity> expected) throws Exception {
        from.findViewById(button).performClick();
        // One second is enough for screens started straight from the click; the failure message
        // names the button's resource entry.
        Intent next = nextScreen(from, 1000);
        assertNotNull(from.getResources().getResourceEntryName(button), next);
        assertEquals(expected.getName(), next.getComponent().getClassName());
        // The next screen is built from the very intent the app started, so its extras reach it.
        return Robolectric.buildActivity(expected, next).setup().get();
    }

    /** Presses the button of that text on the latest dialog, waiting (up to 30 s: a reset waits for the unregister) for the dialog. */
    static void press(String text) throws Exception {
        long end = System.currentTimeMillis() + 30000;
        do {
            // Only AlertDialogs are searched, and a button counts only while its dialog is
            // showing, so an older dialog with the same text is not pressed again.
            if (ShadowDialog.getLatestDialog() instanceof AlertDialog) {
                AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
                for (int which : new int[] {AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEGATIVE, AlertDialog.BUTTON_NEUTRAL}) {
                    Button button = dialog.getButton(which);
                    if (button != null && dialog.isShowing() && text.equals(button.getText().toString())) {
                        button.performClick();
                        return;
                    }
                }
            }
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        } while (System.currentTimeMillis() < end);
        // Reached only after 30 s without a showing dialog button of that text.
        throw new AssertionError("no button " + text);
    }

    /** Starts the servers' accounts and signs in through the app's screens; returns the CMS user. */
    static CmsStandInServer.User signIn(AppStart start, Kamailio kamailio, CmsStandInServer cms) throws Exception {
        // Kamailio starts first because its port goes into the user's domain and into the CMS's
        // SIP server setting.
        kamailio.start();
        String domain = Kamailio.DOMAIN + ":" + kamailio.port();
        Application app = RuntimeEnvironment.getApplication();
        cms.setSipServer(Kamailio.HOST, kamailio.port());
        CmsStandInServer.User user = cms.addUser(AppStart.USER, AppStart.PASSWORD, domain,
                AppStart.USER + "@" + domain); // the customer id the generic login keeps (user@domain)
        // Port 0 lets the CMS take a free port, read back with getPort.
        cms.start(0);
        String url = "http://" + Kamailio.HOST + ":" + cms.getPort();
        // The app's cms and token_service strings point at the CMS; the language files carry the
        // same two ids with the same url, with %s filled with the domain id, so a language update
        // fetched for the default domain or the user's domain keeps pointing at it.
        AppStart.overrideStrings("cms", url, "token_service", url);
        String language = "<file_info domain_id=\"%s\" language=\"en\" version=\"1\" os=\"Android\">"
                + "<id string_name=\"cms\">" + url + "</id><id string_name=\"token_service\">" + url + "</id></file_info>";
        String defaultDomain = app.getString(R.string.default_domain_name);
        cms.setLanguageFile(defaultDomain, "en", 1, String.format(language, defaultDomain));
        cms.setLanguageFile(domain, "en", 1, String.format(language, domain));
        AppStart.wifiOnLoopback(app);
        start.launch(app);
        start.login(AppStart.USER + "@" + domain, AppStart.PASSWORD);
        // Registration follows the login on its own, so it is polled for up to 30 s.
        long end = System.currentTimeMillis() + 30000;
        while (!start.registered() && System.currentTimeMillis() < end)
            start.pump(100);
        assertTrue(start.registered());
        return user;
    }

    /** Settings, app management: the user name and password asked again, and checked with the CMS. */
    static Activity appManagement(Activity settings) throws Exception {
        Activity auth = open(settings, R.id.Button_app_man_settings, AuthenticateUserActivity.class);
        ((EditText) auth.findViewById(R.id.auth_usernameET)).setText(AppStart.USER);
        ((EditText) auth.findViewById(R.id.auth_passwordET)).setText(AppStart.PASSWORD);
        auth.findViewById(R.id.auth_confirm_btn).performClick();
        // Up to 30 s, because confirming checks the credentials with the CMS before the next
        // screen starts.
        Intent next = nextScreen(auth, 30000);
        assertNotNull(next);
        assertEquals(AppManagementActivity.class.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(AppManagementActivity.class, next).setup().get();
    }

    @Test
    public void accountNetworkAndServiceManagement() throws Throwable {
        Kamailio kamailio = new Kamailio();
        CmsStandInServer cms = new CmsStandInServer();
        try {
            CmsStandInServer.User user = signIn(start, kamailio, cms);
            SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
            // The account screen must show the signed-in user name.
            Activity account = open(settings, R.id.Button_account_settings, AccountActivity.class);
            assertEquals(AppStart.USER, ((EditText) account.findViewById(R.id.settingsUserNameET)).getText().toString());
            open(settings, R.id.Button_network_settings, NetworkSettingsActivity.class);

            // reset: the service is reset for the user, which drops the user's other devices
            cms.addDevice("other-phone", user);
            settings.findViewById(R.id.Button_reset_settings).performClick();
            // Two dialogs follow in turn, the confirmation and then the success message; press
            // waits for each.
            press(settings.getString(R.string.reset_confirm_popup_proceed));
            press(settings.getString(R.string.reset_success_popup_ok));
            assertNull(cms.getDevice("other-phone"));

            // authenticate user: a wrong user name is refused with the app's message, and no screen follows
            Activity auth = open(settings, R.id.Button_app_man_settings, AuthenticateUserActivity.class);
            ((EditText) auth.findViewById(R.id.auth_usernameET)).setText("not-" + AppStart.USER);
            ((EditText) auth.findViewById(R.id.auth_passwordET)).setText(AppStart.PASSWORD);
            auth.findViewById(R.id.auth_confirm_btn).performClick();
            String refused = auth.getString(R.string.wrong_credentials_message);
            long end = System.currentTimeMillis() + 30000;
            // Waits until the latest dialog is a showing AlertDialog with the wrong-credentials
            // message; the assertion after it gives a readable failure if it never appeared.
            while (!(ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing()
                    && refused.equals(String.valueOf(shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage())))
                    && System.currentTimeMillis() < end) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(20);
            }
            assertEquals(refused, String.valueOf(shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage()));
            press(auth.getString(R.string.ok_button));
            // After the refusal no next screen may have been started.
            assertNull(shadowOf(auth).getNextStartedActivity());

            Activity manage = appManagement(settings);
            manage.findViewById(R.id.Button_deactivate_service).performClick();
            press(manage.getString(R.string.deactivate_confirm_popup_proceed));
            end = System.currentTimeMillis() + 30000;
            // nextScreen serves here as a 100 ms pump of the main looper while the CMS flag is
            // polled; its intent is ignored.
            while (user.serviceActive && System.currentTimeMillis() < end)
                nextScreen(manage, 100);
            assertFalse(user.serviceActive);
        } finally {
            // The app's services stop first, then the CMS, then kamailio.
            start.stopServices();
            cms.stop();
            kamailio.stop();
        }
    }
}
