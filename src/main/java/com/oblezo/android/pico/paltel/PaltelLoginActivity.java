/*
 * Runs this client's registration and login flow. Each step replaces the content view with a new
 * screen: welcome, terms, address-book consent, the validation form with an optional country list,
 * and then code entry. User actions call into the PaltelLoginHandler singleton, and results come
 * back through the PaltelLoginGuiListener callbacks in this class. A successful signup goes on to
 * the address-book check, then login, then the push-token update, and finally startMainActivity;
 * each failed step goes through handleErrors with a retry/OK callback. Several pieces of state
 * steer the screens and the back key: the fields phoneNumber, countryCode, validateMethod and
 * inCountrySelectionScreen, plus the Prefs2 flags CMMS_LOGGED_IN, PALTEL_SIGNUP_SCREEN and
 * UPC_T_AND_C.
 */
package com.oblezo.android.pico.paltel;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;
import com.oblezo.android.infra.AndroidAdapter;
import com.oblezo.android.notification.NotificationUtils;
import com.oblezo.android.pico.PicoUtils;
import com.oblezo.android.pico.R;
import com.oblezo.android.pico.gcm.GCMWrapper;
import com.oblezo.android.pico.login.BaseCmmsLoginActivity;
import com.oblezo.android.pico.login.BaseLoginActivity;
import com.oblezo.android.pico.login.PicoStartTab;
import com.oblezo.android.pico.login.UPCEmbeddedBrowserActivity;
import com.oblezo.android.pico.preferences.Prefs;
import com.oblezo.android.pico.preferences.Prefs2;
import com.oblezo.android.pico.sms.SmsReader;
import com.oblezo.mvutil.ui.GUIUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * Implements the GUI listener so handler results reach this activity; onCreate registers it with
 * PaltelLoginHandler before any request is started.
 */
public class PaltelLoginActivity extends BaseCmmsLoginActivity implements PaltelLoginGuiListener {

	private static final String TAG = "PaltelLoginActivity";

	/**
	 * Copied from the landline field when the validate button is pressed, and later put in place
	 * of NUMBER_TAG in texts; it must be non-null by then, since String.replace throws on a null
	 * replacement.
	 */
	private String phoneNumber;
	/**
	 * Placeholder text inside string resources, replaced by setNumberTag with the entered number.
	 */
	private static final String NUMBER_TAG = "NUMBER_TAG";
	/**
	 * Region code such as "US" used for number parsing and display. It is kept across visits to
	 * the form, so a country picked from the list survives until the form is rebuilt.
	 */
	private String countryCode;
	/**
	 * Starts as "SMS" and switches to "IVR" only when the user accepts the already-installed
	 * dialog; every later validate retry reuses whatever value it holds.
	 */
	private String validateMethod = "SMS";
	/**
	 * True only while the country list is shown, so the back key returns to the form instead of
	 * leaving.
	 */
	private boolean inCountrySelectionScreen;
	/**
	 * The list currently bound to the country ListView; item clicks index into it, so it must
	 * always be replaced together with the adapter.
	 */
	List<String> list;
	/**
	 * Suppresses the generic login error dialog until one default-case login failure has happened
	 * in this activity instance.
	 */
	private boolean showLoginError = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		// CMMS and XMPP must both be enabled; otherwise nothing below runs, so no screen is set
		// here and no listener is registered.
		if(!(PicoUtils.getStringBoolean(R.string.cmms_enable) && PicoUtils.getStringBoolean(R.string.xmpp_enable))){
			return;
		}
 
		NotificationUtils.getInstance().setRegisterState(false);
		setContentView(R.layout.splash);

		// The saved form values are emptied on each launch; validateScreen later fills the fields
		// from these same keys.
		Prefs2.setString(Prefs2.PF.PALTEL_VALIDATE_LANDLINE, "");
		Prefs2.setString(Prefs2.PF.PALTEL_VALIDATE_MOBILE, "");
		Prefs2.setString(Prefs2.PF.PALTEL_VALIDATE_EMAIL, "");
		Prefs2.setString(Prefs2.PF.PALTEL_VALIDATE_PASSKEY, "");
		showProgressDialog();
		initCMMS(this, false);

		// Registered before any run* call so that no result callback is missed.
		PaltelLoginHandler.getInstance().setLoginGuiListener(this);
		
		// The resource fetch starts only when checkOfflineMode returns false.
		if (! checkOfflineMode())
			PaltelLoginHandler.getInstance().runGetClientLanguageResources();
	}

	/**
	 * On success a user already marked logged in goes straight to login, and anyone else sees the
	 * welcome screen. On failure Retry repeats the fetch and OK closes the application.
	 */
	public void onGetClientLanguageResourcesResult(ResultState resultState) {
		Log.d(TAG, "onGetClientLanguageResourcesResult resultState: " + resultState);
		if (resultState == ResultState.SUCCESS) {
			if(Prefs2.getBoolean(Prefs2.PF.CMMS_LOGGED_IN)){
				PaltelLoginHandler.getInstance().runLogin();
			}else{
				welcomeScreen();
			}
		} else {
			handleErrors(ErrorType.CONNECTION_ERROR, new PaltelErrorAndMessageHandler.ErrorButtonCallBack() {
				public void onRetryClick() {
					showProgressDialog();
					PaltelLoginHandler.getInstance().runGetClientLanguageResources();
				}

				public void onOkClick() {
					PicoStartTab.closeApplication(true);
				}
			}, -1);
		}
	}
	
	/**
	 * The alreadyInstalled flag is checked before resultState, so that dialog wins even on
	 * success. Retry calls the handler overload that takes only the method, reusing the current
	 * validateMethod.
	 */
	public void onValidateResult(ResultState resultState, int errorCode, boolean alreadyInstalled, String message) {
		Log.d(TAG, "onValidateResult resultState: " + resultState);
		if (alreadyInstalled) {
			alreadyInstealledMessage();
		} else if (resultState == ResultState.SUCCESS) {
			smsMessage();			
		} else {
			handleErrors(ErrorType.VALIDATION_ERROR, new PaltelErrorAndMessageHandler.ErrorButtonCallBack() {
				public void onRetryClick() {
					showProgressDialog();
					PaltelLoginHandler.getInstance().runValidate(validateMethod);
				}

				public void onOkClick() {
				}
			}, errorCode);
		}
	}
	
	/**
	 * A successful resend rebuilds the signup screen, which again prefills from SMS and registers
	 * the receiver.
	 */
	public void onReSendResult(ResultState resultState, int errorCode) {
		Log.d(TAG, "onReSendResult resultState: " + resultState);
		if (resultState == ResultState.SUCCESS) {
			signupScreen();
		} else {
			handleErrors(ErrorType.SIGNUP_ERROR, new PaltelErrorAndMessageHandler.ErrorButtonCallBack() {
				public void onRetryClick() {
					showProgressDialog();
					PaltelLoginHandler.getInstance().runResendCode();
				}

				public void onOkClick() {

				}
			}, errorCode);
		}
	}

	/**
	 * Remember-me and CMMS_LOGGED_IN are set before the address-book check. A later launch
	 * therefore goes straight to runLogin, and the back key then kills the process instead of
	 * returning to the form.
	 */
	public void onSignupResult(String phoneNumberXMPP, ResultState resultState, int errorCode) {
		Log.d(TAG, "onSignupResult resultState: " + resultState);
		if (resultState == ResultState.SUCCESS) {
			Prefs.setRememberMe(true);
			Prefs2.setBoolean(Prefs2.PF.CMMS_LOGGED_IN, true);
			PaltelLoginHandler.getInstance().runCheckAddressBookRecords();
		} else {
			handleErrors(ErrorType.SIGNUP_ERROR, new PaltelErrorAndMessageHandler.ErrorButtonCallBack() {
				public void onRetryClick() {
					showProgressDialog();
					PaltelLoginHandler.getInstance().runSignup();
				}

				public void onOkClick() {

				}
			}, errorCode);
		}
	}
	
	/**
	 * Sends the GCM registration id to the server only when it differs from the last one stored in
	 * PALTEL_PUSH_TOKEN; an unchanged id goes directly to the main activity. A null id shows an
	 * error whose Retry re-initialises GCM and calls this method again, while OK closes the
	 * application.
	 */
	private void updatePushToken() {
		// check push token
		String PushToken = GCMWrapper.getInstance().getRegistrationId();
		
		if (PushToken != null) {
			// The current id is stored locally whether or not it changed.
			Prefs.setDeviceRegistrationID(PushToken);
			String OldPushToken = Prefs2.getString(Prefs2.PF.PALTEL_PUSH_TOKEN);
			
			if (!PushToken.equals(OldPushToken))
				PaltelLoginHandler.getInstance().runUpdatePushToken(PushToken);			
			else {
				Log.d(TAG, "push token without change");
				hideProgressDialog();
				startMainActivity();
			}
		}
		else {
			Log.d(TAG, "no push token");
			handleErrors(ErrorType.UPDATE_PUSH_TOKEN_ERROR, new PaltelErrorAndMessageHandler.ErrorButtonCallBack() {
				public void onRetryClick() {
					showProgressDialog();
					GCMWrapper.getInstance().initGCM(getString(R.string.c2dm_sender_id));
					updatePushToken();
				}

				public void onOkClick() {
					PicoStartTab.closeApplication(true);
				}
			}, -1);
		}
	}
	
	/**
	 * Saves the id reported by GCMWrapper as the last sent value, so the next updatePushToken with
	 * the same id skips the server call. Retry uses the handler overload that takes no token.
	 */
	public void onUpdatePushTokenResult(ResultState resultState, int errorCode) {
		Log.d(TAG, "onUpdatePushTokenResult resultState: " + resultState);
		if (resultState == ResultState.SUCCESS) {
			String PushToken = GCMWrapper.getInstance().getRegistrationId();
			Log.d(TAG, "push token updated");
			Prefs2.setString(Prefs2.PF.PALTEL_PUSH_TOKEN, PushToken);
			hideProgressDialog();
			startMainActivity();
		}
		else {
			handleErrors(ErrorType.UPDATE_PUSH_TOKEN_ERROR, new PaltelErrorAndMessageHandler.ErrorButtonCallBack() {
				public void onRetryClick() {
					showProgressDialog();
					PaltelLoginHandler.getInstance().runUpdatePushToken();
				}

				public void onOkClick() {
					PicoStartTab.closeApplication(true);
				}
			}, errorCode);
		}
	}
		
	/**
	 * The progress dialog is hidden before branching, so it disappears on both success and
	 * failure; success continues with runLogin.
	 */
	public void onAddressBookRecordsResult(ResultState resultState, int errorCode) {
		Log.d(TAG, "onAddressBookRecordsResult resultState: " + resultState);
		hideProgressDialog();
		if (resultState == ResultState.SUCCESS) {
			PaltelLoginHandler.getInstance().runLogin();
		} else {
			handleErrors(ErrorType.ADDRESS_BOOK_ERROR, new PaltelErrorAndMessageHandler.ErrorButtonCallBack() {
				public void onRetryClick() {
					showProgressDialog();
					PaltelLoginHandler.getInstance().runCheckAddressBookRecords();
				}

				public void onOkClick() {

				}
			}, errorCode);
		}
	}
		
	/**
	 * Success moves on to the push-token step. Failure shows a different screen depending on the
	 * error code.
	 */
	public void onLoginResult(ResultState resultState, int errorCode) {
		Log.d(TAG, "onLoginResult resultState: " + resultState);
		if (resultState == ResultState.SUCCESS) {		
			updatePushToken();
		} else {
			// Shared by the code 5 and code 13 handlers: Retry restarts at the welcome screen and
			// OK shows the login screen.
			PaltelErrorAndMessageHandler.ErrorButtonCallBack callBack = new PaltelErrorAndMessageHandler.ErrorButtonCallBack() {
				public void onRetryClick() {
					welcomeScreen();
				}

				public void onOkClick() {
					loginScreen();
				}
			};

			// Codes 5 and 13 get their own handlers; any other code shows the login screen.
			switch (errorCode) {
			case 5:
				handleLoginError5(callBack);
				break;
			case 13:
				handleLoginError13(callBack);
				break;
			// Example: the first such failure shows only the login screen and sets showLoginError;
			// the second and later failures also show the LOGIN_ERROR dialog. The flag is an
			// instance field, so a recreated activity starts counting again.
			default:
				loginScreen();
				// the error message is not shown on the first failed login attempt
				if (showLoginError)
					handleErrors(ErrorType.LOGIN_ERROR, null, errorCode);
				else
					showLoginError = true;

			}
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Unregisters the receiver that signupScreen registered, so it does not remain after the
		// activity is destroyed.
		SmsReader.removeSmsBroadcastReceiver(this);
	}

	/**
	 * Continue skips the terms screen once UPC_T_AND_C is true; validateScreen sets that flag.
	 */
	private void welcomeScreen() {
		hideProgressDialog();
		setContentView(R.layout.paltel_welcome);
			
		Button continueBtn = (Button)findViewById(R.id.continue_btn);
		continueBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (Prefs2.getBoolean(Prefs2.PF.UPC_T_AND_C))
					validateScreen();
				else
					TCScreen();
			}
		});
	}

	/**
	 * Starts with the unfiltered list. Each edit of the search field rebuilds both the list and a
	 * new adapter, and a click stores that row's region and returns to the form.
	 */
	private void countrySelectionScreen() {
		inCountrySelectionScreen = true;
		setContentView(R.layout.paltel_country_selection);
		final ListView lv = (ListView)findViewById(R.id.country_selection_lv);
		list = getCountryList("");

		PaltelCountryCodeListAdapter adapter = new PaltelCountryCodeListAdapter(this, list);
		lv.setAdapter(adapter);
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				countryCode = list.get(position);
				validateScreen();
			}
		});
		final EditText searchEditText = (EditText) findViewById(R.id.contact_list_search_et);
		searchEditText.addTextChangedListener(new TextWatcher() {

			public void onTextChanged(CharSequence s, int start, int before, int count) {

			}

			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			public void afterTextChanged(Editable s) {
				String searchText = searchEditText.getText().toString();
				list = getCountryList(searchText);
				PaltelCountryCodeListAdapter adapter = new PaltelCountryCodeListAdapter(PaltelLoginActivity.this, list);
				lv.setAdapter(adapter);
			}
		});
	}

	/**
	 * Returns libphonenumber's supported regions sorted by display name. A non-empty filter keeps
	 * a region when, ignoring case, the filter appears in its display name for the default locale
	 * or in its calling code; for example "44" keeps "GB" because its code is 44. Sorting uses
	 * String.compareTo, which orders by character code rather than locale collation.
	 */
	private List getCountryList(String filter) {

		Set<String> countries = PhoneNumberUtil.getInstance().getSupportedRegions();

		List<String> list = new ArrayList<String>();

		// An empty filter keeps every region without testing it.
		if (filter.equals("")) {
			list.addAll(countries);
		} else {
			String lowerFilter = filter.toLowerCase();
			for (String country : countries) {
				if ((new Locale("", country).getDisplayCountry()).toLowerCase().contains(lowerFilter) || 
						String.valueOf(PhoneNumberUtil.getInstance().getCountryCodeForRegion(country)).toLowerCase().contains(lowerFilter)) {
					list.add(country);
				}
			}
		}

		Comparator<String> comparator = new Comparator<String>() {
			public int compare(String str1, String str2) {
				return (new Locale("", str1).getDisplayCountry()).compareTo((new Locale("", str2).getDisplayCountry()));
			}
		};
		Collections.sort(list, comparator);

		return list;
	}

	
	/**
	 * Builds the arguments for the base startTC. The title is null; Accept leads to the
	 * address-book dialog, Cancel and cancelling the progress dialog both return to the welcome
	 * screen, and the full-terms button opens the embedded browser with the FULLTC type.
	 */
	private void TCScreen() {
		String title = null;
		String webViewText = getString(R.string.url_summery_tc);
		String cancelBtn = getString(R.string.upc_login_cancel);
		String acceptBtn = getString(R.string.upc_login_accept);
		String fullTcBtn = getString(R.string.upc_login_fulltc); 
	
		View.OnClickListener cancelBtnListener = new View.OnClickListener() {
			public void onClick(View v) {
				welcomeScreen();
			}
		};

		View.OnClickListener acceptBtnListener = new View.OnClickListener() {
			public void onClick(View v) {
				AddressBookMessage();
			}
		};

		View.OnClickListener fullTcBtnListener = new View.OnClickListener() {
			public void onClick(View v) {
				// full tc
				Intent browserIntent = new Intent(PaltelLoginActivity.this, UPCEmbeddedBrowserActivity.class);
				browserIntent.putExtra("Embedded-Type", UPCEmbeddedBrowserActivity.EmbeddedType.FULLTC.toString());
				startActivity(browserIntent);
			}
		};
		
		BaseLoginActivity.CancleProgressDialog cancleProgressDialog = new BaseLoginActivity.CancleProgressDialog(){

			public void onCancle() {
				welcomeScreen();				
			}};
			
			// With accept-only mode, the cancel and full-terms labels are passed as null, so only
			// the accept label is supplied.
			if (PicoUtils.getStringBoolean(R.string.tc_accept_btn_only)) {
				cancelBtn = null;
				fullTcBtn = null;
			}

			startTC(title, webViewText, cancelBtn, cancelBtnListener, R.drawable.btn_grey, acceptBtn, acceptBtnListener, R.drawable.btn_welcome_agree_xml, fullTcBtn, fullTcBtnListener, -1, cancleProgressDialog, true, null, false);	
	}

	/**
	 * Yes switches to IVR, starts validation with it and shows the signup screen at once, before
	 * onValidateResult arrives. No only dismisses the dialog, leaving the form in place.
	 */
	private void alreadyInstealledMessage() {
		hideProgressDialog();
		DialogInterface.OnClickListener allowButton = new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();
				validateMethod = "IVR";
				PaltelLoginHandler.getInstance().runValidate(validateMethod);
				signupScreen();
			}
		};
		DialogInterface.OnClickListener dontAllowButton = new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();
			}
		};
		String title = "";
		String text = getString(R.string.application_already_installde);
		GUIUtils.createAlertDialog(this, title, text, dontAllowButton, getString(R.string.no), allowButton, getString(R.string.yes),
				android.R.drawable.ic_dialog_alert);
	}
	
	

	/**
	 * Both choices continue to the form; only Allow stores PALTEL_ALLOW_ADDRESSBOOK as true, and
	 * Don't allow leaves that flag as it was.
	 */
	private void AddressBookMessage() {
		DialogInterface.OnClickListener allowButton = new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();
				Prefs2.setBoolean(Prefs2.PF.PALTEL_ALLOW_ADDRESSBOOK, true);
				validateScreen();
			}
		};
		DialogInterface.OnClickListener dontAllowButton = new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();
				validateScreen();
			}
		};
		String title = getString(R.string.address_book_access);
		String text = getString(R.string.address_book_access_msg);
		GUIUtils.createAlertDialog(this, title, text, dontAllowButton, getString(R.string.dont_allow), allowButton,
				getString(R.string.allow), android.R.drawable.ic_dialog_alert);
	}
	
	/**
	 * Showing the form counts as having accepted the terms, so later welcome screens skip the
	 * terms step.
	 */
	private void validateScreen() {
		inCountrySelectionScreen = false;
		Prefs2.setBoolean(Prefs2.PF.UPC_T_AND_C, true);
		hideProgressDialog();
		setContentView(R.layout.paltel_login_validate);
		fixLayout();
		LinearLayout paltelLayout = (LinearLayout)findViewById(R.id.paltel_layout);
		
		// In viber-client mode the extra fields are hidden and only the landline field is used.
		if (PicoUtils.getStringBoolean(R.string.login_viber_client))
			paltelLayout.setVisibility(View.GONE);
		else
			paltelLayout.setVisibility(View.VISIBLE);

		final TextView countrySelectionTV  = (TextView)findViewById(R.id.country_selection_tv);
		LinearLayout countrySelectionLayout = (LinearLayout)findViewById(R.id.country_selection_layout);
	
		if (PicoUtils.getStringBoolean(R.string.cmms_country_selection)) {		
			countrySelectionLayout.setVisibility(View.VISIBLE);
			countrySelectionLayout.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					GUIUtils.closeKeyBoard(PaltelLoginActivity.this, countrySelectionTV);
					countrySelectionScreen();
				}
			});
		}
		else
			countrySelectionLayout.setVisibility(View.GONE);

		// Get the country by sim card
		if (countryCode == null && PicoUtils.getStringBoolean(R.string.country_from_sim_enable)) {
			TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
			countryCode = telephonyManager.getSimCountryIso();
		}
		// Falls back to the resource default when there was no earlier choice and either the SIM
		// lookup is disabled or it returned an empty string.
		if (countryCode == null || countryCode.equals("")) {
			countryCode = getString(R.string.cmms_country);
		}
		// getSimCountryIso usually gives lowercase codes; for example "us" becomes "US", and the
		// label then reads "United States (+1)" in an English locale.
		countryCode = countryCode.toUpperCase();

		Locale local = new Locale("", countryCode);
		countrySelectionTV.setText(local.getDisplayCountry() + " (+" + PhoneNumberUtil.getInstance().getCountryCodeForRegion(countryCode) + ")");

		final Button login = (Button)findViewById(R.id.validate_btn);
		// The button stays disabled until the landline field is non-empty.
		login.setEnabled(false);
		login.setTextColor(Color.parseColor(getString(R.color.cmms_login_text_btn_color1)));
		final EditText landEt = (EditText)findViewById(R.id.paltel_number_et);
		final EditText mobileEt = (EditText)findViewById(R.id.mobile_number_et);
		final EditText emailEt = (EditText)findViewById(R.id.paltel_email_et);
		final EditText passEt = (EditText)findViewById(R.id.mobile_pass_key_et);

		// The watcher is added before the fields are restored below, so restoring a non-empty
		// saved value also enables the button.
		landEt.addTextChangedListener(new TextWatcher() {

			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			public void afterTextChanged(Editable s) {
				boolean enable;
				if(landEt.getText().toString().equals("")){
					enable = false;
				} else{
					enable = true;
				}
				login.setEnabled(enable);
				if(enable){
					login.setTextColor(Color.parseColor(getString(R.color.cmms_login_text_btn_color2)));
				} else{
					login.setTextColor(Color.parseColor(getString(R.color.cmms_login_text_btn_color1)));
				}
			}
		});

		landEt.setText(Prefs2.getString(Prefs2.PF.PALTEL_VALIDATE_LANDLINE));
		mobileEt.setText(Prefs2.getString(Prefs2.PF.PALTEL_VALIDATE_MOBILE));
		emailEt.setText(Prefs2.getString(Prefs2.PF.PALTEL_VALIDATE_EMAIL));
		passEt.setText(Prefs2.getString(Prefs2.PF.PALTEL_VALIDATE_PASSKEY));

		// Sets the focus chain: landline leads straight to the button in viber mode, and otherwise
		// to mobile and then email. Enter in email moves to the pass key, and the pass key leads
		// to the button.
		if (PicoUtils.getStringBoolean(R.string.login_viber_client))
			landEt.setNextFocusDownId(R.id.validate_btn);
		else {
			landEt.setNextFocusDownId(R.id.mobile_number_et);
			mobileEt.setNextFocusDownId(R.id.paltel_email_et);
			passEt.setNextFocusDownId(R.id.validate_btn);
		}
		emailEt.setOnKeyListener(new View.OnKeyListener(){
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				boolean handled = false;
				if( ( event.getAction() == KeyEvent.ACTION_DOWN ) && ( keyCode == KeyEvent.KEYCODE_ENTER ) ) {
					// move the focus to the pass key field
					emailEt.clearFocus();
					passEt.requestFocus();
					handled = true;
				}
				return handled;

			}
		});
		login.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// close Key Board
				GUIUtils.closeKeyBoard(PaltelLoginActivity.this, countrySelectionTV);
				
				boolean demo = false;
				
				String paltelNumber = landEt.getText().toString();
				phoneNumber = paltelNumber;
				String mobileNumber = mobileEt.getText().toString();
				String email = emailEt.getText().toString();
				String passKey = passEt.getText().toString();
				// Sends the language's display name in the default locale, for example "English",
				// not a language code.
				String language = Locale.getDefault().getDisplayLanguage();
				String country = countryCode;

				// demo mode replaces the entered values with fixed test data
				if (demo) {
					paltelNumber = "97000000000"; 
					mobileNumber = "0500000000";
					email = "demo.user@mail.example"; 
					passKey = "PASSKEY_PLACEHOLDER";
				}
							
				// Viber mode parses the landline number with countryCode as the default region,
				// and a parse failure leaves isValid false. An empty field gives
				// EMPTY_FIELD_ERROR; otherwise both validity and at least 10 typed characters are
				// required, so a 9-character entry is rejected whatever the parser says.
				if (PicoUtils.getStringBoolean(R.string.login_viber_client)) {
					PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
					Phonenumber.PhoneNumber numberProto = null;
					boolean isValid = false;
					
					try {
						numberProto = phoneUtil.parse(paltelNumber, country);
						isValid = phoneUtil.isValidNumber(numberProto);
					} catch (NumberParseException e) {
					}
					
					if (! paltelNumber.equals("")) {
						if (isValid && paltelNumber.length() >= 10) {
							showProgressDialog();					
							// Only the number goes to the handler; mobile, email and pass key are
							// passed as null.
							PaltelLoginHandler.getInstance().runValidate(paltelNumber, null, null, null, country, language, validateMethod);					
						}
						else
							handleErrors(ErrorType.VALIDATE_FIELD_ERROR);
					}
					else
						handleErrors(ErrorType.EMPTY_FIELD_ERROR);
				}
				else {
					// Outside viber mode all four fields must be non-empty, and no format check is
					// made.
					if (paltelNumber.equals("") || mobileNumber.equals("") || email.equals("") || passKey.equals(""))
						handleErrors(ErrorType.EMPTY_FIELD_ERROR);
					else {
						showProgressDialog();					
						PaltelLoginHandler.getInstance().runValidate(paltelNumber, mobileNumber, email, passKey, country, language, validateMethod);					
					}
				}
			}
		});
	}

	/**
	 * Shows the SMS notice with the entered number in place of NUMBER_TAG; OK continues to the
	 * code-entry screen.
	 */
	private void smsMessage() {
		hideProgressDialog();
		DialogInterface.OnClickListener okButton = new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();
				signupScreen();
			}
		};
		String title = getString(R.string.paltel_sms_message_title);
		String text = getString(R.string.paltel_sms_message);
		text = setNumberTag(text);

		GUIUtils.createAlertDialog(this, title, text, okButton, getString(R.string.ok_button), null, null,
				android.R.drawable.ic_dialog_alert);
	}

	/**
	 * Setting PALTEL_SIGNUP_SCREEN makes the back key return to the form. The submit button is
	 * enabled only while the code field is non-empty, using the same colour switch as the form.
	 */
	private void signupScreen() {
		Prefs2.setBoolean(Prefs2.PF.PALTEL_SIGNUP_SCREEN, true);
		hideProgressDialog();
		setContentView(R.layout.paltel_login_signup);

		fixLayout();
		final Button signup = (Button)findViewById(R.id.signup_btn);
		signup.setEnabled(false);
		signup.setTextColor(Color.parseColor(getString(R.color.cmms_login_text_btn_color1)));
		TextView tv = (TextView)findViewById(R.id.signup_title_tv);
		tv.setText(setNumberTag(tv.getText().toString()));
		final EditText et = (EditText)findViewById(R.id.signup_et);
		et.addTextChangedListener(new TextWatcher() {

			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			public void afterTextChanged(Editable s) {
				boolean enable;
				if(et.getText().toString().equals("")){
					enable = false;
				} else{
					enable = true;
				}
				signup.setEnabled(enable);
				if(enable){
					signup.setTextColor(Color.parseColor(getString(R.color.cmms_login_text_btn_color2)));
				} else{
					signup.setTextColor(Color.parseColor(getString(R.color.cmms_login_text_btn_color1)));
				}
			}
		});
		signup.setOnClickListener(new View.OnClickListener() {
			// Submitting first unregisters the SMS receiver, so no incoming SMS can overwrite the
			// field while signup runs.
			public void onClick(View v) {
				String validationCode = et.getText().toString();
				if (!validationCode.equals("")) {
					SmsReader.removeSmsBroadcastReceiver(PaltelLoginActivity.this);
					InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(et.getWindowToken(), 0);

					showProgressDialog();
					PaltelLoginHandler.getInstance().runSignup(validationCode);
				} else {
					handleErrors(ErrorType.EMPTY_FIELD_ERROR);
				}
			}
		});
		
		// set code from sms if have
		String [] patternsList = AndroidAdapter.getContext().getResources().getStringArray(R.array.sms_patterns_array);
		// Looks through the existing SMS list for a code matching the configured patterns; the
		// watcher is already attached, so a found code also enables the button.
		String uuidFormatPattern =  AndroidAdapter.getContext().getResources().getString(R.string.sms_pattern_uuid_format);
		String patternResult = SmsReader.getPatternFromNativeSmsList(patternsList, uuidFormatPattern);
		
		if (patternResult != null && ! patternResult.equals("")) {
			et.setText(patternResult);
		}
		
		// register to sms event
		SmsReader.addSmsBroadcastReceiver(this, et);
		
		// Resend requests a new code; onReSendResult rebuilds this screen on success.
		Button reSend = (Button)findViewById(R.id.resend_code);
		reSend.setOnClickListener(new View.OnClickListener() {		
			public void onClick(View arg0) {
				showProgressDialog();
				PaltelLoginHandler.getInstance().runResendCode();
			}
		});
	}
	
	/**
	 * The single button simply retries runLogin, whose outcome returns through onLoginResult.
	 */
	private void loginScreen() {
		hideProgressDialog();

		setContentView(R.layout.paltel_login);
		Button login = (Button)findViewById(R.id.login_btn);
		login.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				showProgressDialog();
				PaltelLoginHandler.getInstance().runLogin();
			}
		});
	}

	@Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        // Back is handled in order. On the country list it returns to the form. A logged-in user
        // clears the register state and kills the process. On the code screen it unregisters the
        // receiver, clears the flag and returns to the form.
        if ((keyCode == KeyEvent.KEYCODE_BACK))
        {
        	if (inCountrySelectionScreen){
        		validateScreen();
        		return true;
        	}
        	else if (Prefs2.getBoolean(Prefs2.PF.CMMS_LOGGED_IN)) {
        		NotificationUtils.getInstance().removeRegisterState();
        		android.os.Process.killProcess(android.os.Process.myPid());
        	}else if (Prefs2.getBoolean(Prefs2.PF.PALTEL_SIGNUP_SCREEN)) {
        		SmsReader.removeSmsBroadcastReceiver(PaltelLoginActivity.this);
        		Prefs2.setBoolean(Prefs2.PF.PALTEL_SIGNUP_SCREEN, false);
        		validateScreen();
        		return true;
        	}
        }
        // Reached for every other key and every other back case: the register state is cleared
        // before the default handling runs.
        NotificationUtils.getInstance().removeRegisterState();

        return super.onKeyDown(keyCode, event);
    }
	
	/**
	 * Ignores btnColor, so every button passed here gets button_color.
	 */
	@Override
	protected void setBtnTextColor(Button btn, int btnColor) {
		btn.setTextColor(Color.parseColor(getString(R.color.button_color)));
	}
	
	/**
	 * Replaces every occurrence of NUMBER_TAG, for example "sent to NUMBER_TAG" becomes "sent to
	 * 0501234567".
	 */
	private String setNumberTag(String text) {
		text = text.replace(NUMBER_TAG, phoneNumber);
		return text;
	}
	
}
