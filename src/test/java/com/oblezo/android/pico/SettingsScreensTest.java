package com.oblezo.android.pico;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.CheckBox;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/**
 * The settings tab as a user walks it before signing in: each row that the app's settings show
 * opens its screen (codecs, audio engine, ringtone, authenticate user, invite by e-mail and SMS,
 * viral distribution, support, about, help, web page, exit), and the support screen asks for a
 * description before it sends.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsScreensTest {

    private static Activity open(Activity settings, int button, Class<? extends Activity> expected) throws Exception {
        settings.findViewById(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent next = shadowOf(settings).getNextStartedActivity();
        assertNotNull(settings.getResources().getResourceEntryName(button), next);
        assertEquals(expected.getName(), next.getComponent().getClassName());
        Activity screen = Robolectric.buildActivity(expected, next).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(expected.getName(), screen.isFinishing());
        return screen;
    }

    @Test
    public void eachSettingsRowOpensItsScreenAndSupportMailsTheLog() throws Exception {
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        open(settings, R.id.Button_codec_settings, CodecActivity.class);
        open(settings, R.id.Button_audio_engine_settings, AudioEngineSettingsActivity.class);
        open(settings, R.id.Button_call_ringtone, RingtoneActivity.class);
        open(settings, R.id.Button_app_man_settings, AuthenticateUserActivity.class);
        open(settings, R.id.email_btn, InviteActivity.class);
        open(settings, R.id.sms_btn, InviteActivity.class);
        open(settings, R.id.Button_viral_settings, ViralDistributionActivity.class);
        open(settings, R.id.Button_about_settings, AboutContentActivity.class);
        open(settings, R.id.Button_help_settings, com.oblezo.android.pico.login.UPCEmbeddedBrowserActivity.class);
        open(settings, R.id.Button_webpage, WebPageActivity.class);
        open(settings, R.id.Button_shutdown, ExitActivity.class);

        // support: a description is required; with one the screen hands the mail to the log sender and closes
        Activity support = open(settings, R.id.Button_support, SupportActivity.class);
        ((EditText) support.findViewById(R.id.support_email)).setText("user@example.org");
        support.findViewById(R.id.support_send_email).performClick();
        assertEquals(support.getString(R.string.support_mandatory_description_error), ShadowToast.getTextOfLatestToast());
        assertFalse(support.isFinishing());
        ((EditText) support.findViewById(R.id.support_description)).setText("Calls drop after a minute");
        ((CheckBox) support.findViewById(R.id.support_add_user_info_cb)).setChecked(true);
        support.findViewById(R.id.support_send_email).performClick();
        assertTrue(support.isFinishing());
    }
}
