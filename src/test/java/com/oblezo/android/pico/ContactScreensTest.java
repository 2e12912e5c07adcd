/*
 * Drives the contact screens as Robolectric activities and checks the results in lists, dialogs,
 * started intents, the provider and the app's tables. The activities are backed by
 * ContactsProvider, registered under the platform contacts authority. setUp stores Alice Smith
 * with one mobile number and runs the contact sync, so SyncContactsTable holds her before any
 * screen opens. Lists fill asynchronously, so the list helpers run the main looper until rows
 * appear, and writes from save buttons are awaited by polling. The social test first runs
 * signedUpCmms, which starts a CmmsStandInServer and signs up through the app's CMMS client; the
 * server is stopped in finally.
 */
package com.oblezo.android.pico;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.ContactsContract;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.ixlator.android.cmmsclient.data.CmmsApi;
import com.oblezo.android.dbcontacttest.FakeContactsProvider;
import com.oblezo.android.dbcontacttest.NativeContactInsertEdit;
import com.oblezo.android.dbcontacttest.NativeContactObject;
import com.oblezo.android.dbcontacttest.NativeContactUtils;
import com.oblezo.android.dbcontacttest.NativePhoneNumber;
import com.oblezo.android.engine.xmpp.XMPPAdapter;
import com.oblezo.android.engine.xmpp.contact.XMPPContact;
import com.oblezo.android.engine.xmpp.db.XMPPContactsTable;
import com.oblezo.android.pico.keypad.SyncContactManager;
import com.oblezo.android.pico.login.BaseCmmsLoginActivity;
import com.oblezo.android.pico.login.LoginDriver;
import com.oblezo.android.pico.login.PicoStartTab;
import com.oblezo.android.pico.preferences.Prefs2;
import com.oblezo.android.pico.resource.ResourceManager;
import com.oblezo.android.pico.social.SocialContactsTable;
import com.oblezo.android.pico.social.SocialManager;
import com.oblezo.android.pico.tab.TabObject;
import com.oblezo.android.pico.tab.TabObjectState;
import com.oblezo.android.pico.keypad.SyncContactsTable;
import com.oblezo.android.pico.upc.AddContactActivity;
import com.oblezo.android.pico.upc.ContactDetailsActivity;
import com.oblezo.standin.cmms.CmmsStandInServer;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

/**
 * The contacts tab: the native list, its search, a contact's details and favourite star, the
 * favourites and chat (XMPP) views from the menu, the social (Facebook) view with the friends the
 * app's social sync stored from the CMMS stand-in, and adding and editing a contact on the add
 * contact screen, each done by the taps and typing of a user.
 */
@RunWith(RobolectricTestRunner.class)
public class ContactScreensTest {

    /**
     * The platform's contacts provider makes a name's display name from its parts and stars an
     * aggregate contact; so does this one.
     */
    public static class ContactsProvider extends FakeContactsProvider {
        /**
         * For a name row (the .../name mimetype) inserted without data1, it builds data1 from
         * data2 and data3: "Alice" and "Smith" give "Alice Smith".
         */
        @Override
        public Uri insert(Uri uri, ContentValues values) {
            if ("vnd.android.cursor.item/name".equals(values.getAsString("mimetype")) && values.get("data1") == null)
                values.put("data1", (values.getAsString("data2") + " " + values.getAsString("data3")).trim());
            return super.insert(uri, values);
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            // the star of an aggregate contact (contacts/ID) is kept on its raw contact
            if (uri.getPathSegments().get(0).equals("contacts"))
                return super.update(ContactsContract.RawContacts.CONTENT_URI, values, "contact_id = ?",
                        new String[] {uri.getLastPathSegment()});
            // For other URIs the update runs as asked. If data2 or data3 changed, each matching
            // row then gets data1 rebuilt from its current parts: changing the family name to
            // Green gives "Bob Green", the name addAndEditAContact waits for.
            int n = super.update(uri, values, selection, args);
            if (values.containsKey("data2") || values.containsKey("data3")) {
                Cursor c = query(uri, new String[] {"_id", "data2", "data3"}, selection, args, null);
                while (c.moveToNext()) {
                    ContentValues name = new ContentValues();
                    // A null part counts as "", and trim drops the space left over: only "Bob"
                    // gives "Bob".
                    name.put("data1", ((c.isNull(1) ? "" : c.getString(1)) + " " + (c.isNull(2) ? "" : c.getString(2))).trim());
                    // Each row is written by its own _id, so every row gets its own name.
                    super.update(uri, name, "_id = ?", new String[] {c.getString(0)});
                }
                c.close();
            }
            // Returns the count of the caller's update, not of the data1 rewrites.
            return n;
        }
    }

    @Before
    public void setUp() {
        Robolectric.setupContentProvider(ContactsProvider.class, ContactsContract.AUTHORITY);
        NativeContactObject c = new NativeContactObject();
        c.setNameGiven("Alice");
        c.setNameFamily("Smith");
        c.setCompany("");
        c.setCompanytitle("");
        c.addPhone(new NativePhoneNumber(ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE, "+972501234567"));
        // Stored under account "acc" of type "type".
        NativeContactInsertEdit.addContact(c, null, "acc", "type");
        // what the app's contact sync (SyncContactManager, started by PhApp) does on start
        SyncContactManager.getInstance().syncContacts();
    }

    /**
     * The CMMS stand-in on 127.0.0.1 with the user (+97250001) signed up as the CMMS logins do it:
     * the app's CMMS init with its cmms_urls pointed at the stand-in (the app's string override),
     * the number validated by the SMS code, then signup. Bob (+97250002) uses the app too.
     */
    static CmmsStandInServer signedUpCmms() throws Exception {
        CmmsStandInServer cmms = new CmmsStandInServer("example.net");
        cmms.addSubscriber("+97250001");
        CmmsStandInServer.Subscriber bob = cmms.addSubscriber("+97250002");
        bob.userName = "bob";
        bob.password = "pw-bob";
        // The actual port is read back with getPort for the URL below.
        cmms.start(0);
        LoginDriver.overrideStrings();
        // Points cmms_urls at the local server and saves it, so the CMMS init below reads that
        // URL.
        ResourceManager.getInstance().getCurrentSto().getStringArrayList().put("cmms_urls",
                Arrays.asList("http://127.0.0.1:" + cmms.getPort()));
        ResourceManager.getInstance().saveSto();
        BaseCmmsLoginActivity.initCMMS(RuntimeEnvironment.getApplication(), false);
        CmmsApi.validateMobileNumber("-", "+97250001", "IL", "en", false, "SMS", "+97250001", "", "");
        // sentCodes holds the code the server issued for the number, so the test can finish
        // validation without any SMS.
        String code = cmms.sentCodes.get("+97250001");
        CmmsApi.signup(code);
        return cmms;
    }

    private static void idle() {
        // 20 rounds of running the looper and sleeping 20 ms give about 400 ms for background
        // loads to post their results. An interrupt only cuts one sleep short.
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
            }
        }
    }

    private static ListView list(Activity activity) {
        idle();
        return (ListView) activity.findViewById(R.id.contact_list_lv);
    }

    /** The list once its second row (the first after a header) starts with that name, waiting up to 30 s. */
    private static ListView list(Activity activity, String name) {
        ListView lv = (ListView) activity.findViewById(R.id.contact_list_lv);
        long end = System.currentTimeMillis() + 30000;
        // Waits until the list has more than one row and row 1 starts with the name; the assert
        // after the loop turns a timeout into a failure named after it.
        while (!(lv.getAdapter() != null && lv.getAdapter().getCount() > 1 && rowText(lv, 1).startsWith(name))
                && System.currentTimeMillis() < end)
            idle();
        assertTrue(name, lv.getAdapter().getCount() > 1 && rowText(lv, 1).startsWith(name));
        return lv;
    }

    private static String rowText(ListView lv, int position) {
        // Builds a fresh row view with no view to reuse, and reads its R.id.text.
        return ((TextView) lv.getAdapter().getView(position, null, lv).findViewById(R.id.text)).getText().toString();
    }

    @Test
    public void listSearchDetailsFavouriteAndChatViews() {
        ContactListActivity activity = Robolectric.buildActivity(ContactListActivity.class).setup().get();
        ListView lv = list(activity);
        assertEquals(2, lv.getAdapter().getCount()); // the "A" header and Alice
        assertEquals("Alice Smith", rowText(lv, 1));

        EditText search = (EditText) activity.findViewById(R.id.contact_list_search_et);
        // "bob" matches no contact, so even the header goes; "smi" matches Alice's family name and
        // brings back the header and her row.
        search.setText("bob");
        assertEquals(0, list(activity).getAdapter().getCount());
        search.setText("smi");
        assertEquals(2, list(activity).getAdapter().getCount());

        // Robolectric records the started activity instead of opening it, so the details screen is
        // built from the recorded intent.
        lv.getAdapter().getView(1, null, lv).performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(ContactDetailsActivity.class.getName(), intent.getComponent().getClassName());
        ContactDetailsActivity details = Robolectric.buildActivity(ContactDetailsActivity.class, intent).setup().get();
        assertEquals("Alice Smith", ((TextView) details.findViewById(R.id.contact_name_et)).getText().toString());
        details.findViewById(R.id.favorite_btn).performClick();
        // Gives the star's write time to land before the favourites view reads it.
        idle();

        // the favourites view from the menu holds the starred contact
        ContactListActivity favourites = Robolectric.buildActivity(ContactListActivity.class).setup().get();
        favourites.onMenuItemSelected(0, new RoboMenuItem(1044));
        assertEquals(2, list(favourites).getAdapter().getCount());

        // the chat view shows the roster; the list is the main screen's current tab, as PicoStartTab records
        PicoStartTab.currentTabObjectState = new TabObjectState(new TabObject(ContactListActivity.class, "ContactLis", 2), true);
        XMPPAdapter.getInstance().setLocalJid("alice", "chat.example"); // as the start does with the account's jid
        XMPPContact bob = new XMPPContact("bob@chat.example", "Bob");
        // Bob is written straight into the contacts table; no XMPP connection is needed for the
        // roster view.
        XMPPContactsTable.getInstance().setContact(bob);
        favourites.onMenuItemSelected(0, new RoboMenuItem(1046));
        ListView chat = list(favourites);
        assertEquals(2, chat.getAdapter().getCount()); // the "B" header and Bob
    }

    @Test
    public void theNumberDialogListsThePhonesOfTheContactPickedLast() {
        // Two contacts, Bob Jones and Carol Jones, each with a mobile and a home number; the sync
        // below adds them to the list.
        for (String[] p : new String[][] {{"Bob", "0521111111", "0521111112"}, {"Carol", "0532222221", "0532222222"}}) {
            NativeContactObject c = new NativeContactObject();
            c.setNameGiven(p[0]);
            c.setNameFamily("Jones");
            c.setCompany("");
            c.setCompanytitle("");
            c.addPhone(new NativePhoneNumber(ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE, p[1]));
            c.addPhone(new NativePhoneNumber(ContactsContract.CommonDataKinds.Phone.TYPE_HOME, p[2]));
            NativeContactInsertEdit.addContact(c, null, "acc", "type");
        }
        SyncContactManager.getInstance().syncContacts();
        // With the PHONE_NUMBER result type, tapping a contact opens a number dialog instead of
        // the details screen.
        Intent pick = new Intent().putExtra(ContactListActivity.CONTACT_RESULT_TYPE, ContactListActivity.ResultType.PHONE_NUMBER);
        ContactListActivity activity = Robolectric.buildActivity(ContactListActivity.class, pick).setup().get();
        ListView lv = list(activity, "Alice");
        // The rows are A, Alice, B, Bob, C, Carol, so Bob is at 3 and Carol at 5.
        assertEquals("Bob Jones", rowText(lv, 3));
        lv.getAdapter().getView(3, null, lv).performClick();
        // Bob's dialog is closed first, so the next dialog shows whether the numbers followed the
        // new pick.
        ShadowDialog.getLatestDialog().cancel();
        assertEquals("Carol Jones", rowText(lv, 5));
        lv.getAdapter().getView(5, null, lv).performClick();
        LinearLayout phones = (LinearLayout) ShadowDialog.getLatestDialog().findViewById(R.id.phones_layout);
        // The first number shown is Carol's mobile, not one of Bob's numbers.
        assertEquals("0532222221", ((TextView) phones.getChildAt(0).findViewById(R.id.phone_number_tv)).getText().toString());
    }

    @Test
    public void addAndEditAContact() throws Exception {
        // An empty NUMBER starts the form with no number; the screen first asks where to store the
        // contact.
        Intent add = new Intent().putExtra(AddContactActivity.IS_ADD, true).putExtra(AddContactActivity.NUMBER, "");
        AddContactActivity screen = Robolectric.buildActivity(AddContactActivity.class, add).setup().get();
        AlertDialog where = (AlertDialog) ShadowDialog.getLatestDialog();
        shadowOf(where).clickOnItem(0); // the phone
        ((EditText) screen.findViewById(R.id.contact_name_et)).setText("Bob");
        ((EditText) screen.findViewById(R.id.contact_last_name_tv)).setText("Brown");
        // The first phone row of the form.
        LinearLayout phones = (LinearLayout) screen.findViewById(R.id.phones_ll);
        ((EditText) phones.getChildAt(0).findViewById(R.id.phone_number_tv)).setText("0541112222");
        screen.findViewById(R.id.save_button).performClick();
        // Saving finishes the screen, but the provider write may land later, so the loop below
        // polls until a second contact exists.
        assertTrue(screen.isFinishing());
        long end = System.currentTimeMillis() + 30000;
        while (NativeContactUtils.getContactList(true).size() < 2 && System.currentTimeMillis() < end)
            Thread.sleep(50);
        // Bob is found by his given name rather than by position in the list.
        NativeContactObject bob = null;
        for (NativeContactObject c : NativeContactUtils.getContactList(true))
            if ("Bob".equals(c.getNameGiven()))
                bob = c;
        assertEquals("0541112222", bob.getPhones().get(0).getNumber());

        // Edit mode: the contact id is passed as a string.
        Intent edit = new Intent().putExtra(AddContactActivity.IS_ADD, false)
                .putExtra(AddContactActivity.CONTACT_ID, String.valueOf(bob.getContactId()));
        screen = Robolectric.buildActivity(AddContactActivity.class, edit).setup().get();
        EditText last = (EditText) screen.findViewById(R.id.contact_last_name_tv);
        // The edit form is filled from the stored contact.
        assertEquals("Brown", last.getText().toString());
        last.setText("Green");
        screen.findViewById(R.id.save_button).performClick();
        end = System.currentTimeMillis() + 30000;
        // First waits for the provider row, then for SyncContactsTable, whose display name comes
        // from the data1 that ContactsProvider.update rebuilt.
        while (!"Green".equals(NativeContactUtils.getContactById(bob.getContactId()).getNameFamily()) && System.currentTimeMillis() < end)
            Thread.sleep(50);
        assertEquals("Green", NativeContactUtils.getContactById(bob.getContactId()).getNameFamily());
        end = System.currentTimeMillis() + 30000;
        while (!"Bob Green".equals(SyncContactsTable.getInstance().getContactById(bob.getContactId()).displayName) && System.currentTimeMillis() < end)
            Thread.sleep(50);
        assertEquals("Bob Green", SyncContactsTable.getInstance().getContactById(bob.getContactId()).displayName);
    }

    @Test
    public void detailsOfAContactWithAJidNotInTheRosterStayOpen() {
        // Alice is the only contact stored by setUp.
        long id = NativeContactUtils.getContactList(true).get(0).getContactId();
        // A JID that no roster holds; the details screen must still stay open.
        SyncContactsTable.getInstance().setJid(id, "carol@chat.example");
        Intent intent = new Intent().putExtra(ContactDetailsActivity.CONTACT_ID, String.valueOf(id));
        assertFalse(Robolectric.buildActivity(ContactDetailsActivity.class, intent).setup().get().isFinishing());
    }

    @Test
    public void detailsOfAContactThatIsGoneOpen() {
        // An id that no stored contact has.
        Intent intent = new Intent().putExtra(ContactDetailsActivity.CONTACT_ID, "999");
        assertFalse(Robolectric.buildActivity(ContactDetailsActivity.class, intent).setup().get().isFinishing());
    }

    @Test
    public void socialListShowsTheFriendsTheSocialSyncStored() throws Exception {
        // Turns on the social settings before the sign-up.
        LoginDriver.overrideStrings("enable_facebook_settings", "1");
        CmmsStandInServer cmms = signedUpCmms();
        try {
            // Bob's number belongs to a subscriber of the CMMS server; Eve has no number.
            cmms.addSocialFriend("FACEBOOK", "fb-bob", "Bob", "+97250002");
            cmms.addSocialFriend("FACEBOOK", "fb-eve", "Eve", null); // not a user of the app
            // what FacebookActivity does with the token of an opened Facebook session
            SocialManager.getInstance().runConnectSocialNetwork("fb-token");
            long end = System.currentTimeMillis() + 30000;
            // Waits until the token is stored and the social sync has filled the social contacts
            // table.
            while ((Prefs2.getString(Prefs2.PF.FACEBOOK_TOKEN) == null || SocialContactsTable.getInstance().getContacts().isEmpty())
                    && System.currentTimeMillis() < end)
                idle();

            ContactListActivity activity = Robolectric.buildActivity(ContactListActivity.class).setup().get();
            RoboMenu menu = new RoboMenu(activity);
            // Filling the menu first lets findItem return the real social item.
            activity.onPrepareOptionsMenu(menu);
            activity.onMenuItemSelected(0, menu.findItem(1047)); // the Facebook view
            ListView lv = list(activity, "Bob");
            // Only the header and Bob: Eve, who has no number, is not listed.
            assertEquals(2, lv.getAdapter().getCount()); // the "B" header and Bob
            lv.getAdapter().getView(1, null, lv).performClick();
            Intent intent = shadowOf(activity).getNextStartedActivity();
            assertEquals(ContactDetailsActivity.class.getName(), intent.getComponent().getClassName());
            // The details intent carries Bob's social id instead of a native contact id.
            assertEquals("fb-bob", intent.getStringExtra(ContactDetailsActivity.CONTACT_SOCIAL_ID));

            // back to the native view (which the app keeps as the list's view)
            activity.onMenuItemSelected(0, new RoboMenuItem(1045));
            // The native view again shows the header and Alice.
            assertEquals(2, list(activity, "Alice").getAdapter().getCount());
        } finally {
            // Stopped in finally, so the server does not outlive a failed assert.
            cmms.stop();
        }
    }
}
