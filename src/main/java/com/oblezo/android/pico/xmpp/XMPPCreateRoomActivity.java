/*
 * First step of creating a group chat: the user types a room name, and a non-empty name is passed
 * on to XmppSearchContactsListActivity with the muc flag. This screen closes once it hands over. A
 * room name passed in the intent fills the field in again. Empty names get an error toast, and
 * Cancel just hides the keyboard and closes.
 */
package com.oblezo.android.pico.xmpp;

import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.oblezo.android.pico.BaseLangFileActivity;
import com.oblezo.android.pico.R;
import com.oblezo.mvutil.ui.GUIUtils;

/**
 * First step of creating a room: its name (extra "roomName" fills it in again when the user
 * comes back). The members are picked next in XmppSearchContactsListActivity, which creates the
 * room.
 */
public class XMPPCreateRoomActivity extends BaseLangFileActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

		setContentView(R.layout.xmpp_group_name);

		final EditText nameEt = (EditText) findViewById(R.id.group_name_et);
		// Present only when this screen is opened again with a name already chosen; on a first
		// visit the field starts empty.
		String roomName = getIntent().getStringExtra("roomName");
		if (roomName != null) {
			nameEt.setText(roomName);
		}

		final Button save = (Button) findViewById(R.id.save_button);
		save.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String name = nameEt.getText().toString().trim();
				// Leading and trailing spaces are trimmed first, so a name made only of spaces
				// also counts as empty.
				if (name.equals("")) {
					GUIUtils.createToast(XMPPCreateRoomActivity.this, getString(R.string.room_no_name_error));
					return;
				}
				// The keyboard is hidden before the screen is replaced.
				GUIUtils.closeKeyBoard(XMPPCreateRoomActivity.this, save);
				Intent intent = new Intent(XMPPCreateRoomActivity.this, XmppSearchContactsListActivity.class);
				// muc true tells the contact list to open in room member selection; roomName
				// carries the trimmed name.
				intent.putExtra("muc", true);
				intent.putExtra("roomName", name);
				startActivity(intent);
				// Finishing means this screen is no longer on the back stack; the name survives
				// only through the extra.
				XMPPCreateRoomActivity.this.finish();
			}
		});

		final Button cancle = (Button) findViewById(R.id.cancle_button);
		cancle.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				GUIUtils.closeKeyBoard(XMPPCreateRoomActivity.this, save);
				XMPPCreateRoomActivity.this.finish();
			}
		});

		{
			// Same action bar layout as the add-contact screen, with the create-room title and no
			// subtitle or buttons.
			View view = setActionBarCustomLayout(R.layout.xmpp_create_room_action_bar, Gravity.RIGHT, true);
			TextView tvTitle = (TextView) view.findViewById(R.id.xmpp_create_title_tv);
			tvTitle.setText(getString(R.string.create_room));
			TextView tvSubtitle = (TextView) view.findViewById(R.id.xmpp_create_subtitle_tv);
			tvSubtitle.setVisibility(View.GONE);
			LinearLayout layout = (LinearLayout) view.findViewById(R.id.xmpp_create_btn_layout);
			layout.setVisibility(View.GONE);
		}
	}
}
