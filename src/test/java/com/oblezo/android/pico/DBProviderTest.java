/*
 * Exercises the app's database tables through a content provider registered under Robolectric: the
 * call log, SMS messages, and synced contacts with their phone numbers. Most tests go through the
 * table singletons' own methods (insert, grouped and filtered queries, update, delete, bulk
 * insert, a raw join) and check the counts and values they return. One test calls the content
 * resolver directly. setUp must run before every test: it gives AndroidAdapter the application,
 * maps DBProvider.AUTHORITY to DBProvider1 so the tables' URIs resolve, and clears DBTables, so
 * each test's counts start from that cleared state.
 */
package com.oblezo.android.pico;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import com.Galvelor.android.pico.DBProvider1;
import com.oblezo.android.engine.xmpp.contentProvider.DBTables;
import com.oblezo.android.infra.AndroidAdapter;
import com.oblezo.android.pico.keypad.CallEntry;
import com.oblezo.android.pico.keypad.CallsTable;
import com.oblezo.android.pico.keypad.SmsEntry;
import com.oblezo.android.pico.keypad.SmsTable;
import com.oblezo.android.pico.keypad.SyncContact;
import com.oblezo.android.pico.keypad.SyncContactsTable;
import com.oblezo.android.pico.keypad.SyncPhonesTable;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

// A plain Application: the database needs only AndroidAdapter's context, not PhApp's start-up.
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class DBProviderTest {

    @Before
    public void setUp() {
        // AndroidAdapter gets the application before the provider is set up, because the tables
        // reach the database through its context.
        AndroidAdapter.init(RuntimeEnvironment.getApplication(), false);
        // Registers DBProvider1 under DBProvider.AUTHORITY, so every content URI the table
        // singletons build is served by this provider during the test.
        Robolectric.setupContentProvider(DBProvider1.class, DBProvider.AUTHORITY);
        // The table singletons live for the whole test run, so clearing DBTables here keeps rows
        // from an earlier test out of the counts checked below.
        DBTables.getInstance().clear();
    }

    @Test
    public void callLogInsertQueryGroupUpdateDelete() {
        CallsTable calls = CallsTable.getInstance();
        // Three calls over two numbers: Bob's number twice and Eve's number once, so per-number
        // and grouped counts differ.
        calls.addCall(new CallEntry("+972501111111", 1000, 2000, 2, "Bob"));
        calls.addCall(new CallEntry("+972501111111", 3000, 4000, 2, "Bob"));
        calls.addCall(new CallEntry("+972502222222", 5000, 6000, 1, "Eve"));

        assertEquals(2, calls.getCountByPhoneNumber("+972501111111"));
        // Grouped by number, the three calls collapse to two rows, one for Bob's number and one
        // for Eve's.
        assertEquals(2, calls.getCalls(0).size());                 // grouped by number
        assertEquals(2, calls.getCallsByPhoneNumber("+972501111111").size());
        // The last-call number is Bob's even though Eve's call has the latest times, so this
        // lookup is not simply the newest row by time.
        assertEquals("+972501111111", calls.getLastCallPhoneNumber());

        // Renames the contact on every row with this number, so both of Bob's calls must now match
        // the selection below.
        calls.editContactName("Robert", "+972501111111");           // update
        // The selection is a raw SQL WHERE fragment passed as a StringBuilder. The caller must
        // close the cursor.
        Cursor c = calls.queryCursor(new StringBuilder("CONTACT_NAME = 'Robert'"), null);
        assertEquals(2, c.getCount());
        c.close();

        // Deletes by number: both of Bob's rows go, and Eve's group is the one left in the grouped
        // read.
        calls.removeCalls("+972501111111", 0);                      // delete
        assertEquals(0, calls.getCountByPhoneNumber("+972501111111"));
        assertEquals(1, calls.getCalls(0).size());
    }

    @Test
    public void smsInsertUnreadCountAndConversationDelete() {
        SmsTable sms = SmsTable.getInstance();
        // addSMS returns the new row's id. The first message carries false, false and the second
        // true, true, and only one of the two counts as missed.
        long id = sms.addSMS(new SmsEntry("+972503333333", 1000, false, false, "hello"));
        sms.addSMS(new SmsEntry("+972503333333", 2000, true, true, "hi back"));
        assertTrue(id > 0);
        assertEquals(1, sms.getMissedSmsCount("+972503333333"));
        assertEquals(2, sms.getSmsByPhoneNumber("+972503333333").size());

        // After the number's missed messages are reset, the count with no number argument, across
        // all numbers, drops to zero.
        sms.resetReadMissedSms("+972503333333");
        assertEquals(0, sms.getMissedSmsCount());
        // Removing the conversation deletes both messages of the number, leaving no SMS rows at
        // all.
        sms.removeConversation("+972503333333");
        assertEquals(0, sms.getSMSs().size());
    }

    @Test
    public void syncedContactsBulkInsertAndRawJoin() {
        SyncContact contact = new SyncContact();
        contact.id = 7;
        contact.displayName = "Dana";
        contact.photoId = 55;
        // setContacts writes the contact list. Contact 7's photoId 55 is what the photo lookup
        // below returns as a string.
        SyncContactsTable.getInstance().setContacts(Arrays.asList(contact));
        SyncPhonesTable.SyncPhone p1 = new SyncPhonesTable.SyncPhone();
        p1.id = 7;
        p1.setNumber("+972504444444");
        SyncPhonesTable.SyncPhone p2 = new SyncPhonesTable.SyncPhone();
        p2.id = 7;
        p2.setNumber("+972505555555");
        // Both phones carry id 7, so they belong to contact 7: getPhones(7) finds two, and either
        // number resolves to the name Dana.
        SyncPhonesTable.getInstance().setPhones(Arrays.asList(p1, p2));   // bulkInsert

        assertEquals(2, SyncPhonesTable.getInstance().getPhones(7).size());
        assertEquals("Dana", SyncContactsTable.getInstance().getNameByPhoneNumber("+972505555555"));
        // A number with no synced phone row gives null, not an empty name.
        assertNull(SyncContactsTable.getInstance().getNameByPhoneNumber("+972509999999"));

        // the raw LEFT JOIN of contacts and phones that the phone-number photo loader runs
        HashMap<String, List<String>> photoToNumbers = new HashMap<String, List<String>>();
        // Fills photoToNumbers as a side effect, mapping each photo id to the asked numbers that
        // use it; the returned list holds the distinct photo ids, here only 55.
        List<String> photoIds = SyncContactsTable.getInstance().getPhotoIdsByPhoneNumbers(
                Arrays.asList("+972505555555"), photoToNumbers);
        assertEquals(Arrays.asList("55"), photoIds);
        assertEquals(Arrays.asList("+972505555555"), photoToNumbers.get("55"));
    }

    @Test
    public void aSyncedContactReadAndSavedBackKeepsItsHash() {
        SyncContact contact = new SyncContact();
        contact.id = 8;
        contact.displayName = "Dana";
        contact.hash = 42;
        SyncContactsTable.getInstance().setContacts(Arrays.asList(contact));
        // Round trip: the contact read back by id is saved again. The hash set at insert, 42, must
        // come through the read and the save unchanged.
        SyncContactsTable.getInstance().setContact(SyncContactsTable.getInstance().getContactById(8));
        assertEquals(42, SyncContactsTable.getInstance().getHash(8));
    }

    @Test
    public void failedInsertGivesRowIdMinusOne() {
        ContentValues values = new ContentValues();
        // A column the calls table does not have, so the provider's insert cannot create a row.
        values.put("NO_SUCH_COLUMN", 1);
        Uri uri = RuntimeEnvironment.getApplication().getContentResolver().insert(CallsTable.getInstance().contentUri, values);
        // The failed insert still returns a URI; its last path segment is the row id -1 rather
        // than a null URI or an exception.
        assertEquals("-1", uri.getLastPathSegment());
    }

    @Test
    public void picturesOfAnEmptyIdListAreNoRows() {
        // One row exists, so a zero count below comes from the empty id list and not from an empty
        // table.
        CallsTable.getInstance().addCall(new CallEntry("+972501111111", 1000, 2000, 2, "Bob"));
        // Asks for pictures matching no CONTACT_NAME value: an empty list must give a cursor with
        // zero rows rather than all rows or a malformed query.
        Cursor c = CallsTable.getInstance().queryPictures("CONTACT_NAME", Collections.<String>emptyList(), null);
        assertEquals(0, c.getCount());
        c.close();
    }
}
