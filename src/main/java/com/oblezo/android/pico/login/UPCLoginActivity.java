/*
 * Runs the app's login as a chain of steps. handleLoginState records a LoginState and either
 * starts an AsyncTask or changes the screen, and each task's onPostExecute picks the next step
 * back on the UI thread. The usual path is token, language strings, authentication, then
 * activation (behind terms acceptance) when the customer has no stored activation UUID, then the
 * combined login call and the push token update, ending in the main activity. Failures arrive as
 * numeric CMS codes that handelLoginCMSResult maps to a LoginResult and then to a dialog or
 * another activity. Progress between steps lives in Prefs (customer id, username, remember-me,
 * activation flags, UUIDs) and in the username and password fields, which initGui must bind before
 * any task reads them.
 */
package com.oblezo.android.pico.login;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.oblezo.android.infra.AndroidAdapter;
import com.oblezo.android.notification.NotificationUtils;
import com.oblezo.android.pico.BasePicoActivity;
import com.oblezo.android.pico.PicoUtils;
import com.oblezo.android.pico.R;
import com.oblezo.android.pico.data.OfflineMode;
import com.oblezo.android.pico.gcm.GCMWrapper;
import com.oblezo.android.pico.genericlogin.GenericLoginActivity;
import com.oblezo.android.pico.genericlogin.LoginClassification;
import com.oblezo.android.pico.preferences.Prefs;
import com.oblezo.android.pico.preferences.Prefs2;
import com.oblezo.android.pico.resource.ResourceManager;
import com.oblezo.android.pico.resource.XmlParser;
import com.oblezo.android.pico.ui.ACSwitch;
import com.oblezo.android.pico.ui.ErrorHandler;
import com.oblezo.android.pico.ui.ProgressDialogExtended;
import com.oblezo.mvutil.Log;
import com.oblezo.mvutil.ui.GUIUtils;
import com.oblezo.ws.hostlynx.services.distribution.client.base.BActivateResultWrapperV2;
import com.oblezo.ws.hostlynx.services.distribution.client.base.BAuthenticateResultWrapper;
import com.oblezo.ws.hostlynx.services.distribution.client.base.BCombinedLoginResultWrapper;
import com.oblezo.ws.hostlynx.services.distribution.client.base.BUpdatePushTokenResultWrapper;
import com.oblezo.ws.hostlynx.services.distribution.client.base.OperationFailureReasons;
import com.oblezo.ws.hostlynx.services.integration.client.v2.ClientLanguageResourceResultWrapper;
import com.oblezo.ws.hostlynx.services.integration.client.v2.LanguageResourceFailureReason;
import com.oblezo.ws.manager.CmsWrapper;

import java.net.URLEncoder;

/**
 * Starting login activity. The login logic only works with CMS.
 * 
 */
public class UPCLoginActivity extends BasePicoActivity {
	/**
	 * Intent extra key for a login result. onCreate reads it as the name of a LoginResult
	 * constant, while callUPCDialogActivity and handleVersionUpdate put it on intents for
	 * UPCDialogActivity.
	 */
	public final static String LOGIN_RESULT = "LOGIN_RESULT";
	/**
	 * When the starting intent sets this extra to true, RETRIEVE_STRINGS skips the download and
	 * goes straight to the login form.
	 */
	public final static String STRINGS_RETRIEVED = "strings_retrieved";
	/**
	 * Request codes checked in onActivityResult; handleVersionUpdate starts its dialog with
	 * UPDATE_RESULT.
	 */
	public final static int UPDATE_RESULT = 2;
	public final static int TC_RESULT = 1;
	private static final String TAG = "UPCLoginActivity";
	/**
	 * Customer id that was in Prefs when the last authentication started, copied before
	 * AuthenticateUserTask clears Prefs' id. Error handling uses it to tell a changed password
	 * from wrong credentials, and the activate buttons deactivate it.
	 */
	public String lastCustomerId = null;
	private boolean stringsRetrieved = false;
	/**
	 * The login button checks this for START and then reruns the whole start step instead of
	 * authenticating.
	 */
	private LoginState lastLoginState = null;
	/**
	 * When true, onCreate writes fixed service settings and GetTokenTask jumps straight to
	 * GET_CLRW, skipping strings and authentication.
	 */
	private boolean directUUIDMode = false;
	private EditText usernameET;
	private EditText passwordET;
	private ACSwitch rememberMe;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// showTitleBar is false only while the splash layout is set and is restored right after
		// it.
		super.onCreate(savedInstanceState);
		stringsRetrieved = getIntent().getBooleanExtra(STRINGS_RETRIEVED, false);

		showTitleBar = false;
		setContentView(R.layout.splash);
		showTitleBar = true;

		// A DEVICE_DELETED or SERVICE_DEACTIVATED result skips the offline check and goes straight
		// to fetching a token. Any other result, or a name valueOf cannot parse (the exception is
		// swallowed), falls through to the normal start.
		String tmp = getIntent().getStringExtra(LOGIN_RESULT);

		if (tmp != null) {
			try {
				LoginResult tmpRes = LoginResult.valueOf(tmp);
				Log.d(TAG, "Login result extra = " + tmpRes);
				if ((tmpRes == LoginResult.DEVICE_DELETED) || (tmpRes == LoginResult.SERVICE_DEACTIVATED)) {
					handleLoginState(LoginState.GET_TOKEN);
					return;
				}
			} catch (Exception es) {
			}

		} else {
			Log.d(TAG, "No intent extra provided");

		}

		directUUIDMode = false;

		// This branch stores a service UUID and CMS settings directly, saves them, and starts at
		// GET_TOKEN without the offline check.
		if (directUUIDMode) {
			initGui();
			Prefs.setSPUuid("YOUR_SP_UUID");
			ResourceManager.getInstance().setStringValue("branch_name", "Pico");
			ResourceManager.getInstance().setStringValue("cms_version", "5");
			ResourceManager.getInstance().setStringValue("cms", "http://203.0.113.10/cms");
			ResourceManager.getInstance().setStringValue("token_service", "http://203.0.113.10/cms");
			ResourceManager.getInstance().saveSto();
			handleLoginState(LoginState.GET_TOKEN);
		} else {
			handleLoginState(LoginState.START);
		}
	}

	/**
	 * Each task calls back here from onPostExecute, so the flow is a chain of calls rather than a
	 * loop. LOGIN_USER has no case: it only records the state, and the login form waits for the
	 * button, which then moves to AUTHENTICATE_USER.
	 */
	private void handleLoginState(LoginState state) {
		lastLoginState = state;
		switch (state) {
		case START:
			// checkOfflineMode returns true once it has started the main activity offline or shown
			// the form with a no-internet error. Only a false result continues to the token
			// request.
			if (checkOfflineMode() == false)
				handleLoginState(LoginState.GET_TOKEN);
			break;
		case GET_TOKEN:
			new GetTokenTask().execute();
			break;
		case RETRIEVE_STRINGS:
			// Strings passed in as already retrieved skip the download task.
			if (stringsRetrieved) {
				stringsRetrieved();
			} else {
				new RetrieveStringsTask().execute();
			}
			break;
		case AUTHENTICATE_USER:
			new AuthenticateUserTask().execute();
			break;
		case ACTIVATE_USER:
			// Activation needs terms approved for the current customer id. Otherwise the terms
			// screen shows, and tcResult or onActivityResult come back to ACTIVATE_USER after
			// acceptance.
			if (Prefs.isTAndCApproved(Prefs.getCustomerId()))
				new ActivateUserTask().execute();
			else {
				this.handleTc();
			}
			break;
		case GET_CLRW:
			new GetClrwTask().execute();
			break;
		case UPDATE_PUSH_TOKEN:
			new UpdatePushTokenTask().execute();
			break;
		}
	}

	/**
	 * Checks if we can't access server due to network problems and if we are in offline mode.
	 * 
	 * @return True if handle offline
	 */
	private boolean checkOfflineMode() {
		// Either no connection at all, or an enabled local connection policy that the current
		// connection fails, hands the decision to enterOfflineMode. Even then it may return false
		// when no user is remembered, and GET_TOKEN runs anyway.
		if (ConnectionManager.getNetworkType() == ConnectionManager.ConnectionState.NO_CONNECTION) {
			return enterOfflineMode();
		}

		if (ConnectionManager.isLocalConnectionPolicyEnabled() && (!ConnectionManager.checkLocalConnectionPolicy(Prefs.getLocalConnectionPolicy()))) {
			return enterOfflineMode();
		}
		return false;
	}

	private boolean enterOfflineMode() {
		// Only a remembered user with a stored username can log in offline, and the counter caps
		// how many times. Example: counter 2, max 3 gives counter 3 and opens the main screen;
		// next time 3 < 3 fails and the form shows a no-internet error.
		if ((Prefs.getRememberMe() == true) && (Prefs.getUsername() != null)) {
			int offlineModeCounter = Prefs.getOfflineModeCounter();
			int offlineModeMaxCounter = Prefs.getOfflineModeMaxCounter();
			Log.d(TAG, "offlineModeCounter: " + offlineModeCounter + " offlineModeMaxCounter: " + offlineModeMaxCounter);
			if (offlineModeCounter < offlineModeMaxCounter) {
				offlineModeCounter++;
				Prefs.setOfflineModeCounter(offlineModeCounter);
				// The login method is set before startMainActivity so the main screen starts in
				// offline mode.
				LoginManager.loginMethod = LoginClassification.LoginMethod.OFFLINE_LOGIN;
				startMainActivity();
				return true;
			} else {
				//the application are trying to login while the user are offline for the max allowed times
				setContentView(R.layout.upclogin);
				initGui();
				ErrorHandler.handleNoInternetError(this);
				return true;
			}
		}
		return false;
	}

	/**
	 * Returns the username field lowercased, e.g. "Bob@X" gives "bob@x". The URL-encoded form is
	 * computed only for the log line and is not returned. Background tasks call this, so the field
	 * must be bound by initGui first.
	 */
	private String getUserName() {
		String tmpUsername = usernameET.getText().toString().toLowerCase();
		Log.d(TAG, "Username before conversion = " + tmpUsername);

		String tmp = "";
		try {
			tmp = URLEncoder.encode(tmpUsername, "UTF-8");

		} catch (Exception e) {
			Log.e(TAG, "oops:", e);
		}
		Log.d(TAG, "Username after conversion = " + tmp);

		return usernameET.getText().toString().toLowerCase();
	}

	/**
	 * Plain error dialog whose only button dismisses it. The relogin, account-blocked,
	 * wrong-credentials and password-changed dialogs below follow the same pattern.
	 */
	public void handleEmptyParametersError() {
		// Set a listener to get a msg if the button was cancel
		DialogInterface.OnClickListener okButton = new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();
			}
		};

		String title = getString(R.string.missing_settings_title);
		String text = getString(R.string.missing_settings_message);

		GUIUtils.createAlertDialog(this, title, text, okButton, getString(R.string.ok_button), null, null,
				getPopUpErrorIcon());
	}

	/**
	 * Shows the login form, then logs in automatically when remember-me is on and a username is
	 * stored. Otherwise it sets LOGIN_USER and waits for the button.
	 */
	public void stringsRetrieved() {
		setContentView(R.layout.upclogin);

		initGui();

		// Auto login if remember me checked in last session.
		if ((Prefs.getRememberMe() == true) && (Prefs.getUsername() != null)) {
			handleLoginState(LoginState.AUTHENTICATE_USER);
		} else {
			handleLoginState(LoginState.LOGIN_USER);
		}
	}

	/**
	 * Sets the layout itself and rebinds every widget, so anything typed before is lost;
	 * returnToLoginScreen saves the password before calling it for that reason.
	 */
	private void initGui() {
		setContentView(R.layout.upclogin);

		Button loginBtn = (Button) findViewById(R.id.upc_loginBtn);
		loginBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				Prefs.setCustomerId(null); // Ensure that no customer id is
											// present, will be replaced with
											// correct id later.
				String userName = getUserName();
				String password = passwordET.getText().toString();
				// The empty check uses the lowercased username. If either field is empty, only the
				// dialog appears and no state changes.
				if (userName.equals("") == true || password.equals("") == true) {
					handleEmptyParametersError();
				} else {
					// Still at START means the offline check showed this form with a no-internet
					// error. Pressing login reruns that check and the token step rather than
					// authenticating without a token.
					if (lastLoginState == LoginState.START) {
						handleLoginState(LoginState.START);
						return;
					}					
					// The username is stored before authenticating so that later auto-login and
					// offline login can use it.
					Prefs.setUserName(userName);
					handleLoginState(LoginState.AUTHENTICATE_USER);
				}
			}
		});
		usernameET = (EditText) findViewById(R.id.upc_usernameET);
		passwordET = (EditText) findViewById(R.id.upc_passwordET);

		// The username is prefilled only when remember-me is set.
		if (Prefs.getRememberMe() == true) {
			usernameET.setText(Prefs.getUsername());
		}
		TextView createAccountTV = (TextView) findViewById(R.id.upc_create_account_tv);
		SpannableString content = new SpannableString(getString(R.string.upc_create_account));
		// A string resource read as a boolean decides whether both link texts are underlined.
		if (PicoUtils.getStringBoolean(R.string.underline_login_links)) {
			content.setSpan(new UnderlineSpan(), 0, content.length(), 0);
		}
		createAccountTV.setText(content);

		rememberMe = (ACSwitch) findViewById(R.id.upc_remember_me_switch);
		// The switch starts checked on every initGui. It is checked before the listener is
		// attached, so this default does not write Prefs.
		rememberMe.setChecked(true);
		rememberMe.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				Prefs.setRememberMe(isChecked);
			}
		});
		// INVISIBLE keeps the layout space. A hidden switch stays checked, so startMainActivity
		// still stores remember-me as true.
		if (PicoUtils.getStringBoolean(R.string.use_remember_me_in_login)) {
			rememberMe.setVisibility(View.VISIBLE);
		} else {
			rememberMe.setVisibility(View.INVISIBLE);
		}

		TextView forgotPasswordTV = (TextView) findViewById(R.id.upc_forgot_password_tv);
		SpannableString content1 = new SpannableString(getString(R.string.upc_forgot_password));
		if (PicoUtils.getStringBoolean(R.string.underline_login_links)) {
			content1.setSpan(new UnderlineSpan(), 0, content1.length(), 0);
		}
		forgotPasswordTV.setText(content1);

		final String forgotPassUrl = getString(R.string.url_forgot_password);
		LinearLayout forgotPasswordLL = (LinearLayout) findViewById(R.id.upc_forgotPasswordLL);
		forgotPasswordLL.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(forgotPassUrl));
				startActivity(browserIntent);
			}
		});
		// A url resource equal to the literal "NULL" hides its link row.
		if (forgotPassUrl.equals("NULL"))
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
		if (createAccountUrl.equals("NULL"))
			createUPCAccountLL.setVisibility(View.GONE);
	}

	/**
	 * rememberMe is null when the offline path runs before initGui, and then the stored
	 * remember-me and username stay untouched. The app state is set to ACTIVE before the main GUI
	 * class starts, and finish() removes this screen so Back cannot return to it.
	 */
	private void startMainActivity() {
		if (rememberMe != null) {
			Prefs.setRememberMe(rememberMe.isChecked());
			if (rememberMe.isChecked()) {
				Prefs.setUserName(getUserName());
			}
		}
		LoginManager.setAppState(LoginManager.AppLoginState.ACTIVE);
		startActivity(new Intent(this, PicoUtils.getMainGuiClass()));
		finish();
	}

	public void handleReloginError() {
		// Set a listener to get a msg if the button was cancel
		DialogInterface.OnClickListener okButton = new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();
			}
		};

		String title = getString(R.string.re_login_title);
		String text = getString(R.string.re_login_message);

		GUIUtils.createAlertDialog(this, title, text, okButton, getString(R.string.ok_button), null, null,
				getPopUpErrorIcon());
	}

	public void handleAccountBlockedError() {
		// Set a listener to get a msg if the button was cancel
		DialogInterface.OnClickListener okButton = new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();
			}
		};

		String title = getString(R.string.account_blocked_error_title);
		String text = getString(R.string.account_blocked_error_message);

		GUIUtils
				.createAlertDialog(this, title, text, okButton, getString(R.string.ok_button), null, null,
						getPopUpErrorIcon());
	}

	/**
	 * Marks the current customer deactivated before the dialog appears, so the next successful
	 * authentication goes through ACTIVATE_USER instead of reusing a stored UUID. The help button
	 * opens the embedded connection-error help page.
	 */
	public void handleUserIsLocked() {
		// Set status for customer to deactivated
		Prefs.setActivated(Prefs.getCustomerId(), false);

		// Set a listener to get a msg if the button was cancel
		DialogInterface.OnClickListener retryButton = new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();
			}
		};

		// Set a listener to get a msg if the button was cancel
		DialogInterface.OnClickListener helpButton = new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				if (dialog != null)
					dialog.cancel();
				Intent browserIntent = new Intent(UPCLoginActivity.this, UPCEmbeddedBrowserActivity.class);
				browserIntent.putExtra("Embedded-Type",
						UPCEmbeddedBrowserActivity.EmbeddedType.HELP_CONNECTION_ERROR.toString());
				startActivity(browserIntent);
			}

		};

		String title = getString(R.string.connection_error_title);
		String text = getString(R.string.connection_error_message);

		GUIUtils.createAlertDialog(this, title, text, helpButton, getString(R.string.upc_login_help), retryButton,
				getString(R.string.upc_ok), android.R.drawable.ic_dialog_alert);
	}

	/**
	 * The activate button deactivates both the current and the last customer id and forces
	 * remember-me on, so the next login activates again. The switch is set to match the stored
	 * value.
	 */
	public void handleServiceDisabled() {
		// Set a listener to get a msg if the button was cancel
		DialogInterface.OnClickListener closeButton = new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();
			}
		};

		// Set a listener to get a msg if the button was cancel
		DialogInterface.OnClickListener activateButton = new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// Set status for customer to deactivated
				Prefs.setActivated(Prefs.getCustomerId(), false);

				if (dialog != null) {
					Prefs.setActivated(lastCustomerId, false);

					// Ensure that the customer id is stored in prefs
					Prefs.setRememberMe(true);

					rememberMe.setChecked(Prefs.getRememberMe());

					dialog.cancel();
				}
			}
		};

		String title = getString(R.string.upc_service_disactivated_title);
		String text = getString(R.string.upc_service_disactivated_msg);

		GUIUtils.createAlertDialog(this, title, text, closeButton, getString(R.string.tc_non_sip_migration_button_close), 
				activateButton, getString(R.string.delete_device_activate), getPopUpErrorIcon());
	}

	/**
	 * handelLoginCMSResult picks this dialog or the password-changed one below, depending on
	 * whether the last customer was activated with remember-me on.
	 */
	public void handleWrongCredentialsError() {
		// Set a listener to get a msg if the button was cancel
		DialogInterface.OnClickListener okButton = new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();
			}
		};

		String title = getString(R.string.wrong_credentials_title);
		String text = getString(R.string.wrong_credentials_message);

		GUIUtils
				.createAlertDialog(this, title, text, okButton, getString(R.string.ok_button), null, null,
						getPopUpErrorIcon());
	}

	public void handleWrongPasswordError() {
		// Set a listener to get a msg if the button was cancel
		DialogInterface.OnClickListener okButton = new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();
			}
		};

		String title = getString(R.string.password_changed_title);
		String text = getString(R.string.password_changed_message);

		GUIUtils
				.createAlertDialog(this, title, text, okButton, getString(R.string.ok_button), null, null,
						getPopUpErrorIcon());
	}

	/**
	 * Hands the result to UPCDialogActivity as an extra and does not wait for a reply.
	 */
	public void callUPCDialogActivity(LoginResult loginResult) {
		startActivity(new Intent(this, UPCDialogActivity.class).putExtra(LOGIN_RESULT, loginResult));
	}

	public void handleTc() {
		handleTcScreen();
	}

	/**
	 * The dialog opens without a back button, and its answer comes back in onActivityResult under
	 * UPDATE_RESULT.
	 */
	public void handleVersionUpdate(LoginResult loginResult) {
		Intent intent = new Intent(this, UPCDialogActivity.class);
		intent.putExtra(LOGIN_RESULT, loginResult);
		intent.putExtra("NO_BACK_BTN", true);
		startActivityForResult(intent, UPDATE_RESULT);
	}

	/**
	 * Upgrade opens the stored update link and closes the app. "No thanks" clears the display flag
	 * so checkVersionUpdate will not prompt again for the same version name, then continues login
	 * at ACTIVATE_USER.
	 */
	public void handleNonCriticalUpdateVersion() {
		DialogInterface.OnClickListener okBtnListener = new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				String url = GenericLoginActivity.getUpdateVersionURL();
				Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
				startActivity(browserIntent);
				BasePicoStart.closeApplication(true);
			}
		};

		DialogInterface.OnClickListener cancelBtnListener = new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				Prefs.setDisplayUpdateVersionMsg(false);
				handleLoginState(LoginState.ACTIVATE_USER);
			}
		};

		String title = getString(R.string.unsupported_version_title);
		String text = getString(R.string.unsupported_version_message);
		String cancelBtn = getString(R.string.unsupported_version_no_thanks);
		String okBtn = getString(R.string.unsupported_version_upgrade);

		GUIUtils.createAlertDialog(this, title, text, okBtnListener, okBtn, cancelBtnListener, cancelBtn,
				getPopUpErrorIcon());
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// For TC_RESULT, missing data or a refusal closes the app, and acceptance records approval
		// and resumes activation. For UPDATE_RESULT, missing data does nothing.
		super.onActivityResult(requestCode, resultCode, data);
		Log.d(TAG, "onActivityResult " + requestCode);

		switch (requestCode) {
		case TC_RESULT:
			if (data == null) {
				BasePicoStart.closeApplication(true);
			} else {
				boolean accepted = data.getBooleanExtra("accepted", false);

				if (accepted) {
					Prefs.setTAndCApproved(Prefs.getCustomerId(), true);
					handleLoginState(LoginState.ACTIVATE_USER);
				} else {
					BasePicoStart.closeApplication(true);
				}
			}
			break;
		case UPDATE_RESULT:
			if (data != null) {
				boolean accepted = data.getBooleanExtra("accepted", false);

				if (accepted) {
					String url = PicoUtils.getAppMarketURL();
					Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
					startActivity(browserIntent);
					// The stored username is read before closeApplication and written back after
					// it, so it keeps the value it had before that call.
					String userName = Prefs.getUsername();
					BasePicoStart.closeApplication(true);
					Prefs.setUserName(userName);
				} else {
					// Declining the critical update opens the unsupported-version help page, and
					// the login does not continue.
					Intent browserIntent = new Intent(this, UPCEmbeddedBrowserActivity.class);
					browserIntent.putExtra("Embedded-Type",
							UPCEmbeddedBrowserActivity.EmbeddedType.HELP_UNSUPPORTED_VERSION.toString());
					startActivity(browserIntent);
				}
			}
			break;
		}
	}

	// Maps a CMS failure code to the matching login result handling.
	private void handelLoginCMSResult(int result) {
		// findValue turns an unknown code into OTHER, which lands in default. Several codes
		// collapse: 29 and 14 both give SERVICE_IS_DISABLED, and 423 and 15 both give
		// USER_IS_LOCKED.
		LoginCMSResult loginCMSResult = LoginCMSResult.findValue(result);

		switch (loginCMSResult) {
		case EMPTY_REQUIRED_SIP_PARAMETERS:
			handelLoginResult(LoginResult.TC_NO_MIGRATION);
			break;
		case NOT_VOICE_CUSTOMER:
			handelLoginResult(LoginResult.NO_TELEPHONY);
			break;
		case TOO_MANY_ACTIVE_DEVICES:
			handelLoginResult(LoginResult.MAX_NR_OF_CLIENTS_REACHED);
			break;
		case ACCESS_DENIED:
			// A customer who was activated and remembered is taken to have a changed password.
			// Anyone else gets the wrong-credentials dialog.
			if (Prefs.isActivated(this.lastCustomerId) && (Prefs.getRememberMe() == true)) {
				this.handleWrongPasswordError();
			} else {
				this.handleWrongCredentialsError();
			}
			break;
		case AUTHORIZATON_REQUIRED:
			// 401 also deactivates the current customer id before the same choice as
			// ACCESS_DENIED.
			Prefs.setActivated(Prefs.getCustomerId(), false);
			if (Prefs.isActivated(this.lastCustomerId) && (Prefs.getRememberMe() == true)) {
				this.handleWrongPasswordError();
			} else {
				this.handleWrongCredentialsError();
			}
			break;
		case ACCOUNT_LOCKED:
			handelLoginResult(LoginResult.ACCOUNT_LOCKED);
			break;
		case USER_DOES_NOT_EXIST:
			// same behavior as LoginResult.USER_IS_LOCKED
			handelLoginResult(LoginResult.USER_DOES_NOT_EXIST);
			break;
		case SERVICE_IS_DISABLED:
		case SERVICE_LOCKED:
			handelLoginResult(LoginResult.SERVICE_IS_DISABLED);
			break;
		case USER_IS_LOCKED:
		case DEVICE_LOCKED:
			// same behavior as LoginResult.USER_DOES_NOT_EXIST
			handelLoginResult(LoginResult.USER_IS_LOCKED);
			break;
		default:
			// The generic connection error shows only when handleNoInternetError returns false.
			if (ErrorHandler.handleNoInternetError(this) == false)
				ErrorHandler.handleConnectionError(this);
		}
	}

	// Performs the appropriate action according to LoginResult
	private void handelLoginResult(LoginResult loginResult) {
		// DEVICE_DELETED, SERVICE_DEACTIVATED, SERVICE_LOCKED and DEVICE_LOCKED have no case here
		// and produce no action. Callers map the CMS locked codes to SERVICE_IS_DISABLED or
		// USER_IS_LOCKED first.
		switch (loginResult) {
		case TC_NO_MIGRATION:
			callUPCDialogActivity(loginResult);
			break;
		case WRONG_CREDENTIALS:
			handleWrongCredentialsError();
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
		case USER_IS_LOCKED:
			handleUserDoesNotExist();
			break;
		case USER_DOES_NOT_EXIST:
			handleUserDoesNotExist();
			break;
		}
	}

	/**
	 * Close finishes the activity. Activate deactivates the current and last customer ids and
	 * forces remember-me on, so the next login runs activation again.
	 */
	private void handleUserDoesNotExist() {
		// Set a listener to get a msg if the button was cancel
		DialogInterface.OnClickListener closeButton = new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();
				UPCLoginActivity.this.finish();
			}
		};

		// Set a listener to get a msg if the button was cancel
		DialogInterface.OnClickListener activateButton = new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// Set status for customer to deactivated
				Prefs.setActivated(Prefs.getCustomerId(), false);

				if (dialog != null) {
					Prefs.setActivated(lastCustomerId, false);

					// Ensure that the customer id is stored in prefs
					Prefs.setRememberMe(true);

					rememberMe.setChecked(Prefs.getRememberMe());

					dialog.cancel();
				}
			}
		};

		String title = getString(R.string.device_deleted_title);
		String text = getString(R.string.device_deleted_message);

		GUIUtils.createAlertDialog(this, title, text, closeButton, getString(R.string.delete_device_close), activateButton,
				getString(R.string.delete_device_activate), android.R.drawable.ic_dialog_alert);
	}


	/**
	 * Returns null when no prompt is due. Example: update available, not critical, last shown
	 * "2.1", offered "2.2" and a non-empty link: it stores the flag, name and link and returns
	 * UPDATE_VERSION. Offered "2.2" again after "no thanks" cleared the flag returns null. A
	 * critical update with a link prompts every time.
	 */
	private LoginResult checkVersionUpdate(BCombinedLoginResultWrapper clrw) {
		LoginResult result = null;
		boolean criticalUpdate = clrw.isCu();
		boolean updateAvailable = clrw.isUa();
		String updateLink = clrw.getUl();
		String updateVersionName = clrw.getUvfi();

		if (updateAvailable
				&& ((Prefs.getLastUpdateVersionMsg().equals(updateVersionName) == false) || Prefs.getDisplayUpdateVersionMsg() || criticalUpdate)
				&& (updateLink != null) && (updateLink.equals("") == false)) {
			Prefs.setDisplayUpdateVersionMsg(true);
			Prefs.setLastUpdateVersionMsg(updateVersionName);
			Prefs.setUpdateVeriosnLink(updateLink);

			if (criticalUpdate) {
				result = LoginResult.CRITICAL_UPDATE_VERSION;
			} else {
				result = LoginResult.UPDATE_VERSION;
			}
		}
		return result;

	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back closes the whole app and the key is consumed. Other keys get the default handling.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			BasePicoStart.closeApplication(true);
		} else {
			return super.onKeyDown(keyCode, event);
		}
		return true;
	}

	/**
	 * Set once the terms page finishes loading. The progress dialog's cancel listener treats a
	 * cancel before that as a connection failure.
	 */
	boolean webpageConnected = false;

	/**
	 * Shows the summary terms URL in the web dialog with cancel (grey), accept (blue) and
	 * full-terms buttons. The full-terms button passes -1, so it keeps its default background and
	 * gets black text.
	 */
	public void handleTcScreen() {

		String title = null;
		String webViewText = getString(R.string.url_summery_tc);
		String cancelBtn = getString(R.string.upc_login_cancel);
		String acceptBtn = getString(R.string.upc_login_accept);
		String fullTcBtn = getString(R.string.upc_login_fulltc);

		View.OnClickListener cancelBtnListener = new View.OnClickListener() {
			public void onClick(View v) {
				tcResult(false);
			}
		};

		View.OnClickListener acceptBtnListener = new View.OnClickListener() {
			public void onClick(View v) {
				tcResult(true);
			}
		};

		View.OnClickListener fullTcBtnListener = new View.OnClickListener() {
			public void onClick(View v) {
				Intent browserIntent = new Intent(UPCLoginActivity.this, UPCEmbeddedBrowserActivity.class);
				browserIntent.putExtra("Embedded-Type",
						UPCEmbeddedBrowserActivity.EmbeddedType.FULLTC.toString());
				startActivity(browserIntent);
			}
		};

		start(title, webViewText, cancelBtn, cancelBtnListener, R.drawable.btn_grey, acceptBtn, acceptBtnListener,
				R.drawable.btn_blue, fullTcBtn, fullTcBtnListener, -1, true);
	}

	/**
	 * Acceptance stores approval for the current customer and resumes ACTIVATE_USER. Refusal
	 * rebuilds the login form with the typed password kept.
	 */
	private void tcResult(boolean accepted) {
		if (accepted) {
			Prefs.setTAndCApproved(Prefs.getCustomerId(), true);
			handleLoginState(LoginState.ACTIVATE_USER);
		} else {
			returnToLoginScreen();
		}

	}
	
	/**
	 * Replaces the whole content view. With isUrl true, webViewText is loaded as a URL under a
	 * progress dialog; otherwise it is shown as plain text. A null button text hides that button,
	 * and bg -1 keeps the default background.
	 */
	public void start(String title, String webViewText, String button1, View.OnClickListener button1Listener, int bg1, String button2, View.OnClickListener button2Listener,
			int bg2, String button3, View.OnClickListener button3Listener, int bg3, boolean isUrl) {
		setContentView(R.layout.upcwebdialog);

		// hide title row if null
		if (title == null) {
			this.findViewById(R.id.linearLayout_title).setVisibility(View.GONE);
		}

		setTitle(title);

		TextView titleTV = (TextView) findViewById(R.id.upcdialog_title);
		final WebView webView = (WebView) findViewById(R.id.upcdialog_webView);
		TextView messageTV = (TextView) findViewById(R.id.upcdialog_message);

		if (isUrl) {
			webView.loadUrl(webViewText);

			// Start progress dialog when connecting to web page

			final ProgressDialogExtended pd = new ProgressDialogExtended(this);
			pd.setMessage(getString(R.string.progress_dialog_connection_msg));
			pd.setTitle(getString(R.string.progress_dialog_connection_title));

			// Back on the progress dialog cancels it, which runs the cancel listener, and then
			// finishes the activity.
			pd.setOnKeyListener(new DialogInterface.OnKeyListener() {
				public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
					boolean consumed = false;

					if (keyCode == KeyEvent.KEYCODE_BACK) {
						pd.cancel();
						finish();
						consumed = true;
					}

					return consumed;
				}
			});

			pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
				public void onCancel(DialogInterface dialog) {
					// Code 0 maps to OTHER, so an early cancel shows a no-internet or connection
					// error.
					if (webpageConnected == false) {
						handelLoginCMSResult(0);
					}
				}
			});

			pd.show();
			webView.setWebViewClient(new WebViewClient() {

				@Override
				public void onPageStarted(WebView view, String url, Bitmap favicon) {
					super.onPageStarted(view, url, favicon);
				}

				@Override
				public void onPageFinished(WebView view, String url) {
					super.onPageFinished(view, url);
					// The flag is set before cancel() so the cancel listener does not report an
					// error for a page that loaded. Loading stops after the first finished page.
					webpageConnected = true;
					pd.cancel();
					webView.stopLoading();
				}
			});

			webView.setVisibility(View.VISIBLE);
			messageTV.setVisibility(View.GONE);
		} else {
			messageTV.setText(webViewText);
			messageTV.setVisibility(View.VISIBLE);
			webView.setVisibility(View.GONE);
		}

		titleTV.setText(title);

		Button btn1 = (Button) findViewById(R.id.upcdialog_btn1);
		if (button1 != null) {
			setBtnTextColor(btn1, bg1);
			if (bg1 != -1) {
				btn1.setBackgroundResource(bg1);
			}
			btn1.setVisibility(View.VISIBLE);
			btn1.setText(button1);
			if (button1Listener != null) {
				btn1.setOnClickListener(button1Listener);
			}
		} else {
			btn1.setVisibility(View.GONE);
		}

		Button btn2 = (Button) findViewById(R.id.upcdialog_btn2);
		if (button2 != null) {
			setBtnTextColor(btn2, bg2);
			if (bg2 != -1) {
				btn2.setBackgroundResource(bg2);
			}
			btn2.setVisibility(View.VISIBLE);
			btn2.setText(button2);
			if (button2Listener != null) {
				btn2.setOnClickListener(button2Listener);
			}
		} else {
			btn2.setVisibility(View.GONE);
		}

		Button btn3 = (Button) findViewById(R.id.upcdialog_btn3);
		if (button3 != null) {
			setBtnTextColor(btn3, bg3);
			if (bg3 != -1) {
				btn3.setBackgroundResource(bg3);
			}
			btn3.setVisibility(View.VISIBLE);
			btn3.setText(button3);
			if (button3Listener != null) {
				btn3.setOnClickListener(button3Listener);
			}
		} else {
			btn3.setVisibility(View.GONE);
		}
		
		LinearLayout ll = (LinearLayout) findViewById(R.id.upcdialog_btn_separator);
		// The separator shows only when the first two buttons are both visible.
		if (button1 != null && button2 != null) {
			ll.setVisibility(View.VISIBLE);
		} else {
			ll.setVisibility(View.GONE);
		}
		
	}

	private void setBtnTextColor(Button btn, int btnColor) {
		int textColor = -1;
		switch (btnColor) {
		case -1:
			textColor = Color.BLACK;
			break;
		default:
			textColor = Color.WHITE;
		}
		if (textColor != -1) {
			btn.setTextColor(textColor);
		}
	}

	private void returnToLoginScreen() {
		// The password is read before initGui rebuilds the layout, because the new field starts
		// empty. The username and switch then come from Prefs, replacing initGui's checked
		// default.
		Editable password = passwordET.getText();
		setContentView(R.layout.upclogin);

		initGui();
		
		usernameET.setText(Prefs.getUsername());
		passwordET.setText(password);
		rememberMe.setChecked(Prefs.getRememberMe());
	}

	/**
	 * Outcomes a login step can lead to. DEVICE_DELETED and SERVICE_DEACTIVATED are read only from
	 * the starting intent in onCreate.
	 */
	public enum LoginResult {
		TC_NO_MIGRATION,
		WRONG_CREDENTIALS,
		NO_TELEPHONY,
		CONNECTION_ERROR, // Unknown error
		NO_INTERNET,
		MAX_NR_OF_CLIENTS_REACHED,
		UNSUPPORTED_VERSION,
		UPDATE_VERSION,
		CRITICAL_UPDATE_VERSION,
		RELOGIN, // login again
		TC, // Need to accept terms and conditions.
		SUCCESS, // User is successfully logged in.
		ACCOUNT_LOCKED,
		SERVICE_IS_DISABLED,
		USER_IS_LOCKED, // same as USER_DOES_NOT_EXIST
		USER_DOES_NOT_EXIST, // same as USER_IS_LOCKED
		SERVICE_LOCKED, // same as SERVICE_DISABLED
		DEVICE_LOCKED, // same as USER_DOES_NOT_EXIST
		DEVICE_DELETED,
		SERVICE_DEACTIVATED
	}

	/**
	 * Steps of the flow dispatched by handleLoginState. LOGIN_USER means waiting for the user on
	 * the form.
	 */
	private enum LoginState {
		START, GET_TOKEN, RETRIEVE_STRINGS, LOGIN_USER, AUTHENTICATE_USER, ACTIVATE_USER, GET_CLRW, UPDATE_PUSH_TOKEN
	}
	
	// Failure codes returned by the CMS.
	public enum LoginCMSResult {
		/**
		 * Fallback of findValue, and also the value callers pass as 0 when no CMS failure code was
		 * available.
		 */
		OTHER(0),
		EMPTY_REQUIRED_SIP_PARAMETERS(22),
		NOT_VOICE_CUSTOMER(23),
		TOO_MANY_ACTIVE_DEVICES(28),
		ACCESS_DENIED(400),
		AUTHORIZATON_REQUIRED(401),
		ACCOUNT_LOCKED(403),
		USER_DOES_NOT_EXIST(404),
		SERVICE_IS_DISABLED(29),
		USER_IS_LOCKED(423),
		SERVICE_LOCKED(14),
		DEVICE_LOCKED(15);
		
		private final int value;
		private LoginCMSResult(int value){
		this.value = value;
		}
		public int getValue() { return value; }
		/**
		 * Linear search returning the first constant with a matching value. An unlisted code such
		 * as 500 returns OTHER.
		 */
		public static LoginCMSResult findValue(int value){
			 LoginCMSResult[]values=LoginCMSResult.values();
			 for(LoginCMSResult val:values){
				 if(val.getValue()==value){
					 return val;
				 }
			 }
	      return LoginCMSResult.OTHER;
		 }
	}

	/**
	 * Runs the combined login call, which needs the SP UUID set by authentication or activation.
	 * It saves the result for offline use and in LoginManager, then either reports a failure,
	 * shows an update prompt, or moves to UPDATE_PUSH_TOKEN.
	 */
	private class GetClrwTask extends AsyncTask<Void, Void, Void> {
		private ProgressDialog pd;

		BCombinedLoginResultWrapper clrw = null;

		protected void onPostExecute(Void result) {
			super.onPostExecute(result);

			if (pd != null) {
				try {
					pd.cancel();
				} catch (Exception e) {
				}
			}
			
			// With no result, the form comes back and the last CMS error code is mapped. If any
			// step of that lookup throws, code 0 is used.
			if (clrw == null) {
				returnToLoginScreen();
				int cmsResult = 0;
				try {
					cmsResult = CmsWrapper.getLastErrorFromCMS().getFailureReason().getCode();
				} catch (Exception e) {
				}
				
				handelLoginCMSResult(cmsResult);
				return;
			}

			LoginResult loginResult = checkVersionUpdate(clrw);

			// Check if any update propositions
			if (loginResult != null) {
				// Before an update prompt, the register state is removed and the app is marked
				// CLOSED, so it is not left ACTIVE while the prompt waits.
				NotificationUtils.getInstance().removeRegisterState();
				LoginManager.setAppState(LoginManager.AppLoginState.CLOSED);
				returnToLoginScreen();
				handelLoginResult(loginResult);
				return;
			}

			handleLoginState(LoginState.UPDATE_PUSH_TOKEN);
			return;
		}

		protected void onPreExecute() {
			super.onPreExecute();

			pd = new ProgressDialog(UPCLoginActivity.this);

			pd.setMessage(getResources().getString(R.string.progress_dialog_connection_msg));
			pd.setTitle(getResources().getString(R.string.progress_dialog_connection_title));

			pd.setCancelable(false);
			pd.show();

		}

		@Override
		protected Void doInBackground(Void... params) {
			// The UUID must be handed to CmsWrapper before combinedLogin.
			CmsWrapper.setUniqueUserIdentifier(Prefs.getSPUuid());
			clrw = CmsWrapper.combinedLogin();
			OfflineMode offlineMode = new OfflineMode(null);
			offlineMode.saveClrw(clrw);
			LoginManager.loginMethod = LoginClassification.LoginMethod.UPC_LOGIN;
			LoginManager.setClrw(clrw);
			return null;
		}
	}

	private class GetTokenTask extends AsyncTask<Void, Void, Void> {
		private ProgressDialog pd;

		private boolean success = false;

		protected void onPostExecute(Void result) {
			super.onPostExecute(result);

			if (pd != null) {
				try {
					pd.cancel();
				} catch (Exception e) {
				}
			}

			// A failed token fetch shows the form with the generic code 0 error. The state stays
			// GET_TOKEN, so the login button authenticates next rather than rerunning START.
			if (success == false) {
				setContentView(R.layout.upclogin);
				initGui();
				handelLoginCMSResult(0);
				return;
			}

			if (directUUIDMode) {
				handleLoginState(LoginState.GET_CLRW);
			} else {
				handleLoginState(LoginState.RETRIEVE_STRINGS);
			}
		}

		protected void onPreExecute() {
			super.onPreExecute();

			pd = new ProgressDialog(UPCLoginActivity.this);

			pd.setMessage(getResources().getString(R.string.progress_dialog_connection_msg));
			pd.setTitle(getResources().getString(R.string.progress_dialog_connection_title));

			pd.setCancelable(false);
			pd.show();

		}

		@Override
		protected Void doInBackground(Void... params) {
			success = LoginManager.performGetToken();
			return null;
		}
	}

	/**
	 * Asks the CMS for a language resource for the domain, the current language id, platform
	 * "Android", the current resource version and the XML file name. On failure it shows the form
	 * with a code 0 error.
	 */
	private class RetrieveStringsTask extends AsyncTask<Void, Void, Void> {
		private ProgressDialog pd;

		private ClientLanguageResourceResultWrapper clrrw;

		protected void onPostExecute(Void result) {
			super.onPostExecute(result);

			if (pd != null) {
				try {
					pd.cancel();
				} catch (Exception e) {
				}
			}

			// A null result and an unsuccessful result both end in the code 0 error, and every
			// listed failure reason is handled the same way.
			if (clrrw == null) {
				initGui();
				handelLoginCMSResult(0);
				return;
			}

			if (clrrw.isOperationResult() == false) {
				initGui();
				if (clrrw.getFailureReason() == null) {
					handelLoginCMSResult(0);
				} else {
					switch (clrrw.getFailureReason()) {
					case RECONDITION_FAILED:
						handelLoginCMSResult(0);
						break;
					case NOT_FOUND:
						handelLoginCMSResult(0);
						break;
					case INTERNAL_SERVER_ERROR:
						handelLoginCMSResult(0);
						break;
					}
				}
				return;
			}

			// Only NONE on a successful result triggers parsing of a new language file for the
			// returned language code. Any other reason keeps the current strings, and the login
			// continues either way.
			if (clrrw.getFailureReason() == LanguageResourceFailureReason.NONE) {
				// Parse the new language file received from the server.
				XmlParser xmlParser = new XmlParser();
				Log.d(TAG, "New language file from server, language: " + clrrw.getLanguageCode() + " version: " + clrrw.getLanguageVerion());
				xmlParser.parse(clrrw.getLanguageCode());
			}

			stringsRetrieved();
		}

		protected void onPreExecute() {
			super.onPreExecute();

			pd = new ProgressDialog(UPCLoginActivity.this);

			pd.setMessage(getResources().getString(R.string.progress_dialog_connection_msg));
			pd.setTitle(getResources().getString(R.string.progress_dialog_connection_title));

			pd.setCancelable(false);
			pd.show();

		}

		@Override
		protected Void doInBackground(Void... params) {
			clrrw = CmsWrapper.getClientLanguageResource(Prefs.getDomain(), ResourceManager.getInstance().getLanguageID(), "Android", String
					.valueOf(ResourceManager.getInstance().getVersion()), XmlParser.xmlfileName);
			return null;
		}
	}

	/**
	 * Authenticates and chooses the next step. Auto-login from stringsRetrieved still has last
	 * session's customer id, so it uses secondAuthenticate with the stored username. A press of
	 * the login button has already cleared the id, so it uses firstAuthenticate with the typed
	 * credentials.
	 */
	private class AuthenticateUserTask extends AsyncTask<Void, Void, Void> {
		private ProgressDialog pd;
		BAuthenticateResultWrapper arw = null;

		protected void onPostExecute(Void result) {
			super.onPostExecute(result);

			if (pd != null) {
				try {
					pd.cancel();
				} catch (Exception e) {
				}
			}
			
			if (arw == null) {
				int cmsResult = 0;
				try {
					cmsResult = CmsWrapper.getLastErrorFromCMS().getFailureReason().getCode();
				} catch (Exception e) {
				}
				
				handelLoginCMSResult(cmsResult);
				return;
			}

			// The customer id from the response is stored before branching, because activation and
			// the terms check key their flags by it.
			Prefs.setCustomerId(arw.getCustomerId().toString());

			if (arw.isOperationResult()) {
				// An activated customer with a stored UUID skips activation and reuses that UUID
				// for GET_CLRW. Any other successful authentication activates.
				if (Prefs.isActivated(arw.getCustomerId().toString()) && (Prefs.getUUID(arw.getCustomerId().toString()) != null)) {
					Prefs.setSPUuid(Prefs.getUUID(arw.getCustomerId().toString()));
					handleLoginState(LoginState.GET_CLRW);
					return;
				}

				handleLoginState(LoginState.ACTIVATE_USER);
			} else if (arw.getFailureReason() == OperationFailureReasons.PASSWORD_CHANGED_NEED_ACTIVATE) {
				Prefs.setActivated(arw.getCustomerId().toString(), false);
				handleLoginState(LoginState.ACTIVATE_USER);
			}
		}

		protected void onPreExecute() {
			super.onPreExecute();

			pd = new ProgressDialog(UPCLoginActivity.this);

			pd.setMessage(getResources().getString(R.string.progress_dialog_connection_msg));
			pd.setTitle(getResources().getString(R.string.progress_dialog_connection_title));

			pd.setCancelable(false);
			pd.show();

		}

		@Override
		protected Void doInBackground(Void... params) {
			lastCustomerId = Prefs.getCustomerId();
			if ((Prefs.getRememberMe() == true) && (Prefs.getCustomerId() != null)) {
				Prefs.setCustomerId(null);
				arw = CmsWrapper.secondAuthenticate(Prefs.getUsername(), Prefs.getDomain());
			} else {
				Prefs.setCustomerId(null);
				String userName = getUserName();
				arw = CmsWrapper.firstAuthenticate(userName, passwordET.getText().toString(), Prefs.getDomain());
			}

			return null;
		}
	}

	/**
	 * Activates the device with the typed username and password, the domain and the customer id
	 * set by authentication. Success marks the customer activated, stores the returned UUID for
	 * that customer and as the SP UUID, and continues to GET_CLRW. Otherwise the form comes back.
	 */
	private class ActivateUserTask extends AsyncTask<Void, Void, Void> {
		private ProgressDialog pd;

		BActivateResultWrapperV2 arw = null;

		protected void onPostExecute(Void result) {
			super.onPostExecute(result);

			if (pd != null) {
				try {
					pd.cancel();
				} catch (Exception e) {
				}
			}

			// With no result, the form comes back first, then the last CMS error code is mapped,
			// falling back to 0.
			if (arw == null) {
				returnToLoginScreen();
				int cmsResult = 0;
				try {
					cmsResult = CmsWrapper.getLastErrorFromCMS().getFailureReason().getCode();
				} catch (Exception e) {
				}
				
				handelLoginCMSResult(cmsResult);
				return;
			}

			if (arw.isOperationResult()) {
				Prefs.setActivated(Prefs.getCustomerId(), true);

				// Set activation-unique id
				Prefs.setUUID(Prefs.getCustomerId(), arw.getUniqueUserIdentifier());
				Prefs.setSPUuid(arw.getUniqueUserIdentifier());
				handleLoginState(LoginState.GET_CLRW);
			} else {
				returnToLoginScreen();
			}
		}

		protected void onPreExecute() {
			super.onPreExecute();

			pd = new ProgressDialog(UPCLoginActivity.this);

			pd.setMessage(getResources().getString(R.string.progress_dialog_connection_msg));
			pd.setTitle(getResources().getString(R.string.progress_dialog_connection_title));

			pd.setCancelable(false);
			pd.show();

		}

		@Override
		protected Void doInBackground(Void... params) {
			String userName = getUserName();
			arw = CmsWrapper.activateV2(userName, passwordET.getText().toString(), Prefs.getDomain(), Prefs.getCustomerId());
			return null;
		}
	}

	private class UpdatePushTokenTask extends AsyncTask<Void, Void, Void> {
		private ProgressDialog pd;
		BUpdatePushTokenResultWrapper uptrw;
		boolean updatePushTokenResult = false;

		protected void onPostExecute(Void result) {
			super.onPostExecute(result);

			if (pd != null) {
				try {
					pd.cancel();
				} catch (Exception e) {
				}
			}

			// With GCM enabled, the main screen opens only when registration succeeded and either
			// the token equals the stored one or the server accepted a changed token. Otherwise
			// the login stops here with the progress dialog closed.
			if (PicoUtils.getStringBoolean(R.string.enable_gcm)) {
				// Registration is checked again here because it may have completed, or not, during
				// the wait in doInBackground.
				if (GCMWrapper.getInstance().isRegistered() && updatePushTokenResult) {
					startMainActivity();
				}
			} else {
				startMainActivity();
			}
		}

		protected void onPreExecute() {
			super.onPreExecute();

			pd = new ProgressDialog(UPCLoginActivity.this);

			pd.setMessage(getResources().getString(R.string.progress_dialog_connection_msg));
			pd.setTitle(getResources().getString(R.string.progress_dialog_connection_title));

			pd.setCancelable(false);
			pd.show();

		}

		@Override
		protected Void doInBackground(Void... params) {
			// If GCM is not yet registered, registration starts and the task polls up to 10 times
			// one second apart. Registering in time updates the token. A timeout leaves
			// updatePushTokenResult false, so onPostExecute stops without opening the main screen.
			if (PicoUtils.getStringBoolean(R.string.enable_gcm)) {
				if (GCMWrapper.getInstance().isRegistered() == false) {
					Log.d(TAG, "GCM is NOT registered in UpdatePushTokenTask");
					if (GCMWrapper.getInstance().isRegistered() == false) {
						GCMWrapper.getInstance().initGCM(AndroidAdapter.getContext().getString(R.string.c2dm_sender_id));
					}
					for (int i = 0; i < 10; i++) {
						try {
							Thread.sleep(1000);
						} catch (InterruptedException e) {
						}
						if (GCMWrapper.getInstance().isRegistered()) {
							Log.d(TAG, "GCM is registered after wait: " + i + "in UpdatePushTokenTask");
							updatePushToken();
							return null;
						} else {
							Log.d(TAG, "GCM is NOT registered after wait: " + i + "in UpdatePushTokenTask");
						}
					}
					return null;

				} else {
					Log.d(TAG, "GCM is registered in UpdatePushTokenTask");
					updatePushToken();
				}
			}
			return null;
		}

		/**
		 * A missing registration id becomes "" and is stored as the device registration id. The
		 * CMS is called only when the token differs from the stored push token. Example: stored
		 * "abc", current "abc" means no call and a true result; a different token needs a
		 * successful CMS reply.
		 */
		private void updatePushToken() {
			String token = GCMWrapper.getInstance().getRegistrationId();
			if (token == null) {
				Log.d(TAG, "No push token");
				token = "";
			}
			Prefs.setDeviceRegistrationID(token);
			final String oldToken = Prefs2.getString(Prefs2.PF.PALTEL_PUSH_TOKEN);
			if (token.equals(oldToken) == false) {
				String packageName = AndroidAdapter.getContext().getPackageName();
				BUpdatePushTokenResultWrapper result = CmsWrapper.updatePushToken(token, packageName);
				if (result != null && result.isOperationResult()) {
					updatePushTokenResult = true;
				}
			} else {
				updatePushTokenResult = true;
			}

		}
	}
}
