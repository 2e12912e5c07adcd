/*
 * Shows a group chat's information screen: the group's name, with its date line hidden, and a list
 * of its participants. onCreate reads the group JID from the launching intent, loads the member
 * JIDs from the MUC table and the group contact from the contacts table, and hands the members to
 * a participants adapter. A roster listener re-reads the group name whenever contacts change, so a
 * rename made in the name-editing screen shows up here. The adapter's photo loader is paused in
 * onPause and stopped in onDestroy, and the listener registered in onCreate is removed in
 * onDestroy.
 */
package com.oblezo.android.pico.xmpp;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.oblezo.android.engine.xmpp.XMPPAdapter;
import com.oblezo.android.engine.xmpp.contact.XMPPContact;
import com.oblezo.android.engine.xmpp.contact.XMPPContactRoster;
import com.oblezo.android.engine.xmpp.db.XMPPContactsTable;
import com.oblezo.android.engine.xmpp.db.XMPPMucsTable;
import com.oblezo.android.pico.BaseLangFileActivity;
import com.oblezo.android.pico.R;

import java.util.ArrayList;
import java.util.List;

public class XMPPMucParticipantsActivity extends BaseLangFileActivity {
	private XMPPMucPaticipantsAdapter listAdapter;
	private ListView lv;
	private String groupId;
	public static final String GROUP = "GROUP";
	/**
	 * Ignores which JIDs changed and re-reads the group contact on every notification, posting the
	 * work to the inherited handler so the TextView is touched there rather than on the caller's
	 * thread.
	 */
	private final XMPPContactRoster.ContactChangedListener contactChangedListener = new XMPPContactRoster.ContactChangedListener() {
		@Override
		public void contactsChanged(List<String> changedJids) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					XMPPContact group = XMPPContactsTable.getInstance().getContact(groupId);
					// The group may have been removed from the contacts table since the screen
					// opened; the old name is then left as it is.
					if (group == null)
						return;
					TextView nameTv = (TextView) findViewById(R.id.group_name_tv);
					nameTv.setText(group.getName());
				}
			});

		}
	};
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.xmpp_muc_paticipants);
		lv = (ListView) findViewById(R.id.listView1);
		
		// Every lookup below and the rename screen key off this JID, so the intent must carry it
		// under GROUP.
		groupId = getIntent().getStringExtra(GROUP);
		List<String> contacts = XMPPMucsTable.getInstance().getContactsByMuc(groupId);
		XMPPContact group = XMPPContactsTable.getInstance().getContact(groupId);
		
		setList(contacts);
		TextView nameTv = (TextView) findViewById(R.id.group_name_tv);
		nameTv.setText(group.getName());
		TextView dateTv = (TextView) findViewById(R.id.group_date_tv);
		dateTv.setVisibility(View.GONE);
		ImageView btn = (ImageView) findViewById(R.id.edit_group_name_btn);
		btn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Passes the same group JID on; the new name comes back through
				// contactChangedListener, not through an activity result.
				startActivity(new Intent(XMPPMucParticipantsActivity.this, XmppGroupNameActivity.class).putExtra(GROUP, groupId));				
			}
		});
		// Must be paired with the unregister in onDestroy, or the roster keeps a reference to this
		// activity and keeps posting updates to it.
		XMPPAdapter.getInstance().getContactRoster().registerOnContactChangedListener(contactChangedListener);
		//ActionBar
		View view = setActionBarCustomLayout(R.layout.xmpp_create_room_action_bar, 5, true);
		TextView tvTitle = (TextView) view.findViewById(R.id.xmpp_create_title_tv);
		tvTitle.setText(getString(R.string.group_info));
		TextView tvSubtitle = (TextView) view.findViewById(R.id.xmpp_create_subtitle_tv);
		tvSubtitle.setVisibility(View.GONE);
		LinearLayout layout1 = (LinearLayout) view.findViewById(R.id.xmpp_create_btn_layout);
		layout1.setVisibility(View.GONE);
		
	}
	
	private void setList(List<String> contacts) {
		List<XMPPContact> xmppContactList = new ArrayList<XMPPContact>();
		if(contacts!=null){
		for (String contact : contacts) {
			XMPPContact xmppContact = XMPPAdapter.getInstance().getContactRoster().getContact(contact);
			if (xmppContact==null)
				xmppContact = new XMPPContact(contact, contact);
			xmppContactList.add(xmppContact);
		}}
		String you = getString(R.string.you);
		// The local user is appended as the last row, built from the localized "you" string; the
		// adapter recognizes this row by that same string and disables its clicks.
		xmppContactList.add(new XMPPContact(you, you));

		listAdapter = new XMPPMucPaticipantsAdapter(this, xmppContactList );
		lv.setAdapter(listAdapter);
	}

	@Override
	protected void onDestroy() {
		// Unregistered first so no further name updates are posted while the activity is being
		// torn down.
		XMPPAdapter.getInstance().getContactRoster().unregisterOnContactChangedListener(contactChangedListener);
		super.onDestroy();
		if (listAdapter != null) {
			listAdapter.getPhotoLoader().stop();
		}
	}

	@Override
	public void onPause() {
		// pause photo loader
		if (listAdapter != null) {
			// Only paused here, so loading can continue if the screen returns; it is stopped for
			// good in onDestroy.
			listAdapter.getPhotoLoader().pause();
		}
		super.onPause();
	}


}
