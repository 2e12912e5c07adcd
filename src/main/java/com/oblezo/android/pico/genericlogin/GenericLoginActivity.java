/*
 * Runs the app's login sequence on top of the LoginHandler singleton, which reports each phase
 * back through the LoginGuiListener callbacks below. The activity starts on a splash screen with a
 * progress dialog and fetches a token. It builds the username/password form only when needed: if
 * no user is remembered, after a step fails, or when terms are declined. On success the phases run
 * token, authentication, activation, the "clrw" step and a push-token update, then the main GUI
 * opens. Server failure codes go through handelLoginCMSResult, which maps them to LoginResult
 * values, and then through handelLoginResult, which shows dialogs or opens UPCDialogActivity.
 */
package com.oblezo.android.pico.genericlogin;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.oblezo.android.pico.PicoUtils;
import com.oblezo.android.pico.R;
import com.oblezo.android.pico.login.BaseLoginActivity;
import com.oblezo.android.pico.login.BasePicoStart;
import com.oblezo.android.pico.login.LoginManager;
import com.oblezo.android.pico.login.UPCDialogActivity;
import com.oblezo.android.pico.login.UPCEmbeddedBrowserActivity;
import com.oblezo.android.pico.login.UPCLoginActivity;
import com.oblezo.android.pico.preferences.Prefs;
import com.oblezo.android.pico.ui.ACSwitch;
import com.oblezo.android.pico.ui.ErrorHandler;
import com.oblezo.mvutil.Log;
import com.oblezo.mvutil.ui.GUIUtils;

public class GenericLoginActivity extends BaseLoginActivity implements LoginGuiListener{

	private static final String TAG = "GenericLoginActivity";
	/**
	 * Request code for the terms-and-conditions screen; its result is read in onActivityResult.
	 */
	public static final int TC_RESULT = 1;
	/**
	 * Request code for the critical-update dialog started by handleVersionUpdate.
	 */
	public static final int UPDATE_RESULT = 2;
	/**
	 * Intent extra key under which a LoginResult is passed to UPCDialogActivity.
	 */
	public static final String LOGIN_RESULT = "LOGIN_RESULT";
	/**
	 * Set once initGui has built the login form; until then the splash layout is shown and the
	 * form fields below are null.
	 */
	private boolean guiInitialized;
	private EditText usernameET;
	private EditText passwordET;
	private ACSwitch rememberMe;
	
	/**
	 * Errors found on the device from the typed input alone, before any request is made.
	 */
	public enum LocalLoginError {
		USERNAME_DOES_NOT_CONTAIN_DOMAIN,
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// showTitleBar is false only while the splash layout is set, so later layouts are set with
		// it true.
		super.onCreate(savedInstanceState);
		showTitleBar = false;
		setContentView(R.layout.splash);
		showTitleBar = true;
		showProgressDialog();
		// Clears the last customer id at the start of each launch of this activity.
		Prefs.setLastCustomerId(null);
		// The listener must be registered before runGetToken so the phase callbacks reach this
		// activity.
		LoginHandler.getInstance().setPhoneListener(this);
		LoginHandler.getInstance().runGetToken();
	}
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
	}
	
	@Override
	public void onGetTokenResult(ResultState state,int loginCmsResult) {
		Log.d(TAG, "LoginPhase onGetTokenResult state: " + state.toString());
		switch (state) {
		case SUCCESS:
			break;
		case FAILURE:
			handelLoginCMSResult(loginCmsResult);
			break;
		}
	}
	@Override
	public void onGetClientLanguageResourcesResult(ResultState state, int loginCmsResult){
		Log.d(TAG, "LoginPhase onGetClientLanguageResourcesResult state: " + state.toString());
		switch (state) {
		case SUCCESS:
			// The form is shown when remember-me is off or no username is stored. Otherwise the
			// splash and progress dialog stay up, and later phase callbacks decide what comes
			// next.
			if((!Prefs.getRememberMe() || Prefs.getUsername() == null))
				returnToLoginScreen();
			break;
		case FAILURE:
			handelLoginCMSResult(loginCmsResult);
			break;
		}
	}
	@Override
	public void onAuthenticateResult(ResultState state,int loginCmsResult) {
		Log.d(TAG, "LoginPhase onAuthenticateResult state: " + state.toString());
		switch (state) {
		case FAILURE:
			handelLoginCMSResult(loginCmsResult);
			break;
		}
	}

	@Override
	public void onActivateResult(ResultState state,int loginCmsResult) {
		Log.d(TAG, "LoginPhase onActivateResult state: " + state.toString());
		switch (state) {
		case FAILURE:
			returnToLoginScreen();
			handelLoginCMSResult(loginCmsResult);
			break;
		}
	}

	@Override
	public void onGetClrwResult(ResultState state,int loginCmsResult, UPCLoginActivity.LoginResult loginResult) {
		Log.d(TAG, "LoginPhase onGetClrwResult state: " + state.toString());
		switch (state) {
		case SUCCESS:		
			LoginHandler.getInstance().runUpdatePushToken();
			break;
		case FAILURE:
			returnToLoginScreen();
			if (loginResult != null)
				handelLoginResult(loginResult);
			else
				handelLoginCMSResult(loginCmsResult);
			break;
		}
	}

	@Override
	public void onUpdatePushTokenResult(ResultState state, int loginCmsResult,boolean isRegistered) {
		Log.d(TAG, "LoginPhase onUpdatePushTokenResult state: " + state.toString() + " isRegistered: " + isRegistered);
		switch (state) {
		case SUCCESS:
			startMainActivity();
			break;
		case FAILURE:
			startMainActivity();
			break;
		}
	}

	private String getUserNameFromTextView(){
		return usernameET.getText().toString().toLowerCase().split("@")[0];
	}
	
	/**
	 * Replaces the content view with the login form and binds every field and listener. It is
	 * called from several paths, so it rebuilds the views each time and binds the fields to the
	 * new ones.
	 */
	private void initGui() {
		guiInitialized=true;
		setContentView(R.layout.upclogin);
		Button loginBtn = (Button) findViewById(R.id.upc_loginBtn);
		loginBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Clears the stored customer id before each login attempt.
				showProgressDialog();
				Prefs.setCustomerId(null);

				String[] stringArray = usernameET.getText().toString().toLowerCase().split("@");
				
				if(stringArray.length>1){
					Prefs.setDomain(stringArray[1]);

					String userName = getUserNameFromTextView();
					
					String password = passwordET.getText().toString();

					LoginHandler.getInstance().setUserName(userName);
					LoginHandler.getInstance().setPassword(password);

					// "@isp.net" passes the domain check but yields an empty username, so it ends
					// here with the missing-settings dialog.
					if(!userName.equals("") && !password.equals("")){
						// If the handler last ran the token phase, the sequence restarts from
						// token retrieval. Otherwise it goes straight to authentication with the
						// username saved to Prefs first.
						if (LoginHandler.getInstance().getLastLoginPhase()==LoginHandler.LoginPhase.GET_TOKEN){
							LoginHandler.getInstance().runGetToken();
						}
						else{
							Prefs.setUserName(userName);
							LoginHandler.getInstance().runAuthenticateUser();
						}
					}
					else{
						hideProgressDialog();
						handleEmptyParametersError();
					}
				}else{
					hideProgressDialog();
					handelLocalLoginErrors(LocalLoginError.USERNAME_DOES_NOT_CONTAIN_DOMAIN);
				}
			}
		});

		usernameET = (EditText) findViewById(R.id.upc_usernameET);
		passwordET = (EditText) findViewById(R.id.upc_passwordET);

		// The field is pre-filled only when remember-me is on and a domain was stored by an
		// earlier login.
		if(Prefs.getRememberMe() && Prefs.getDomain() != null)
			usernameET.setText(Prefs.getUsername() + "@" + Prefs.getDomain());

		TextView createAccountTV = (TextView) findViewById(R.id.upc_create_account_tv);
		SpannableString content = new SpannableString(getString(R.string.upc_create_account));
		content.setSpan(new UnderlineSpan(), 0, content.length(), 0);
		createAccountTV.setText(content);
		
		rememberMe = (ACSwitch) findViewById(R.id.upc_remember_me_switch);
		
		// INVISIBLE rather than GONE keeps the switch's space in the layout when the feature is
		// off.
		if(PicoUtils.getStringBoolean(R.string.use_remember_me_in_login))
			rememberMe.setVisibility(View.VISIBLE);
		else
			rememberMe.setVisibility(View.INVISIBLE);

		
		// Checked before the listener is attached, so this initial state is not written to Prefs;
		// only later toggles are.
		rememberMe.setChecked(true);
		rememberMe.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				Prefs.setRememberMe(isChecked);
			}
		});

		TextView forgotPasswordTV = (TextView) findViewById(R.id.upc_forgot_password_tv);
		SpannableString content1 = new SpannableString(getString(R.string.upc_forgot_password));
		content1.setSpan(new UnderlineSpan(), 0, content1.length(), 0);
		forgotPasswordTV.setText(content1);

		// A string resource whose value is "NULL" hides the matching link row; otherwise a tap
		// opens the URL in a browser.
		final String forgotPassUrl = getString(R.string.url_forgot_password);
		LinearLayout forgotPasswordLL = (LinearLayout) findViewById(R.id.upc_forgotPasswordLL);
		forgotPasswordLL.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(forgotPassUrl));
				startActivity(browserIntent);
			}
		});
		if(forgotPassUrl.equals("NULL"))
			forgotPasswordLL.setVisibility(View.GONE);

		
		final String createAccountUrl = getString(R.string.url_create_account);
		LinearLayout createUPCAccountLL = (LinearLayout) findViewById(R.id.upc_createUpcAccountLL);
		createUPCAccountLL.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(createAccountUrl));
				startActivity(browserIntent);
			}
		});
		if(createAccountUrl.equals("NULL"))
			createUPCAccountLL.setVisibility(View.GONE);
	}

	/**
	 * Called only after the push-token phase or a SUCCESS login result. It saves the remember-me
	 * state, marks the app ACTIVE, opens the main GUI and finishes this activity so back does not
	 * return here.
	 */
	private void startMainActivity() {
		hideProgressDialog();
		// the login screen may never have been shown
		if(rememberMe != null){
			Prefs.setRememberMe(rememberMe.isChecked());
			if(rememberMe.isChecked())
				Prefs.setUserName(getUserNameFromTextView().toLowerCase());
		}
		LoginManager.setAppState(LoginManager.AppLoginState.ACTIVE);
		startActivity(new Intent(this, PicoUtils.getMainGuiClass()));
		finish();
	}
	
	/**
	 * Rebuilds the form but keeps the typed password. initGui is run first if needed so passwordET
	 * exists to read from. The layout is then rebuilt and the old text is copied into the new
	 * field.
	 */
	private void returnToLoginScreen() {
		hideProgressDialog();
		if(!guiInitialized)
			initGui();

		Editable password = passwordET.getText();
		setContentView(R.layout.upclogin);
		initGui();


		// The username is restored from Prefs rather than from the old field. With a stored
		// username but no domain, the text ends in "@null".
		if(Prefs.getUsername() != null)
			usernameET.setText(Prefs.getUsername() + "@" + Prefs.getDomain());
		passwordET.setText(password);
		// Setting the switch fires its listener, which writes the same value back to Prefs.
		rememberMe.setChecked(Prefs.getRememberMe());
	}

	
	private void handelLocalLoginErrors(LocalLoginError error){
		switch(error){
		case USERNAME_DOES_NOT_CONTAIN_DOMAIN:
			handleInvalidUserNamePatternError();
			break;
		}
	}

	/**
	 * Maps a numeric CMS code to a LoginCMSResult and then to a dialog. The form is built first
	 * only if a domain is known, so a failed first-ever login stays on the splash screen.
	 */
	private void handelLoginCMSResult(int loginCmsResult){
		if(!guiInitialized)
			if(Prefs.getDomain() != null)
				initGui();
		UPCLoginActivity.LoginCMSResult result = UPCLoginActivity.LoginCMSResult.findValue(loginCmsResult);
		hideProgressDialog();
		switch (result) {
		case EMPTY_REQUIRED_SIP_PARAMETERS:
			handelLoginResult(UPCLoginActivity.LoginResult.TC_NO_MIGRATION);
			break;
		case NOT_VOICE_CUSTOMER:
			handelLoginResult(UPCLoginActivity.LoginResult.NO_TELEPHONY);
			break;
		case TOO_MANY_ACTIVE_DEVICES:
			handelLoginResult(UPCLoginActivity.LoginResult.MAX_NR_OF_CLIENTS_REACHED);
			break;
		case ACCESS_DENIED:
			// ACCESS_DENIED for an activated account with remember-me on is shown as a changed
			// password; in every other case it is shown as wrong credentials.
			if(Prefs.isActivated(Prefs.getLastCustomerId()) && Prefs.getRememberMe())
				handleWrongPasswordError();
			else
				handleWrongCredentialsError();
			break;

		case ACCOUNT_LOCKED:
			handelLoginResult(UPCLoginActivity.LoginResult.ACCOUNT_LOCKED);
			break;
		case USER_DOES_NOT_EXIST:
			handelLoginResult(UPCLoginActivity.LoginResult.USER_DOES_NOT_EXIST);
			break;
		case SERVICE_IS_DISABLED:
		case SERVICE_LOCKED:
			handelLoginResult(UPCLoginActivity.LoginResult.SERVICE_IS_DISABLED);
			break;
		case USER_IS_LOCKED:
			handelLoginResult(UPCLoginActivity.LoginResult.USER_IS_LOCKED);
			break;
		// A locked device is reported the same way as a locked user.
		case DEVICE_LOCKED:
			handelLoginResult(UPCLoginActivity.LoginResult.USER_IS_LOCKED);
			break;
		default:
			// Unlisted codes are treated as connection problems. AUTHORIZATON_REQUIRED also clears
			// the current customer's activation flag first.
			if(result == UPCLoginActivity.LoginCMSResult.AUTHORIZATON_REQUIRED)
				Prefs.setActivated(Prefs.getCustomerId(), false);
			// With no domain stored, this counts as a first-login connection error. Otherwise a
			// no-internet dialog is tried, and if handleNoInternetError returns false the generic
			// connection error is shown.
			if(Prefs.getDomain()==null)
				ErrorHandler.handleFirstLoginConnectionError(this);
			else
				if(!ErrorHandler.handleNoInternetError(this))
					ErrorHandler.handleConnectionError(this);
			break;			
		}
	}

	/**
	 * Turns a LoginResult into its UI reaction. Some results open UPCDialogActivity, one opens the
	 * main screen, and the rest show dialogs here or through ErrorHandler. As in
	 * handelLoginCMSResult, the form is built first only when a domain is known.
	 */
	private void handelLoginResult(UPCLoginActivity.LoginResult loginResult) {
		if(!guiInitialized)
			if(Prefs.getDomain() != null)
				initGui();
		hideProgressDialog();
		switch (loginResult) {
		case TC_NO_MIGRATION:
			callUPCDialogActivity(loginResult);
			break;
		case WRONG_CREDENTIALS:
			handleWrongCredentialsError();
			break;
		case USER_DOES_NOT_EXIST:
			handleUserDoesNotExist();
			break;

		case NO_TELEPHONY:
			callUPCDialogActivity(loginResult);
			break;
			
		case CONNECTION_ERROR:
			ErrorHandler.handleConnectionError(this);
			break;
			
		case NO_INTERNET:
			ErrorHandler.handleNoInternetError(this);
			break;
			
		case MAX_NR_OF_CLIENTS_REACHED:
			callUPCDialogActivity(loginResult);
			break;

		case UNSUPPORTED_VERSION:
			callUPCDialogActivity(loginResult);
			break;
		case UPDATE_VERSION:
			handleNonCriticalUpdateVersion();
			break;

		// A critical update waits for a result under UPDATE_RESULT; a non-critical one only shows
		// a dialog.
		case CRITICAL_UPDATE_VERSION:
			handleVersionUpdate(loginResult);
			break;

		case RELOGIN:
			handleReloginError();
			break;

		case TC:
			handleTc();
			break;

		case SUCCESS:
			startMainActivity();
			break;

		case ACCOUNT_LOCKED:
			handleAccountBlockedError();
			break;
			
		case SERVICE_IS_DISABLED:
			handleServiceDisabled();
			break;
		// USER_IS_LOCKED shows the same dialog as USER_DOES_NOT_EXIST.
		case USER_IS_LOCKED:
			handleUserDoesNotExist();
		default:
			break;
		}

	}

	/**
	 * Shows a single-button dialog that only dismisses itself; the other one-button error dialogs
	 * below work the same way with their own strings.
	 */
	public void handleReloginError(){
		DialogInterface.OnClickListener okButton = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();
			}
		};
		String title = getString(R.string.re_login_title);
		String text =  getString(R.string.re_login_message);
		GUIUtils.createAlertDialog(this, title,text,
				okButton, getString(R.string.ok_button),null, null, getPopUpErrorIcon());
	}    

	public void handleAccountBlockedError(){
		DialogInterface.OnClickListener okButton = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();
			}
		};
		String title = getString(R.string.account_blocked_error_title);
		String text =  getString(R.string.account_blocked_error_message);
		GUIUtils.createAlertDialog(this, title,text,
				okButton, getString(R.string.ok_button),null, null, getPopUpErrorIcon());
	}    

	/**
	 * Clears the current customer's activation flag before showing the dialog. Help opens the
	 * embedded browser on the connection-error help page.
	 */
	public void handleUserIsLocked(){
		Prefs.setActivated(Prefs.getCustomerId(), false);
		DialogInterface.OnClickListener retryButton = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();
			}
		};
		DialogInterface.OnClickListener helpButton = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				if(dialog!=null)
					dialog.cancel();
				Intent browserIntent = new Intent(GenericLoginActivity.this, UPCEmbeddedBrowserActivity.class);
				browserIntent.putExtra("Embedded-Type", UPCEmbeddedBrowserActivity.EmbeddedType.HELP_CONNECTION_ERROR.toString());
				startActivity(browserIntent);
			}
		};
		String title = getString(R.string.connection_error_title);
		String text =  getString(R.string.connection_error_message);
		GUIUtils.createAlertDialog(this, title,text,
				helpButton, getString(R.string.upc_login_help),retryButton, getString(R.string.upc_ok), 
				android.R.drawable.ic_dialog_alert);
	}    
	/**
	 * Close only dismisses. Activate clears the activation flags for both the current and the last
	 * customer id, then dismisses without restarting any login phase.
	 */
	public void handleServiceDisabled(){
		DialogInterface.OnClickListener closeButton = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();
			}
		};
		DialogInterface.OnClickListener activateButton = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				Prefs.setActivated(Prefs.getCustomerId(), false);
				if(dialog!=null){
					Prefs.setActivated(Prefs.getLastCustomerId(), false);
					dialog.cancel();
				}
				
			}
		};

		String title = getString(R.string.upc_service_disactivated_title);
		String text =  getString(R.string.upc_service_disactivated_msg);
		GUIUtils.createAlertDialog(this, title, text,
				closeButton, getString(R.string.tc_non_sip_migration_button_close), activateButton, getString(R.string.delete_device_activate), getPopUpErrorIcon());

	}
	public void handleInvalidUserNamePatternError(){
		DialogInterface.OnClickListener okButton = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();
			}
		};

		String title = getString(R.string.invalid_username_pattern_title);
		String text =  getString(R.string.invalid_username_pattern_message);
		GUIUtils.createAlertDialog(this, title,text,
				okButton, getString(R.string.ok_button),null, null, getPopUpErrorIcon());
	}    

	public void handleWrongCredentialsError(){
		DialogInterface.OnClickListener okButton = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();
			}
		};

		String title = getString(R.string.wrong_credentials_title);
		String text =  getString(R.string.wrong_credentials_message);
		GUIUtils.createAlertDialog(this, title,text,
				okButton, getString(R.string.ok_button),null, null, getPopUpErrorIcon());
	}    

	public void handleWrongPasswordError(){
		DialogInterface.OnClickListener okButton = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();
			}
		};

		String title = getString(R.string.password_changed_title);
		String text =  getString(R.string.password_changed_message);
		GUIUtils.createAlertDialog(this, title,text,
				okButton, getString(R.string.ok_button),null, null, getPopUpErrorIcon());
	}    




	/**
	 * The LoginResult is passed as an extra, and UPCDialogActivity chooses its content from it; no
	 * result is awaited.
	 */
	public void callUPCDialogActivity(UPCLoginActivity.LoginResult loginResult){
		startActivity(new Intent(this, UPCDialogActivity.class).putExtra(LOGIN_RESULT, loginResult));
	}

	public void handleTc(){
		handleTcScreen();
	}

	public void handleVersionUpdate(UPCLoginActivity.LoginResult loginResult){
		Intent intent = new Intent(this, UPCDialogActivity.class);
		intent.putExtra(LOGIN_RESULT, loginResult);
		// NO_BACK_BTN is set to true for this critical-update screen, and its answer comes back in
		// onActivityResult under UPDATE_RESULT.
		intent.putExtra("NO_BACK_BTN",true);
		startActivityForResult(intent, UPDATE_RESULT);
	}    

	/**
	 * Upgrade opens the update URL and closes the whole application. "No thanks" turns off the
	 * update message in Prefs and continues the sequence with the activation phase.
	 */
	public void handleNonCriticalUpdateVersion(){
		DialogInterface.OnClickListener okBtnListener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				String url = getUpdateVersionURL();
				Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
				startActivity(browserIntent);
				BasePicoStart.closeApplication(true);
			}
		};
		DialogInterface.OnClickListener cancelBtnListener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				Prefs.setDisplayUpdateVersionMsg(false);
				LoginHandler.getInstance().runActivateUser();
				showProgressDialog();
			}
		};
		String title = getString(R.string.unsupported_version_title);
		String text = getString(R.string.unsupported_version_message);
		String cancelBtn = getString(R.string.unsupported_version_no_thanks);
		String okBtn = getString(R.string.unsupported_version_upgrade);
		GUIUtils.createAlertDialog(this, title, text, okBtnListener, okBtn, cancelBtnListener, cancelBtn, getPopUpErrorIcon());

	}
	public void handleEmptyParametersError(){
		DialogInterface.OnClickListener okButton = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();
			}
		};

		String title = getString(R.string.missing_settings_title);
		String text =  getString(R.string.missing_settings_message);
		GUIUtils.createAlertDialog(this, title,text,
				okButton, getString(R.string.ok_button),null, null, getPopUpErrorIcon());
	}

	/**
	 * Close dismisses the dialog and finishes this activity. Activate clears the activation flags
	 * for both the current and the last customer id.
	 */
	private void handleUserDoesNotExist() {
		DialogInterface.OnClickListener closeButton = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();
				GenericLoginActivity.this.finish();
			}
		};
		DialogInterface.OnClickListener activateButton = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				Prefs.setActivated(Prefs.getCustomerId(), false);
				if(dialog!=null){
					Prefs.setActivated(Prefs.getLastCustomerId(), false);
					dialog.cancel();
				}

			}
		};

		String title = getString(R.string.device_deleted_title);
		String text =  getString(R.string.device_deleted_message);
		GUIUtils.createAlertDialog(this, title, text,
				closeButton, getString(R.string.delete_device_close), activateButton, getString(R.string.delete_device_activate), android.R.drawable.ic_dialog_alert);
	}


	/**
	 * Back closes the whole application instead of popping this activity, and reports the key as
	 * handled; other keys go to the base class.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean isWorking = true;
		
		// if back pressed
		if (keyCode == KeyEvent.KEYCODE_BACK){
			BasePicoStart.closeApplication(true);
		}
		else{
			isWorking = super.onKeyDown(keyCode, event);
		}
		return isWorking;
	}


	/**
	 * Handles terms of use event
	 */
	public void handleTcScreen(){        
		// The title is null and the body comes from the terms summary URL string. The full-terms
		// button opens the embedded browser on the full terms page.
		String title = null;
		String webViewText = getString(R.string.url_summery_tc);
		String cancelBtn = getString(R.string.upc_login_cancel);
		String acceptBtn = getString(R.string.upc_login_accept);
		String fullTcBtn = getString(R.string.upc_login_fulltc);

		View.OnClickListener cancelBtnListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				tcResult(false);
		    }
		}; 
		View.OnClickListener acceptBtnListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				tcResult(true);
		   }
		};
		View.OnClickListener fullTcBtnListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent browserIntent = new Intent(GenericLoginActivity.this, UPCEmbeddedBrowserActivity.class);
				browserIntent.putExtra("Embedded-Type", UPCEmbeddedBrowserActivity.EmbeddedType.FULLTC.toString());
				startActivity(browserIntent);
		   }
		};
		// Cancelling the terms progress dialog sends code 0 through the same failure mapping as
		// server errors.
		CancleProgressDialog cancleProgressDialog = new CancleProgressDialog() {
			@Override
			public void onCancle() {
				handelLoginCMSResult(0);
			}
		};
		startTC(title, webViewText,cancelBtn, cancelBtnListener,
				R.drawable.btn_grey, acceptBtn, acceptBtnListener, R.drawable.btn_blue, fullTcBtn,
				fullTcBtnListener, -1, cancleProgressDialog, true,null, false);
	}    
	/**
	 * Accepting records approval for the current customer id and continues with activation.
	 * Declining rebuilds the login form, keeping the typed password.
	 */
	private void tcResult(boolean isAccepted){
		if(isAccepted){
			showProgressDialog();
			Prefs.setTAndCApproved(Prefs.getCustomerId(), true);
			LoginHandler.getInstance().runActivateUser();
		}
		else{
			returnToLoginScreen();
		}
	}
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		Log.d(TAG, "onActivityResult " + requestCode);
		boolean isAccepted;
		switch(requestCode){
		// For the terms screen, no result data or a decline closes the application; acceptance
		// records approval and runs activation, as tcResult does.
		case TC_RESULT:
			if(data == null){
				BasePicoStart.closeApplication(true);
			}else{
				isAccepted = data.getBooleanExtra("accepted", false);
				if(isAccepted){
					Prefs.setTAndCApproved(Prefs.getCustomerId(), true);
					showProgressDialog();
					LoginHandler.getInstance().runActivateUser();
				}
				else{
					BasePicoStart.closeApplication(true);
				}
			}
		break;
		case UPDATE_RESULT:
			// For the update screen, accepting opens the update URL and closes the application.
			// Declining opens the unsupported-version help page. With no data, nothing happens.
			if(data != null){
				isAccepted = data.getBooleanExtra("accepted", false);
				if(isAccepted){
					String url = getUpdateVersionURL();
					Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
					startActivity(browserIntent);
					BasePicoStart.closeApplication(true);
				}else{
					Intent browserIntent = new Intent(this, UPCEmbeddedBrowserActivity.class);
					browserIntent.putExtra("Embedded-Type", UPCEmbeddedBrowserActivity.EmbeddedType.HELP_UNSUPPORTED_VERSION.toString());
					startActivity(browserIntent);
				}
			}
			break;
			
		}
		
	} 

	/**
	 * Called by the login handler when terms must be shown; it hides the progress dialog first so
	 * it does not cover the terms screen.
	 */
	@Override
	public void openTCScreen() {
		Log.d(TAG, "openTCScreen");
		hideProgressDialog();
		handleTc();
		
	}
	/**
	 * Uses the update link stored in Prefs. When that is null or empty, it falls back to the
	 * app-market URL from PicoUtils.
	 */
	public static String getUpdateVersionURL(){
		String url = Prefs.getUpdateVeriosnLink();
		if(url==null || url.equals("")){
			url = PicoUtils.getAppMarketURL();
		}
		return url;
	}
	
}
