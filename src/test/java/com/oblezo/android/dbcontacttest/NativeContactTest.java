/*
 * Runs the app's native contact code (NativeContactInsertEdit, NativeContactUtils,
 * NativeContactAdapter) against FakeContactsProvider, registered under the contacts authority.
 * Each test adds Alice through addContact, then reads her back through getContactById or the
 * adapter. It checks which stored rows change when items are flagged edited, deleted or nameEdited
 * before editContact.
 */
package com.oblezo.android.dbcontacttest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.provider.ContactsContract;

import com.oblezo.android.infra.AndroidAdapter;
import com.oblezo.android.infra.nativecontacts.NativeContact;
import com.oblezo.android.infra.nativecontacts.NativeContactAdapter;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.List;

// A plain Application: these jobs need only AndroidAdapter's context, not PhApp's start-up.
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class NativeContactTest {

    /**
     * Platform type constants used both to build contacts and to check the type read back.
     */
    private static final int MOBILE = ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE;
    private static final int HOME = ContactsContract.CommonDataKinds.Email.TYPE_HOME;

    @Before
    public void setUp() {
        // Runs before every test; setupContentProvider creates a fresh provider instance, so no
        // rows survive from an earlier test.
        AndroidAdapter.init(RuntimeEnvironment.getApplication(), false);
        Robolectric.setupContentProvider(FakeContactsProvider.class, ContactsContract.AUTHORITY);
    }

    /**
     * Returns addContact's result, which the tests pass to getContactById as the contact id; with
     * this provider a raw contact's id and contact id are equal.
     */
    private static long addAlice() {
        NativeContactObject c = new NativeContactObject();
        c.setNameGiven("Alice");
        c.setNameFamily("Smith");
        c.setCompany("");
        c.setCompanytitle("");
        c.addPhone(new NativePhoneNumber(MOBILE, "+972501234567"));
        c.getEmails().add(new NativeEmail(HOME, "alice@example.org"));
        c.getAddresses().add(new NativeAddress(1, "1 Main St"));
        return NativeContactInsertEdit.addContact(c, null, "acc", "type");
    }

    @Test
    public void addReadAndEditAContactWithPhonesEmailsAndAddresses() {
        long id = addAlice();
        // A positive id means the insert went through; the last test shows -1 when it does not.
        assertTrue(id > 0);

        NativeContactObject read = NativeContactUtils.getContactById(id);
        assertEquals("Alice", read.getNameGiven());
        assertEquals("Smith", read.getNameFamily());
        assertEquals("+972501234567", read.getPhones().get(0).getNumber());
        assertEquals(MOBILE, read.getPhones().get(0).getPhoneType());
        assertEquals("alice@example.org", read.getEmails().get(0).getEmail());
        assertEquals("1 Main St", read.getAddresses().get(0).getFullAddress());

        // The test expects the edited flag to make editContact rewrite this number, deleted to
        // remove the address, and the new unflagged email to be added. Read back, that gives 1
        // phone, 2 emails and 0 addresses.
        read.getPhones().get(0).setNumber("+972509999999");
        read.getPhones().get(0).edited = true;
        read.getAddresses().get(0).deleted = true;
        read.getEmails().add(new NativeEmail(HOME, "alice@work.example.org"));
        read.setNameFamily("Jones");
        // Without nameEdited the family name change is not what the test expects to see stored;
        // with it, Jones is read back.
        read.nameEdited = true;
        read.setCompany("");
        read.setCompanytitle("");
        assertTrue(NativeContactInsertEdit.editContact(read, null));

        NativeContactObject edited = NativeContactUtils.getContactById(id);
        assertEquals("Jones", edited.getNameFamily());
        assertEquals(1, edited.getPhones().size());
        assertEquals("+972509999999", edited.getPhones().get(0).getNumber());
        assertEquals(2, edited.getEmails().size());
        assertEquals(0, edited.getAddresses().size());
    }

    @Test
    public void aNewPhoneDeletedBeforeSavingIsNotAdded() {
        long id = addAlice();
        NativeContactObject read = NativeContactUtils.getContactById(id);
        NativePhoneNumber phone = new NativePhoneNumber(MOBILE, "+972507777777");
        // A phone marked deleted before it was ever stored must not be inserted, so the count
        // stays at Alice's one phone.
        phone.deleted = true;
        read.addPhone(phone);
        assertTrue(NativeContactInsertEdit.editContact(read, null));
        assertEquals(1, NativeContactUtils.getContactById(id).getPhones().size());
    }

    @Test
    public void aNameEditChangesOnlyTheRawContactEdited() {
        long id = addAlice();
        NativeContactObject bob = new NativeContactObject();
        bob.setNameGiven("Bob");
        bob.setCompany("");
        bob.setCompanytitle("");
        long bobRaw = NativeContactInsertEdit.addContact(bob, null, "acc2", "type");
        // Bob's raw contact (of another account; this provider gives it his contact id) joins Alice's aggregate
        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        ContentValues join = new ContentValues();
        join.put(ContactsContract.Data.CONTACT_ID, id);
        String[] raw = {String.valueOf(bobRaw)};
        resolver.update(ContactsContract.RawContacts.CONTENT_URI, join, "_id = ?", raw);
        resolver.update(ContactsContract.Data.CONTENT_URI, join, "raw_contact_id = ?", raw);

        NativeContactObject alice = new NativeContactObject();
        alice.setContactId(id);
        // Alice's raw id equals her contact id because the provider sets contact_id = _id.
        alice.setRawId(id);
        alice.setNameFamily("Jones");
        alice.nameEdited = true;
        assertTrue(NativeContactInsertEdit.editContact(alice, null));

        // data2 of a structured name row is the given name. Reading Bob's name row by his raw id
        // and finding Bob shows that editing by rawId touched only Alice's raw contact, even
        // though both share one contact id.
        Cursor c = resolver.query(ContactsContract.Data.CONTENT_URI, new String[] {"data2"},
                "raw_contact_id = ? AND mimetype = 'vnd.android.cursor.item/name'", raw, null);
        assertTrue(c.moveToFirst());
        assertEquals("Bob", c.getString(0));
        c.close();
    }

    @Test
    public void adapterListsContactsWithPhones() {
        long id = addAlice();
        // Alice is the only contact and has a phone, so exactly one entry is expected, with
        // addAlice's id and her mobile number.
        List<NativeContact> contacts = NativeContactAdapter.getInstance().getContacts(false);
        assertEquals(1, contacts.size());
        assertEquals(id, contacts.get(0).id);
        assertEquals("+972501234567", contacts.get(0).phones.get(0).number);
    }

    @Test
    public void adapterEditByIdAddsThePhoneAndEmail() {
        long id = addAlice();
        // Types are passed as the platform constant minus one. The new phone and email are
        // expected at index 1, after Alice's original entries.
        assertTrue(NativeContactAdapter.getInstance().editContact(id, "+972508888888", MOBILE - 1, "alice@work.example.org", HOME - 1));
        NativeContactObject read = NativeContactUtils.getContactById(id);
        assertEquals("+972508888888", read.getPhones().get(1).getNumber());
        assertEquals("alice@work.example.org", read.getEmails().get(1).getEmail());
    }

    @Test
    public void contactWithoutANameIsNotAdded() {
        // An empty NativeContactObject has no name, and addContact returns -1 instead of an id.
        assertEquals(-1, NativeContactInsertEdit.addContact(new NativeContactObject(), null, "acc", "type"));
    }
}
