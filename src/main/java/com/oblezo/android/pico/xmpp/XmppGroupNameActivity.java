/*
 * Renames a group chat. The group comes from the "GROUP" extra, and its current name fills the
 * field. Save sends the new name through mvMucSetSubject; only when that returns true does it
 * update the local contacts table, add a room-name-changed message credited to "you", notify the
 * roster and close. A failure shows a toast and leaves the screen open, while cancel only hides
 * the keyboard and finishes.
 */
package com.oblezo.android.pico.xmpp;

import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.oblezo.android.engine.xmpp.XMPPAdapter;
import com.oblezo.android.engine.xmpp.contact.XMPPContact;
import com.oblezo.android.engine.xmpp.db.XMPPContactsTable;
import com.oblezo.android.pico.BaseLangFileActivity;
import com.oblezo.android.pico.R;
import com.oblezo.mvutil.ui.GUIUtils;

public class XmppGroupNameActivity extends BaseLangFileActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

		setContentView(R.layout.xmpp_group_name);

		String groupId = getIntent().getStringExtra("GROUP");

		final XMPPContact group = XMPPContactsTable.getInstance().getContact(groupId);

		final EditText dateEt = (EditText) findViewById(R.id.group_name_et);
		dateEt.setText(group.getName());

		final Button save = (Button) findViewById(R.id.save_button);
		save.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				// The name is passed exactly as typed, with no trimming and no check for empty
				// text.
				String newName = dateEt.getText().toString();

				// The local table and roster change only after the server call returns true, so
				// the local name never runs ahead of the room subject.
				if (XMPPAdapter.getInstance().mvMucSetSubject(group.jid, newName)) {

					// Update local db.
					XMPPContactsTable.getInstance().setContactName(group.jid, newName);

					XMPPAdapter.getInstance().addRoomNameChangedMessage(
							group.jid, newName,
							getString(R.string.you));

					XMPPAdapter.getInstance().getContactRoster().contactsChanged(group.jid);
					GUIUtils.closeKeyBoard(XmppGroupNameActivity.this, save);
					XmppGroupNameActivity.this.finish();

				} else {
					GUIUtils.createToast(XmppGroupNameActivity.this,
							getString(R.string.connection_error_title));
				}

			}
		});

		// The keyboard is closed through the save button's view, because both buttons share one
		// window.
		final Button cancle = (Button) findViewById(R.id.cancle_button);
		cancle.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				GUIUtils.closeKeyBoard(XmppGroupNameActivity.this, save);
				XmppGroupNameActivity.this.finish();
			}
		});

		{
			// The create-room action bar layout is reused here, with its subtitle and button
			// layout hidden so only the edit title shows.
			View view = setActionBarCustomLayout(R.layout.xmpp_create_room_action_bar, Gravity.RIGHT, true);
			TextView tvTitle = (TextView)view.findViewById(R.id.xmpp_create_title_tv);
			tvTitle.setText(getString(R.string.edit_group_name));
	      
			TextView tvSubtitle = (TextView)view.findViewById(R.id.xmpp_create_subtitle_tv);
			tvSubtitle.setVisibility(View.GONE);
			
			LinearLayout layout = (LinearLayout)view.findViewById(R.id.xmpp_create_btn_layout);
			layout.setVisibility(View.GONE);
		}
	}

}
