/*
 * Builds and runs the app's main tab screen. When initGui first runs, called from onResume or from
 * the registered callbacks, it inflates the tab layout and binds a LocalActivityManager to the
 * TabHost. It then adds one tab per feature activity, adding the chat and SMS tabs only when their
 * flags allow. listTabObject mirrors the TabHost's tabs by position, so lookups by activity class
 * can be turned into tab indexes. A language change rebuilds both together. Incoming intents can
 * open an XMPP screen or switch to a tab named by class.
 */
package com.oblezo.android.pico.login;

import android.app.LocalActivityManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.TabHost;
import android.widget.TextView;

import com.oblezo.android.notification.NotificationUtils;
import com.oblezo.android.pico.BasePicoActivity;
import com.oblezo.android.pico.ContactListActivity;
import com.oblezo.android.pico.DialPadActivity;
import com.oblezo.android.pico.LaunchTabActivity;
import com.oblezo.android.pico.PhApp;
import com.oblezo.android.pico.PicoUtils;
import com.oblezo.android.pico.R;
import com.oblezo.android.pico.RecentCallsActivity;
import com.oblezo.android.pico.SettingsActivity;
import com.oblezo.android.pico.SmsActivity;
import com.oblezo.android.pico.keypad.CallsTable;
import com.oblezo.android.pico.language.LanguageManager;
import com.oblezo.android.pico.preferences.Prefs;
import com.oblezo.android.pico.preferences.Prefs2;
import com.oblezo.android.pico.tab.TabObject;
import com.oblezo.android.pico.tab.TabObjectState;
import com.oblezo.android.pico.uicallbacks.CallBackHandler;
import com.oblezo.android.pico.xmpp.XMPPConversationActivity;
import com.oblezo.android.pico.xmpp.XMPPRecentChatsActivity;
import com.oblezo.mvutil.Log;
import com.oblezo.ws.manager.CmsAttributeWrapper;

import java.util.ArrayList;
import java.util.List;

public class PicoStartTab extends BasePicoStart {

	/**
	 * One entry per added tab, holding the activity class, tag and its position in the TabHost.
	 */
	public List<TabObject> listTabObject ;
	/**
	 * Intent extra key whose value is the fully qualified class name of the tab to show.
	 */
	public static final String TAB_CLASS_NAME = "tab_class_name";

	/**
	 * Created in createTabs, so it is null before the GUI is built and after onDestroy; the
	 * lifecycle methods check for that.
	 */
	private LocalActivityManager mlam;
	static final String TAG = "PicoStartTab";
	public TabHost tabHost;
	/**
	 * Shared static record of the shown tab; replaced on every tab change, and its active flag is
	 * toggled by onPause and onResume.
	 */
	public static TabObjectState currentTabObjectState = new TabObjectState();
	/**
	 * Kept because the tabs are created later than onCreate, when dispatchCreate needs this
	 * bundle.
	 */
	private Bundle savedInstanceState;

	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Reset before super.onCreate, which may set it to abort the rest of this method.
		stopCurrentAction = false;
		super.onCreate(savedInstanceState);
		
		if (stopCurrentAction) {
			return;				
		}
		Log.d(TAG,"onCreate begin");
			
		this.savedInstanceState = savedInstanceState;

		// will be called when first time that we get registered response OR when app was paused and got resumed
		registerInitGui(initGui);
		
		//register to handle login state change event
    	CallBackHandler.registerLoginStateChangeGUICallBack(loginStateChangeGUI);
    	
		//register to handle language change
		LanguageManager.registerLanguageChangeCallback(languageChangeCallback );

		// Must exist before any callback can reach initGui, which fills it.
		listTabObject = new ArrayList<TabObject>();
		
		if (!PhApp.appInit) {
			PhApp.init();
		}
		
		// Fires the just-registered login callback at once, so the GUI is built or refreshed for
		// the current login state.
		CallBackHandler.loginStateChangedGUI();
		
		/*
		 * XMPP invitation notification click
		 */
		handleXMPPNotification(getIntent());
		
	}
	
	/**
	 * A null message does nothing. "newJointer" opens the contact list in XMPP mode inside
	 * LaunchTabActivity, and "share" forwards every extra to the conversation screen. Any other
	 * value is passed on as the chat JID.
	 */
	private void handleXMPPNotification(Intent intent) {
		String notificationMessage = intent.getStringExtra("NOTIFICATION_MESSAGE");
		if (notificationMessage != null) {
			if (notificationMessage.equals("newJointer")) {
				Intent cl = new Intent(this, LaunchTabActivity.class);
				cl.putExtra("tab_class", ContactListActivity.class);
				Prefs2.setEnum(Prefs2.PEF.CONTACT_LIST_STATE, ContactListActivity.ContactScreenType.XMPP);
				startActivity(cl);
			} else if (notificationMessage.equals("share")) {
				Intent xmppChat = new Intent(this, XMPPConversationActivity.class);
				xmppChat.putExtras(intent);
				startActivity(xmppChat);
			} else {
				Intent xmppChat = new Intent(this, XMPPConversationActivity.class);
				xmppChat.putExtra(BasePicoActivity.JID, notificationMessage);
				startActivity(xmppChat);
			}
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		Log.d(TAG,"onPause begin");
		// Passes the finishing state on to the hosted tab activities.
		if (mlam != null) mlam.dispatchPause(isFinishing());
		currentTabObjectState.setActive(false);
		// Keeps the init callback from reaching this screen while paused; onResume registers it
		// again.
		unregisterInitGui(initGui);
		
	}
	
	@Override
	public void onResume() {
		Log.d(TAG,"onResume() begin");
		super.onResume();
		if (mlam != null) {
			mlam.dispatchResume();
		}
		currentTabObjectState.setActive(true);
		// will be called when first time that we get registered response OR when app was paused and got resumed
		registerInitGui(initGui);

		// An already built screen only refreshes its network status; otherwise it is built now.
		if (initializedGUI) {
			updateNetworkStatusGUI();
		} else {
			initGui();
		}
		
	}
	 
	@Override
	protected void onDestroy() {
		Log.d(TAG,"onDestroy() begin");

		unregisterInitGui(initGui);
		CallBackHandler.unregisterLoginStateChangeGUICallBack(loginStateChangeGUI);
		LanguageManager.unregisterLanguageChangeCallback(languageChangeCallback);
		
		// Hosted activities are removed and destroyed before the manager is dropped; the nulled
		// fields make later null checks skip them.
		if (mlam != null) {
			mlam.removeAllActivities();
			mlam.dispatchDestroy(isFinishing());
			mlam = null;
		}
		if (tabHost != null) {
			tabHost.clearAllTabs();
			tabHost = null;
		}
		
	
		super.onDestroy();
	}
	
	private void initGui(){
		// The flag makes building run once per instance, though onResume and two callbacks can all
		// reach it.
		if (!initializedGUI) {
			Log.d(TAG,"initGui");
			initializedGUI = true;
			PhApp.setCurrentActivity(this);
			createTabs();
	        displayInformationBar();
	        openFirstActivity();
		}
	}
	
	/**
	 * Open first activity according to the prefernces
	 */
    private void openFirstActivity() {
		// The stored class name is applied only if it matches an added tab, and the preference is
		// cleared in every case, so it takes effect at most once.
		String tabClassName = Prefs.getFirstActivityToDisplay();
	
		if (tabClassName !=null && !tabClassName.equals("")) {
			Class<?> tabClass = getTabClassFromName(tabClassName);
			if (tabClass != null) {
				this.changeCurrentTab(tabClass);
			}
		}

		Prefs.setFirstActivityToDisplay(null);
	}
	private void updateTabs() {
		
		// Both are cleared together so each TabObject index still equals its TabHost position
		// after the rebuild.
		tabHost.clearAllTabs();
		listTabObject.clear();
		initTabs();
	}
	
	private void initTabs() {
		
		// If adding fails partway, the TabHost is cleared and all tabs are added once more; a
		// second failure is only printed.
		try {
			
			addTabs();
		} catch (Exception e1) {
			try {
				tabHost.clearAllTabs();
				addTabs();
			} catch (Exception e) {
				e.printStackTrace();
			}
			
	
		}
	}
	
	private void addTabs() {
		// Call order sets the tab indexes: dial pad 0, recents 1, contacts 2, then any chat and
		// SMS tabs, with Settings always last.
		addTab(tabHost, DialPadActivity.class, "DialPad", R.string.tab_phone, R.drawable.tab_icon_dialpad_xml);
		addTab(tabHost, RecentCallsActivity.class, "RecentCall", R.string.tab_recents, R.drawable.tab_icon_recents_xml);
		addTab(tabHost, ContactListActivity.class, "ContactLis", R.string.tab_contact, R.drawable.tab_icon_contacts_xml);
		
		//XMPP Tab
        if (xmppEnabled() && xmppUIEnabled()) {
        	addTab(tabHost, XMPPRecentChatsActivity.class, "Chat", R.string.tab_chat, R.drawable.tab_icon_chat_xml);
        }
        //add sms tab
        if ((LoginManager.getClrw() != null && LoginManager.getClrw().getCc() != null && LoginManager.getClrw().getCc().isEsms()) || 
    			CmsAttributeWrapper.getInstance().isSmsEnabled()) {
			 // Added when the login configuration's esms flag is set or the CMS attribute enables
			 // SMS; the null checks let this run before login data exists.
			 addTab(tabHost, SmsActivity.class, "SMS", R.string.sms_title, R.drawable.tab_icon_chat_xml);
		}
      
		addTab(tabHost, SettingsActivity.class, "Settings",R.string.tab_settings, R.drawable.tab_icon_settings_xml);
		
	}
	
	////////////////////////
	// Initialization of GUI 
	////////////////////////
	private void createTabs() {

		// The layout must be set before findViewById, and dispatchCreate must run before tabs
		// start their activities through the manager.
		setContentView(R.layout.main_tab);
		
		// false lets several tab activities stay alive at once instead of only one.
		mlam = new LocalActivityManager(this, false);
        tabHost = (TabHost) findViewById(R.id.main_tabhost);
        
        mlam.dispatchCreate(savedInstanceState);
		
		tabHost.setup(mlam);
		
		//update global variable currentTab when user click on tab name

	        
			tabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener(){

				@Override
				public void onTabChanged(String tabId) {
					// Records the new tab, clears missed-call state when Recents opens and shows
					// the checkbox only on the dial pad.
					currentTabObjectState =  new TabObjectState(getCurrentTabObject(),true);
					
					Log.d(TAG,"onTabChanged " + tabId);
					if (isCurrentTab(RecentCallsActivity.class)) {
						CallsTable.getInstance().resetReadMissedCalls();
						NotificationUtils.getInstance().removeNotificationMissedCall();
					}
					
					if (isCurrentTab(DialPadActivity.class)) {
						Log.d("BBB","display pelephone IN cb");
						PicoStartTab.this.displayPelephoneINCheckbox(true);
					} else {
						Log.d("BBB","hide pelephone IN cb");

						PicoStartTab.this.displayPelephoneINCheckbox(false);
					}
					
					// Each call gets true when its tab is not the one showing.
					CallBackHandler.ContactListEcexuteAction(!isCurrentTab(ContactListActivity.class));
					CallBackHandler.recentCallListEcexuteAction(!isCurrentTab(RecentCallsActivity.class));
					
					InputMethodManager imm = (InputMethodManager)getSystemService(
						    Context.INPUT_METHOD_SERVICE);
					// Hides any soft keyboard left open by the previous tab.
					imm.hideSoftInputFromWindow(tabHost.getApplicationWindowToken(), 0);				
				}        	
	        });
        
        
        initTabs();
        // The first added tab becomes current, so this records dial pad at index 0.
        currentTabObjectState =  new TabObjectState(getCurrentTabObject(), true);
	}
	


	private View addTab(TabHost tabHost, Class<?> clazz, String tag, int stringRef, int imageRef) {
		
		LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE); 
		final View tabView = inflater.inflate(R.layout.main_tab_view, null);
		ImageView tab_ImageView = (ImageView) tabView.findViewById(R.id.tab_ImageView);
		TextView tab_TextView = (TextView) tabView.findViewById(R.id.tab_TextView);
		
		Drawable drawable = getResources().getDrawable(imageRef);
		tab_ImageView.setImageDrawable(drawable);

		// In the icon-only design the label is hidden and image taps are forwarded to the
		// indicator, so tapping the icon still selects the tab.
		if (PicoUtils.getStringBoolean(R.string.tab_design_view)) {
			tab_TextView.setVisibility(View.GONE);
			tab_ImageView.setClickable(true);
			tab_ImageView.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View arg0) {
					tabView.performClick();
				}
				
			});
		}
		else {
			Log.d(TAG,"string ref = " +getString(stringRef));
			tab_TextView.setText(getString(stringRef));
		}

		tab_TextView.setTextColor(getResources().getColorStateList(R.drawable.tab_text_color));
		Intent intent;
		
   		intent = new Intent(this, clazz);
		
		
		TabHost.TabSpec tabSpec = tabHost.newTabSpec(tag);
		tabSpec.setContent(intent);
		tabSpec.setIndicator(tabView);
		// The index recorded is the tab's position in listTabObject, which matches the TabHost
		// index only while both are filled together in the same order; updateTabs clears both
		// the TabHost and this list before a rebuild.
		listTabObject.add(new TabObject(clazz, tag,listTabObject.size() ));
		tabHost.addTab(tabSpec);
		return tabView;		
	}
	
	
	/*
	 * Get command to go the tab with the given class 
	 */
	public void changeCurrentTab(Class<?>classObject) {
		
		for (TabObject tab : listTabObject) {
			if (classObject == tab.getClassObject()) {
				// Compares class identity; a null or absent class leaves the current tab
				// unchanged.
				tabHost.setCurrentTab(tab.getindex());
				break;
			}
		}
	}
	
	/**
	 * Handle request for openning tab - exhange informaton throw Intent
	 * @param intent
	 */
	private void handelTabChangeRequest(Intent intent) {
		// A non-empty TAB_CLASS_NAME extra wins and clears the pending first-activity preference;
		// otherwise that preference is used. An unknown name finds no class, so no tab changes.
		Class<?>classObject = null;
		if (intent != null) {
			String classObjectName = intent.getStringExtra(TAB_CLASS_NAME);
	
			if ((classObjectName !=null) && (!classObjectName.equals(""))) {
				classObject = this.getTabClassFromName(classObjectName);
				this.changeCurrentTab(classObject);
				Prefs.setFirstActivityToDisplay(null);
				return;
			}
		}
		
		//If we reach this point we should open the default first activity
		openFirstActivity();

	}
	
	
    @Override
    protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);

		// Both handlers run for the same intent, the notification first.
		handleXMPPNotification(intent);
		handelTabChangeRequest(intent);
    }
	
    /**
     * Matches Class.getName, e.g. "com.oblezo.android.pico.SmsActivity", and only among added
     * tabs, so a hidden SMS tab yields null; n must not be null.
     */
    private Class<?> getTabClassFromName(String n) {
    	Class<?>rc = null;
    	
    	for (TabObject tab : listTabObject){
    		if (n.equals(tab.getClassObject().getName())) {
    			rc = tab.getClassObject();
    			break;
    		}
    	}
    	return rc;
    }
    
    
	/**
	 * Returns false when the class has no tab.
	 */
	public boolean isCurrentTab(Class<?>classObject) {		
		boolean result = false;
		
		for (TabObject tab : listTabObject){
				if (classObject == tab.getClassObject()) {
					result = (tab.getindex() == tabHost.getCurrentTab());
							
				break;
			}
		}
		
		return result;
	}
	
	public TabObject getCurrentTabObject() {
		// Relies on list position equaling TabHost index; with no tabs the index is -1 and get
		// throws.
		int index = tabHost.getCurrentTab();
		return listTabObject.get(index);
	}
	
	/**
	 * startInitGui builds the GUI; startUpdateGui only logs.
	 */
	InitGui initGui = new InitGui() {

		@Override
		public void startInitGui() {
			Log.d(TAG, "startInitGui");
			initGui();
			
		}

		@Override
		public void startUpdateGui() {
			Log.d(TAG, "startUpdateGui");
			
		}
		
	};
	
	
	//listen to login state updates
	CallBackHandler.LoginStateChangeGUI loginStateChangeGUI = new CallBackHandler.LoginStateChangeGUI(){

		@Override
		//every time that the login state changes this method will be called
		public void loginStateChangeGUI() {
			Log.d(TAG,"loginStateChangeGUI");
			// Work is posted to the handler and skipped when there is none; a first registration
			// is handled before the build or refresh.
			if (handler!= null) {
				handler.post(new Runnable() {
					
					@Override
					public void run() {
						if (firstRegister) {
							onFirstRegister();
						}
			    		if (!initializedGUI) {
			    			Log.d(TAG,"gui not initialized");
				    		runInitGui();
				    	} else {
				    		Log.d(TAG,"gui already initialized");

				    		updateNetworkStatusGUI();
				    	}
					}
				});
			}
		}
		
	};
	
	private LanguageManager.LanguageChangeCallback languageChangeCallback = new LanguageManager.LanguageChangeCallback(){

		//every time that the language changes the tabs are rebuilt
		@Override
		public void languageChanged() {
			
			// Rebuilding re-reads the tab labels from string resources in the new language.
			if (handler != null) {
				handler.post(new Runnable(){
					
					@Override
					public void run() {
						PicoStartTab.this.updateTabs();
					}
					
				});
			}
			
		}
		
	};
	
}
