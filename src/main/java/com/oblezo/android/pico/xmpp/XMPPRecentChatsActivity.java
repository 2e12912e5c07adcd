/*
 * Lists contacts ordered by their last message, with optional text filtering, through
 * XMPPGeneralMessageListAdapter. updateList queries the roster with the current filter, pushes the
 * result into the adapter, scrolls to the top, and shows the empty-list image when nothing
 * matches. Message-list, roster and social listeners are registered in onCreate and removed in
 * onDestroy, and each posts an updateList to the handler. The adapter's photo loader is paused,
 * resumed and stopped along with the activity.
 */
package com.oblezo.android.pico.xmpp;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import com.oblezo.android.engine.xmpp.XMPPAdapter;
import com.oblezo.android.engine.xmpp.contact.XMPPContact;
import com.oblezo.android.engine.xmpp.contact.XMPPContactRoster;
import com.oblezo.android.engine.xmpp.messages.XMPPMessageList;
import com.oblezo.android.pico.BasePicoActivity;
import com.oblezo.android.pico.PicoUtils;
import com.oblezo.android.pico.R;
import com.oblezo.android.pico.social.SocialManager;

import java.util.List;

/**
 * This activity shows the recent chats, ordered by their last message.
 */
public class XMPPRecentChatsActivity extends BasePicoActivity {
	private static final int MENU_SHOW_HIDE_SEARCH_BAR = 1044;
	private ListView lv;
	/**
	 * Search text passed to getContactsByLastMessage. It is null on the first query and is reset
	 * to an empty string whenever the search bar is toggled.
	 */
	private String filter;
	private XMPPGeneralMessageListAdapter gml;
	private static final int MENU_MUC = 1043;
	private static final int MENU_COMPOSE = 1042;
	private boolean showSearchBar = true;

	private ImageView iv;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.xmpp_messages_list);
		XMPPGeneralMessageListAdapter.resetListPosition();

		// Set to the inverse of the preference because showHideSearchBar flips it at once. For
		// example, a preference of true becomes false and is flipped back to true, so the bar is
		// visible. updateList does nothing at this point because gml is still null.
		showSearchBar = !PicoUtils.getStringBoolean(R.string.show_contact_list_search_bar);
		showHideSearchBar();
		lv = (ListView) findViewById(R.id.messages_lv);
		// The first load passes a null filter.
		List<XMPPContact> messages = XMPPAdapter.getInstance().getContactRoster().getContactsByLastMessage(null);
		gml = new XMPPGeneralMessageListAdapter(this, messages, lv);

		lv.setAdapter(gml);
		iv = (ImageView) findViewById(R.id.iv_no_list);
		if (messages.isEmpty()) {
			iv.setVisibility(View.VISIBLE);
		} else {
			iv.setVisibility(View.GONE);
		}
		final EditText searchEditText = (EditText) findViewById(R.id.contact_list_search_et);
		searchEditText.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) { }

			@Override
			public void beforeTextChanged(CharSequence s, int start,  int count, int after) { }

			@Override
			public void afterTextChanged(Editable s) {
				// Every text change resets the stored position and re-queries with the full
				// current text.
				XMPPGeneralMessageListAdapter.resetListPosition();
				filter = searchEditText.getText().toString();
				updateList();

			}

		});

		// Listeners are registered only after gml and iv exist, because updateList uses both.
		XMPPAdapter.getInstance().getMessageList().registerMessageListChangedListener(messageListChangedListener);
		
		XMPPAdapter.getInstance().getContactRoster().registerOnContactChangedListener(contactChangedListener);
		
		SocialManager.getInstance().registerSocialChangedListener(socialChangedListener);

	}
	
	private void updateList() {
		updateList(true);
	}

	/**
	 * resetPosition controls only the adapter's stored position. The ListView is scrolled to the
	 * top in every case, and nothing happens until gml is created.
	 */
	private void updateList(boolean resetPosition) {
		if (gml != null) {
			List<XMPPContact> messages = XMPPAdapter.getInstance().getContactRoster().getContactsByLastMessage(filter);
			gml.setListItems(messages, filter);
			if (resetPosition)
				XMPPGeneralMessageListAdapter.resetListPosition();
			setListPosition();
			if (messages.isEmpty())
				iv.setVisibility(View.VISIBLE);
			else 
				iv.setVisibility(View.GONE);
		}
	}	
	
	@Override
	public void onDestroy(){
		if (gml!=null){
			// Stops the photo loader so no photo work continues after the activity is gone.
			gml.getPhotoLoader().stop();
		}
		XMPPAdapter.getInstance().getMessageList().unregisterMessageListChangedListener(messageListChangedListener);
		
		XMPPAdapter.getInstance().getContactRoster().unregisterOnContactChangedListener(contactChangedListener);
		
		SocialManager.getInstance().unregisterSocialChangedListener(socialChangedListener);
		super.onDestroy();
	}



	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);

		menu.add(Menu.NONE, MENU_SHOW_HIDE_SEARCH_BAR, 0, R.string.contact_list_search).setIcon(R.drawable.ic_action_search);

		menu.add(Menu.NONE, MENU_COMPOSE, 0, R.string.compose_message).setIcon(R.drawable.ic_action_chat);

		// The create-room item appears only when the MUC flag is enabled.
		if (PicoUtils.getStringBoolean(R.string.xmpp_muc))
			menu.add(Menu.NONE, MENU_MUC, 0, R.string.create_room).setIcon(R.drawable.ic_action_group);

		return true;
	}
	

	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		switch (item.getItemId()) {
		case MENU_COMPOSE: {
			final Intent intent = new Intent(this, XMPPConversationActivity.class);
			startActivity(intent);
			break;
		}
		case MENU_MUC: {

			final Intent intent = new Intent(this, XMPPCreateRoomActivity.class);
			startActivity(intent);

			break;
		}
		case MENU_SHOW_HIDE_SEARCH_BAR: {
			showHideSearchBar();
			break;
		}
		default: 
			break;
		}
		// Returns true for every item, including ids not handled above.
		return (true);
	}

	private final XMPPMessageList.MessageListChangedListener messageListChangedListener = new XMPPMessageList.MessageListChangedListener() { 	
		@Override
		public void messageListChanged(String conversationId, final boolean newMessage) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					// Only a new message resets the adapter's stored position; other message-list
					// changes keep it.
					updateList(newMessage);
				}
			});
		}
	};
	
	private final XMPPContactRoster.ContactChangedListener contactChangedListener = new XMPPContactRoster.ContactChangedListener() {

		@Override
		public void contactsChanged(List<String> changedJids) {
			
			handler.post(new Runnable() {
				
				@Override
				public void run() {					
					updateList();
				}
			});

		}
		
	};
	
	/**
	 * Social-data changes trigger the same full refresh as roster changes.
	 */
	SocialManager.SocialChangedListener socialChangedListener = new SocialManager.SocialChangedListener() {
		
		@Override
		public void socialChanged() {
			handler.post(new Runnable() {
				
				@Override
				public void run() {
					updateList();
				}
			});
		}
	};	
	
	@Override
	public void onPause() {
		if (gml!=null)
			gml.getPhotoLoader().pause();

		super.onPause();
	}

	@Override
	public void onResume() {
		if (gml!=null) {
			// Scrolls to the top before photo loading resumes.
			setListPosition();
			gml.getPhotoLoader().resume();
		}
		
		super.onResume();
	}
	
	/**
	 * Toggles the search bar and resets the filter before refreshing the list. When the bar is
	 * shown and the action-button flag is set, the icon opens a new conversation; otherwise the
	 * icon layout is made non-clickable. The edit field's text itself is not cleared here.
	 */
	private void showHideSearchBar() {
		showSearchBar = !showSearchBar;
		findViewById(R.id.linearLayout_search).setVisibility(showSearchBar ? View.VISIBLE : View.GONE);
		if(showSearchBar && PicoUtils.getStringBoolean(R.string.search_action_button_enable)){	
			ImageView Button =(ImageView)findViewById(R.id.contact_list_iv);
			Button.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					final Intent intent = new Intent(XMPPRecentChatsActivity.this, XMPPConversationActivity.class);
					startActivity(intent);
				}
				
			});
			Button.setImageResource(R.drawable.contact_details_chat_icon);
			findViewById(R.id.search_icon_layout).setClickable(true);
			
		}else{
			findViewById(R.id.search_icon_layout).setClickable(false);
		}
		filter = "";
		updateList();
	}
	  
	/**
	 * Always selects row 0, whatever position the adapter holds.
	 */
	private void setListPosition() {
		lv.setSelection(0);
		lv.invalidate();
	}
}
