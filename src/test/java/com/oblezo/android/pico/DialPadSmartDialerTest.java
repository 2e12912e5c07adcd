/*
 * Checks the dial pad's smart-dialer row against one contact, first written into a Robolectric
 * contacts provider and then synced into the app's own tables. The helper must finish before the
 * activity is built, so the sync has filled the tables the lookup reads. The row only updates
 * after work that runs outside the click, so each test calls idle() before asserting, and the
 * second test relies on that delay to clear the field mid-lookup.
 */
package com.oblezo.android.pico;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.provider.ContactsContract;
import android.widget.EditText;
import android.widget.TextView;

import com.oblezo.android.dbcontacttest.NativeContactInsertEdit;
import com.oblezo.android.dbcontacttest.NativeContactObject;
import com.oblezo.android.dbcontacttest.NativePhoneNumber;
import com.oblezo.android.pico.keypad.SyncContactManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The dial pad's smart dialer over the synced address book: the keys typed are matched against
 * the contacts' names by the letters on the keys and against their numbers, and the first match
 * is shown above the pad; tapping it puts its number in the number field.
 */
@RunWith(RobolectricTestRunner.class)
public class DialPadSmartDialerTest {

    /**
     * Twenty rounds of draining the main looper and sleeping about 20 ms each give work on another
     * thread time to post its result and have it run; a single idle could come before that result
     * is posted.
     */
    private static void idle() throws InterruptedException {
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    /** Adds the contact Carol Jones, 0507654321, syncs it and opens the dial pad. */
    private static DialPadActivity dialPadWithCarolJones() {
        // Registers the test contacts provider from ContactScreensTest under the system contacts
        // authority, so addContact and the sync below have a provider to write to and read from.
        Robolectric.setupContentProvider(ContactScreensTest.ContactsProvider.class, ContactsContract.AUTHORITY);
        NativeContactObject c = new NativeContactObject();
        c.setNameGiven("Carol");
        c.setNameFamily("Jones");
        c.setCompany("");
        c.setCompanytitle("");
        c.addPhone(new NativePhoneNumber(ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE, "0507654321"));
        NativeContactInsertEdit.addContact(c, null, "acc", "type");
        // Copies the native contact into the app's synced tables, which the smart dialer searches.
        SyncContactManager.getInstance().syncContacts();
        return Robolectric.buildActivity(DialPadActivity.class).setup().get();
    }

    @Test
    public void typedKeysMatchAContactByTheLettersOfItsNameOrByItsNumber() throws Exception {
        DialPadActivity activity = dialPadWithCarolJones();
        TextView name = (TextView) activity.findViewById(R.id.smartdialer_contact_name_tv);
        // C-A-R on the keys 2, 2, 7
        for (int key : new int[] {R.id.dialnumber_2_number_ib, R.id.dialnumber_2_number_ib, R.id.dialnumber_7_number_ib})
            activity.findViewById(key).performClick();
        idle();
        // isShown is true only when the row and all its parents are visible.
        assertTrue(activity.findViewById(R.id.linearLayout_smartdialer_contact).isShown());
        assertEquals("Carol Jones", name.getText().toString());

        // Three back clicks clear the three typed keys, so the number typed next starts from an
        // empty field.
        activity.findViewById(R.id.dialnumber_backbutton_down).performClick();
        activity.findViewById(R.id.dialnumber_backbutton_down).performClick();
        activity.findViewById(R.id.dialnumber_backbutton_down).performClick();
        // 0, 5, 0, 7, 6 is the start of the contact's number, so the same contact is expected
        // again, this time matched by number.
        for (int key : new int[] {R.id.dialnumber_0_number_ib, R.id.dialnumber_5_number_ib, R.id.dialnumber_0_number_ib,
                R.id.dialnumber_7_number_ib, R.id.dialnumber_6_number_ib})
            activity.findViewById(key).performClick();
        idle();
        assertEquals("Carol Jones", name.getText().toString());
        // Tapping the row puts the contact's full number in the field, replacing the five typed
        // digits.
        activity.findViewById(R.id.linearLayout_smartdialer_contact).performClick();
        assertEquals("0507654321", ((EditText) activity.findViewById(R.id.dialnumber_number_et)).getText().toString());
    }

    @Test
    public void clearingTheNumberWhileItsLookupRunsShowsNoMatch() throws Exception {
        DialPadActivity activity = dialPadWithCarolJones();
        activity.findViewById(R.id.dialnumber_2_number_ib).performClick();
        // The field is emptied right after the first key starts a lookup; the result that arrives
        // later must not show the row.
        activity.findViewById(R.id.dialnumber_backbutton_down).performClick();
        idle();
        assertFalse(activity.findViewById(R.id.smart_dialer_layout).isShown());
    }
}
