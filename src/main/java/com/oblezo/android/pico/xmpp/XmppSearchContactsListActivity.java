/*
 * Shows the XMPP roster as a searchable list and returns the user's choice to the calling screen.
 * When the "muc" extra is false, tapping a contact (or a typed valid phone number) finishes with
 * that JID and a result code. When it is true, contacts are multi-selected and the Done button
 * either returns them or creates a room and invites them. The roster is loaded by a background
 * task, which runs again whenever any of three registered change listeners fires. Each run builds
 * a new adapter that keeps the selection and the search text. The listeners are registered in
 * onCreate and removed in onDestroy, and photo loading follows onPause and onResume.
 */
package com.oblezo.android.pico.xmpp;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.oblezo.android.engine.xmpp.XMPPAdapter;
import com.oblezo.android.engine.xmpp.contact.XMPPContact;
import com.oblezo.android.engine.xmpp.contact.XMPPContactRoster;
import com.oblezo.android.pico.BaseLangFileActivity;
import com.oblezo.android.pico.BasePicoActivity;
import com.oblezo.android.pico.ContactListActivity;
import com.oblezo.android.pico.PicoUtils;
import com.oblezo.android.pico.R;
import com.oblezo.android.pico.addressbook.AddressBookUtils;
import com.oblezo.android.pico.keypad.BaseSyncContacts;
import com.oblezo.android.pico.listadapter.BaseContactListAdapter;
import com.oblezo.android.pico.social.SocialManager;
import com.oblezo.mvutil.ui.GUIUtils;

import java.util.ArrayList;
import java.util.List;

public class XmppSearchContactsListActivity extends BaseLangFileActivity {
	
	
	// String array of contacts that are already in muc
	private String[]					mucContacts;

	/**
	 * Must be non-empty for action() to create a room, and must be null for the typed-number entry
	 * to appear.
	 */
	private String					roomName;
	
	// boolean value indicating rather sending messages or transferring
	private boolean						transfer;
	 
	/**
	 * ON_RESLUT is returned for a plain pick, a typed number or the removal list; ON_TRANSFER
	 * replaces it for a tap when the transfer flag is set.
	 */
	public	final static int	ON_RESLUT				 = 222;
	public	final static int	ON_TRANSFER				 = 333;

	/**
	 * True puts the list in multi-select mode with a Done button; false makes a single tap finish
	 * the screen.
	 */
	private boolean						xmppRosterSelection = false;
	private ListView					lv;
	private XMPPContactListAdapter		listAdapter;
	private TextView					tvSubtitle;


	public final static String			TRANSFER			 = "TRANSFER";
	public final static String			WITH_GROUPS			 = "WITH_GROUPS";
	private LinearLayout				layout_2;
	private boolean						xmppRosterRemove;
	private boolean						withGroups;

	
	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.xmpp_contacts_list);
		// Each boolean extra defaults to false when absent, so a bare intent gives single-pick,
		// non-transfer mode without groups.
		xmppRosterSelection = getIntent().getBooleanExtra("muc", false);
		xmppRosterRemove = getIntent().getBooleanExtra("muc_remove", false);
		withGroups = getIntent().getBooleanExtra(WITH_GROUPS, false);
		mucContacts = getIntent().getStringArrayExtra("muc_arr");
		roomName = getIntent().getStringExtra("roomName");
		transfer = getIntent().getBooleanExtra(TRANSFER, false);
		lv = (ListView) findViewById(R.id.listView1);

		List<XMPPContact> xmppContactList = new ArrayList<XMPPContact>();
		// Starts with an empty list and no ListView; real rows arrive only when
		// updateContactListAdapterTask finishes.
		listAdapter = new XMPPContactListAdapter(this, xmppContactList, R.drawable.default_contact_list_picture, xmppRosterSelection, mucContacts, xmppRosterRemove,null);
		if (!xmppRosterSelection) {
			listAdapter.setonCreateItemClickListener(listener);
		}	
		
		// Clears the shared saved position so setListPosition does not scroll to a position left
		// by an earlier list.
		XMPPContactListAdapter.resetXmppListPosition();
		View view = setActionBarCustomLayout(R.layout.xmpp_create_room_action_bar, 5, true);
		TextView tvTitle =  (TextView) view.findViewById(R.id.xmpp_create_title_tv);
		
		layout_2 = (LinearLayout) view.findViewById(R.id.xmpp_create_btn_layout);
		tvSubtitle = (TextView) view.findViewById(R.id.xmpp_create_subtitle_tv);
		
		if (xmppRosterSelection) {
			TextView tv = (TextView) view.findViewById(R.id.xmpp_create_tv);
			tv.setText(getString(R.string.done));
			layout_2.setVisibility(View.GONE);
			
			tv.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					action();
				}
			});
					
			// In create mode, the base class is given an intent back to XMPPCreateRoomActivity
			// carrying the room name.
			if (!xmppRosterRemove) {
				Intent intent = new Intent(this, XMPPCreateRoomActivity.class);
				intent.putExtra("roomName", roomName);
				setIntentClass(intent );
				tvTitle.setText(getString(R.string.create_room));
			}else{
				tvTitle.setText(getString(R.string.invite_to_room));
			}
			
			// The counter starts at zero; the SelectedContactsListener set in onPostExecute keeps
			// it current.
			tvSubtitle.setText("0 "+  getString(R.string.selected_title) );
		}
		else{
			tvSubtitle.setVisibility(View.GONE);
			layout_2.setVisibility(View.GONE);
		}
		
		// This title overrides the ones set above, e.g. selection mode without removal first sets
		// create_room, then lands here on invite_to_room.
		if (transfer) {
			tvTitle.setText(getString(R.string.forward));
		}else if(!xmppRosterSelection){
			tvTitle.setText(getString(R.string.compose_message));
		}else{
			tvTitle.setText(getString(R.string.invite_to_room));
		}
		
		final EditText searchEditText = (EditText) findViewById(R.id.contact_list_search_et);
		searchEditText.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,int count) {

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {
				// Each keystroke resets the saved position, shows or hides the phone entry,
				// refilters, then refreshes the placeholder against the filtered count.
				XMPPContactListAdapter.resetXmppListPosition();
				String searchText = searchEditText.getText().toString();
				updateNewPhone(searchText);
				listAdapter.setSearchFilter(searchText);
				setEmptyListBackground();
			}
		});

		setEmptyListBackground();

		
		// All three listeners trigger a full reload and must be unregistered in onDestroy.
		BaseSyncContacts.registerContactsChangedListener(contactChangedListener);
		XMPPAdapter.getInstance().getContactRoster().registerOnContactChangedListener(xmppContactChange);
		SocialManager.getInstance().registerSocialChangedListener(socialChangedListener);
		
		new updateContactListAdapterTask().execute();

	}
	

	
	/**
	 * The placeholder shows when there is no adapter or it reports zero rows.
	 */
	private void setEmptyListBackground(){
		LinearLayout iv = (LinearLayout) findViewById(R.id.iv_no_list_layout);
		if (null != listAdapter && listAdapter.getCount() > 0) {
			iv.setVisibility(View.GONE);
		} else {
			iv.setVisibility(View.VISIBLE);
		}
	}


	// Shows a "new chat" entry for the typed phone number when it is a valid number
	private void updateNewPhone(final String phone){
		LinearLayout iv = (LinearLayout) findViewById(R.id.new_phone_chat_layout);
		// The entry appears only in single-pick mode with groups, no room name, the phone design
		// flag on and a text that passes number validation.
		if (!xmppRosterSelection && !xmppRosterSelection && withGroups && roomName == null && PicoUtils.getStringBoolean(R.string.cmms_phone_design) && AddressBookUtils.isValidateNumber(phone)) {
			iv.setVisibility(View.VISIBLE);
			TextView tv = (TextView) findViewById(R.id.new_phone_chat_tv);
			tv.setText(phone);
			iv.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					 Intent intent = new Intent();
					 // The typed number is turned into a JID and returned like a tapped contact.
					 String jid =  BaseSyncContacts.getJidForPhoneNumber(phone);
					 intent.putExtra(BasePicoActivity.JID, jid);
					 // An activity hosted inside a parent sets the result on that parent;
					 // otherwise it is set on this activity.
					 Activity returnActivity = getParent();
					    if (returnActivity == null) {
					    	returnActivity = XmppSearchContactsListActivity.this;
					    }
				        returnActivity.setResult(ON_RESLUT, intent);
				     finish();
				}
			});
			
			
		} else {
			iv.setVisibility(View.GONE);
		}
	}


	/**
	 * Does nothing when no contact is selected.
	 */
	private void action() {
		List<String> list = listAdapter.getMucContacts();
		if (!list.isEmpty()) {
			String arr[] = new String[list.size()];
			// toArray fills arr because it is sized to the list, so arr and arrContacts hold the
			// same JIDs.
			String[] arrContacts = listAdapter.getMucContacts().toArray(arr);
			// Removal mode just hands the selected JIDs back under "muc_arr".
			if (xmppRosterRemove) {
				Intent intent = new Intent();
				intent.putExtra("muc_arr", arr);
				Activity returnActivity = getParent();
				if (returnActivity == null) {
					returnActivity = this;
				}
				returnActivity.setResult(ON_RESLUT, intent);
				finish();
			} else {
				if(roomName!= null && !roomName.equals("")){
					// The room is created first. Only if the invite succeeds is it stored and its
					// conversation opened; otherwise a connection error toast is shown and the
					// screen stays open.
					String groupId = XMPPAdapter.getInstance().mvMucCreateRoom(roomName);
					List<String> newContacts = new ArrayList<String>();
					if (arrContacts != null) {
						for (String contact : arrContacts) {
							newContacts.add(contact);
						}
					}
					
					if(XMPPAdapter.getInstance().mvMucInvite(groupId, newContacts)){
						XMPPAdapter.getInstance().putRoom(groupId, roomName, newContacts);
						startActivity(new Intent(this, XMPPConversationActivity.class).putExtra(BasePicoActivity.JID, groupId));
						finish();
					}else{
						GUIUtils.createToast(this,getString(R.string.connection_error_title));	
					}
					
				}else{
					GUIUtils.createToast(this,getString(R.string.room_no_name_error));
				}
			}
		}
	}

	/**
	 * The position indexes the adapter's current contact list, which is replaced on every reload.
	 */
	private BaseContactListAdapter.ListOnItemClickListener listener = new BaseContactListAdapter.ListOnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
			Intent intent = new Intent();
			String jid = ((XMPPContact) listAdapter.getContectList().get(position)).jid;
			intent.putExtra(BasePicoActivity.JID, jid);
			Activity returnActivity = getParent();
		    if (returnActivity == null) {
		    	returnActivity = XmppSearchContactsListActivity.this;
		    }
		    if (transfer) {
		    	returnActivity.setResult(ON_TRANSFER, intent);
			}else{
				returnActivity.setResult(ON_RESLUT, intent);
			}
			finish();
		}

	};
	
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// In selection mode without removal, Back returns to XMPPCreateRoomActivity with the room
		// name and consumes the key. Other cases use the default behaviour.
		if (keyCode == KeyEvent.KEYCODE_BACK && xmppRosterSelection) {
			if (xmppRosterRemove) {
				return super.onKeyDown(keyCode, event);
			}else{
				Intent intent = new Intent(this, XMPPCreateRoomActivity.class);
				intent.putExtra("roomName", roomName);
				startActivity(intent);
                finish();
                return true;
			}
		}
		return super.onKeyDown(keyCode, event);
	}

	protected void onDestroy() {
		// Clearing lv makes any load still running skip its onPostExecute work after the screen is
		// gone.
		this.lv = null;
		BaseSyncContacts.unregisterContactsChangedListener(contactChangedListener);
		XMPPAdapter.getInstance().getContactRoster().unregisterOnContactChangedListener(xmppContactChange);
		SocialManager.getInstance().unregisterSocialChangedListener(socialChangedListener);
		if (listAdapter != null) {
			listAdapter.getPhotoLoader().stop();
		}
		super.onDestroy();
	}
	
	BaseSyncContacts.SyncContactsChangedListener  contactChangedListener = new BaseSyncContacts.SyncContactsChangedListener() {
		
		@Override
		public void contactsChanged() {
			// The reload is posted through handler so the task is started there; nothing happens
			// while handler is null.
			if (handler != null) {
				handler.post(new Runnable() {
					public void run() {
						new updateContactListAdapterTask().execute();
					}
				});
			}
		}
	};
	
	SocialManager.SocialChangedListener socialChangedListener = new SocialManager.SocialChangedListener() {

		@Override
		public void socialChanged() {
			if (handler != null) {
				handler.post(new Runnable() {

					@Override
					public void run() {
						new updateContactListAdapterTask().execute();
					}
				});
			}
		}
	};
	
	
	/**
	 * The changed JIDs are ignored; any roster change reloads the whole list.
	 */
	private final XMPPContactRoster.ContactChangedListener xmppContactChange = new XMPPContactRoster.ContactChangedListener() {
		
		@Override
		public void contactsChanged(List<String> changedJids) {
			handler.post(new Runnable() {
				public void run() {
					new updateContactListAdapterTask().execute();
				}
			});
			
		}
	};
	
	
	
	@Override
	public void onResume() {
		super.onResume();
		if (listAdapter != null) {
			// Photo loading resumes only while the screen is in front and is paused again in
			// onPause.
			listAdapter.getPhotoLoader().resume();
		}

	}

	@Override
	public void onPause() {
		super.onPause();
		if (listAdapter != null) {
			listAdapter.getPhotoLoader().pause();
		}
	}
	
	private void setListPosition() {
		// -1 means no position has been saved.
		if (XMPPContactListAdapter.xmppListPosition != -1) {
			lv.setSelection(XMPPContactListAdapter.xmppListPosition);
			lv.invalidate();
		}
	}
	
	/**
	 * Fetches the roster off the UI thread, then swaps in a fresh adapter on it.
	 */
	private class updateContactListAdapterTask extends AsyncTask<ContactListActivity.ContactScreenType, Void, Void> {

		private List<XMPPContact> xmppContactList;

		protected void onPreExecute() {
			super.onPreExecute();

		}

		protected Void doInBackground(ContactListActivity.ContactScreenType... params) {
			// The second argument is the negation of withGroups.
			xmppContactList = XMPPAdapter.getInstance().getContactRoster().getContactswithSocial(null, !withGroups);

			return null;
		}

		protected void onPostExecute(Void result) {
			// A null lv means onDestroy already ran, so the result is dropped.
			if (lv != null) {
				// The selection is read before the old adapter is replaced, so checked contacts
				// survive a reload.
				List<String> selected = listAdapter.getMucContacts();
				listAdapter = new XMPPContactListAdapter(XmppSearchContactsListActivity.this, xmppContactList, R.drawable.default_contact_list_picture, xmppRosterSelection, mucContacts, xmppRosterRemove, lv);
				// The new adapter keeps the contacts picked and the search typed so far.
				listAdapter.getMucContacts().addAll(selected);
				listAdapter.setSearchFilter(((EditText) findViewById(R.id.contact_list_search_et)).getText().toString());
				if (!xmppRosterSelection) {
					listAdapter.setonCreateItemClickListener(listener);
				}else{
					listAdapter.setSelectedContactsListener(new XMPPContactListAdapter.SelectedContactsListener() {
						
						@Override
						public void onSelect(int contactsSelected) {
							// With zero selected the button layout hides. Otherwise it shows, and
							// the subtitle reads e.g. "3 " plus the selected_title text.
							if (contactsSelected == 0) {
								layout_2.setVisibility(View.GONE);
							}else{
								layout_2.setVisibility(View.VISIBLE);
							}
							tvSubtitle.setText("" + contactsSelected +" " +  getString(R.string.selected_title) );
						}
					});
				}
				// The adapter is attached before the saved position and the placeholder are
				// restored, since both read the new list.
				lv.setAdapter(listAdapter);
				listAdapter.notifyDataSetChanged();
				setListPosition();
				setEmptyListBackground();
			}
		}
	}

}
