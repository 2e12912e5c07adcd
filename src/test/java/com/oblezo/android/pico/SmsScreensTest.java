/*
 * Drives the SMS screens end to end under Robolectric. A contact is inserted into the native
 * contacts provider and synced. SmsActivity then opens SmsComposeActivity, whose recipients come
 * from a typed number and from ContactListActivity started for a result. The sent message lands in
 * SmsTable with status fail, both recipients show in the SMS list, and SmsConversationActivity
 * adds a reply to the same thread. Sending completes asynchronously, so the test polls the main
 * looper with idle until the table or an adapter reaches the expected state or thirty seconds
 * pass.
 */
package com.oblezo.android.pico;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.provider.ContactsContract;
import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.ListView;

import com.oblezo.android.dbcontacttest.NativeContactInsertEdit;
import com.oblezo.android.dbcontacttest.NativeContactObject;
import com.oblezo.android.dbcontacttest.NativePhoneNumber;
import com.oblezo.android.pico.keypad.SmsEntry;
import com.oblezo.android.pico.keypad.SmsTable;
import com.oblezo.android.pico.keypad.SyncContactManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

/**
 * The SMS tab: compose to a typed number and to a contact picked from the contact list, the
 * messages stored per conversation and listed, and the conversation screen sending a reply. Not
 * signed in, the send is refused by the transport and the messages are marked failed.
 */
@RunWith(RobolectricTestRunner.class)
public class SmsScreensTest {

    /**
     * Runs queued main-looper work repeatedly for at least ms milliseconds, sleeping 20 ms between
     * passes so background threads get time to post their results. The do-while makes one pass
     * even when ms is 0 or negative.
     */
    private static void idle(long ms) throws InterruptedException {
        long end = System.currentTimeMillis() + ms;
        do {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        } while (System.currentTimeMillis() < end);
    }

    @Test
    public void composeToANumberAndAContactThenReplyInTheConversation() throws Exception {
        // Registers the contacts provider from ContactScreensTest under the contacts authority, so
        // NativeContactInsertEdit and the sync below have a provider to read and write.
        Robolectric.setupContentProvider(ContactScreensTest.ContactsProvider.class, ContactsContract.AUTHORITY);
        NativeContactObject alice = new NativeContactObject();
        alice.setNameGiven("Alice");
        alice.setNameFamily("Smith");
        alice.setCompany("");
        alice.setCompanytitle("");
        alice.addPhone(new NativePhoneNumber(ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE, "0501234567"));
        NativeContactInsertEdit.addContact(alice, null, "acc", "type");
        // Runs after addContact so the picker shown later has this contact to list.
        SyncContactManager.getInstance().syncContacts();

        SmsActivity sms = Robolectric.buildActivity(SmsActivity.class).setup().get();
        sms.findViewById(R.id.sms_compose_btn).performClick();
        // The compose click only records the started intent; the test builds SmsComposeActivity
        // from that intent itself.
        Intent next = shadowOf(sms).getNextStartedActivity();
        SmsComposeActivity compose = Robolectric.buildActivity(SmsComposeActivity.class, next).setup().get();

        EditText number = (EditText) compose.findViewById(R.id.new_number_et);
        number.setText("0549876543");
        // Enter on the number field adds the typed number as a recipient, and the count of 2
        // checked below depends on it.
        number.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));

        // the contact: the picker (the contact list asking for a phone number), a tap on Alice
        compose.findViewById(R.id.add_contacts_btn).performClick();
        // The picker is started for a result, so its request intent comes from
        // getNextStartedActivityForResult and is passed back later through receiveResult.
        Intent pick = shadowOf(compose).getNextStartedActivityForResult().intent;
        ContactListActivity picker = Robolectric.buildActivity(ContactListActivity.class, pick).setup().get();
        // The list is read only after the looper has run for 300 ms, giving the picker time to
        // fill its adapter.
        idle(300);
        ListView contacts = (ListView) picker.findViewById(R.id.contact_list_lv);
        // Clicking the row view at position 1 picks the contact and finishes the picker with a
        // result, as the next line checks.
        contacts.getAdapter().getView(1, null, contacts).performClick();
        assertTrue(picker.isFinishing());
        // The picker's result code and intent are handed back to compose by hand, because each
        // activity here was built separately.
        shadowOf(compose).receiveResult(pick, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        // Two recipients: the typed number and the picked contact's mobile number.
        assertEquals(2, ((ListView) compose.findViewById(R.id.contacts_listview)).getAdapter().getCount());

        ((EditText) compose.findViewById(R.id.conversation_message_et)).setText("Running late");
        compose.findViewById(R.id.conversation_send_btn).performClick();
        // Sending finishes compose before the messages get their status, hence the polling below.
        assertTrue(compose.isFinishing());
        // Waits up to 30 seconds for the contact's thread to hold a message whose status is no
        // longer null, which happens once the transport has answered.
        long end = System.currentTimeMillis() + 30000;
        while ((SmsTable.getInstance().getSmsByPhoneNumber("0501234567").isEmpty()
                || SmsTable.getInstance().getSmsByPhoneNumber("0501234567").get(0).status == null)
                && System.currentTimeMillis() < end)
            idle(50);
        // The extra 200 ms lets SmsActivity refresh its list after the status change.
        idle(200);
        // One row per conversation: the typed number and the contact.
        assertEquals(2, ((ListView) sms.findViewById(R.id.sms_lv)).getAdapter().getCount());
        SmsEntry sent = SmsTable.getInstance().getSmsByPhoneNumber("0501234567").get(0);
        assertEquals("Running late", sent.message);
        assertEquals(SmsTable.SmsStatus.fail, sent.status);

        // the conversation with Alice: a reply is stored in it
        Activity conversation = Robolectric.buildActivity(SmsConversationActivity.class,
                new Intent().putExtra("SMS", "0501234567")).setup().get();
        ((EditText) conversation.findViewById(R.id.conversation_message_et)).setText("See you at 8");
        // The reply is awaited through the conversation adapter, whose count reaches 2 once the
        // reply is stored beside the first message.
        conversation.findViewById(R.id.conversation_send_btn).performClick();
        end = System.currentTimeMillis() + 30000;
        while (((ListView) conversation.findViewById(R.id.conversation_listview)).getAdapter().getCount() < 2
                && System.currentTimeMillis() < end)
            idle(50);
        List<SmsEntry> thread = SmsTable.getInstance().getSmsByPhoneNumber("0501234567");
        // The table and the list agree: the first message plus the reply.
        assertEquals(2, thread.size());
        assertEquals(2, ((ListView) conversation.findViewById(R.id.conversation_listview)).getAdapter().getCount());
    }
}
