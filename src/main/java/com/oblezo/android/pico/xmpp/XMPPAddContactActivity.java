/*
 * Reads a contact name or jid from a text field and asks XMPPAdapter on a background thread to add
 * that user to the roster. The result comes back on the UI thread: success closes the screen and
 * failure shows a connection error toast. Cancel only hides the keyboard and closes. The action
 * bar shows the add-to-contacts title, with its subtitle and button row hidden.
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
import com.oblezo.android.pico.BaseLangFileActivity;
import com.oblezo.android.pico.R;
import com.oblezo.mvutil.ui.GUIUtils;

/**
 * Screen for adding a user to the XMPP roster by jid or user name (a phone number on this
 * domain); the roster request goes out on its own thread and the screen closes when the server
 * accepts it.
 */
public class XMPPAddContactActivity extends BaseLangFileActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

		setContentView(R.layout.xmpp_group_name);

		final EditText nameEt = (EditText) findViewById(R.id.group_name_et);

		final Button save = (Button) findViewById(R.id.save_button);
		save.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String name = nameEt.getText().toString().trim();
				// Blank input is ignored without any message.
				if (name.equals("")) {
					return;
				}
				// Text that contains '@' is taken as a jid and lowercased. Any other text is
				// turned into a jid by the adapter, e.g. a phone number on this domain.
				final String jid = name.contains("@") ? name.toLowerCase() : XMPPAdapter.getInstance().getJidFromName(name);
				// The display name is derived from the typed text, not from the jid built above.
				final String contactName = XMPPAdapter.getInstance().getNameFromJid(name);
				GUIUtils.closeKeyBoard(XMPPAddContactActivity.this, save);
				// addUser returns its result only when the request has finished, so it runs off
				// the UI thread to keep the screen responsive.
				new Thread(new Runnable() {
					@Override
					public void run() {
						final boolean added = XMPPAdapter.getInstance().addUser(jid, contactName);
						// finish and the toast touch the UI, so the outcome is handled back on the
						// UI thread.
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								if (added) {
									XMPPAddContactActivity.this.finish();
								} else {
									GUIUtils.createToast(XMPPAddContactActivity.this, getString(R.string.connection_error_title));
								}
							}
						});
					}
				}).start();
			}
		});

		final Button cancle = (Button) findViewById(R.id.cancle_button);
		cancle.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				GUIUtils.closeKeyBoard(XMPPAddContactActivity.this, save);
				XMPPAddContactActivity.this.finish();
			}
		});

		{
			// Reuses the room action bar layout: only the title is shown and the subtitle and
			// button row are hidden.
			View view = setActionBarCustomLayout(R.layout.xmpp_create_room_action_bar, Gravity.RIGHT, true);
			TextView tvTitle = (TextView) view.findViewById(R.id.xmpp_create_title_tv);
			tvTitle.setText(getString(R.string.add_to_contacts_title));
			TextView tvSubtitle = (TextView) view.findViewById(R.id.xmpp_create_subtitle_tv);
			tvSubtitle.setVisibility(View.GONE);
			LinearLayout layout = (LinearLayout) view.findViewById(R.id.xmpp_create_btn_layout);
			layout.setVisibility(View.GONE);
		}
	}
}
