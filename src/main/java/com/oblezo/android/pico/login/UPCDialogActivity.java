/*
 * Shows a full-screen message screen after a login attempt, picked from the LoginResult that the
 * launching intent carries as a serializable "LOGIN_RESULT" extra. onCreate sends each result to
 * its own handle method, which loads title, text and button labels from resources, builds click
 * listeners and hands them to start to fill the layout. Most listeners open a browser, the
 * embedded browser, the support screen or the login screen and then finish, while the
 * version-update buttons return result code 2 with an ACCEPTED flag. The isNoBack and
 * appManagement flags change how the back key and pausing behave.
 */
package com.oblezo.android.pico.login;

import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.oblezo.android.pico.BasePicoActivity;
import com.oblezo.android.pico.PicoUtils;
import com.oblezo.android.pico.R;
import com.oblezo.android.pico.SupportActivity;
import com.oblezo.android.pico.login.UPCEmbeddedBrowserActivity.EmbeddedType;
import com.oblezo.android.pico.login.UPCLoginActivity.LoginResult;
import com.oblezo.android.pico.preferences.Prefs;

public class UPCDialogActivity extends BasePicoActivity{
	public static final long   TIMER_DELAY = 30000L;
	/**
	 * Intent extra key read in onCreate; when true the back key kills the process and pausing
	 * closes the application.
	 */
	public static final String NO_BACK_BTN = "NO_BACK_BTN";
	
	/**
	 * Compared against the tc_non_sip_message_type string resource: "2" selects the second
	 * non-migration dialog, any other value selects the first.
	 */
	public static String TC_NON_SIP_MIGRATION_MESSAGE_TYPE1="1";
	public static String TC_NON_SIP_MIGRATION_MESSAGE_TYPE2="2";
	
	/**
	 * Read from the NO_BACK_BTN extra; the version-update buttons clear it before finishing so
	 * that the onPause triggered by finish does not close the application.
	 */
	private boolean isNoBack;
	/**
	 * Set only by the device-deleted and service-deactivated handlers, making the back key end the
	 * process instead of returning to the previous screen.
	 */
	private boolean appManagement = false;
	
	/**
	 * Result-intent extra key: true when the user picks the upgrade button, false for the help
	 * button.
	 */
	public static final String ACCEPTED = "accepted";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Assigned before super.onCreate so the value is already in place while the base class
		// runs its own onCreate.
		closeActivity = false;
		super.onCreate(savedInstanceState);
		
		LoginResult result = (LoginResult)getIntent().getSerializableExtra("LOGIN_RESULT");
		isNoBack = getIntent().getBooleanExtra(NO_BACK_BTN, false);
		
		// Each case builds the whole layout through start; a result not listed here leaves the
		// activity with no content view set.
		switch(result){
			case TC_NO_MIGRATION:
				handleTCNoMigration();
				break;
			case NO_TELEPHONY:
				handleNoTelephonyError();
				break;
			case MAX_NR_OF_CLIENTS_REACHED:
				handleMaxClientsError();
				break;
			case UPDATE_VERSION:
				handleVersionUpdate();
				break;
			case CRITICAL_UPDATE_VERSION:
				handleVersionUpdate(true);
				break;
			case DEVICE_DELETED:
				handleDeviceDeleted();
				break;
			case SERVICE_DEACTIVATED:
				handleServiceDeactivated();
				break;
				
		}
	}
	
	/**
	 * Fills the upcwebdialog layout. A null label hides that button, and a null listener leaves
	 * the button visible but without a click handler. A bg of -1 keeps the layout's default
	 * background; any other value is used as a drawable resource, and setBtnTextColor picks the
	 * text color from it. Example: handleVersionUpdate passes btn_blue, btn_grey and a null third
	 * label, so two styled buttons show, the third is gone and the separator is visible.
	 */
	public void start(String title, String webViewText, 
			String button1, OnClickListener button1Listener, int bg1,			
			String button2, OnClickListener button2Listener, int bg2,
			String button3, OnClickListener button3Listener, int bg3){
		// Set layout
		setContentView(R.layout.upcwebdialog);
		// Set dialog title
		setTitle(title);
		// Set title view
		TextView UPCTitleTV = (TextView)findViewById(R.id.upcdialog_title);
		// Set webView
		WebView webView = (WebView)findViewById(R.id.upcdialog_webView);
		// Set message text view
		TextView webViewMessage = (TextView)findViewById(R.id.upcdialog_message);
		// The plain text view always carries the message; the web view is always hidden here.
		webViewMessage.setText(webViewText);
		webViewMessage.setVisibility(View.VISIBLE);
		webView.setVisibility(View.GONE);
		
		// Update labels
		UPCTitleTV.setText(title);
		
		// Setup the 1st button
		Button btn1 = (Button)findViewById(R.id.upcdialog_btn1);
		if (button1 != null){
		    setBtnTextColor(btn1, bg1);
		    if (bg1!=-1)btn1.setBackgroundResource(bg1);
			btn1.setVisibility(View.VISIBLE);
			btn1.setText(button1);
			if(button1Listener != null) btn1.setOnClickListener(button1Listener);
		}else{
			btn1.setVisibility(View.GONE);
		}
		// Setup 2nd button
		Button btn2 = (Button)findViewById(R.id.upcdialog_btn2);
		if (button2 != null){
		    setBtnTextColor(btn2, bg2);
            if (bg2!=-1)btn2.setBackgroundResource(bg2);
            btn2.setVisibility(View.VISIBLE);
			btn2.setText(button2);
			if(button2Listener != null) btn2.setOnClickListener(button2Listener);
		}else{
			btn2.setVisibility(View.GONE);
		}
		// Setup 3rd button
		Button btn3 = (Button)findViewById(R.id.upcdialog_btn3);
		if (button3 != null){
            setBtnTextColor(btn3, bg3);
            if (bg3!=-1)btn3.setBackgroundResource(bg3);
		    btn3.setVisibility(View.VISIBLE);
			btn3.setText(button3);
			if(button3Listener != null) btn3.setOnClickListener(button3Listener);
		}else{
			btn3.setVisibility(View.GONE);
		}
		
		// Assign separators
		LinearLayout separator = (LinearLayout)findViewById(R.id.upcdialog_btn_separator);
		// The separator depends only on the first two buttons; the third button has no effect on
		// it.
		if (button1 == null ||
			button2 == null){
			separator.setVisibility(View.GONE);
		}else{
			separator.setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * Maps -1 (no custom background) to black and every other value to white.
	 */
	private void setBtnTextColor(Button btn,int btnColor ){
	    int textColor;
        switch(btnColor){
            case -1:
                textColor = Color.BLACK;
                break;
            default:
                textColor = Color.WHITE;
                break;
        }
        if(textColor!=-1)btn.setTextColor(textColor);
	}
	
	/*************************************************************
	 * 							HANDLE LOGIN REPONSE CODES		 *
	 *************************************************************/
	public void handleTCNoMigration(){
		// The variant is chosen by a resource string rather than by the login result, so different
		// resource configurations can show different dialogs for the same result.
		if( TC_NON_SIP_MIGRATION_MESSAGE_TYPE2.equals(getString(R.string.tc_non_sip_message_type))){		
			String title = getString(R.string.tc_non_sip_migration_title2);
			String webViewText = getString(R.string.tc_non_sip_migration_message2);
			String closeBtn = getString(R.string.tc_non_sip_migration_button_close);
			String homeBtn = getString(R.string.tc_non_sip_migration_button_home);
			OnClickListener closeBtnListener = new OnClickListener(){
				@Override
				public void onClick(View v) {
					// Reset login and remember me before exiting
					Prefs.setUserName(null);
					Prefs.setRememberMe(false);
					finish();
				}
			};
			
			OnClickListener homeBtnListener = new OnClickListener(){
				@Override
				public void onClick(View v) {
					// Opens the homepage URL from resources with ACTION_VIEW, so whatever app
					// handles the link shows it, then closes this dialog.
					Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.url_upc_homepage)));
					startActivity(browserIntent);
					finish();
				}
			};
			start(title,
					webViewText,
					closeBtn,
					closeBtnListener,
					-1,
					homeBtn,
					homeBtnListener,
					-1,
					null,
					null,
					-1);
		}else{
			String title = getString(R.string.tc_non_sip_migration_title1);
			String webViewText = getString(R.string.tc_non_sip_migration_message1);
			String helpBtn = getString(R.string.upc_login_help);
			String contactFormBtn = getString(R.string.upc_login_contact_form);
			OnClickListener helpBtnListener = new OnClickListener(){
				@Override
				public void onClick(View v) {
					Intent browserIntent = new Intent(UPCDialogActivity.this, UPCEmbeddedBrowserActivity.class);
					// The embedded browser receives the page to show as the enum's string form
					// under "Embedded-Type".
					browserIntent.putExtra("Embedded-Type", EmbeddedType.HELP_NON_SIP_MIGRATIONS.toString());
					startActivity(browserIntent);
					finish();
				}
			};
			OnClickListener contactFormnListener = new OnClickListener(){
				@Override
				public void onClick(View v) {			
					// The support screen gets a preset subject and target address from resources
					// for this case.
					Intent intent = new Intent(UPCDialogActivity.this, SupportActivity.class);
					intent.putExtra("email_subject", getString(R.string.support_email_subject_non_sip_migration));
					intent.putExtra("remote_email", getString(R.string.support_email_non_sip_migration));
					startActivity(intent);
					finish();
				}
			};
			start(title,
					webViewText,
					helpBtn,
					helpBtnListener,
					-1,
					contactFormBtn,
					contactFormnListener,
					-1,
					null,
					null,
					-1);
		}
	}
	
	public void handleVersionUpdate(){
		handleVersionUpdate(false);
	}
	
	public void handleVersionUpdate(boolean critical){
		// Uses the critical title and message whatever the flag, so both update results show the
		// same screen.
		String title = getString(R.string.unsupported_version_critical_title);
		String webViewText = getString(R.string.unsupported_version_critical_message);
		// Replace key phrases with app info
		webViewText = PicoUtils.replaceKeyPhrasesWithAppInfo(webViewText);
				
		String okBtn = getString(R.string.unsupported_version_upgrade);
		String helpBtn = getString(R.string.update_screen_help);
		OnClickListener okListener = new OnClickListener(){
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.putExtra(ACCEPTED, true);
				// Both buttons return result code 2, and the caller tells them apart only by the
				// ACCEPTED extra.
				setResult(2, intent);
				isNoBack = false;
				finish();
			}
		};
		OnClickListener helpListener = new OnClickListener(){
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.putExtra(ACCEPTED, false);
				setResult(2, intent);
				isNoBack = false;
				finish();
			}
		};
		start(title,
				webViewText,
				okBtn,
				okListener,
				R.drawable.btn_blue,
				helpBtn,
				helpListener,
				R.drawable.btn_grey,
				null,
				null,
				-1);
	}
	
	public void handleNoTelephonyError(){
		String title = getString(R.string.no_telephony_title);
		String text = getString(R.string.no_telephony_message);
		
		String moreInfoBtn = getString(R.string.upc_login_more_info);
		OnClickListener moreInfoBtnListener = new OnClickListener(){
			@Override
			public void onClick(View v) {
				Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.url_more_info)));
				startActivity(browserIntent);
				finish();
			}
		};
		
		// A one-button dialog: with the second label null, start hides buttons two and three and
		// the separator.
		start(title,
				text,
				moreInfoBtn,
				moreInfoBtnListener,
				-1,
				null,
				null,
				-1,
				null,
				null,
				-1);
	}
	
	public void handleMaxClientsError(){
		String title = getString(R.string.exceed_allowed_clients_title);
		String webViewText = getString(R.string.exceed_allowed_clients_message);
		String helpBtn = getString(R.string.upc_login_help);
		String myUPCBtn = getString(R.string.upc_login_myupc);
		OnClickListener helpBtnListener = new OnClickListener(){
			@Override
			public void onClick(View v) {
				Intent browserIntent = new Intent(UPCDialogActivity.this, UPCEmbeddedBrowserActivity.class);
				browserIntent.putExtra("Embedded-Type", EmbeddedType.HELP_EXCEED_SIP_CLIENTS.toString());
				startActivity(browserIntent);
				finish();
			}
		};
		
		OnClickListener myUPCBtnListener = new OnClickListener(){
			@Override
			public void onClick(View v) {
				// Sends the user to the external URL from resources and closes the dialog.
				Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.url_myupc)));
				startActivity(browserIntent);
				finish();
			}
		};
		
		start(title,
				webViewText,
				helpBtn,
				helpBtnListener,
				-1,
				myUPCBtn,
				myUPCBtnListener,
				-1,
				null,
				null,
				-1);
	}
	
	public void handleDeviceDeleted(){
		appManagement = true;
		String title = getString(R.string.delete_success_title);
		String webViewText = getString(R.string.delete_success_msg);
		String helpBtn = getString(R.string.delete_success_help);
		String reloginBtn = getString(R.string.delete_success_relogin);
		OnClickListener helpBtnListener = new OnClickListener(){
			@Override
			public void onClick(View v) {
				Intent browserIntent = new Intent(UPCDialogActivity.this, UPCEmbeddedBrowserActivity.class);
				browserIntent.putExtra("Embedded-Type", EmbeddedType.DELETE_DEVICE.toString());
				startActivity(browserIntent);
				finish();
			}
		};
		
		OnClickListener reloginBtnListener = new OnClickListener(){
			@Override
			public void onClick(View v) {
				// Returns to the login screen and passes the result name as a string extra so that
				// screen knows why it was reopened.
				Intent browserIntent = new Intent(UPCDialogActivity.this, UPCLoginActivity.class);
				browserIntent.putExtra("LOGIN_RESULT", LoginResult.DEVICE_DELETED.name());
				startActivity(browserIntent);
				finish();
			}
		};
		
		start(title,
				webViewText,
				helpBtn,
				helpBtnListener,
				-1,
				reloginBtn,
				reloginBtnListener,
				-1,
				null,
				null,
				-1);
	}
	
	public void handleServiceDeactivated(){
		appManagement = true;
		String title = getString(R.string.deactivate_success_title);
		String webViewText = getString(R.string.deactivate_success_msg);
		String helpBtn = getString(R.string.deactivate_success_help);
		String reloginBtn = getString(R.string.deactivate_success_relogin);
		OnClickListener helpBtnListener = new OnClickListener(){
			@Override
			public void onClick(View v) {
				Intent browserIntent = new Intent(UPCDialogActivity.this, UPCEmbeddedBrowserActivity.class);
				browserIntent.putExtra("Embedded-Type", EmbeddedType.SERVICE_DEACTIVATE.toString());
				// Unlike the device-deleted help button, this one does not call finish, so the
				// dialog is still there when the user comes back from the embedded browser.
				startActivity(browserIntent);
			}
		};
		
		OnClickListener reloginBtnListener = new OnClickListener(){
			@Override
			public void onClick(View v) {
				// Passes SERVICE_DEACTIVATED by name to the login screen, the same way the
				// device-deleted relogin button does.
				Intent browserIntent = new Intent(UPCDialogActivity.this, UPCLoginActivity.class);
				browserIntent.putExtra("LOGIN_RESULT", LoginResult.SERVICE_DEACTIVATED.name());
				startActivity(browserIntent);
				finish();
			}
		};
		
		start(title,
				webViewText,
				helpBtn,
				helpBtnListener,
				-1,
				reloginBtn,
				reloginBtnListener,
				-1,
				null,
				null,
				-1);
	}
	
	/**
	 * On back with isNoBack or appManagement set, the whole process is killed instead of just
	 * closing this activity; every other key, and back without either flag, goes to the base
	 * class.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean handled = true;
		
		switch (keyCode) {
	    	case KeyEvent.KEYCODE_BACK:
	    		if (isNoBack){
	    			android.os.Process.killProcess(android.os.Process.myPid());
	    		}
	    		else if (appManagement){
	    		    android.os.Process.killProcess(android.os.Process.myPid());
	    		}
	    		else{
	              handled = super.onKeyDown(keyCode, event);
	    		}
	            break;
	    	default:
	    		handled = super.onKeyDown(keyCode, event);
	    		break;
		}
		return handled;
	}
	
	@Override
	public void onPause() {
        // Runs on any pause, including when a listener starts another activity or finishes. With
        // isNoBack still set, leaving this screen that way also calls
        // BasePicoStart.closeApplication(true).
        if (isNoBack){
        	BasePicoStart.closeApplication(true);
        }
	    super.onPause();
	}
	
}
