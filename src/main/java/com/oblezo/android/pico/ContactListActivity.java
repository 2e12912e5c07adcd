/*
 * Shows a searchable list of contacts from one of four sources: native, favorite, XMPP roster or
 * social (Facebook) contacts. It either opens a contact's details or returns the picked contact to
 * the caller. refreshData is the single path for loading. It settles the source, stores it in
 * Prefs2 and starts a background task; on the main thread that task builds the matching adapter,
 * wires the click listeners for the result type, reapplies the search text and restores the scroll
 * position. The change listeners registered in onCreate and removed in onDestroy call refreshData
 * again through a main-thread Handler.
 */
package com.oblezo.android.pico;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.oblezo.android.engine.MVPhoneCommands;
import com.oblezo.android.engine.xmpp.XMPPAdapter;
import com.oblezo.android.engine.xmpp.contact.XMPPContact;
import com.oblezo.android.engine.xmpp.contact.XMPPContactRoster;
import com.oblezo.android.infra.nativecontacts.NativeContactAdapter;
import com.oblezo.android.notification.NotificationUtils;
import com.oblezo.android.pico.addressbook.PhoneNrSelectionBase;
import com.oblezo.android.pico.keypad.BaseSyncContacts;
import com.oblezo.android.pico.keypad.SyncContact;
import com.oblezo.android.pico.keypad.SyncContactsTable;
import com.oblezo.android.pico.keypad.SyncPhonesTable;
import com.oblezo.android.pico.listadapter.BaseContactListAdapter;
import com.oblezo.android.pico.listadapter.ContactListAdapter;
import com.oblezo.android.pico.listadapter.SocialContactListAdapter;
import com.oblezo.android.pico.login.BasePicoStart;
import com.oblezo.android.pico.login.PicoStartTab;
import com.oblezo.android.pico.preferences.Prefs2;
import com.oblezo.android.pico.social.SocialContactDB;
import com.oblezo.android.pico.social.SocialContactsTable;
import com.oblezo.android.pico.social.SocialManager;
import com.oblezo.android.pico.uicallbacks.CallBackHandler;
import com.oblezo.android.pico.upc.AddContactActivity;
import com.oblezo.android.pico.upc.ContactDetailsActivity;
import com.oblezo.android.pico.xmpp.XMPPContactListAdapter;
import com.oblezo.mvutil.Log;

import java.util.ArrayList;
import java.util.List;

public class ContactListActivity extends BasePicoActivity {

	private static final String TAG = "ContactListActivity";
	/**
	 * Item ids for the options and context menus; onMenuItemSelected and onContextItemSelected
	 * switch on these values, so they must stay distinct.
	 */
	private static final int MENU_ADD_CONTACT_TO_FAVORITE 	= 1041;
	private static final int MENU_SHOW_HIDE_SEARCH_BAR 		= 1042;
	private static final int MENU_ADD_CONTACT 				= 1043;
	private static final int MENU_FILTER_FAVORITE			= 1044;
	private static final int MENU_FILTER_NATIVE				= 1045;
	private static final int MENU_FILTER_XMPP				= 1046;
	private static final int MENU_FILTER_FACEBOOK			= 1047;

	/**
	 * Source of the list rows; the name of a constant is also the string expected in the
	 * SCREEN_TYPE extra and the value persisted under CONTACT_LIST_STATE.
	 */
	public enum ContactScreenType {
		FACEBOOK,FAVORITE,NATIVE,XMPP 	
	}

	/**
	 * What a row tap produces: CONTACT_DETAILS browses, and the other values make the activity set
	 * a result carrying an id, JID or phone number, then finish.
	 */
	public enum ResultType {
		CONTACT_DETAILS,CONTACT_ID,JID,PHONE_NUMBER
	}

	public static final String SCREEN_TYPE = "screenType"; 
	public static final String CONTACT_RESULT_TYPE = "contact_result_type";

	/**
	 * Current source; refreshData rewrites it and persists it, so onResume and a new intent
	 * without SCREEN_TYPE reopen the last shown source.
	 */
	private ContactScreenType screenType = ContactScreenType.NATIVE;

	/**
	 * Kept outside the adapter so that every freshly built adapter reapplies the same filter in
	 * onPostExecute.
	 */
	private String searchText = "";
	/**
	 * The three source lists are replaced from the background task's thread and read later by
	 * onPostExecute on the main thread.
	 */
	private List<SyncContact> contectList = new ArrayList<SyncContact>();
	private List<XMPPContact> xmppContactList = new ArrayList<XMPPContact>();
	private List<SocialContactDB> socialContactList = new ArrayList<SocialContactDB>();
	private ListView contactListView;
	private BaseContactListAdapter listAdapter;
	private boolean showSearchBar = true;
	/**
	 * Both values come from the launching intent and are passed unchanged to the XMPP adapter
	 * only.
	 */
	private boolean xmppRosterRemove;
	private String[] mucContacts;
	/**
	 * Read from the intent's "isFavorite" extra on each refresh; addContactToFavorite passes it as
	 * the favorite flag.
	 */
	private boolean isFavorite;
	/**
	 * Decides which listeners onPostExecute attaches and whether onPrepareOptionsMenu offers any
	 * items.
	 */
	private ResultType currentResultType;
	/**
	 * Set when a tap needs a phone choice; onCreateDialog builds its rows from this contact, so it
	 * must be set before showDialog(100).
	 */
	private SyncContact contactPhoneSelection;
	/**
	 * Created on the main thread, so Runnables posted from listener callbacks on other threads run
	 * refreshData on the main thread.
	 */
	private Handler contactsHandler;
	
	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		this.contactsHandler = new Handler();
		
		setContentView(R.layout.contact_list);

		BaseContactListAdapter.resetListPosition();
		
		// valueOf needs the exact constant name, such as "XMPP"; any other non-null string throws
		// IllegalArgumentException.
		String type = getIntent().getStringExtra(SCREEN_TYPE);
		if(type!=null)
			screenType = ContactScreenType.valueOf(type);
		else
		{
			screenType = (ContactScreenType)Prefs2.getEnum(Prefs2.PEF.CONTACT_LIST_STATE);
		}
			
		xmppRosterRemove = getIntent().getBooleanExtra("muc_remove", false);
		mucContacts = getIntent().getStringArrayExtra("muc_arr");
		// A missing extra makes the activity a plain browser with CONTACT_DETAILS behaviour.
		currentResultType = (ResultType)getIntent().getSerializableExtra(CONTACT_RESULT_TYPE); 
		if (currentResultType == null)
			currentResultType = ResultType.CONTACT_DETAILS;
		
		Log.d("BBB", "Current result type = " + currentResultType);	
			

		initGUI();

		// showHideSearchBar inverts the flag before using it, so the value is pre-negated.
		// Example: config true gives false here, and the toggle makes it true, so the bar shows.
		showSearchBar = (! PicoUtils.getStringBoolean(R.string.show_contact_list_search_bar));
		showHideSearchBar();

		// Each of the four registrations here is paired with an unregister in onDestroy; any new
		// one needs its counterpart there.
		BaseSyncContacts.registerContactsChangedListener(contactChangedListener);
		CallBackHandler.registerContactListActionCallback(contactListAction);
		XMPPAdapter.getInstance().getContactRoster().registerOnContactChangedListener(xmppContactChange);
		SocialManager.getInstance().registerSocialChangedListener(_socialChangedListener);

	}

	private void initGUI() {
		
		contactListView = (ListView)findViewById(R.id.contact_list_lv);
		PicoUtils.fixListViewRtl(contactListView);

		// Starts the first load; together with showHideSearchBar and onResume, a fresh start
		// issues several refreshes, and each one starts its own task.
		refreshData(screenType);

		final EditText searchEditText = (EditText)findViewById(R.id.contact_list_search_et);
		searchEditText.addTextChangedListener(new TextWatcher() {
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}
			// A filter change resets the stored list position and scrolls to the top, because
			// earlier positions no longer match the filtered rows.
			public void afterTextChanged(Editable s) {
				BaseContactListAdapter.resetListPosition();
				searchText = searchEditText.getText().toString();
				if (listAdapter != null)
					listAdapter.setSearchFilter(searchText);
				contactListView.setSelection(0);
				contactListView.invalidate();
				setEmptyListBackground();
			}
		});
		
	}

	@Override
	protected void onDestroy () {
		super.onDestroy();
		// Removes the listeners registered in onCreate, and stops the photo loader of the last
		// adapter, if one was built.
		BaseSyncContacts.unregisterContactsChangedListener(contactChangedListener);
		XMPPAdapter.getInstance().getContactRoster().unregisterOnContactChangedListener(xmppContactChange);
		SocialManager.getInstance().unregisterSocialChangedListener(_socialChangedListener);
		CallBackHandler.unregisterContactListActionCallback(contactListAction);
		if (listAdapter != null)
			listAdapter.getPhotoLoader().stop();
	}

	/**
	 * Posts instead of refreshing directly, because the callback may arrive off the main thread
	 * while refreshData starts an AsyncTask and touches views.
	 */
	BaseSyncContacts.SyncContactsChangedListener contactChangedListener = new BaseSyncContacts.SyncContactsChangedListener() {
		public void contactsChanged() {
			if (contactsHandler != null) {
				contactsHandler.post(new Runnable() {
					@Override
					public void run() {
						refreshData(screenType);
					}
				});
			}
		}
	};
	
	private final XMPPContactRoster.ContactChangedListener xmppContactChange = new XMPPContactRoster.ContactChangedListener() {
		@Override
		public void contactsChanged(List<String> id) {

			// Only refreshes while the XMPP roster is the shown source; roster changes on other
			// screens are ignored.
			handler.post(new Runnable() {

				@Override
				public void run() {
					if(screenType==ContactScreenType.XMPP)
						refreshData(screenType);
				}
			});
		}
	};
	
	/**
	 * A social contacts change reloads whatever source is current, the same way a native contacts
	 * change does.
	 */
	SocialManager.SocialChangedListener _socialChangedListener = new SocialManager.SocialChangedListener() {
		public void socialChanged() {

			if (contactsHandler != null) {
				contactsHandler.post(new Runnable() {
					@Override
					public void run() {
						refreshData(screenType);
					}
				});
			}
		}
	};
	
	/**
	 * A stored listPosition of -1 means nothing was saved, so the list keeps its current scroll.
	 */
	private void setListPosition() {

		if (BaseContactListAdapter.listPosition != -1) {
			contactListView.setSelection(BaseContactListAdapter.listPosition);
			contactListView.invalidate();
		}
	}

	@Override
	public void onResume() {
		
		super.onResume();

		if (listAdapter != null){
			setListPosition();
			listAdapter.getPhotoLoader().resume();
		}
		
		// The stored source wins over the one set in onCreate or onNewIntent; refreshData wrote
		// that one to Prefs2 right away, so the two agree.
		screenType = (ContactScreenType)Prefs2.getEnum(Prefs2.PEF.CONTACT_LIST_STATE);
		refreshData(screenType);
	}

	@Override
	public void onPause() {
		super.onPause();
		
		// Pauses photo loading while hidden; onResume resumes it on the same adapter.
		if (listAdapter != null)
			listAdapter.getPhotoLoader().pause();

	}

	/**
	 * Shows the empty-list image and hides the list when there is no adapter or it has zero rows;
	 * otherwise the reverse.
	 */
	private void setEmptyListBackground(){
		ImageView iv = (ImageView)findViewById(R.id.iv_no_list);
		LinearLayout ll   = (LinearLayout)findViewById(R.id.linearLayout_contact_list); 
		if(listAdapter != null && listAdapter.getCount() > 0){
			iv.setVisibility(View.GONE);
			ll.setVisibility(View.VISIBLE);
		}
		else{
			iv.setVisibility(View.VISIBLE);
			ll.setVisibility(View.GONE);
		}
	}
	
	@Override
	public boolean onContextItemSelected(MenuItem item) {

		// On the XMPP screen every context item is consumed without action, since its rows are
		// XMPPContact rather than SyncContact.
		if(screenType==ContactScreenType.XMPP)
			return true;
		else
		{

			ContextMenu.ContextMenuInfo menuInfo = item.getMenuInfo();
			if(menuInfo!=null)
			{
				AdapterView.AdapterContextMenuInfo contextMenuInfo = (AdapterView.AdapterContextMenuInfo)menuInfo;
				
				// The menu position indexes the adapter's list, which is assumed to hold
				// SyncContact entries on the non-XMPP screens.
				SyncContact contact = (SyncContact)listAdapter.getContectList().get(contextMenuInfo.position);
				switch (item.getItemId()) {
				case MENU_ADD_CONTACT_TO_FAVORITE:
					addContactToFavorite(contact.id);
					break;
				default:
					return super.onContextItemSelected(item);
				}

			}

			return true;
		}
	}

	private void addContactToFavorite(long id) {
		// Writes the flag taken from the intent for this contact, then reloads so that the
		// favorite list reflects the change.
		NativeContactAdapter.getInstance().setFavoriteEnabled(id, isFavorite);
		refreshData(screenType);
	}
	
	private void refreshData(ContactScreenType type){
		
		// Facebook contacts need a stored token; fall back to the native list otherwise
		if(type==ContactScreenType.FACEBOOK) 
		{
			// Without a token, FACEBOOK turns into NATIVE, and that fallback is what gets stored
			// and loaded.
			if(Prefs2.getString(Prefs2.PF.FACEBOOK_TOKEN)==null)
				type = ContactScreenType.NATIVE;
		}
		
		// The XMPP new-joiner notification is cleared only when the current tab object's class is
		// this activity's class.
		if(type==ContactScreenType.XMPP && PicoStartTab.currentTabObjectState.getTabObject().getClassObject() == getClass())
			NotificationUtils.getInstance().removeNotificationXMPPNewJoiner();
		
		screenType = type;
		// Persisting here lets onResume and onNewIntent without an extra restore the last chosen
		// source.
		Prefs2.setEnum(Prefs2.PEF.CONTACT_LIST_STATE, type);
		isFavorite = getIntent().getBooleanExtra("isFavorite", false);
		// Loading happens off the main thread; the adapter is swapped in onPostExecute for the
		// type passed here.
		new updateContactListAdapterTask().execute(type);
		
	}
	
	@Override
    public boolean onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);
		
        // The menu is rebuilt on every prepare, so it always matches the current screenType and
        // result type.
        menu.clear();
        
        // Only browse mode gets items; in the picker modes the menu stays empty.
        if (currentResultType == ResultType.CONTACT_DETAILS) {
        	
        	menu.add(0, MENU_SHOW_HIDE_SEARCH_BAR, 	0, R.string.contact_list_search).setIcon(R.drawable.ic_action_search);
        	menu.add(0, MENU_ADD_CONTACT, 			0, R.string.upc_add_contact_title).setIcon(R.drawable.ic_menu_save_to_contacts_mdpi);
        	
        	// Each source offers the other three as filters. NATIVE is always offered; XMPP needs
        	// XMPP enabled and no phone design; FAVORITE and Facebook each need their config flag.
        	switch (screenType)
        	{
        		case FACEBOOK:
        			menu.add(0, MENU_FILTER_NATIVE, 0, R.string.tab_native).setIcon(R.drawable.ic_menu_allfriends);
        			if (BasePicoStart.xmppEnabled() && (! isPhoneMode()))
        				menu.add(0, MENU_FILTER_XMPP, 	0, R.string.tab_xmpp).setIcon(R.drawable.ic_menu_friendslist);
        			if (PicoUtils.getStringBoolean(R.string.favorite_native))
        				menu.add(0, MENU_FILTER_FAVORITE, 0, R.string.tab_favorite).setIcon(R.drawable.ic_menu_star);
        			break;
        		case XMPP:
        			menu.add(0, MENU_FILTER_NATIVE, 0, R.string.tab_native).setIcon(R.drawable.ic_menu_allfriends);
        			if (PicoUtils.getStringBoolean(R.string.favorite_native))
        				menu.add(0, MENU_FILTER_FAVORITE, 0, R.string.tab_favorite).setIcon(R.drawable.ic_menu_star);
        			if (PicoUtils.getStringBoolean(R.string.enable_facebook_settings))
        				menu.add(0, MENU_FILTER_FACEBOOK, 0, R.string.facebook_title).setIcon(R.drawable.ic_menu_facebook);
            		break;
        		case FAVORITE:
        			menu.add(0, MENU_FILTER_NATIVE, 0, R.string.tab_native).setIcon(R.drawable.ic_menu_allfriends);
        			if (BasePicoStart.xmppEnabled() && (! isPhoneMode()))
        				menu.add(0, MENU_FILTER_XMPP, 	0, R.string.tab_xmpp).setIcon(R.drawable.ic_menu_friendslist);
        			if (PicoUtils.getStringBoolean(R.string.enable_facebook_settings))
        				menu.add(0, MENU_FILTER_FACEBOOK, 0, R.string.facebook_title).setIcon(R.drawable.ic_menu_facebook);
        			break;
        		case NATIVE:
        			if (PicoUtils.getStringBoolean(R.string.favorite_native))
        				menu.add(0, MENU_FILTER_FAVORITE, 0, R.string.tab_favorite).setIcon(R.drawable.ic_menu_star);
        			if (BasePicoStart.xmppEnabled() && (! isPhoneMode()))
        				menu.add(0, MENU_FILTER_XMPP, 	0, R.string.tab_xmpp).setIcon(R.drawable.ic_menu_friendslist);
        			if (PicoUtils.getStringBoolean(R.string.enable_facebook_settings))
        				menu.add(0, MENU_FILTER_FACEBOOK, 0, R.string.facebook_title).setIcon(R.drawable.ic_menu_facebook);
        			break;
        }
        }

        return true;
    } 

	private boolean isPhoneMode() {
		return (PicoUtils.getStringBoolean(R.string.cmms_phone_design));
	}
	
	private void showHideSearchBar(){

		// Picker modes always keep the bar visible; only browse mode toggles it.
		if (currentResultType != ResultType.CONTACT_DETAILS)
			showSearchBar = true;
		else
			showSearchBar = (! showSearchBar);
		
		findViewById(R.id.linearLayout_search).setVisibility((showSearchBar) ? View.VISIBLE:View.GONE);

		// When enabled, the search icon becomes an add-contact button that opens
		// AddContactActivity with the same extras as the add-contact menu item.
		if(showSearchBar && PicoUtils.getStringBoolean(R.string.search_action_button_enable))
		{
			ImageView button = (ImageView)findViewById(R.id.contact_list_iv);
			button.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {

					Intent intent = new Intent(ContactListActivity.this, AddContactActivity.class);
					intent.putExtra("CAMARA", true);
					intent.putExtra("NUMBER", "");
					intent.putExtra("IS_ADD", true);
					startActivity(intent);

				}
			});

			button.setImageResource(R.drawable.dialpad_add_contact_icon);
			findViewById(R.id.search_icon_layout).setClickable(true);
		}
		else
			findViewById(R.id.search_icon_layout).setClickable(false);
		
		// Clears the stored filter and reloads the source.
		searchText = "";
		refreshData(screenType);
	}

	@Override
    public boolean onMenuItemSelected(int featureId, MenuItem item) {

		switch (item.getItemId()) {

		case MENU_SHOW_HIDE_SEARCH_BAR:
			showHideSearchBar();
			break;

			case MENU_ADD_CONTACT:
				Intent intent = new Intent(ContactListActivity.this, AddContactActivity.class);
				intent.putExtra("CAMARA", true);
				intent.putExtra("NUMBER", "");
				intent.putExtra("IS_ADD", true);
				startActivity(intent);
				break;
				
			case MENU_FILTER_FAVORITE:
				BaseContactListAdapter.resetListPosition();
				refreshData(ContactScreenType.FAVORITE);
	    		break;
	    		
			case MENU_FILTER_NATIVE:
				BaseContactListAdapter.resetListPosition();
				refreshData(ContactScreenType.NATIVE);
				break;
				
			case MENU_FILTER_XMPP:
				BaseContactListAdapter.resetListPosition();
				refreshData(ContactScreenType.XMPP);
				break;
				
			case MENU_FILTER_FACEBOOK:
				
				// Without a stored token, AddContact is skipped and FacebookActivity opens
				// instead; the list source stays unchanged.
				if(Prefs2.getString(Prefs2.PF.FACEBOOK_TOKEN)==null)
					startActivity(new Intent(ContactListActivity.this, FacebookActivity.class));
				else
				{
					BaseContactListAdapter.resetListPosition();
					refreshData(ContactScreenType.FACEBOOK);
				}
				break;
		}
		return true;
	}

    @Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		setIntent(intent);
		// After setIntent, getIntent() returns the new intent, so its SCREEN_TYPE is read.
		String type = getIntent().getStringExtra(SCREEN_TYPE);
		if(type!=null)
			screenType = ContactScreenType.valueOf(type);
		else
		{
			screenType = (ContactScreenType)Prefs2.getEnum(Prefs2.PEF.CONTACT_LIST_STATE);
		}
		refreshData(screenType);
	}
    
    private BaseContactListAdapter.ListOnItemClickListener callBtnClickListener = new BaseContactListAdapter.ListOnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> arg0, View v, int position, long id) {
			Intent intent = new Intent();
			long contactId;
			String jid;
			switch (currentResultType) {
			case CONTACT_DETAILS:
				// On the XMPP screen nothing happens in browse mode; for other sources a phone
				// number selection dialog opens and the activity stays open.
				if (screenType != ContactScreenType.XMPP)
				{
					SyncContact contact = (SyncContact)listAdapter.getContectList().get(position);
					SyncContact contentContact = SyncContactsTable.getInstance().getContactById(contact.id);
					// 233 is the same code this class passes to setResult.
					PhoneNrSelectionBase phoneNrSelectionBase = new PhoneNrSelectionBase(233);
					phoneNrSelectionBase.createSelectPhoneNrDialog(ContactListActivity.this, contentContact);
				}
				return;
				
			case CONTACT_ID:
				// The id comes from the XMPP contact's cmmsData.nativeEntryId on the XMPP screen,
				// and from the SyncContact's id otherwise.
				if (screenType == ContactScreenType.XMPP)
					contactId = ((XMPPContact)listAdapter.getContectList().get(position)).cmmsData.nativeEntryId;
				else
					contactId = ((SyncContact)listAdapter.getContectList().get(position)).id;
				intent.putExtra("contact_id",contactId);
				break;
			case JID:
				jid = ((XMPPContact)listAdapter.getContectList().get(position)).jid;
				intent.putExtra(JID,jid);
				break;
			case PHONE_NUMBER:
				contactPhoneSelection = (SyncContact)listAdapter.getContectList().get(position);
				contactPhoneSelection = SyncContactsTable.getInstance().getContactById(contactPhoneSelection.id);
				// Several numbers: let the user pick one in a dialog
				if (contactPhoneSelection.getPhones().size() > 1) {
					// Removing first discards the cached dialog, so onCreateDialog builds rows for
					// this contact, not the previous one.
					removeDialog(100);
					showDialog(100);
					return;
				}
				// Reaching here requires at least one phone. With exactly one, it is returned
				// without showing the dialog.
				String phoneNumber = contactPhoneSelection.getPhones().get(0).getNumber();
				intent.putExtra("phone_number", phoneNumber);
				break;

			default:
				break;
			}
			

			// When hosted in a parent activity, such as a tab host, the result goes to the parent;
			// otherwise it goes to this activity.
			Activity returnActivity = ContactListActivity.this.getParent();
			if (returnActivity == null)
				returnActivity = ContactListActivity.this;
			returnActivity.setResult(233,intent);
			ContactListActivity.this.finish();

		}
	};


	@Override
	protected Dialog onCreateDialog(int id)
	{
		// Called once per id until removeDialog; the caller removes the dialog before each
		// showDialog, so the rows are built for the contact just picked.
		Dialog dialog = makeDialog();
		createSelectPhoneNrDialog(dialog);
		return dialog;
	}
	
	private Dialog makeDialog()
	{
		final Dialog dialog = new Dialog(this);
		dialog.setTitle(
				getString(R.string.upc_phone));

		dialog.setContentView(R.layout.contact_details_dialog);	

		Button cancelBtn = (Button)dialog.findViewById(R.id.cancle_btn);
		cancelBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.cancel();	
			}
		});
		
		return dialog;
	}


	private void createSelectPhoneNrDialog(final Dialog dialog) {
		LinearLayout numbersLayout = (LinearLayout) dialog.findViewById(R.id.phones_layout);
		// Clears any rows before adding one row per phone of contactPhoneSelection.
		numbersLayout.removeAllViews();
		
		LayoutInflater vi = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Each row's listener captures its own phone, so a tap returns that number with code 233,
		// finishes, clears the selection and closes the dialog.
		for (final SyncPhonesTable.SyncPhone phoneNumber : contactPhoneSelection.getPhones()) {
			LinearLayout homeLayout = (LinearLayout)vi.inflate(R.layout.contact_details_dialog_row, null);
			TextView type = (TextView) homeLayout.findViewById(R.id.phone_type_tv);
			type.setText(phoneNumber.getType());
			TextView numberTv = (TextView) homeLayout.findViewById(R.id.phone_number_tv);
			numberTv.setText(phoneNumber.getNumber());
			
			View.OnClickListener homeListener = new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Activity returnActivity = ContactListActivity.this.getParent();
					if (returnActivity == null)
						returnActivity = ContactListActivity.this;
					Intent intent = new Intent();
					intent.putExtra("phone_number", phoneNumber.getNumber());
					returnActivity.setResult(233, intent);
					ContactListActivity.this.finish();
					contactPhoneSelection = null;
					dialog.cancel();
				}
			};
			homeLayout.setOnClickListener(homeListener);
			numbersLayout.addView(homeLayout);
		}
	}
    
    private BaseContactListAdapter.ListOnItemClickListener clickListener = new BaseContactListAdapter.ListOnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> arg0, View v, int position, long id) {
			Log.d("BBB", "starting contact details activity");
			Intent intent = new Intent(ContactListActivity.this, ContactDetailsActivity.class);
			switch (screenType)
			{
				case FACEBOOK:
					SocialContactDB contactDetailsSocial = (SocialContactDB)listAdapter.getContectList().get(position);
					intent.putExtra("CONTACT_SOCIAL_ID",contactDetailsSocial.socialId);
					break;
				case XMPP:
					XMPPContact contactDetailsXmpp = (XMPPContact)listAdapter.getContectList().get(position);
					intent.putExtra(JID,contactDetailsXmpp.getJID());
					break;
				default:
					SyncContact contactDetails = (SyncContact)listAdapter.getContectList().get(position);
					intent.putExtra("CONTACT_ID",""+contactDetails.id);
					break;
			}
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
			Log.d("BBB", "starting contact details activity");
			startActivity(intent);
		}
	};
    
    /**
     * Only sets the context menu header, and only for SyncContact rows; XMPP rows get no header.
     */
    private BaseContactListAdapter.ListContextMenuListener menuListener = new BaseContactListAdapter.ListContextMenuListener() {
		@Override
		public void onCreateContextMenu(ContextMenu menu, View v, int position) {
			if(screenType!=ContactScreenType.XMPP)
			{
				SyncContact contact = (SyncContact) listAdapter.getContectList().get(position);
				menu.setHeaderTitle(contact.displayName);
			}
			
		}
	};
	
	@Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
    	
    	// Going back during an active call brings up the call screen
    	if (keyCode ==  KeyEvent.KEYCODE_BACK) {
    		// The back key still goes to super afterwards, so the usual back handling runs after
    		// the call screen is started.
    		if (! MVPhoneCommands.getSessions().isEmpty()) {
    			Intent intent = new Intent(this,ConnectedActivity.class);
    			startActivity(intent);
    		}
    	}

    	return super.onKeyDown(keyCode, event);
	}
    
    
    /**
     * Loads one source's list in the background and installs its adapter on the main thread; the
     * lists live in the activity fields.
     */
    private class updateContactListAdapterTask extends AsyncTask<ContactScreenType, Void, Void> {

    	private ContactScreenType taskType;
        
    	@Override
        protected Void doInBackground(ContactScreenType... params) {
            
    		// Kept in the task, not in the activity field, so onPostExecute builds the adapter for
    		// the type this task loaded.
    		taskType = params[0];
    		
    		// Only the list for this task's type is replaced; the other lists keep their earlier
    		// contents.
    		switch (taskType)
    		{
    			case FACEBOOK:
    				socialContactList = SocialContactsTable.getInstance().getContacts();    						
    				break;
    			case FAVORITE:
    				contectList = SyncContactsTable.getInstance().getContacts(true);    						
    				break;
    			case NATIVE:
    				contectList = SyncContactsTable.getInstance().getContacts(false);    						
    				break;
    				
    			case XMPP:
    				xmppContactList = XMPPAdapter.getInstance().getContactRoster().getContacts(null);
    				break;
    		}
    	    return null;
        }

		@Override
        protected void onPostExecute(Void result) {
            
        	boolean enableCallBtn;
        	// Browse mode enables the row call button; picker modes do not.
        	if (currentResultType == ResultType.CONTACT_DETAILS)
        		enableCallBtn = true;
        	else
        		enableCallBtn = false;
        	
    		switch (taskType)
    		{
    			case FACEBOOK:
    				listAdapter = new SocialContactListAdapter(ContactListActivity.this, socialContactList,R.drawable.default_contact_list_picture, contactListView);
    				break;
    			case FAVORITE:
    				listAdapter = new ContactListAdapter(ContactListActivity.this, contectList,
    						R.drawable.default_contact_list_picture, enableCallBtn,contactListView);
    				break;
    			case NATIVE:
    				listAdapter = new ContactListAdapter(ContactListActivity.this, contectList,
    						R.drawable.default_contact_list_picture, enableCallBtn,contactListView);
    				break;
    			case XMPP:
    				listAdapter = new XMPPContactListAdapter(ContactListActivity.this, xmppContactList,
    						R.drawable.default_contact_list_picture,false, mucContacts, xmppRosterRemove,contactListView);
    				break;
    			default:
    				break;
    				
    		}

    		// In browse mode a row tap opens details and the call button runs the picking logic;
    		// in picker modes the row tap itself runs callBtnClickListener.
    		listAdapter.setOnCreateContextMenuListener(menuListener);
			if (enableCallBtn) {
				listAdapter.setonCreateItemClickListener(clickListener);
				listAdapter.setCallButtonClickListener(callBtnClickListener);
			}
			else
				listAdapter.setonCreateItemClickListener(callBtnClickListener);
			contactListView.setAdapter(listAdapter);
			// Reapplies the current search text, because the new adapter starts without a filter.
			listAdapter.setSearchFilter(searchText);		

			// Restores the saved scroll position, then shows the empty image or the list by the
			// new row count.
			setListPosition();
			setEmptyListBackground();

            super.onPostExecute(result);
        }
    }

	

	CallBackHandler.ContactListAction contactListAction = new CallBackHandler.ContactListAction() {

		@Override
		public void ContactListEcexuteAction(boolean clearList) {

			// True stops photo loading of the current adapter and logs any exception; false
			// rebuilds the list view wiring through initGUI, which reloads the current source.
			if (clearList)
				try {
					listAdapter.getPhotoLoader().stop();
				} catch (Exception e) {
					e.printStackTrace();
				}
			else {
				initGUI();
			}
		}
	};
}
