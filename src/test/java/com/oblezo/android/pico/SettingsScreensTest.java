/*
 * Drives the settings screens under Robolectric the way taps do. open clicks a settings row, takes
 * the intent that click started, and builds the target screen from it. Several tests change
 * process-wide state that outlives a test: Prefs and Prefs2 values, LoginManager statics, the
 * Phone engine's codec lists, and CodecManager's singleton. They undo it in finally blocks. Work
 * posted to the main thread is flushed by idling the main looper. Where a result arrives later,
 * polling loops bounded at 30 seconds wait for it. The audio engine test binds an
 * AudioEngineService built by Robolectric and checks the engine's settings after the screen saves
 * them.
 */
package com.oblezo.android.pico;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.provider.ContactsContract;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import com.ixlator.android.media.AudioEngineAC;
import com.ixlator.android.media.auxiliary.AcmveApi;
import com.ixlator.android.media.auxiliary.AddressAC;

import com.oblezo.android.dbcontacttest.NativeContactInsertEdit;
import com.oblezo.android.dbcontacttest.NativeContactObject;
import com.oblezo.android.dbcontacttest.NativeEmail;
import com.oblezo.android.dbcontacttest.NativePhoneNumber;
import com.oblezo.android.media.AudioEngine;
import com.oblezo.android.media.AudioEngineConnection;
import com.oblezo.android.media.service.AudioEngineService;
import com.oblezo.android.media.service.IAudioEngineService;
import com.oblezo.android.pico.codec.CodecManager;
import com.oblezo.android.pico.data.Enums;
import com.oblezo.android.pico.genericlogin.LoginClassification;
import com.oblezo.android.pico.keypad.SyncContactManager;
import com.oblezo.android.pico.keypad.SyncContactsTable;
import com.oblezo.android.pico.login.ConnectionManager.LocalConnectionPolicy;
import com.oblezo.android.pico.login.LoginManager;
import com.oblezo.android.pico.paltel.CMMSAdderessBookRecords;
import com.oblezo.android.pico.preferences.Prefs;
import com.oblezo.android.pico.preferences.Prefs2;
import com.oblezo.mvutil.GeneralUtils;
import com.oblezo.miniphone.Phone;
import com.oblezo.sdp.util.SupportedCodec;
import com.oblezo.standin.cmms.CmmsStandInServer;
import com.oblezo.ws.hostlynx.services.distribution.client.base.BCodec;
import com.oblezo.ws.hostlynx.services.distribution.client.base.BCombinedLoginResultWrapper;
import com.oblezo.ws.hostlynx.services.distribution.client.base.BSimplifiedBasicClientConfiguration;

import org.json.JSONObject;

import java.io.FileInputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.GZIPInputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;

/**
 * The settings tab as a user walks it before signing in: each row that the app's settings show
 * opens its screen (codecs, audio engine, ringtone, authenticate user, invite by e-mail and SMS,
 * viral distribution, support, about, help, web page, exit), and the support screen asks for a
 * description before it sends; the video settings screen (video on for the engine, a codec choice
 * kept), and the CMMS address-book sync (the native contacts sent to the CMMS stand-in); invite by
 * SMS and by e-mail (the chosen contacts and the invite text in the intent handed to the messaging
 * or mail app), and the pages the about, help and web page screens load (about, not signed in:
 * R.array.about_array; ViralDistributionScreenTest has the viral screen and the CMS's about page).
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsScreensTest {

    /**
     * Returns the opened screen so the caller can act on it. Each call consumes the started intent
     * it reads, so consecutive calls on the same settings activity each see only their own row's
     * intent.
     */
    static Activity open(Activity settings, int button, Class<? extends Activity> expected) throws Exception {
        settings.findViewById(button).performClick();
        // Idling runs anything the click posted to the main thread before the started intent is
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        Intent next = shadowOf(settings).getNextStartedActivity();
        // The failure message is the button's resource entry name, which shows which row did not
        // start a screen.
        assertNotNull(settings.getResources().getResourceEntryName(button), next);
        assertEquals(expected.getName(), next.getComponent().getClassName());
        // The screen is built from the intent the click produced, so extras the settings row put
        // in it reach onCreate. setup takes it through create, start and resume.
        Activity screen = Robolectric.buildActivity(expected, next).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        // A screen that finishes itself in its start-up steps would fail here, named by its class.
        assertFalse(expected.getName(), screen.isFinishing());
        return screen;
    }

    @Test
    public void eachSettingsRowOpensItsScreenAndSupportMailsTheLog() throws Exception {
        // Every open below reuses this one settings activity; the intents are consumed one by one,
        // so the rows are checked in turn.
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
        // The first send has an address but no description, so the screen shows the
        // mandatory-description toast and stays open.
        support.findViewById(R.id.support_send_email).performClick();
        assertEquals(support.getString(R.string.support_mandatory_description_error), ShadowToast.getTextOfLatestToast());
        assertFalse(support.isFinishing());
        ((EditText) support.findViewById(R.id.support_description)).setText("Calls drop after a minute");
        ((CheckBox) support.findViewById(R.id.support_add_user_info_cb)).setChecked(true);
        // With a description and the user-info box checked, the send succeeds and the screen
        // finishes itself.
        support.findViewById(R.id.support_send_email).performClick();
        assertTrue(support.isFinishing());
        // the mail app gets the address, subject, text and the process's log (logcat's, gzipped)
        Intent mail = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // The mail intent is taken from the application's shadow, not the support screen's, and is
        // a plain ACTION_SEND.
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        // The recipient is the app's support_email string resource, not the address typed in the
        // screen's field.
        assertEquals(Arrays.asList(support.getString(R.string.support_email)), Arrays.asList(mail.getStringArrayExtra(Intent.EXTRA_EMAIL)));
        assertEquals(support.getString(R.string.send_email_subject), mail.getStringExtra(Intent.EXTRA_SUBJECT));
        // The body ends with a newline and the typed description; what comes before it is not
        // pinned here.
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).endsWith("\nCalls drop after a minute"));
        // The log travels as EXTRA_STREAM; its URI path is a local file that the test opens
        // directly.
        String log = ((Uri) mail.getParcelableExtra(Intent.EXTRA_STREAM)).getPath();
        // The attachment is gzip-compressed text, so it is unzipped before the search.
        // readAllBytes needs Java 9 or later.
        String text = new String(new GZIPInputStream(new FileInputStream(log)).readAllBytes());
        // The log must hold this run's lifecycle line for the support screen reaching RESUMED,
        // with the activity's toString in it, so it was captured from the running process.
        assertTrue(text, text.contains("D/LifecycleMonitor: Lifecycle status change: " + support + " in: RESUMED\n"));
    }

    @Test
    public void videoSettingsTurnVideoOnForTheEngineAndKeepTheCodecChoice() throws Exception {
        // the CMS lets the user choose (LoginManager keeps the CMS's video setting so)
        Prefs2.setEnum(Prefs2.PEF.VIDEO_SETTING, Enums.UserControlled.USER_CONTROLLED);
        // USER_CONTROLLED is set before the settings activity is built, since the video row and
        // its screen depend on that preference.
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        Activity video = open(settings, R.id.Button_video_settings, VideoSettingsActivity.class);
        CheckBox enable = (CheckBox) video.findViewById(R.id.enable_video_cb);
        // Video starts off, and the SIP engine offers no video codec until it is turned on.
        assertFalse(enable.isChecked());
        assertTrue(Phone.instance().supportedVideoCodecs.isEmpty());
        // Turning the box on both saves VIDEO_ENABLED and fills Phone's supportedVideoCodecs,
        // whose first entry is checked below.
        enable.performClick();
        assertTrue(Prefs2.getBoolean(Prefs2.PF.VIDEO_ENABLED));
        // the SIP engine now offers the app's video codec (R.array.supported_video_codec_list) in its calls
        assertEquals("H264", Phone.instance().supportedVideoCodecs.get(0).getMime());

        // the codecs of the video engine, one row a codec family: choose one, and back keeps it
        ViewGroup row = (ViewGroup) ((ViewGroup) video.findViewById(R.id.video_codac_layout)).getChildAt(0);
        ((CheckBox) row.findViewById(R.id.codac_cb)).performClick();
        // Each codec family row has its own radio group of settings; the second choice is picked
        // to differ from any default.
        RadioGroup types = (RadioGroup) row.findViewById(R.id.codac_settings_radio_group);
        ((RadioButton) types.getChildAt(1)).performClick();
        // The tag of the chosen radio button is the stored value, kept to compare after reopening.
        String chosen = (String) types.getChildAt(1).getTag();
        // Back, as a key event, is the path that saves the choices and finishes the screen.
        video.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(video.isFinishing());

        // The screen reopens from the same settings activity and must show video on, the family
        // checked, and the same tagged choice checked.
        video = open(settings, R.id.Button_video_settings, VideoSettingsActivity.class);
        assertTrue(((CheckBox) video.findViewById(R.id.enable_video_cb)).isChecked());
        row = (ViewGroup) ((ViewGroup) video.findViewById(R.id.video_codac_layout)).getChildAt(0);
        assertTrue(((CheckBox) row.findViewById(R.id.codac_cb)).isChecked());
        types = (RadioGroup) row.findViewById(R.id.codac_settings_radio_group);
        // The checked button is found by id and compared by tag, so the check does not depend on
        // the button's position.
        assertEquals(chosen, types.findViewById(types.getCheckedRadioButtonId()).getTag());
    }

    @Test
    public void turningVideoOffAndOnKeepsTheSavedCodecChoice() {
        Prefs2.setEnum(Prefs2.PEF.VIDEO_SETTING, Enums.UserControlled.USER_CONTROLLED);
        // A saved state with video on and one chosen codec, VP8 at VP8_LOW, is set up before the
        // screen reads it.
        Prefs2.setBoolean(Prefs2.PF.VIDEO_ENABLED, true);
        Prefs2.setStringList(Prefs2.PF.VIDEO_SETTINGS_CODAC_NAMES, Arrays.asList("VP8"));
        Prefs2.setStringList(Prefs2.PF.VIDEO_SETTINGS_CODAC_VALUES, Arrays.asList("VP8_LOW"));
        try {
            VideoSettingsActivity video = Robolectric.buildActivity(VideoSettingsActivity.class).setup().get();
            CheckBox enable = (CheckBox) video.findViewById(R.id.enable_video_cb);
            // Off and then on again in one visit: the saved codec value must survive and not be
            // reset to a default.
            enable.performClick();
            enable.performClick();
            video.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
            // The values list is read back after back has saved the screen's state.
            assertEquals(Arrays.asList("VP8_LOW"), Prefs2.getStringList(Prefs2.PF.VIDEO_SETTINGS_CODAC_VALUES));
        } finally {
            // the preferences and the SIP engine outlive a test: leave video off as the other tests start
            Prefs2.setBoolean(Prefs2.PF.VIDEO_ENABLED, false);
            // Empty lists clear the saved codec choice, so later tests start with none.
            Prefs2.setStringList(Prefs2.PF.VIDEO_SETTINGS_CODAC_NAMES, Arrays.<String>asList());
            Prefs2.setStringList(Prefs2.PF.VIDEO_SETTINGS_CODAC_VALUES, Arrays.<String>asList());
            // The engine's video codec list is cleared too, because turning video on filled it and
            // Phone outlives the test.
            Phone.instance().clearSupportedVideoCodecs();
        }
    }

    @Test
    public void cmmsSyncSendsTheNativeContacts() throws Exception {
        // Native contacts come from ContactScreensTest's provider, registered under the platform's
        // contacts authority.
        Robolectric.setupContentProvider(ContactScreensTest.ContactsProvider.class, ContactsContract.AUTHORITY);
        NativeContactObject bob = new NativeContactObject();
        bob.setNameGiven("Bob");
        bob.setNameFamily("Brown");
        bob.setCompany("");
        bob.setCompanytitle("");
        bob.addPhone(new NativePhoneNumber(ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE, "+97250002"));
        // One native contact, Bob Brown with one mobile number, is the whole address book that the
        // sync must send.
        NativeContactInsertEdit.addContact(bob, null, "acc", "type");
        CmmsStandInServer cmms = ContactScreensTest.signedUpCmms();
        try {
            SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
            // the settings' address-book switch (its row is hidden by the code; the switch is wired)
            settings.findViewById(R.id.settings_cmms_contacts_cb).findViewById(R.id.myswitch).performClick();
            // The switch click saves the address-book permission; the sync it starts then runs on
            // its own.
            assertTrue(Prefs2.getBoolean(Prefs2.PF.PALTEL_ALLOW_ADDRESSBOOK));
            CmmsStandInServer.Subscriber me = cmms.getSubscriber("+97250001");
            long end = System.currentTimeMillis() + 30000;
            while ((me.addressBook.isEmpty() || CMMSAdderessBookRecords.firstTime) && System.currentTimeMillis() < end) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(50);
            }
            // the whole address book went to CMMS, and the contacts are marked as sent
            assertEquals(1, me.addressBook.size());
            // The one entry, taken by iterating the values, since its key is not known to the
            // test.
            JSONObject entry = me.addressBook.values().iterator().next();
            assertEquals("+97250002", entry.getJSONArray("phoneNumbers").getString(0));
            // The entry carries the native contact id, the key used below to check the contact is
            // marked as sent.
            long id = entry.getLong("nativeEntryId");
            // firstName holds the full display name, given and family together.
            assertEquals("Bob Brown", entry.getString("firstName"));
            assertTrue(SyncContactsTable.getInstance().isSentToCMMS(id));
            // The first-time flag stays false after the first full upload, so it marks that the
            // whole book has been sent once.
            assertFalse(CMMSAdderessBookRecords.firstTime);
        } finally {
            cmms.stop();
        }
    }

    /** A native contact with a mobile number (and an e-mail address, if given). */
    static void addNativeContact(String given, String family, String number, String email) throws Exception {
        // Company and title are set to empty strings rather than left unset before the contact is
        // written.
        NativeContactObject contact = new NativeContactObject();
        contact.setNameGiven(given);
        contact.setNameFamily(family);
        contact.setCompany("");
        contact.setCompanytitle("");
        contact.addPhone(new NativePhoneNumber(ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE, number));
        // The e-mail address is added only when given, so the same helper serves SMS-only and
        // e-mail invite lists.
        if (email != null)
            contact.getEmails().add(new NativeEmail(ContactsContract.CommonDataKinds.Email.TYPE_HOME, email));
        // Writes through NativeContactInsertEdit into whatever provider holds the contacts
        // authority, so the caller must register one first.
        NativeContactInsertEdit.addContact(contact, null, "acc", "type");
    }

    /** Waits (up to 30 s) for the screen's contact list to be filled, and returns it. */
    static ListView contactList(Activity screen) throws Exception {
        // The invite screen fills this list later, after the screen is up, hence the wait below.
        ListView lv = (ListView) screen.findViewById(R.id.viral_contact_list_lv);
        long end = System.currentTimeMillis() + 30000;
        // Loops until the adapter exists and has rows or 30 seconds pass, idling the main looper
        // every 20 ms so posted updates run.
        while ((lv.getAdapter() == null || lv.getAdapter().isEmpty()) && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        // A list still empty after the wait passes this check, so callers assert the row count
        // themselves.
        assertNotNull(lv.getAdapter());
        return lv;
    }

    /** The row of the list that shows this number or address. */
    static View row(ListView lv, String shown) {
        // Each row is built fresh by getView with no recycled view, so the search does not depend
        // on what the list has laid out.
        for (int i = 0; i < lv.getAdapter().getCount(); i++) {
            View row = lv.getAdapter().getView(i, null, lv);
            // Matches on the number or address text the row shows, which is how SMS and e-mail
            // invite rows differ.
            if (shown.equals(((TextView) row.findViewById(R.id.viral_mobile_number)).getText().toString()))
                return row;
        }
        // Fails the test when no row shows the text, instead of returning null.
        throw new AssertionError("no row " + shown);
    }

    @Test
    public void inviteBySmsAndByEmailHandsTheChosenContactsAndTheInviteText() throws Exception {
        Robolectric.setupContentProvider(ContactScreensTest.ContactsProvider.class, ContactsContract.AUTHORITY);
        addNativeContact("Alice", "Smith", "0501234567", "alice@example.org");
        addNativeContact("Carol", "White", "0507654321", "carol@example.org");
        // The native contacts are synced first, since the invite list is filled after this sync.
        SyncContactManager.getInstance().syncContacts();
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        String text = settings.getString(R.string.app_invite_text);

        // The SMS invite lists both contacts by mobile number.
        Activity invite = open(settings, R.id.sms_btn, InviteActivity.class);
        ListView lv = contactList(invite);
        assertEquals(2, lv.getAdapter().getCount());
        // Carol is chosen before the search, so her row is hidden by the filter when send is
        // clicked.
        row(lv, "0507654321").findViewById(R.id.viral_checkbox).performClick();
        ((EditText) invite.findViewById(R.id.viral_contact_list_search_et)).setText("alice");
        assertEquals(1, lv.getAdapter().getCount());
        invite.findViewById(R.id.viral_send_button).performClick();
        assertTrue(invite.isFinishing());
        Intent sms = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, sms.getAction());
        // Only Carol's number goes into the smsto URI, followed by a semicolon: the chosen contact
        // is sent, not the one the filter shows.
        assertEquals("smsto:0507654321;", sms.getDataString());
        // The body is the app's invite text, passed in the sms_body extra.
        assertEquals(text, sms.getStringExtra("sms_body"));

        // The e-mail invite reuses the same screen class from the same settings activity; its rows
        // show addresses.
        invite = open(settings, R.id.email_btn, InviteActivity.class);
        lv = contactList(invite);
        assertEquals(2, lv.getAdapter().getCount());
        row(lv, "alice@example.org").findViewById(R.id.viral_checkbox).performClick();
        invite.findViewById(R.id.viral_send_button).performClick();
        Intent mail = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        // Only the chosen address is a recipient, and the invite text is the mail body.
        assertEquals(Arrays.asList("alice@example.org"), Arrays.asList(mail.getStringArrayExtra(Intent.EXTRA_EMAIL)));
        assertEquals(text, mail.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void aboutHelpAndWebPageLoadTheirPages() throws Exception {
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        Activity about = open(settings, R.id.Button_about_settings, AboutContentActivity.class);
        // About, before sign-in, loads HTML built from about_array with loadDataWithBaseURL, not a
        // URL.
        assertEquals(GeneralUtils.convertStringArrayToHtml(about, about.getResources().getStringArray(R.array.about_array)),
                shadowOf((WebView) about.findViewById(R.id.unique_help_tv)).getLastLoadDataWithBaseURL().data);
        Activity help = open(settings, R.id.Button_help_settings, com.oblezo.android.pico.login.UPCEmbeddedBrowserActivity.class);
        // Help opens the embedded browser, which loads the help URL string resource.
        assertEquals(help.getString(R.string.url_help_settings), shadowOf((WebView) help.findViewById(R.id.webView1)).getLastLoadedUrl());
        Activity web = open(settings, R.id.Button_webpage, WebPageActivity.class);
        // The web page screen loads the web_page_address string resource.
        assertEquals(web.getString(R.string.web_page_address), shadowOf((WebView) web.findViewById(R.id.webView1)).getLastLoadedUrl());
    }

    /**
     * The network settings screen shows the saved policy (3G only) and acts on nothing; the switch
     * the user turns (Wi-Fi on: both networks) restarts the app to log in again, as an offline
     * login on the mobile network does.
     */
    @Test
    public void networkSettingsShowTheSavedPolicyAndActOnTheUsersChangeOnly() {
        // An offline login with a saved 3G-only policy is the state the screen opens in; both are
        // restored in finally.
        LoginManager.loginMethod = LoginClassification.LoginMethod.OFFLINE_LOGIN;
        Prefs.setLocalConnectionPolicy(LocalConnectionPolicy.THIRD_GENARATION_ONLY);
        try {
            NetworkSettingsActivity network = Robolectric.buildActivity(NetworkSettingsActivity.class).setup().get();
            // The 3G switch is shown on, matching the saved policy.
            assertTrue(((CompoundButton) network.findViewById(R.id.network_settings_selection_3g_cb).findViewById(R.id.myswitch)).isChecked());
            // Showing the saved policy on open must not restart the process.
            assertFalse("restarted on opening", ShadowProcess.wasKilled(android.os.Process.myPid()));
            // The user's Wi-Fi switch changes the policy to both networks and kills the process so
            // the app restarts and logs in again.
            network.findViewById(R.id.network_settings_selection_wifi_cb).findViewById(R.id.myswitch).performClick();
            assertEquals(LocalConnectionPolicy.BOTH_NETWORKS, Prefs.getLocalConnectionPolicy());
            assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
        } finally {
            LoginManager.loginMethod = LoginClassification.LoginMethod.PICO_LOGIN;
            // NONE is the policy restored for the other tests.
            Prefs.setLocalConnectionPolicy(LocalConnectionPolicy.NONE);
        }
    }

    /** Clicks a view as a user can: only while it is on the screen. */
    private static void click(View view) {
        // isShown is true only when the view and every ancestor are visible and attached, so
        // hidden controls fail with their resource name.
        assertTrue(view.getResources().getResourceEntryName(view.getId()), view.isShown());
        view.performClick();
    }

    /** A new start of the app: CodecManager reads its codec lists on first use in a process. */
    private static void newProcessCodecs() throws Exception {
        // CodecManager keeps its singleton in a private static field named instance; nulling it by
        // reflection makes the next getInstance build a new one, which reads the codec lists
        // again.
        Field instance = CodecManager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    /**
     * A codec profile entry as the CMS login sends it: the codec name with its clock rate, and its
     * payload type.
     */
    private static BCodec codec(String cdc, int pt) {
        BCodec codec = new BCodec();
        codec.setCdc(cdc);
        codec.setPt(pt);
        return codec;
    }

    /**
     * Reads each codec's full MIME name in order, over a copy of the list.
     */
    private static List<String> mimes(List<SupportedCodec> codecs) {
        List<String> mimes = new ArrayList<String>();
        for (SupportedCodec codec : new ArrayList<SupportedCodec>(codecs))
            mimes.add(codec.getFullMimeName());
        return mimes;
    }

    @Test
    public void codecTurnedOffLeavesThePhonesOfferAndStaysOff() throws Exception {
        // what the CMS login gives the app: the client configuration's codec profile
        BSimplifiedBasicClientConfiguration cc = new BSimplifiedBasicClientConfiguration();
        // Three audio codecs and telephone-event, in this order, which is the order the codec
        // screen's rows are checked in.
        cc.setCp(new ArrayList<BCodec>(Arrays.asList(codec("PCMU/8000", 0), codec("PCMA/8000", 8),
                codec("G729/8000", 18), codec("telephone-event/8000", 101))));
        // The login result is a static of LoginManager, set here so CodecManager reads this
        // profile instead of a login's.
        LoginManager.clrw = new BCombinedLoginResultWrapper();
        LoginManager.clrw.setCc(cc);
        // Resets CodecManager after the profile is in place, since it reads its lists on first
        // use.
        newProcessCodecs();
        try {
            codecChoice();
        } finally {
            // Clears the profile and the singleton again, so later tests do not see this profile
            // or its saved choice.
            LoginManager.clrw = null;
            newProcessCodecs();
        }
    }

    private static void codecChoice() throws Exception {
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        Activity codecs = open(settings, R.id.Button_codec_settings, CodecActivity.class);
        ListView list = (ListView) codecs.findViewById(R.id.codecs_list);
        // Robolectric does not lay out list rows by itself; populateItems creates them so
        // getChildAt works.
        shadowOf(list).populateItems();
        // Four rows, one for each profile entry, telephone-event included.
        assertEquals(4, list.getChildCount());
        CheckBox pcma = (CheckBox) list.getChildAt(1).findViewById(R.id.codec_cb);
        assertEquals("PCMA/8000", pcma.getText().toString());
        // PCMA starts on, and the click turns it off as a user's tap would.
        assertTrue(pcma.isChecked());
        click(pcma);

        // the SIP engine's codecs, which its offers carry, are the profile without PCMA
        assertEquals(Arrays.asList("PCMU/8000", "G729/8000"), mimes(Phone.instance().supportedAudioCodecs));
        // telephone-event stays apart from the audio codecs in the engine's DTMF list, untouched
        // by PCMA's change.
        assertEquals(Arrays.asList("telephone-event/8000"), mimes(Phone.instance().supportedDtmfCodecs));

        // kept: the next start of the app reads the choice back, and the screen shows PCMA off
        newProcessCodecs();
        // After the reset, the reopened screen reads the choice from the saved state, as a new
        // start of the app does.
        codecs = open(settings, R.id.Button_codec_settings, CodecActivity.class);
        list = (ListView) codecs.findViewById(R.id.codecs_list);
        shadowOf(list).populateItems();
        assertFalse(((CheckBox) list.getChildAt(1).findViewById(R.id.codec_cb)).isChecked());
        // Only PCMA is off: the G729 row next to it is still on.
        assertTrue(((CheckBox) list.getChildAt(2).findViewById(R.id.codec_cb)).isChecked());
        // The default list holds three entries.
        assertEquals(3, CodecManager.getInstance().getCodecsDefault().size());
    }

    @Test
    public void audioEngineSettingsReachTheVoiceEngineAndAreKept() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The service is created directly, and its binder is handed to the shadow below so a bind
        // to AudioEngineService returns it.
        ServiceController<AudioEngineService> engine = Robolectric.buildService(AudioEngineService.class).create();
        try {
            shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioEngineService.class),
                    engine.get().onBind(new Intent()));
            // Starts the app's connection to the engine; the idle lets the bind callback run
            // before the engine is read.
            AudioEngineConnection.startAudioService();
            shadowOf(Looper.getMainLooper()).idle();
            // the engine starts with the app's defaults (R.string.setAGCStatus_enable, setECStatus_enable), the screen shows them
            assertTrue(AudioEngineAC.isTxAGC());
            // Echo cancellation starts on and stays on after saving, while AGC is turned off.
            assertTrue(AudioEngineAC.isEC());

            SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
            Activity screen = open(settings, R.id.Button_audio_engine_settings, AudioEngineSettingsActivity.class);
            assertTrue(((CheckBox) screen.findViewById(R.id.EditText_setECStatus_enable)).isChecked());
            SeekBar dscp = (SeekBar) screen.findViewById(R.id.EditText_setTos_dscp);
            // The DSCP slider must be visible, since a slider hidden by the screen could still
            // take setProgress.
            assertTrue(dscp.isShown());
            dscp.setProgress(46);
            // Moving the slider updates its label at once, as the label text, a colon, and the
            // value.
            assertEquals(screen.getString(R.string.label_setTos_dscp) + ": 46",
                    ((TextView) screen.findViewById(R.id.TextView_setTos_dscp)).getText().toString());
            // Only shown controls are clicked: AGC is turned off and VAD on.
            click(screen.findViewById(R.id.EditText_setAGCStatus_enable));
            click(screen.findViewById(R.id.EditText_setVADStatus_enable));
            // Saving shows the saved toast, finishes the screen, and passes the values to the
            // running engine.
            click(screen.findViewById(R.id.save_button));
            assertEquals(screen.getString(R.string.audio_engine_settings_saved_data), ShadowToast.getTextOfLatestToast());
            assertTrue(screen.isFinishing());

            assertTrue(AudioEngineAC.isEC());
            assertFalse(AudioEngineAC.isTxAGC());
            // the DSCP marks the media of the next call's channel
            IAudioEngineService service = AudioEngineConnection.getService();
            // Opens a media channel on the running engine after the save, so it is created with
            // the saved settings.
            int channel = service.startChannel("127.0.0.2", 40000, 30000, AudioEngine.getCodecIndex("PCMU"), 0, true, 101, 20, false);
            AddressAC local = new AddressAC();
            AcmveApi.getLocalAddress(channel, local);
            // The channel's local address carries TOS 46, the saved DSCP value.
            assertEquals(46, local.getTos());
            // Stops the channel so the engine has no channel left open when it is destroyed.
            service.stopChannel(channel);

            // kept: the screen opens with them again
            screen = open(settings, R.id.Button_audio_engine_settings, AudioEngineSettingsActivity.class);
            // All three saved values come back in the reopened screen.
            assertEquals(46, ((SeekBar) screen.findViewById(R.id.EditText_setTos_dscp)).getProgress());
            assertFalse(((CheckBox) screen.findViewById(R.id.EditText_setAGCStatus_enable)).isChecked());
            assertTrue(((CheckBox) screen.findViewById(R.id.EditText_setVADStatus_enable)).isChecked());
        } finally {
            // Destroyed in finally, so a failed assertion does not leave this engine instance
            // running.
            engine.destroy();
        }
        // and the engine's next start takes them: VAD (sent at start only) is on in the first channel it makes
        engine = Robolectric.buildService(AudioEngineService.class).create();
        try {
            assertTrue(AudioEngineAC.isVad(0));
        } finally {
            engine.destroy();
        }
    }
}
