/*
 * Shows one SMS conversation, keyed by the phone number passed in the SMS intent extra, lists its
 * messages from SmsTable, and lets the user send a message or delete the whole thread. onCreate
 * registers a change listener before building the GUI, and onDestroy unregisters it. Whenever
 * SmsTable reports a change, the listener rebuilds the adapter and scrolls to the newest entry.
 * Sending goes through SendMessageTask, which stores the outgoing entry, hands it to CmmsCmsUtils
 * and then raises the change notification that refreshes this list. The phoneNumber field, set in
 * initGui, is shared by the listener, the send task and the delete menu item.
 */
package com.oblezo.android.pico;

import android.content.DialogInterface;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.oblezo.android.infra.AndroidAdapter;
import com.oblezo.android.pico.keypad.SmsEntry;
import com.oblezo.android.pico.keypad.SmsTable;
import com.oblezo.android.pico.keypad.SyncContact;
import com.oblezo.android.pico.keypad.SyncContactsTable;
import com.oblezo.android.pico.listadapter.SmsMessagesListAdapter;
import com.oblezo.android.pico.login.ConnectionManager;
import com.oblezo.android.pico.paltel.CmmsCmsUtils;
import com.oblezo.mvutil.ui.GUIUtils;

import java.util.List;

public class SmsConversationActivity extends BasePicoActivity {
	/**
	 * Intent extra key whose string value is the phone number that identifies the conversation.
	 */
	public static final String SMS = "SMS";
	private final static String TAG = "SmsConversationActivity";

	/**
	 * Menu item id for removing the whole conversation; onMenuItemSelected matches against it.
	 */
	private final static int DELETE_ALL = 1041;


	/**
	 * Used for both width and height when the contact photo is resized.
	 */
	private final int PICTURE_SIZE = 40;

	private SyncContact contact;
	private String phoneNumber;
	private EditText messageEt;
	private Button send;
	private ListView msgListView;
	private SmsMessagesListAdapter mla;
	private List<SmsEntry> messageList;

	/**
	 * Rebuilds a new adapter from SmsTable on every change rather than updating the old one. The
	 * work is posted through handler because SendMessageTask.doInBackground raises the change off
	 * the thread that owns the views.
	 */
	SmsTable.SmsChangedListener listener = new SmsTable.SmsChangedListener() {

		public void contactsChanged() {
			handler.post(new Runnable() {
				public void run() {
					messageList = SmsTable.getInstance().getSmsByPhoneNumber(
							phoneNumber);
					mla = new SmsMessagesListAdapter(
							SmsConversationActivity.this, messageList);
					msgListView.setAdapter(mla);
					// Selecting the last row keeps the newest message in view; with an empty list
					// the index is -1.
					msgListView.setSelection(msgListView.getCount() - 1);
					msgListView.invalidate();
				}
			});
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Registered before initGui, so a change raised while the screen is being built still
		// refreshes it. onDestroy removes it again.
		SmsTable.registerSmsChangedListener(listener);
		String conversationId = getIntent().getStringExtra(SMS);
		setContentView(R.layout.sms_conversation);
		initGui(conversationId);
	}

	/**
	 * conversationId is the phone number; it is kept in phoneNumber for the listener, the send
	 * task and the delete item.
	 */
	protected void initGui(String conversationId) {
		phoneNumber = conversationId;
		SmsTable.getInstance().resetReadMissedSms(conversationId);
		contact = SyncContactsTable.getInstance().getContactByPhoneNumber(
				conversationId);
		TextView title = (TextView) findViewById(R.id.conversation_title);
		// When no contact matches, a placeholder shows the raw number as the title and has photoId
		// -1.
		if (contact == null) {
			contact = new SyncContact();
			contact.displayName = conversationId;
			contact.photoId = -1L;
		}
		String titleStr = contact.getDisplayName();

		PicoUtils.fitTextView(title, titleStr, 25);
		msgListView = (ListView) findViewById(R.id.conversation_listview);
		messageList = SmsTable.getInstance()
				.getSmsByPhoneNumber(conversationId);
		mla = new SmsMessagesListAdapter(SmsConversationActivity.this,
				messageList);
		msgListView.setAdapter(mla);
		msgListView.setSelection(mla.getCount() - 1);
		ImageView pictueIm = (ImageView) findViewById(R.id.contact_picture_iv);
		byte[] image = contact.getPhoto();
		// A photo of zero or one byte is treated as absent, and the image view keeps its layout
		// background.
		if (image != null && image.length > 1) {
			BitmapDrawable pic = GUIUtils.resizeBitmap(
					GUIUtils.bytesToBitmap(image), PICTURE_SIZE, PICTURE_SIZE);
			pictueIm.setBackgroundDrawable(pic);
		}
		messageEt = (EditText) findViewById(R.id.conversation_message_et);
		// Tapping the input field scrolls back to the last message.
		messageEt.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				msgListView.setSelection(msgListView.getCount() - 1);
				msgListView.invalidate();
			}
		});
		send = (Button) findViewById(R.id.conversation_send_btn);
		send.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Sending is allowed only when checkVoipPolicy passes. Otherwise an error dialog
				// is shown and the typed text stays in the field.
				if (ConnectionManager.checkVoipPolicy() == true) {
					String msg = messageEt.getText().toString().trim();
					// Whitespace-only input trims to empty and is ignored; the field is cleared
					// only after a task has been started.
					if (!msg.equals("")) {
						new SendMessageTask().execute(msg);
						messageEt.setText("");
						GUIUtils.closeKeyBoard(SmsConversationActivity.this,
								findViewById(R.id.conversation_send_btn));
					}
				} else {
					handleSmsError();
				}
			}
		});
	}

	/**
	 * Shows a one-button alert with the country error strings; the button only cancels the dialog.
	 */
	public void handleSmsError() {
		DialogInterface.OnClickListener okButton = new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();
			}
		};
		GUIUtils.createAlertDialog(SmsConversationActivity.this,
				getString(R.string.sms_country_error_title),
				getString(R.string.sms_country_error_message), okButton,
				getString(R.string.ok_button), null, null,
				android.R.drawable.ic_dialog_alert);

	}
	
	@Override
	protected void onDestroy() {
		SmsTable.unregisterSmsChangedListener(listener);
		super.onDestroy();
	}

	/**
	 * Stores and sends off the UI thread. doInBackground always returns true, so the send outcome
	 * travels in the res field, which onPostExecute reads to decide whether to show the error
	 * toast.
	 */
	class SendMessageTask extends AsyncTask<String, Void, Boolean> {
		String message;
		boolean res = true;
		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			if (!res) {
				GUIUtils.createToast(AndroidAdapter.getContext(),
						AndroidAdapter.getContext().getString(
								R.string.sms_send_error));
			}
		}

		@Override
		protected Boolean doInBackground(String... params) {

			message = params[0];
			// The message is written to SmsTable first and its returned id goes along with the
			// send, so the stored entry exists whatever sendSms reports.
			long id = SmsTable.getInstance().addSMS(
					new SmsEntry(phoneNumber, System.currentTimeMillis(), true, true,
							message));
			res = CmmsCmsUtils.sendSms(phoneNumber, message, id);
			// Raising the change after the send fires the listener above, which reloads the list
			// including the new entry.
			SmsTable.onSmsChanged(phoneNumber);
			return true;
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		menu.add(Menu.NONE, DELETE_ALL, 0, R.string.delete_all).setIcon(
				R.drawable.ic_menu_clear_mdpi);
		return true;
	}

	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		switch (item.getItemId()) {
		case DELETE_ALL:
			// Removes every message for this number and closes the screen. Any other item id is
			// ignored but is still reported as handled by returning true.
			SmsTable.getInstance().removeConversation(phoneNumber);
			finish();
			break;
		default:
			break;
		}
		return true;
	}

	@Override
	public void onPause() {
		super.onPause();

	}

	@Override
	public void onResume() {
		super.onResume();

	}

}
