/*
 * Composes one SMS for a list of recipients and sends it in the background. Recipients come from
 * the NUMBER_LIST extra, from typing a number and pressing enter or leaving the field, and from
 * ContactListActivity under request code 233; each is shown under a contact's display name when
 * SyncContactsTable knows the number, else under the number itself. The send button checks the
 * VoIP policy, then starts SendMessageTask, which stores the message for every recipient in
 * SmsTable and then sends it with the stored id. MESSAGE_TEXT prefills the text.
 */
package com.oblezo.android.pico;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;

import com.oblezo.android.infra.AndroidAdapter;
import com.oblezo.android.pico.keypad.SmsEntry;
import com.oblezo.android.pico.keypad.SmsTable;
import com.oblezo.android.pico.keypad.SyncContact;
import com.oblezo.android.pico.keypad.SyncContactsTable;
import com.oblezo.android.pico.listadapter.SmsComposeAdapter;
import com.oblezo.android.pico.listadapter.SmsComposeAdapter.SmsComposeHolder;
import com.oblezo.android.pico.login.ConnectionManager;
import com.oblezo.android.pico.paltel.CmmsCmsUtils;
import com.oblezo.mvutil.ui.GUIUtils;

import java.util.ArrayList;
import java.util.List;

public class SmsComposeActivity extends BasePicoActivity {

	public static final String MESSAGE_TEXT = "TEXT";
	public static final String NUMBER_LIST = "LIST";
	/**
	 * Recipients in display order; the adapter and SendMessageTask both work on this list.
	 */
	private List<SmsComposeHolder> contactslist = new ArrayList<SmsComposeHolder>();
	private SmsComposeAdapter sca;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.sms_compose);

		String txt = getIntent().getStringExtra(MESSAGE_TEXT);

		final EditText messageEt = (EditText) findViewById(R.id.conversation_message_et);
		messageEt.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {

			}
		});
		if (txt != null) {
			messageEt.setText(txt);
		}
		final Button send = (Button) findViewById(R.id.conversation_send_btn);
		send.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				// When the policy check fails an error dialog is shown; when it passes, an empty
				// trimmed message or an empty recipient list does nothing.
				if (ConnectionManager.checkVoipPolicy()) {

					String msg = messageEt.getText().toString().trim();
					if (!msg.equals("")) {
						if (!contactslist.isEmpty()) {
							new SendMessageTask().execute(msg);
							// With exactly one recipient the conversation with that number opens;
							// the task keeps running after finish.
							if (contactslist.size() == 1) {
								startActivity(new Intent(SmsComposeActivity.this, SmsConversationActivity.class)
										.putExtra("SMS", contactslist.get(0).phoneNumber));
							}
							finish();
						}

					}
				} else {
					handleSmsError();
				}
			}
		});

		final ImageButton addContact = (ImageButton) findViewById(R.id.add_contacts_btn);
		addContact.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				Intent intent = new Intent(SmsComposeActivity.this, ContactListActivity.class);
				intent.putExtra("contact_result_type", ContactListActivity.ResultType.PHONE_NUMBER);
				intent.putExtra("screenType", ContactListActivity.ContactScreenType.NATIVE.toString());
				startActivityForResult(intent, 233);
			}
		});

		final EditText newNumberEt = (EditText) findViewById(R.id.new_number_et);

		newNumberEt.setOnKeyListener(new View.OnKeyListener() {

			public boolean onKey(View v, int keyCode, KeyEvent event) {
				// Enter adds the typed number and clears the field; with an empty field the key is
				// passed on by returning false.
				if ((event.getAction() == KeyEvent.ACTION_DOWN) && (keyCode == KeyEvent.KEYCODE_ENTER)) {

					String number = newNumberEt.getText().toString();
					if (!number.equals("")) {
						addNumber(number);
						newNumberEt.setText("");
						GUIUtils.closeKeyBoard(SmsComposeActivity.this, addContact);
						return true;
					}
				}
				return false;
			}
		});

		newNumberEt.setOnFocusChangeListener(new View.OnFocusChangeListener() {

			public void onFocusChange(View v, boolean hasFocus) {

				// Leaving the field also adds what was typed, so a number is not lost when the
				// user taps elsewhere without pressing enter.
				if (!hasFocus) {
					String number = newNumberEt.getText().toString();
					if (!number.equals("")) {
						addNumber(number);
						newNumberEt.setText("");
						GUIUtils.closeKeyBoard(SmsComposeActivity.this, addContact);
					}
				}
			}
		});

		ListView list = (ListView) findViewById(R.id.contacts_listview);
		sca = new SmsComposeAdapter(this, contactslist);
		list.setAdapter(sca);

		// Numbers passed in are added only after sca exists, since addNumberList uses it.
		List<String> numberList = getIntent().getStringArrayListExtra(NUMBER_LIST);
		if (numberList != null) {
			addNumberList(numberList);
		}

	}

	public void handleSmsError() {
		DialogInterface.OnClickListener okButton = new DialogInterface.OnClickListener() {
			public void onClick(final DialogInterface dialog, final int id) {
				dialog.cancel();
			}
		};

		GUIUtils.createAlertDialog(SmsComposeActivity.this, getString(R.string.sms_country_error_title), getString(R.string.sms_country_error_message), okButton,
				getString(R.string.ok_button), null, null, android.R.drawable.ic_dialog_alert);
	}

	private void addNumber(String number) {
		// A number already listed is ignored; the match is on the exact string, so "+1555" and
		// "1555" would both stay.
		for (SmsComposeHolder row : contactslist) {
			if (row.phoneNumber.equals(number)) {
				return;
			}
		}

		SyncContact contact = SyncContactsTable.getInstance().getContactByPhoneNumber(number);
		String name;
		if (contact != null) {
			name = contact.getDisplayName();
		} else {
			name = number;
		}

		contactslist.add(sca.createItem(name, number));
		sca.setListItems(contactslist);
	}

	private void addNumberList(List<String> numberList) {

		// Unlike addNumber this does not skip duplicates, and the adapter is refreshed once after
		// the loop.
		for (String number : numberList) {

			SyncContact contact = SyncContactsTable.getInstance().getContactByPhoneNumber(number);
			String name;
			if (contact != null) {
				name = contact.getDisplayName();
			} else {
				name = number;
			}
			contactslist.add(sca.createItem(name, number));
		}

		sca.setListItems(contactslist);
	}

	class SendMessageTask extends AsyncTask<String, Void, Boolean> {
		/**
		 * Set to false by the first failed send and read in onPostExecute; the Boolean returned is
		 * always true.
		 */
		boolean res = true;
		String message;

		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			if (!res) {
				// Uses AndroidAdapter's context because the activity called finish right after
				// starting this task.
				GUIUtils.createToast(AndroidAdapter.getContext(), AndroidAdapter.getContext().getString(R.string.sms_send_error));
			}
		}

		@Override
		protected Boolean doInBackground(String... params) {
			message = params[0];
			// All rows are stored before the first send.
			for (SmsComposeHolder row : contactslist) {
				// write it to the database first to have an id for it
				row.id = SmsTable.getInstance().addSMS(new SmsEntry(row.phoneNumber, System.currentTimeMillis(), true, true, message));
				
			}
			for (SmsComposeHolder row : contactslist) {
				// then send it
				boolean tmpRes = CmmsCmsUtils.sendSms(row.phoneNumber, message, row.id);
				// A later success does not reset res, so one failure anywhere shows the error
				// toast.
				if (res && !tmpRes) {
					res = false;
				}
				// and notify anyone who is listening
				SmsTable.onSmsChanged(row.phoneNumber);
			}
			return true;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {

		// Only the request code is checked, not the result code; a result without a non-empty
		// phone_number extra is ignored.
		if (intent != null && requestCode == 233) {
			String phoneNumber = intent.getStringExtra("phone_number");
			if (phoneNumber != null && !phoneNumber.equals("")) {
				addNumber(phoneNumber);
			}
		}

	}

	@Override
	public void onDestroy() {
		// The photo loader follows the lifecycle: paused in onPause, resumed in onResume and
		// stopped here.
		sca.getPhotoLoader().stop();
		super.onDestroy();
	}

	@Override
	public void onPause() {
		sca.getPhotoLoader().pause();
		super.onPause();
	}

	@Override
	public void onResume() {
		sca.getPhotoLoader().resume();
		super.onResume();
	}

}
