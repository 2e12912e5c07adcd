package com.oblezo.android.pico;

import static org.junit.Assert.assertEquals;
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

import com.oblezo.android.dbcontacttest.FakeContactsProvider;
import com.oblezo.android.dbcontacttest.NativeContactInsertEdit;
import com.oblezo.android.dbcontacttest.NativeContactObject;
import com.oblezo.android.dbcontacttest.NativeContactUtils;
import com.oblezo.android.dbcontacttest.NativePhoneNumber;
import com.oblezo.android.engine.xmpp.XMPPAdapter;
import com.oblezo.android.engine.xmpp.contact.XMPPContact;
import com.oblezo.android.engine.xmpp.db.XMPPContactsTable;
import com.oblezo.android.pico.keypad.SyncContactManager;
import com.oblezo.android.pico.login.PicoStartTab;
import com.oblezo.android.pico.tab.TabObject;
import com.oblezo.android.pico.tab.TabObjectState;
import com.oblezo.android.pico.keypad.SyncContactsTable;
import com.oblezo.android.pico.upc.AddContactActivity;
import com.oblezo.android.pico.upc.ContactDetailsActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

/**
 * The contacts tab: the native list, its search, a contact's details and favourite star, the
 * favourites and chat (XMPP) views from the menu, and adding and editing a contact on the add
 * contact screen, each done by the taps and typing of a user.
 */
@RunWith(RobolectricTestRunner.class)
public class ContactScreensTest {

    /**
     * The platform's contacts provider makes a name's display name from its parts and stars an
     * aggregate contact; so does this one.
     */
    public static class ContactsProvider extends FakeContactsProvider {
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
            int n = super.update(uri, values, selection, args);
            if (values.containsKey("data2") || values.containsKey("data3")) {
                Cursor c = query(uri, new String[] {"_id", "data2", "data3"}, selection, args, null);
                while (c.moveToNext()) {
                    ContentValues name = new ContentValues();
                    name.put("data1", ((c.isNull(1) ? "" : c.getString(1)) + " " + (c.isNull(2) ? "" : c.getString(2))).trim());
                    super.update(uri, name, "_id = ?", new String[] {c.getString(0)});
                }
                c.close();
            }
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
        NativeContactInsertEdit.addContact(c, null, "acc", "type");
        // what the app's contact sync (SyncContactManager, started by PhApp) does on start
        SyncContactManager.getInstance().syncContacts();
    }

    private static void idle() {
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

    private static String rowText(ListView lv, int position) {
        return ((TextView) lv.getAdapter().getView(position, null, lv).findViewById(R.id.text)).getText().toString();
    }

    @Test
    public void listSearchDetailsFavouriteAndChatViews() {
        ContactListActivity activity = Robolectric.buildActivity(ContactListActivity.class).setup().get();
        ListView lv = list(activity);
        assertEquals(2, lv.getAdapter().getCount()); // the "A" header and Alice
        assertEquals("Alice Smith", rowText(lv, 1));

        EditText search = (EditText) activity.findViewById(R.id.contact_list_search_et);
        search.setText("bob");
        assertEquals(0, list(activity).getAdapter().getCount());
        search.setText("smi");
        assertEquals(2, list(activity).getAdapter().getCount());

        lv.getAdapter().getView(1, null, lv).performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(ContactDetailsActivity.class.getName(), intent.getComponent().getClassName());
        ContactDetailsActivity details = Robolectric.buildActivity(ContactDetailsActivity.class, intent).setup().get();
        assertEquals("Alice Smith", ((TextView) details.findViewById(R.id.contact_name_et)).getText().toString());
        details.findViewById(R.id.favorite_btn).performClick();
        idle();

        // the favourites view from the menu holds the starred contact
        ContactListActivity favourites = Robolectric.buildActivity(ContactListActivity.class).setup().get();
        favourites.onMenuItemSelected(0, new RoboMenuItem(1044));
        assertEquals(2, list(favourites).getAdapter().getCount());

        // the chat view shows the roster; the list is the main screen's current tab, as PicoStartTab records
        PicoStartTab.currentTabObjectState = new TabObjectState(new TabObject(ContactListActivity.class, "ContactLis", 2), true);
        XMPPAdapter.getInstance().setLocalJid("alice", "chat.example"); // as the start does with the account's jid
        XMPPContact bob = new XMPPContact("bob@chat.example", "Bob");
        XMPPContactsTable.getInstance().setContact(bob);
        favourites.onMenuItemSelected(0, new RoboMenuItem(1046));
        ListView chat = list(favourites);
        assertEquals(2, chat.getAdapter().getCount()); // the "B" header and Bob
    }

    @Test
    public void addAndEditAContact() throws Exception {
        Intent add = new Intent().putExtra(AddContactActivity.IS_ADD, true).putExtra(AddContactActivity.NUMBER, "");
        AddContactActivity screen = Robolectric.buildActivity(AddContactActivity.class, add).setup().get();
        AlertDialog where = (AlertDialog) ShadowDialog.getLatestDialog();
        shadowOf(where).clickOnItem(0); // the phone
        ((EditText) screen.findViewById(R.id.contact_name_et)).setText("Bob");
        ((EditText) screen.findViewById(R.id.contact_last_name_tv)).setText("Brown");
        LinearLayout phones = (LinearLayout) screen.findViewById(R.id.phones_ll);
        ((EditText) phones.getChildAt(0).findViewById(R.id.phone_number_tv)).setText("0541112222");
        screen.findViewById(R.id.save_button).performClick();
        assertTrue(screen.isFinishing());
        long end = System.currentTimeMillis() + 5000;
        while (NativeContactUtils.getContactList(true).size() < 2 && System.currentTimeMillis() < end)
            Thread.sleep(50);
        NativeContactObject bob = null;
        for (NativeContactObject c : NativeContactUtils.getContactList(true))
            if ("Bob".equals(c.getNameGiven()))
                bob = c;
        assertEquals("0541112222", bob.getPhones().get(0).getNumber());

        Intent edit = new Intent().putExtra(AddContactActivity.IS_ADD, false)
                .putExtra(AddContactActivity.CONTACT_ID, String.valueOf(bob.getContactId()));
        screen = Robolectric.buildActivity(AddContactActivity.class, edit).setup().get();
        EditText last = (EditText) screen.findViewById(R.id.contact_last_name_tv);
        assertEquals("Brown", last.getText().toString());
        last.setText("Green");
        screen.findViewById(R.id.save_button).performClick();
        end = System.currentTimeMillis() + 5000;
        while (!"Green".equals(NativeContactUtils.getContactById(bob.getContactId()).getNameFamily()) && System.currentTimeMillis() < end)
            Thread.sleep(50);
        assertEquals("Green", NativeContactUtils.getContactById(bob.getContactId()).getNameFamily());
        end = System.currentTimeMillis() + 5000;
        while (!"Bob Green".equals(SyncContactsTable.getInstance().getContactById(bob.getContactId()).displayName) && System.currentTimeMillis() < end)
            Thread.sleep(50);
        assertEquals("Bob Green", SyncContactsTable.getInstance().getContactById(bob.getContactId()).displayName);
    }
}
