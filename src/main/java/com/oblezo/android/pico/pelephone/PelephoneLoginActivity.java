/*
 * Runs a step-by-step login and signup flow that is driven by callbacks. Each step starts a
 * request through one of two handler singletons, and the matching on...Result callback chooses the
 * next screen or an error dialog. On start it loads language resources. A stored logged-in flag
 * then sends the user straight to login; otherwise the user goes through welcome, number
 * validation, code signup (from an SMS, a resend or a portal redirect) and a terms popup. After
 * login, inFlow checks the VoIP policy and push registration, reads or sends a client status,
 * updates the push token and opens the main activity. The fields userName, inStatus,
 * validateMethod and retriesSignUpFromPortal carry state between callbacks, and retry buttons
 * reuse their current values.
 */
package com.oblezo.android.pico.pelephone;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Process;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixlator.android.cmmsclient.api.CmmsApiGetPopupResponse;
import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;
import com.oblezo.android.infra.AndroidAdapter;
import com.oblezo.android.notification.NotificationUtils;
import com.oblezo.android.pico.BasePicoActivity;
import com.oblezo.android.pico.PicoUtils;
import com.oblezo.android.pico.R;
import com.oblezo.android.pico.gcm.GCMWrapper;
import com.oblezo.android.pico.login.BaseCmmsLoginActivity;
import com.oblezo.android.pico.login.BaseLoginActivity;
import com.oblezo.android.pico.login.BasePicoStart;
import com.oblezo.android.pico.login.ConnectionManager;
import com.oblezo.android.pico.login.PicoStartTab;
import com.oblezo.android.pico.paltel.PaltelErrorAndMessageHandler.ErrorButtonCallBack;
import com.oblezo.android.pico.paltel.PaltelLoginGuiListener;
import com.oblezo.android.pico.paltel.PaltelLoginHandler;
import com.oblezo.android.pico.preferences.Prefs;
import com.oblezo.android.pico.preferences.Prefs2;
import com.oblezo.android.pico.sms.SmsReader;
import com.oblezo.mvutil.ui.GUIUtils;

import java.util.Locale;

public class PelephoneLoginActivity extends BaseCmmsLoginActivity implements PaltelLoginGuiListener, PelephoneLoginGuiListener {
	private static final String TAG = "PelephoneLoginActivity";
	
    /**
     * Milliseconds that handleSignupPortal blocks before each portal signup retry.
     */
    private static final int PORTAL_WAITING_TIME = 5000; // 5 sec.
    /**
     * Status codes sent through runUpdateClientStatus or compared with the getClientStatus result:
     * 1 is chosen when the IN checkbox is on, 2 when it is off or when the user is outside home, 6
     * when there is no push token, and 8 makes onGetClientStatusResult open the IN screen.
     */
    public static final int IN_STATUS_TRUE = 1;
    public static final int IN_STATUS_FALSE = 2;
    public static final int IN_STATUS_PUSH = 6;
    public static final int IN_STATUS_NOT_SYNC = 8;
    /**
     * Set to true when the user confirms status 1 on the IN screen; nothing in this class resets
     * it.
     */
    public static boolean showInPopup = false;
	
	/**
	 * Validation channel passed to runValidate. It starts as SMS and switches to IVR once the user
	 * accepts the already-installed dialog, and later retries keep that value.
	 */
	private String validateMethod = "SMS";
	/**
	 * Consecutive failed language-resource requests, compared with the inherited numberOfUrls.
	 */
	private int numberOfTriesToConnect = 0;
	/**
	 * Used only as a timed sleep in handleSignupPortal; nothing in this class notifies it, so each
	 * wait lasts the full timeout unless the thread is interrupted.
	 */
	private final Object waitFlag = new Object();
	/**
	 * -1 means the current signup did not come from the portal. portalScreen sets it to 4 and each
	 * error-13 retry decrements it, so a portal code gets up to 5 signup attempts, each failure
	 * followed by a 5 s wait, before the portal error dialog shows.
	 */
	private int retriesSignUpFromPortal = -1;
	private final int AMOUNT_OF_PORTAL_RETRIES = 4;
	/**
	 * Number typed on the validate screen, the username returned by signup, or the stored
	 * username; sent with the popup and status requests and appended to the portal URL.
	 */
	private String userName;
	private boolean INEnabled;
	/**
	 * Last status sent, kept so the retry button resends the same value.
	 */
	private int inStatus;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// All setup here depends on the cmms_enable resource read as a boolean.
		if (PicoUtils.getStringBoolean(R.string.cmms_enable)) {
			super.onCreate(savedInstanceState);
			NotificationUtils.getInstance().setRegisterState(false);
			setContentView(R.layout.splash);

			// Clear the stored validation inputs; validateScreen fills its field from the landline
			// value.
			Prefs2.setString(Prefs2.PF.PALTEL_VALIDATE_LANDLINE, "");
			Prefs2.setString(Prefs2.PF.PALTEL_VALIDATE_MOBILE, "");
			Prefs2.setString(Prefs2.PF.PALTEL_VALIDATE_EMAIL, "");
			Prefs2.setString(Prefs2.PF.PALTEL_VALIDATE_PASSKEY, "");

			showProgressDialog();
			initCMMS(this, false);
			// Both handlers report results only through these listeners, so they are registered
			// before the first request.
			PaltelLoginHandler.getInstance().setLoginGuiListener(this);
			PelephoneLoginHandler.getInstance().setLoginGuiListener(this);
			
			// When the inherited offline check returns true, no language request is started.
			if (!checkOfflineMode())
				PaltelLoginHandler.getInstance().runGetClientLanguageResources();
		}
	}
	
	public void onGetClientLanguageResourcesResult(ResultState rs) {
		// On success the failure count restarts, and the stored CMMS_LOGGED_IN flag (written by
		// doLogin) decides between an immediate login and the welcome screen.
		if (rs == ResultState.SUCCESS) {
			numberOfTriesToConnect = 0;
			// Check login
			if(Prefs2.getBoolean(Prefs2.PF.CMMS_LOGGED_IN)) {
				userName = Prefs2.getString(Prefs2.PF.PELEPHONE_USERNAME);
				PaltelLoginHandler.getInstance().runLogin();
			} else {
				welcomeScreen();				
			}
		} else {
			numberOfTriesToConnect++;
			// Example with numberOfUrls 3: failures 1 and 2 re-request at once, and failure 3
			// shows the dialog and resets the count, so Retry starts a new round of 3.
			if (numberOfTriesToConnect == numberOfUrls) { // after numberOfUrls failed tries show the user an error message
				numberOfTriesToConnect = 0;
				handleErrors(ErrorType.CONNECTION_ERROR ,new ErrorButtonCallBack() {
					@Override
					public void onRetryClick() {
						showProgressDialog();
						PaltelLoginHandler.getInstance().runGetClientLanguageResources();
					}

					@Override
					public void onOkClick() {
						PicoStartTab.closeApplication(true);
					}
				}, -1);
			} else { //still trying to connect
				PaltelLoginHandler.getInstance().runGetClientLanguageResources();
			}
		}
	}
	
	@Override
	public void onValidateResult(ResultState rs, int errorCode, boolean alreadyInstalled, String message) {
		// The already-installed case is handled before rs is looked at.
		if (alreadyInstalled == true) { // device is already installed
			alreadyInstealledMessage();
		} else {
			boolean errorMessage = false;
			if (rs == ResultState.SUCCESS) {
				// A successful result with the message "portal" needs portal signup; when
				// use_pelephone_portal is true it is turned into validation error 701 instead of
				// the join screen.
				if(message != null && message.equals("portal"))
				{
					if (PicoUtils.getStringBoolean(R.string.use_pelephone_portal))
					{
						errorMessage = true;
						errorCode = 701;
					}
					else
						joinScreen();
				}
				else
					smsMessage();
			} else
				errorMessage = true;
			if (errorMessage) {
				// Retry re-runs validation through the one-argument runValidate with the current
				// validateMethod; OK only dismisses.
				handleErrors(ErrorType.VALIDATION_ERROR,new ErrorButtonCallBack() {
					@Override
					public void onRetryClick() {
						showProgressDialog();
						PaltelLoginHandler.getInstance().runValidate(validateMethod);
					}

					@Override
					public void onOkClick() {
					}
				}, errorCode);
			}
		}
	}
	
	@Override
	public void onReSendResult(ResultState rs, int errorCode) {
		if (rs == ResultState.SUCCESS) {
			// On success the signup screen is rebuilt, which also rereads the SMS inbox for a
			// code.
			signupScreen();
		} else {
			handleErrors(ErrorType.SIGNUP_ERROR,new ErrorButtonCallBack() {
				@Override
				public void onRetryClick() {
					showProgressDialog();
					PaltelLoginHandler.getInstance().runResendCode();
				}

				@Override
				public void onOkClick() {
				}
			}, errorCode);
		}
	}
	
	@Override
	public void onSignupResult(String pelephoneUsername, ResultState rs, int errorCode) {
		if (rs == ResultState.SUCCESS) {
			// Success clears the portal counter, keeps the username the server returned and asks
			// for the terms popup before any login.
			retriesSignUpFromPortal = -1;
			userName = pelephoneUsername;
			PelephoneLoginHandler.getInstance().runGetPopup(userName);
		} else {
			// Error 13 on a portal signup takes the portal retry path; every other error shows the
			// signup error dialog.
			if(errorCode == 13 && retriesSignUpFromPortal != -1)
				handleSignupPortal();
			else {
				handleErrors(ErrorType.SIGNUP_ERROR,new ErrorButtonCallBack() {
					@Override
					public void onRetryClick() {
						showProgressDialog();
						PaltelLoginHandler.getInstance().runSignup();
					}

					@Override
					public void onOkClick() {
					}
				}, errorCode);
			}
		}
	}
	
	/**
	 * Blocks the calling thread on waitFlag for up to PORTAL_WAITING_TIME; an interrupt ends the
	 * wait early and is ignored.
	 */
	private void handleSignupPortal() {
		synchronized(waitFlag) {
			try {
				waitFlag.wait(PORTAL_WAITING_TIME);
			} catch(InterruptedException e) {}
		}
		// Example: with the counter at 4, retries run at 3, 2, 1 and 0, and the next error 13
		// finds 0 and shows the dialog.
		if(retriesSignUpFromPortal == 0)
			handlePortalError();
		else {
			retriesSignUpFromPortal--;
			PaltelLoginHandler.getInstance().runSignup();
		}
	}
	
	/**
	 * The dialog has only a retry button. Retry reruns signup without restoring the counter, which
	 * stays at 0, so a further error 13 waits once and shows this dialog again.
	 */
	public void handlePortalError() {
		hideProgressDialog();
		
		DialogInterface.OnClickListener retryButton = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();
				showProgressDialog();
				PaltelLoginHandler.getInstance().runSignup();
			}
		};
		GUIUtils.createAlertDialog(PelephoneLoginActivity.this, getString(R.string.validate_error), getString(R.string.pelephone_portal_error_message), null, null, retryButton, getString(R.string.pelephone_relogin_authenticate_error_btn), android.R.drawable.ic_dialog_alert);
	}
	
	@Override
	public void onLoginResult(ResultState rs, int errorCode) {
		if (rs == ResultState.SUCCESS) {
			inFlow();
		} else {
			// Shared by error codes 5 and 13: Retry returns to the welcome screen instead of
			// repeating the login, and OK closes the application.
			ErrorButtonCallBack callback = new ErrorButtonCallBack() {
				@Override
				public void onRetryClick() {
					welcomeScreen();
				}

				@Override
				public void onOkClick() {
					PicoStartTab.closeApplication(true);
				}
			};
			switch(errorCode) {
			case 5:
				handleLoginError5(callback);
				break;
			case 13:
				handleLoginError13(callback);
				break;
			default:
				// Any other code retries the same login request.
				handleErrors(ErrorType.LOGIN_ERROR,new ErrorButtonCallBack() {
					@Override
					public void onRetryClick() {
						showProgressDialog();
						PaltelLoginHandler.getInstance().runLogin();
					}

					@Override
					public void onOkClick() {
						PicoStartTab.closeApplication(true);
					}
				}, errorCode);
			}
		}
	}
	
	@Override
	public void onAddressBookRecordsResult(ResultState rs, int errorCode) {
		// Empty, do nothing
	}

	/**
	 * A null registration id is stored as an empty string, then compared with the token last sent
	 * successfully. A different value goes to the server and continues in onUpdatePushTokenResult;
	 * an equal value skips the request and opens the main activity directly.
	 */
	private void updatePushToken() {
       	String registrationId = GCMWrapper.getInstance().getRegistrationId();
       	if (registrationId == null) {
       		Log.d(TAG, "No push token");
       		registrationId = "";
       	}
        Prefs.setDeviceRegistrationID(registrationId);
        String oldToken = Prefs2.getString(Prefs2.PF.PALTEL_PUSH_TOKEN);
        
        if (!registrationId.equals(oldToken)) {
        	PaltelLoginHandler.getInstance().runUpdatePushToken(registrationId);
        } else {
        	Log.d(TAG, "push token without change: " + registrationId);
        	hideProgressDialog();
        	// Only the PelephoneLoginHandler listener is cleared before leaving; the
        	// PaltelLoginHandler listener stays set.
        	PelephoneLoginHandler.getInstance().setLoginGuiListener(null);
        	startMainActivity();
        }		
	}
	
	@Override
	public void onUpdatePushTokenResult(ResultState rs, int errorCode) {
		if (rs == ResultState.SUCCESS) {
			// The id read now is stored as the last sent token, so a later run with the same id
			// skips the update. The address-book check result goes to onAddressBookRecordsResult,
			// which ignores it.
			String registrationId = GCMWrapper.getInstance().getRegistrationId();
           	Log.d(TAG, "push token: " + registrationId);
        	Prefs2.setString(Prefs2.PF.PALTEL_PUSH_TOKEN, registrationId);
        	PaltelLoginHandler.getInstance().runCheckAddressBookRecords();
        	hideProgressDialog();
        	PelephoneLoginHandler.getInstance().setLoginGuiListener(null);
           	startMainActivity();
		} else {
			handleErrors(ErrorType.UPDATE_PUSH_TOKEN_ERROR,new ErrorButtonCallBack() {
				@Override
				public void onRetryClick() {
					showProgressDialog();
					// The retry uses the no-argument runUpdatePushToken.
					PaltelLoginHandler.getInstance().runUpdatePushToken();
				}

				@Override
				public void onOkClick() {
					PicoStartTab.closeApplication(true);
				}
			}, errorCode);
		}
	}

	@Override
	public void onGetPopupResult(CmmsApiGetPopupResponse getPopupResponse, int errorCode) {
		// A null response means the request failed. An unsigned popup shows its text for the user
		// to accept; an already signed one goes straight to login.
		if (getPopupResponse != null) {
			if (!getPopupResponse.popupSigned) {
				TCScreen(getPopupResponse.popupText);
			} else {
				doLogin();
			}
		} else {
			handleErrors(ErrorType.PELEPHONE_GET_POPUP_ERROR,new ErrorButtonCallBack() {
				@Override
				public void onRetryClick() {
					showProgressDialog();
					PelephoneLoginHandler.getInstance().runGetPopup(userName);
				}

				@Override
				public void onOkClick() {
					BasePicoStart.closeApplication(true);
				}
			}, errorCode);
		}
	}
	
	@Override
	public void onSignPopupResult(PelephoneResultState prs, int errorCode) {
		if (prs == PelephoneResultState.SUCCESS) {
			doLogin();
		} else {
			handleErrors(ErrorType.PELEPHONE_SIGN_POPUP_ERROR,new ErrorButtonCallBack() {
				@Override
				public void onRetryClick() {
					showProgressDialog();
					PelephoneLoginHandler.getInstance().runSignPopup(userName);
				}

				@Override
				public void onOkClick() {
					BasePicoStart.closeApplication(true);
				}
			}, errorCode);
		}
	}
	
	private void doLogin() {
		// These stored values make the next onCreate skip signup and call runLogin, and make the
		// back key kill the process.
		Prefs.setRememberMe(true);
		Prefs2.setBoolean(Prefs2.PF.CMMS_LOGGED_IN, true);
		// Remember currently used username
		Prefs2.setString(Prefs2.PF.PELEPHONE_USERNAME, userName);
		PaltelLoginHandler.getInstance().runLogin();
	}

	@Override
	public void onUpdateClientStatusResult(PelephoneResultState prs, int errorCode) {
		// The retry resends the same userName and inStatus.
		if (prs == PelephoneResultState.SUCCESS) {
			updatePushToken();
		} else {
			handleErrors(ErrorType.PELEPHONE_UPDATE_CLIENT_STATUS_ERROR,new ErrorButtonCallBack() {
				@Override
				public void onRetryClick() {
					showProgressDialog();
					PelephoneLoginHandler.getInstance().runUpdateClientStatus(userName, inStatus);
				}

				@Override
				public void onOkClick() {
					BasePicoStart.closeApplication(true);
				}
			}, errorCode);
		}
	}
	
	@Override	
	public void onGetClientStatusResult(int result, int errorCode) {
		// -1 marks a failed request. Status 8 opens the IN screen with the checkbox editable and
		// unchecked; every other value, including 1, 2 and 6, goes on to the push token step.
		if (result != -1) {
			INEnabled = (result == IN_STATUS_TRUE);
			switch(result) {
			case IN_STATUS_NOT_SYNC:
			    inScreen(false, true);
				break;
			default:
				updatePushToken();
			}		
		} else {
			handleErrors(ErrorType.PELEPHONE_GET_CLIENT_STATUS_ERROR,new ErrorButtonCallBack() {
				@Override
				public void onRetryClick() {
					showProgressDialog();
					PelephoneLoginHandler.getInstance().runGetClientStatus(userName);
				}

				@Override
				public void onOkClick() {
					BasePicoStart.closeApplication(true);
				}
			}, errorCode);
		}
	}
	
	private void welcomeScreen() {
		hideProgressDialog();
		setContentView(R.layout.pelephone_welcome);
		final Button continueBtn = (Button) findViewById(R.id.continue_btn);
		// On devices flagged as RTL problematic, the four text views get START gravity.
		if(BasePicoActivity.isRTLProblematicDevice()) {
			TextView tv = (TextView) findViewById(R.id.textView1);
			tv.setGravity(Gravity.START);
			tv = (TextView) findViewById(R.id.textView2);
			tv.setGravity(Gravity.START);
			tv = (TextView) findViewById(R.id.textView3);
			tv.setGravity(Gravity.START);
			tv = (TextView) findViewById(R.id.textView4);
			tv.setGravity(Gravity.START);
		}

		continueBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				validateScreen();
			}
		});
	}

	private void validateScreen() {
		// Resetting the counter here makes an error 13 after a normal SMS signup show the usual
		// signup error dialog.
		retriesSignUpFromPortal = -1;
		Prefs2.setBoolean(Prefs2.PF.UPC_T_AND_C, true);
		hideProgressDialog();
		setContentView(R.layout.pelephone_login_validate);
		fixLayout();
		LinearLayout layoutPaltel = (LinearLayout) findViewById(R.id.paltel_layout);
		// The paltel block is hidden but keeps its space (INVISIBLE), while the country block is
		// removed from the layout (GONE).
		layoutPaltel.setVisibility(View.INVISIBLE);
		LinearLayout layoutCountry = (LinearLayout) findViewById(R.id.country_selection_layout);
		layoutCountry.setVisibility(View.GONE);
    	
		final EditText landEt = (EditText) findViewById(R.id.paltel_number_et);
		landEt.setText(Prefs2.getString(Prefs2.PF.PALTEL_VALIDATE_LANDLINE));
		landEt.requestFocus();
		
		final Button login = (Button) findViewById(R.id.validate_btn);
		login.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				GUIUtils.closeKeyBoard(PelephoneLoginActivity.this, login);

				boolean demo = false;
				String validateNumber = landEt.getText().toString();
				String country = getString(R.string.cmms_country);
				// getDisplayLanguage gives the language name in the default locale (for example
				// English), not a language code.
				String language = Locale.getDefault().getDisplayLanguage();
				if (demo) {
					validateNumber = "0501234567";
				}

				// The number is parsed with the cmms_country resource as the default region, and a
				// parse failure leaves isValid false. It is accepted only if it is non-empty,
				// valid and at least 10 characters long; a 9-character entry fails even when it
				// parses as valid.
				PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
				boolean isValid = false;
				try {
					Phonenumber.PhoneNumber numberProto = phoneUtil.parse(validateNumber, country);
					isValid = phoneUtil.isValidNumber(numberProto);
				} catch (NumberParseException e) {
				}
				if (!validateNumber.equals("")) {
					if(isValid && (validateNumber.length() >= 10)) {
						showProgressDialog();
						// Stored before the request because later screens, including the portal
						// URL, use it.
						userName = validateNumber;
						PaltelLoginHandler.getInstance().runValidate(validateNumber, null, null, null, country, language, validateMethod);
					} else
						handleErrors(ErrorType.VALIDATE_FIELD_ERROR);
				} else 
					handleErrors(ErrorType.EMPTY_FIELD_ERROR);
			}
		});		
	}
	
	private void smsMessage() {		
		hideProgressDialog();
		
		// The single OK button opens the signup screen for the code that was sent.
		DialogInterface.OnClickListener okButton = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();
				signupScreen();
			}
		};
		String title = getString(R.string.paltel_sms_message_title);
		String message = getString(R.string.paltel_sms_message);
		GUIUtils.createAlertDialog(PelephoneLoginActivity.this, title, message, okButton, getString(R.string.ok_button), null, null, android.R.drawable.ic_dialog_alert);
	}
	
	private void alreadyInstealledMessage() {		
		hideProgressDialog();
		
		// Yes switches validateMethod to IVR for this and any later retry, re-runs validation, and
		// opens the signup screen without waiting for the result. No only dismisses, leaving the
		// validate screen in place.
		DialogInterface.OnClickListener allowButton = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();
				// set Ivr option
				validateMethod = "IVR";
				PaltelLoginHandler.getInstance().runValidate(validateMethod);
				signupScreen();	
			}
		};
		DialogInterface.OnClickListener dontAllowButton = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();
			}
		};
		String title = "";
		String message = getString(R.string.application_already_installde);
		GUIUtils.createAlertDialog(PelephoneLoginActivity.this, title, message, dontAllowButton, getString(R.string.no), allowButton, getString(R.string.yes), android.R.drawable.ic_dialog_alert);
	}
	
	private void signupScreen() {
		// This flag makes the back key return to the validate screen.
		Prefs2.setBoolean(Prefs2.PF.PALTEL_SIGNUP_SCREEN, true);
		hideProgressDialog();
		// ADJUST_PAN keeps the code field visible above the soft keyboard.
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
		setContentView(R.layout.pelephone_login_signup);
		fixLayout();

		final Button signup = (Button) findViewById(R.id.signup_btn);
		final EditText et = (EditText) findViewById(R.id.signup_et);
        // add SMS broadcast receiver to auto fill edit text with auth code from SMS
        String[] smsPatternsList;
        String smsPatternUuidFormat;

        smsPatternsList = AndroidAdapter.getContext().getResources().getStringArray(R.array.sms_patterns_array);
        smsPatternUuidFormat = AndroidAdapter.getContext().getResources().getString(R.string.sms_pattern_uuid_format);

        // First prefill from a matching SMS already in the inbox, then let the receiver fill the
        // field when a new SMS arrives.
        String patternResult = SmsReader.getPatternFromNativeSmsList(smsPatternsList, smsPatternUuidFormat);
        if (patternResult != null && !patternResult.equals("")) {
            et.setText(patternResult);
        }
		SmsReader.addSmsBroadcastReceiver(this, et);

		signup.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {		
				GUIUtils.closeKeyBoard(PelephoneLoginActivity.this, signup);
					
				String validationCode = et.getText().toString();
				// The receiver is removed before submitting so an SMS arriving later cannot
				// overwrite the field.
				if (!validationCode.equals("")) {
                    SmsReader.removeSmsBroadcastReceiver(PelephoneLoginActivity.this);
					InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(et.getWindowToken(), 0);
					showProgressDialog();
					PaltelLoginHandler.getInstance().runSignup(validationCode);
				} else 
					handleErrors(ErrorType.EMPTY_FIELD_ERROR);
			}
		});

		final Button reSend = (Button) findViewById(R.id.resend_code);
		reSend.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				showProgressDialog();
				// The result arrives in onReSendResult, which rebuilds this screen on success.
				PaltelLoginHandler.getInstance().runResendCode();
			}
		});
	}
	
	/**
	 * Shown for a "portal" validation result when use_pelephone_portal is false; its button opens
	 * the portal.
	 */
	private void joinScreen() {
		hideProgressDialog();	
		setContentView(R.layout.pelephone_join_screen);
		
		Button button = (Button) findViewById(R.id.join_button);
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				portalScreen();				
			}
		});			
	}
	
	private void portalScreen() {
		hideProgressDialog();
		fixLayout();

		// The portal address is the pelephone_portal_url resource with the validated number
		// appended.
		String webViewText = getString(R.string.pelephone_portal_url) + userName;
		String title = null;
		BaseLoginActivity.CancleProgressDialog cancleProgressDialog = new BaseLoginActivity.CancleProgressDialog() {
			@Override
			public void onCancle() {
			}
		};
		startTC(title, webViewText, null, null, R.drawable.btn_grey, null, null, R.drawable.btn_blue, null, null, -1, cancleProgressDialog, true, new BaseLoginActivity.RedirectAction() {
			
			@Override
			public boolean onRedirect(String url) {
				// The text after the first "ptp=" and before any second one becomes the code. For
				// example, a URL ending in ?ptp=abc gives "portal-abc". The method returns true
				// only when a code was found and signup was started.
				if(url != null) {
					String[] arr = url.split("ptp=");
					if(arr.length > 1) {
						String validationCode = "portal-" + arr[1];
						showProgressDialog();
						// Arms the portal retry path so an error 13 for this code goes through
						// handleSignupPortal.
						retriesSignUpFromPortal = AMOUNT_OF_PORTAL_RETRIES;
						PaltelLoginHandler.getInstance().runSignup(validationCode);
						return true;
					} else
						return false;
				} else
					return false;
			}
		}, true);
	}
	
	/**
	 * Shows the popup text as plain text; OK signs it with userName, and onSignPopupResult then
	 * calls doLogin.
	 */
	private void TCScreen(String webViewText) {
		hideProgressDialog();

		setContentView(R.layout.pelephone_tc);
		TextView tcText = (TextView) findViewById(R.id.pelephone_tc_text);
		tcText.setText(webViewText);
		if(BasePicoActivity.isRTLProblematicDevice())
			tcText.setGravity(Gravity.START);
		Button okButton = (Button) findViewById(R.id.pelephone_tc_btn);
		okButton.setVisibility(View.VISIBLE);
		okButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showProgressDialog();
				PelephoneLoginHandler.getInstance().runSignPopup(userName);
			}
		});
	}
	
	private void inFlow() {
		// Under the VoIP policy a push registration id is needed before the status request, and
		// without one the no-push screen opens. Otherwise the home screen shows when in home, and
		// elsewhere status 2 is sent directly.
		if(ConnectionManager.checkVoipPolicy()) {
			String registrationId = GCMWrapper.getInstance().getRegistrationId();
			if (registrationId != null) {
				showProgressDialog();
				PelephoneLoginHandler.getInstance().runGetClientStatus(userName);
			} else 
				noPushScreen();
		}
		else {
			if(ConnectionManager.isInHome())
				homeScreen();
			else{
				inStatus = IN_STATUS_FALSE;
				showProgressDialog();
				PelephoneLoginHandler.getInstance().runUpdateClientStatus(userName, inStatus);
			}
		}
	}
	
	private void noPushScreen() {
		hideProgressDialog();
		setContentView(R.layout.pelephone_no_push_screen);
		// Starts push registration so the button below can find an id. If there is still none, the
		// IN screen opens in off mode.
		GCMWrapper.getInstance().initGCM(getString(R.string.c2dm_sender_id));
		Button button = (Button) findViewById(R.id.no_push_button);
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String registrationId = GCMWrapper.getInstance().getRegistrationId();
				if (registrationId != null) {
					showProgressDialog();
					PelephoneLoginHandler.getInstance().runGetClientStatus(userName);
				} else
					inScreen(true, false);
			}
		});
	}
	
	private void homeScreen() {
		hideProgressDialog();
		setContentView(R.layout.pelephone_home_screen);
		if(BasePicoActivity.isRTLProblematicDevice()) {
			TextView tv = (TextView) findViewById(R.id.home_text1);
			tv.setGravity(Gravity.START);
			tv = (TextView) findViewById(R.id.home_text2);
			tv.setGravity(Gravity.START);
		}

		Button okButton = (Button) findViewById(R.id.pelephone_home_ok_button);
		okButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Clears INEnabled and moves to the push token step without sending any status.
				INEnabled = false;
				updatePushToken();
			}
		});
	}
			
	/**
	 * With off true (no push token), OK always sends status 6 and the checkbox cannot be clicked.
	 * Otherwise the checkbox chooses 1, which also sets showInPopup, or 2. isChecked sets the
	 * starting state and texts.
	 */
	private void inScreen(final boolean off, boolean isChecked) {
		hideProgressDialog();
		setContentView(R.layout.pelephone_in_screen);
		
		final TextView info1 = (TextView) findViewById(R.id.info_1_tv);
		final TextView info2 = (TextView) findViewById(R.id.info_2_tv);
		final TextView info0 = (TextView) findViewById(R.id.info_0_tv);
		final TextView text = (TextView) findViewById(R.id.in_screen_color_text);
		final TextView titleCb = (TextView) findViewById(R.id.pelephone_in_cb_tv);
		final TextView title = (TextView) findViewById(R.id.textView1);
		if(BasePicoActivity.isRTLProblematicDevice()) {
			info1.setGravity(Gravity.START);
			info2.setGravity(Gravity.START);
			info0.setGravity(Gravity.START);
			text.setGravity(Gravity.START);
			titleCb.setGravity(Gravity.START);
			title.setGravity(Gravity.START);
		}
		// Each info line gets a bullet prefix.
		info1.setText("\u2022 " + getString(R.string.pelephone_in_text_info_1));
		info2.setText("\u2022 " + getString(R.string.pelephone_in_text_info_2));
		
		final CheckBox cb = (CheckBox) findViewById(R.id.pelephone_in_cb);
		cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				setText(isChecked);
			}
		});
		Button okButton = (Button) findViewById(R.id.in_ok_button);
		okButton.setVisibility(View.VISIBLE);
		okButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				int inNewStatus;
				if(off)
					inNewStatus = IN_STATUS_PUSH;
				else if (cb.isChecked()) { // true if IN is on
					inNewStatus = IN_STATUS_TRUE;
					showInPopup = true;
				}
				else // false if IN is off
					inNewStatus = IN_STATUS_FALSE;
				inStatus = inNewStatus;
				showProgressDialog();
				PelephoneLoginHandler.getInstance().runUpdateClientStatus(userName, inStatus);
			}
		});
		// The explicit setText afterwards covers off mode and the case where setChecked leaves the
		// state unchanged, so the change listener never fires.
		if(!off)
			cb.setChecked(isChecked);
		else
			cb.setClickable(false);
		setText(isChecked);
	}

	private void setText(boolean isChecked){
		TextView cb = (TextView)findViewById(R.id.pelephone_in_cb_tv);
		TextView tv = (TextView)findViewById(R.id.in_screen_color_text);
		if(isChecked) {
			cb.setText(getString(R.string.pelephone_in_text_on_title));
			// Colors are read as strings from color resources and parsed with Color.parseColor, so
			// they must be in a format it accepts.
			tv.setTextColor(Color.parseColor(getString(R.color.pelephone_on_color_text)));
			tv.setText(getString(R.string.pelephone_in_text_on));
		} else {
			cb.setText(getString(R.string.pelephone_in_text_off_title));
			tv.setTextColor(Color.parseColor(getString(R.color.pelephone_off_color)));
			tv.setText(getString(R.string.pelephone_in_text_off));
		}
	}

	// Back key: when logged in the process is killed, on the signup screen
	// the validate screen is opened again to force user validation
	@Override
	public boolean onKeyDown(int keycode, KeyEvent msg){
		// When logged in, the register state is removed and the process is killed, so nothing
		// after that runs. On the signup screen the flag is cleared first, so a second back press
		// goes to the default handling.
		if (keycode == KeyEvent.KEYCODE_BACK) {
			if(Prefs2.getBoolean(Prefs2.PF.CMMS_LOGGED_IN)) {
				NotificationUtils.getInstance().removeRegisterState();
				Process.killProcess(Process.myPid());
			} else if(Prefs2.getBoolean(Prefs2.PF.PALTEL_SIGNUP_SCREEN)) {
				Prefs2.setBoolean(Prefs2.PF.PALTEL_SIGNUP_SCREEN, false);
				validateScreen();
				return true;
			}
		}
		// Every other key, and back on any other screen, removes the register state and then gets
		// the default handling.
		NotificationUtils.getInstance().removeRegisterState();
		return super.onKeyDown(keycode, msg);
	}
	
	/*
	 * Removes the broadcast receiver that gets incoming SMS messages
	 */
	@Override
	protected void onDestroy() {
        super.onDestroy();
		// Submitting on the signup screen also removes the receiver; this call covers leaving
		// without submitting.
		SmsReader.removeSmsBroadcastReceiver(this);
	}

}
