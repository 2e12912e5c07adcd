/*
 * Drives sign-in as a chain of asynchronous steps. Each SBBLoginHandler request reports back
 * through one of the on...Result callbacks, and each callback either starts the next request,
 * swaps the activity's layout to the next screen, or shows an error with retry and OK actions. A
 * first run goes: domain list, domain choice, language resources, credential validation, code
 * entry with SMS auto-fill, terms acceptance, signup, address book check, login and push token
 * update. A run with CMMS_LOGGED_IN already set goes from language resources straight to login.
 * Progress lives in fields and in Prefs2 flags, which the back key also reads to pick its target
 * screen.
 */
package com.oblezo.android.pico.login.sbb;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.ixlator.android.cmmsclient.data.DomainListObject;
import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;
import com.oblezo.android.infra.AndroidAdapter;
import com.oblezo.android.notification.NotificationUtils;
import com.oblezo.android.pico.BasePicoActivity;
import com.oblezo.android.pico.R;
import com.oblezo.android.pico.gcm.GCMWrapper;
import com.oblezo.android.pico.genericlogin.LoginGuiListener.ResultState;
import com.oblezo.android.pico.listadapter.SBBDomainSelectionAdapter;
import com.oblezo.android.pico.login.BaseCmmsLoginActivity;
import com.oblezo.android.pico.login.BaseCmmsLoginActivity.ErrorType;
import com.oblezo.android.pico.login.PicoStartTab;
import com.oblezo.android.pico.paltel.PaltelCountryCodeListAdapter;
import com.oblezo.android.pico.paltel.PaltelErrorAndMessageHandler.ErrorButtonCallBack;
import com.oblezo.android.pico.preferences.Prefs;
import com.oblezo.android.pico.preferences.Prefs2;
import com.oblezo.android.pico.preferences.Prefs2.PF;
import com.oblezo.android.pico.sms.SmsReader;
import com.oblezo.android.pico.ui.ProgressDialogExtended;
import com.oblezo.mvutil.ui.GUIUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Set;

public class SBBLoginActivity extends BaseCmmsLoginActivity implements SBBLoginGuiListener
{
	private static final String TAG = "SBBLoginActivity";
	/**
	 * Placeholder in the signup info text that setNumberTag swaps for the phone number the user
	 * typed.
	 */
	private static final String NUMBER_TAG = "NUMBER_TAG";

	/**
	 * Set only by a tap in the country selection list.
	 */
	private String countryCode;
	/**
	 * Upper-cased country code of the tapped domain; showValidateScreen turns it into the dialing
	 * prefix that pre-fills the mobile field.
	 */
	private String countryCodeSelection;
	/**
	 * The country list the adapter currently shows, so a tapped position maps straight to a region
	 * code; it is rebuilt on every search edit.
	 */
	List<String> list;
	/**
	 * Delivery method passed to runValidate and reused by the validation retry button; it starts
	 * as "SMS" and becomes "IVR" once the already-installed prompt is accepted.
	 */
	private String validateMethod = "SMS";
	private boolean showLoginError = false;
	/**
	 * Code entered on the signup screen, kept so the terms screen's confirm button can still send
	 * it after the layout has changed.
	 */
	private String validationCode;
	/**
	 * The mobile field as typed, captured before a leading '+' is added, and shown later through
	 * NUMBER_TAG.
	 */
	private String phoneNumber;
	/**
	 * Becomes true when the terms page finishes loading, so cancelling the loading dialog
	 * afterwards does not return to the signup screen.
	 */
	boolean webpageConnected = false;
	/**
	 * Read by onKeyDown so Back leaves the country list for the validate screen instead of
	 * reaching the default handling.
	 */
	private boolean inCountrySelectionScreen;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		showTitleBar = false;
		super.onCreate(savedInstanceState);
		NotificationUtils.getInstance().setRegisterState(false);
		
		
		setContentView(R.layout.splash);
		// Clears the stored landline, mobile, domain and passkey values and re-allows address book
		// access on every launch of this screen.
		Prefs2.setString(Prefs2.PF.PALTEL_VALIDATE_LANDLINE,"");
		Prefs2.setString(Prefs2.PF.PALTEL_VALIDATE_MOBILE, "");
		Prefs2.setString(Prefs2.PF.PALTEL_VALIDATE_DOMAIN,"");
		Prefs2.setString(Prefs2.PF.PALTEL_VALIDATE_PASSKEY,"");
		Prefs2.setBoolean(Prefs2.PF.PALTEL_ALLOW_ADDRESSBOOK, true);

		showProgressDialog();
		
		// The handler's listener is set right after, so every result of the requests started below
		// arrives in this activity's callbacks.
		initCMMS(this,false);		
		SBBLoginHandler.getInstance().setLoginGuiListener(this);
		// In offline mode no request is started, and the splash layout and progress dialog stay as
		// they are.
		if (!checkOfflineMode())
		{
			// A device that completed signup earlier skips domain choice and goes language
			// resources then login; otherwise the flow starts by fetching the domain list.
			if (Prefs2.getBoolean(PF.CMMS_LOGGED_IN))
			{
				SBBLoginHandler.getInstance().runGetClientLanguageResources();
			}
			else
			{
				SBBLoginHandler.getInstance().runGetDomains();
			}
		}
	}

	@Override
	public void onGetDomainList(ResultState resultState, final List<DomainListObject> domainListData)
	{
		Log.d(TAG, "onGetDomainList resultState: " + resultState);
		if (resultState == ResultState.SUCCESS)
		{
			showDomainSelectionScreen(domainListData);
		}
		else
		{
			// -1 is passed where no server error code exists. Retry repeats the domain fetch; OK
			// closes the application.
			handleErrors(ErrorType.CONNECTION_ERROR, new ErrorButtonCallBack()
			{

				@Override
				public void onRetryClick()
				{
					showProgressDialog();
					SBBLoginHandler.getInstance().runGetDomains();
				}

				@Override
				public void onOkClick()
				{
					PicoStartTab.closeApplication(true);
				}
			}
					, -1);
		}
	}

	@Override
	public void onGetClientLanguageResourcesResult(ResultState resultState)
	{
		Log.d(TAG, "onGetClientLanguageResourcesResult resultState: " + resultState);
		if (resultState == ResultState.SUCCESS)
		{
			// The same result serves both paths: after a saved login it continues to runLogin, and
			// after a fresh domain choice it opens the credentials form.
			if (Prefs2.getBoolean(PF.CMMS_LOGGED_IN))
			{
				SBBLoginHandler.getInstance().runLogin();
			}
			else
			{
				showValidateScreen();
			}
		}
		else
		{
			handleErrors(ErrorType.CONNECTION_ERROR, new ErrorButtonCallBack()
			{

				@Override
				public void onRetryClick()
				{
					showProgressDialog();

					SBBLoginHandler.getInstance().runGetClientLanguageResources();
				}

				@Override
				public void onOkClick()
				{
					PicoStartTab.closeApplication(true);
				}
			}
					, -1);
		}
	}

	@Override
	public void onValidateResult(ResultState resultState, int errorCode, final boolean alreadyInstalled, String extra)
	{		
		Log.d(TAG, "onValidateResult resultState: " + resultState);
		// An already-installed report takes precedence over resultState, so the prompt is shown
		// even when the validation itself succeeded.
		if (alreadyInstalled)
		{			
			alreadyInstealledMessage();

		}
		else if (resultState == ResultState.SUCCESS)
		{
			hideProgressDialog();
			showSignupScreen();
		}
		else
		{
			handleErrors(ErrorType.VALIDATION_ERROR, new ErrorButtonCallBack()
			{

				@Override
				public void onRetryClick()
				{
					showProgressDialog();
					// Retry reuses validateMethod, so after the IVR switch a retry also asks for
					// IVR.
					SBBLoginHandler.getInstance().runValidate(validateMethod);
				}

				@Override
				public void onOkClick()
				{
				}
			}
					, errorCode);

		}
	}

	@Override
	public void onReSendResult(ResultState resultState, int errorCode)
	{
		Log.d(TAG, "onReSendResult resultState: " + resultState);
		if (resultState == ResultState.SUCCESS)
		{
			showSignupScreen();
		}
		else
		{
			handleErrors(ErrorType.SIGNUP_ERROR, new ErrorButtonCallBack()
			{

				@Override
				public void onRetryClick()
				{
					showProgressDialog();
					SBBLoginHandler.getInstance().runResendCode();
				}

				@Override
				public void onOkClick()
				{
				}
			}
					, errorCode);
		}
	}

	@Override
	public void onSignupResult(String phoneNumber, ResultState resultState, int errorCode)
	{
		Log.d(TAG, "onSignupResult resultState: " + resultState);
		if (resultState == ResultState.SUCCESS)
		{
			// Persisting remember-me and CMMS_LOGGED_IN makes the next onCreate take the
			// saved-login path, and makes Back on this screen end the process.
			Prefs.setRememberMe(true);
			Prefs2.setBoolean(PF.CMMS_LOGGED_IN, true);
			SBBLoginHandler.getInstance().runCheckAddressBookRecords();

		}
		else
		{
			handleErrors(ErrorType.SIGNUP_ERROR, new ErrorButtonCallBack()
			{

				@Override
				public void onRetryClick()
				{
					showProgressDialog();
					SBBLoginHandler.getInstance().runSignup();
				}

				@Override
				public void onOkClick()
				{
				}
			}
					, errorCode);
		}
	}

	/**
	 * Ends the login path: a fresh token is sent to the server before the main activity opens, and
	 * a token equal to the one stored in PALTEL_PUSH_TOKEN skips the request.
	 */
	private void updatePushToken()
	{
		String newPushToken = GCMWrapper.getInstance().getRegistrationId();
		if (newPushToken != null)
		{
			// Stored as the device registration ID whether or not the server is told about it.
			Prefs.setDeviceRegistrationID(newPushToken);
			String currentToken = Prefs2.getString(PF.PALTEL_PUSH_TOKEN);
			if (!newPushToken.equals(currentToken))
			{
				SBBLoginHandler.getInstance().runUpdatePushToken(newPushToken);
			}
			else
			{
				Log.d(TAG, "push token without change: " + newPushToken);				
				hideProgressDialog();
				startMainActivity();
			}
		}
		else
		{
			Log.d(TAG, "no push token");
			// With no token, Retry initialises GCM again with the sender id and re-runs this
			// method, which can loop through this dialog until a token appears.
			handleErrors(ErrorType.UPDATE_PUSH_TOKEN_ERROR, new ErrorButtonCallBack()
			{

				@Override
				public void onRetryClick()
				{
					showProgressDialog();
					GCMWrapper.getInstance().initGCM(getString(R.string.c2dm_sender_id));
					updatePushToken();
				}

				@Override
				public void onOkClick()
				{
					PicoStartTab.closeApplication(true);
				}
			}
					, -1);
		}
	}

	@Override
	public void onUpdatePushTokenResult(ResultState resultState, int errorCode)
	{
		Log.d(TAG, "onUpdatePushTokenResult resultState: " + resultState);
		if (resultState == ResultState.SUCCESS)
		{
			String pushToken = GCMWrapper.getInstance().getRegistrationId();
			Log.d(TAG, "push token: " + pushToken);
			// The token is saved only after the server accepted it, so a failed update is retried
			// on the next login by the comparison in updatePushToken.
			Prefs2.setString(PF.PALTEL_PUSH_TOKEN, pushToken);
			hideProgressDialog();
			startMainActivity();
		}
		else
		{
			handleErrors(ErrorType.UPDATE_PUSH_TOKEN_ERROR, new ErrorButtonCallBack()
			{

				@Override
				public void onRetryClick()
				{
					showProgressDialog();
					SBBLoginHandler.getInstance().runUpdatePushToken();
				}

				@Override
				public void onOkClick()
				{
					PicoStartTab.closeApplication(true);
				}
			}
					, errorCode);
		}
	}

	@Override
	public void onAddressBookRecordsResult(ResultState resultState, int errorCode)
	{
		Log.d(TAG, "onAddressBookRecordsResult resultState: " + resultState);
		// The dialog is hidden before both branches, so the runLogin on success runs without a
		// visible progress dialog.
		hideProgressDialog();
		if (resultState == ResultState.SUCCESS)
		{
			SBBLoginHandler.getInstance().runLogin();

		}
		else
		{
			handleErrors(ErrorType.ADDRESS_BOOK_ERROR, new ErrorButtonCallBack()
			{

				@Override
				public void onRetryClick()
				{
					showProgressDialog();
					SBBLoginHandler.getInstance().runCheckAddressBookRecords();
				}

				@Override
				public void onOkClick()
				{
				}
			}
					, 	errorCode);
		}
	}

	@Override
	public void onLoginResult(ResultState resultState, int errorCode)
	{
		Log.d(TAG, "onLoginResult resultState: " + resultState);
		if (resultState == ResultState.SUCCESS)
		{
			updatePushToken();
		}
		else
		{
			// Shared by both error dialogs. OK drops the logged-in flag and restarts at the domain
			// list, so the user signs up again instead of retrying the saved login.
			ErrorButtonCallBack okButtonCallBack = new ErrorButtonCallBack()
			{

				@Override
				public void onRetryClick()
				{
					showProgressDialog();
					SBBLoginHandler.getInstance().runLogin();

				}

				@Override
				public void onOkClick()
				{
					showProgressDialog();
					Prefs2.setBoolean(Prefs2.PF.CMMS_LOGGED_IN, false);
					SBBLoginHandler.getInstance().runGetDomains();
				}
			};
				
			// Only codes 5 and 13 have their own handlers; any other code, for example 7, falls to
			// the same handling as 5.
			switch(errorCode)
			{
				case 5:
				{
					handleLoginError5(okButtonCallBack);
					break;
				}	
				case 13:
				{
					handleLoginError13(okButtonCallBack);
					break;
				}
				default:
					handleLoginError5(okButtonCallBack);
					break;
			}
		}
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		// Unregisters the SMS receiver that showSignupScreen registers, in case Back or submit has
		// not already removed it.
		SmsReader.removeSmsBroadcastReceiver(this);
	}

	private void showDomainSelectionScreen(final List<DomainListObject> domainListData)
	{
		hideProgressDialog();		
		setContentView(R.layout.sbb_domain_selection);
		ListView listDomains = (ListView) findViewById(R.id.sbb_domain_list_view);
		final Button continueButton = (Button) findViewById(R.id.sbb_domain_selected_confirm_button);

		// Only domains flagged visible are offered, so list positions refer to this filtered list
		// and not to domainListData.
		ArrayList<DomainListObject> domainListObjectToShow = new ArrayList<DomainListObject>();
		for (DomainListObject domainListObject : domainListData)
		{
			if (domainListObject.isVisible())
			{
				domainListObjectToShow.add(domainListObject);
			}
		}
		final SBBDomainSelectionAdapter sbbDomainSelectionAdapter = new SBBDomainSelectionAdapter(this, domainListObjectToShow, R.color.sbb_domain_slection_screen_selection_row_color);
		listDomains.setAdapter(sbbDomainSelectionAdapter);
		listDomains.setOnItemClickListener(new OnItemClickListener()
		{

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				// Selection is drawn by the adapter from setSelectedPosition; notifyDataSetChanged
				// redraws the rows so only the tapped row looks selected.
				view.setSelected(true);
				sbbDomainSelectionAdapter.setSelectedPosition(position);
				sbbDomainSelectionAdapter.notifyDataSetChanged();
				// position indexes the filtered list given to the adapter.
				Prefs2.setString(PF.UPC_DOMAIN, domainListObjectToShow.get(position).getDomainName());
				countryCodeSelection = domainListObjectToShow.get(position).getCountryCode();
				// Upper-cased because the value is later given to PhoneNumberUtil as a region code
				// such as "CH".
				countryCodeSelection = countryCodeSelection.toUpperCase();
				continueButton.setEnabled(true);
			}
		});
		continueButton.setOnClickListener(new OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				showProgressDialog();
				// Continue is enabled only after a row tap, so UPC_DOMAIN and countryCodeSelection
				// are set before the language resource request starts.
				SBBLoginHandler.getInstance().runGetClientLanguageResources();
			}
		});
		
		
		listDomains.setVisibility(View.VISIBLE);

	}

	private void showCountrySelectionScreen()
	{
		inCountrySelectionScreen = true;
		setContentView(R.layout.sbb_country_selection);
		final ListView countryList = (ListView) findViewById(R.id.country_selection_lv);
		// An empty search text yields every region the phone number library supports.
		list = getCountryList("");
		final PaltelCountryCodeListAdapter adapter = new PaltelCountryCodeListAdapter(this, list);
		countryList.setAdapter(adapter);

		countryList.setOnItemClickListener(new OnItemClickListener()
		{

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				countryCode = list.get(position);
				showValidateScreen();
			}
		});
		final EditText searchEditText = (EditText) findViewById(R.id.contact_list_search_et);
		searchEditText.addTextChangedListener(new TextWatcher()
		{

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count)
			{
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after)
			{
			}

			@Override
			public void afterTextChanged(Editable s)
			{
				String searchText = searchEditText.getText().toString();
				// A new adapter is built for each edit from the refreshed list, keeping list and
				// adapter positions in step for the item click handler.
				list = getCountryList(searchText);
				final PaltelCountryCodeListAdapter adapter = new PaltelCountryCodeListAdapter(SBBLoginActivity.this, list);
				countryList.setAdapter(adapter);

			}
		});

	}

	/**
	 * Filters the library's supported regions by search text, then sorts them by display name. A
	 * region matches when its lower-cased display name or its dialing code contains the text: "41"
	 * keeps CH through code 41. The text itself is not lower-cased before matching.
	 */
	private List getCountryList(String searchText)
	{
		PhoneNumberUtil instance = PhoneNumberUtil.getInstance();
		Set<String> supportedRegions = instance.getSupportedRegions();
		List<String> list = new ArrayList<String>();
		if (searchText.equals(""))
		{
			list.addAll(supportedRegions);
		}
		else
		{
			for (String string : supportedRegions)
			{
				Locale locale = new Locale("", string);				
				if (locale.getDisplayCountry().toLowerCase().contains(searchText) || String.valueOf(instance.getCountryCodeForRegion(string)).toLowerCase().contains(searchText))
				{
					list.add(string);
				}
			}
		}
		Comparator<String> comparator = new Comparator<String>()
		{
			@Override
			public int compare(String o1, String o2)
			{
				Locale o1L = new Locale("", o1);
				Locale o2L = new Locale("", o2);
				// Ordering is by display name in the default locale, compared with
				// String.compareTo, so names sort by character code and not by a locale collator.
				return o1L.getDisplayCountry().compareTo(o2L.getDisplayCountry());
			}
		};
		Collections.sort(list, comparator);
		return list;
	}

	private void showTCScreen()
	{		
		hideProgressDialog();
		setContentView(R.layout.sbb_terms_and_conditions);		
		WebView sbbTCWebView = (WebView) findViewById(R.id.sbb_tc_webView);
		Button confirmButton = (Button) findViewById(R.id.sbb_tc_confirm_button);
		confirmButton.setOnClickListener(new OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				// The acceptance is stored, so the signup screen's submit button sends the code
				// directly next time instead of opening this screen.
				Prefs2.setBoolean(Prefs2.PF.UPC_T_AND_C, true);
				showProgressDialog();
				SBBLoginHandler.getInstance().runSignup(validationCode);
			}
		});
		
		String webPage = this.getString(R.string.url_summery_tc);
		sbbTCWebView.requestFocus(View.FOCUS_DOWN);
		sbbTCWebView.loadUrl(webPage);
		@SuppressWarnings("deprecation")
		final ProgressDialogExtended pdExtended = new ProgressDialogExtended(this);
		pdExtended.setMessage(getString(R.string.progress_dialog_connection_msg));
		pdExtended.setTitle(this.getString(R.string.progress_dialog_connection_title));
		pdExtended.setOnCancelListener(new OnCancelListener()
		{

			@Override
			public void onCancel(DialogInterface dialog)
			{
				// Cancelling the loading dialog before the page has finished returns the user to
				// the code entry screen.
				if (!webpageConnected)
				{
					showSignupScreen();
				}
			}
		});
		pdExtended.show();
		sbbTCWebView.setWebViewClient(new WebViewClient()
		{
			@Override
			public void onPageFinished(WebView view, String url)
			{				
				super.onPageFinished(view, url);
				// The flag is set before pdExtended.cancel because cancel fires the
				// OnCancelListener; in the other order, a page that loaded would still send the
				// user back to signup.
				webpageConnected = true;
				pdExtended.cancel();
				if (BasePicoActivity.isRTLProblematicDevice())
				{
					// On devices flagged by isRTLProblematicDevice, an empty dialog is shown and
					// dismissed at once, then focus goes back to the WebView.
					AlertDialog.Builder alertDialog = new AlertDialog.Builder(SBBLoginActivity.this);
					final AlertDialog d = alertDialog.create();
					d.show();
					d.dismiss();
					sbbTCWebView.requestFocus();
				}
			}
		});

	}
	
    private void alreadyInstealledMessage()
    {
    	hideProgressDialog();
    	DialogInterface.OnClickListener xPositiveClickListener = new DialogInterface.OnClickListener()
    	{
    		public void onClick(DialogInterface dialog, int id)
    		{

    			dialog.cancel();
    			// Accepting switches delivery to IVR for this request and for any later validation
    			// retry, and opens the code entry screen at once without waiting for
    			// onValidateResult.
    			validateMethod = "IVR";
    			SBBLoginHandler.getInstance().runValidate(validateMethod);
    			showSignupScreen();

    		}
    	};
    	DialogInterface.OnClickListener xNegativeClickListener = new DialogInterface.OnClickListener()
    	{
    		public void onClick(DialogInterface dialog, int which)
    		{
    			// Declining only closes the prompt; the progress dialog is already hidden, so the
    			// user stays on the credentials screen.
    			dialog.cancel();
    		}
    	};
    	String elementName = "";
    	String elementValue = getString(R.string.application_already_installde);
    	GUIUtils.createAlertDialog(this, elementName, elementValue, xNegativeClickListener,
                getString(R.string.no), xPositiveClickListener, getString(R.string.yes), android.R.drawable.ic_dialog_alert);
    }

	private void AddressBookMessage()
	{
		DialogInterface.OnClickListener xPositiveClickListener = new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int id)
			{
				dialog.cancel();
				// Either answer leads to the validate screen; only Allow writes
				// PALTEL_ALLOW_ADDRESSBOOK, which onCreate has already set to true.
				Prefs2.setBoolean(Prefs2.PF.PALTEL_ALLOW_ADDRESSBOOK, true);
				showValidateScreen();
			}
		};
		DialogInterface.OnClickListener xNegativeClickListener = new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int which)
			{
				dialog.cancel();
				showValidateScreen();
			}
		};
		String elementName = getString(R.string.address_book_access);
		String elementValue = getString(R.string.address_book_access_msg);
		GUIUtils.createAlertDialog(this, elementName, elementValue, xNegativeClickListener,
                getString(R.string.dont_allow), xPositiveClickListener, getString(R.string.allow),
                android.R.drawable.ic_dialog_alert);
	}

	private void showValidateScreen()
	{		
		inCountrySelectionScreen = false;
		hideProgressDialog();
		setContentView(R.layout.sbb_login_validate);
		fixLayout();
		// The dialing code of the chosen domain's region pre-fills the mobile field: "CH" gives
		// 41, so the field starts as "+41" with the cursor after it.
		String countryCodeForRegion = String.valueOf(PhoneNumberUtil.getInstance().getCountryCodeForRegion(countryCodeSelection));
		final Button login = (Button) findViewById(R.id.sbb_login_confirm_button);
		// Login stays disabled until the user name field is non-empty; the pass key and mobile
		// fields are checked only on click.
		login.setEnabled(false);
		final EditText userNameET = (EditText) findViewById(R.id.sbb_sbb_login_username_value_et);
		final EditText passEt = (EditText) findViewById(R.id.sbb_login_pass_value_et);
		final EditText mobileEt = (EditText) findViewById(R.id.sbb_login_phone_number_value_et);

		userNameET.addTextChangedListener(new TextWatcher()
		{

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count)
			{
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after)
			{
			}

			@Override
			public void afterTextChanged(Editable s)
			{
				boolean enabled = !userNameET.getText().toString().equals("");
				login.setEnabled(enabled);
			}
		});
		mobileEt.setText("+" + countryCodeForRegion);
		mobileEt.setSelection(mobileEt.getText().length());
		login.setOnClickListener(new OnClickListener()
		{			
			@Override
			public void onClick(View v)
			{
				String userName = userNameET.getText().toString();
				String mobileNumber = mobileEt.getText().toString();
				// Kept before the '+' prefix is added, so the signup info text shows the number as
				// typed.
				phoneNumber = mobileNumber;
				String passKey = passEt.getText().toString();
				String language =  Locale.getDefault().getLanguage();
				String country = "";
				
				// Parsing with an empty default region needs international form, so "41791234567"
				// becomes "+41791234567"; an empty field stays empty and is caught by the
				// empty-field check below.
				if (!mobileNumber.isEmpty() && mobileNumber.charAt(0)!='+')
				{
					mobileNumber = '+' + mobileNumber;
				}
								
				PhoneNumberUtil phoneUtil =	PhoneNumberUtil.getInstance();
				boolean isValid=false;
				try
				{
					// The region code of the parsed number is sent as country. If parsing fails,
					// isValid stays false and country stays "".
					Phonenumber.PhoneNumber numberProto=phoneUtil.parse(mobileNumber, "");
					isValid = phoneUtil.isValidNumber(numberProto);
					country = phoneUtil.getRegionCodeForNumber(numberProto);
				}
				catch(NumberParseException e)
				{
				
				}
				
				// Empty fields are reported before an invalid number. The mobile check only fails
				// if the user has cleared the pre-filled prefix.
				if (!userName.equals("") && !mobileNumber.equals("") && !passKey.equals(""))
				{		
					if (isValid)
					{						
						showProgressDialog();
						SBBLoginHandler.getInstance().runValidate(userName, mobileNumber, passKey, country, language, validateMethod);
					}
					else
					{
						handleErrors(ErrorType.VALIDATE_FIELD_ERROR);
					}
				}
				else
				{
					handleErrors(ErrorType.EMPTY_FIELD_ERROR);
				}
			}
		});
	}

	@SuppressWarnings("deprecation")
	private void showSignupScreen()
	{
		// This flag makes Back on this screen return to the validate screen; only that Back path
		// resets it.
		Prefs2.setBoolean(PF.PALTEL_SIGNUP_SCREEN, true);		
		hideProgressDialog();
		setContentView(R.layout.sbb_login_signup);
		final Button signup = (Button) findViewById(R.id.sbb_signup_confirm_button);
		signup.setEnabled(false);
		
		TextView infoValue = (TextView)findViewById(R.id.sbb_signup_info_value_tv);
		// Replaces NUMBER_TAG in the layout's info text with phoneNumber from the validate screen.
		infoValue.setText(setNumberTag(infoValue.getText().toString()));
		
		final EditText input = (EditText) findViewById(R.id.sbb_signup_input_et);
		input.addTextChangedListener(new TextWatcher()
		{

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count)
			{
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after)
			{
			}

			@Override
			public void afterTextChanged(Editable s)
			{
				boolean enabled = !input.getText().toString().equals("");
				signup.setEnabled(enabled);
			}
		});
		signup.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				String validationCodeInput = input.getText().toString();
				if (!validationCodeInput.equals(""))
				{
					// The SMS receiver is removed before submitting, so an arriving message can no
					// longer overwrite the code being sent.
					SmsReader.removeSmsBroadcastReceiver(SBBLoginActivity.this);
					InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(input.getWindowToken(), 0);
					showProgressDialog();
					validationCode = validationCodeInput;
					
					// Users who accepted the terms before sign up directly; otherwise the terms
					// screen sends the code once they confirm.
					if(Prefs2.getBoolean(PF.UPC_T_AND_C))	
					{
						SBBLoginHandler.getInstance().runSignup(validationCode);
					}
					else
					{
						showTCScreen();
					}
				}
				else
				{
					handleErrors(ErrorType.EMPTY_FIELD_ERROR);
				}
			}
		});
		// The code field is pre-filled from an SMS already on the device that matches one of the
		// configured patterns, and the registered receiver can fill it from a message that arrives
		// later.
		String tmp[] = AndroidAdapter.getContext().getResources().getStringArray(R.array.sms_patterns_array);
		String uuid_format = AndroidAdapter.getContext().getResources().getString(R.string.sms_pattern_uuid_format);
		String password = SmsReader.getPatternFromNativeSmsList(tmp, uuid_format);
		if (password != null && !password.equals("")) input.setText(password);
		SmsReader.addSmsBroadcastReceiver(this, input);
		
		Button reSend = (Button) findViewById(R.id.sbb_signup_resend_button);
		reSend.setOnClickListener(new OnClickListener()
		{			
			@Override
			public void onClick(View view)
			{
				showProgressDialog();
				// A successful resend reopens this screen through onReSendResult, which registers
				// the SMS receiver again.
				SBBLoginHandler.getInstance().runResendCode();
			}
		});
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		
		boolean ret = true;
		if (keyCode == KeyEvent.KEYCODE_BACK)
		{
			// Back is consumed here and returns true without reaching the default handling in
			// three cases: the country list, a logged-in device (which ends the process), and the
			// signup screen.
			if (inCountrySelectionScreen)
			{
				showValidateScreen();
				return ret;
			}

			if (Prefs2.getBoolean(PF.CMMS_LOGGED_IN))
			{
				NotificationUtils.getInstance().removeRegisterState();
				android.os.Process.killProcess(android.os.Process.myPid());
			}
			else if (Prefs2.getBoolean(PF.PALTEL_SIGNUP_SCREEN))
			{
				SmsReader.removeSmsBroadcastReceiver(this);
				Prefs2.setBoolean(PF.PALTEL_SIGNUP_SCREEN, false);
				showValidateScreen();
				return ret;
			}
		}
		// Any other key, or Back on the remaining screens, clears the register state before the
		// default handling runs.
		NotificationUtils.getInstance().removeRegisterState();
		ret = super.onKeyDown(keyCode, event);
		return ret;
	}

	@Override
	protected void setBtnTextColor(Button btn, int colorResId)
	{
		// Every button gets the colour parsed from the button_color resource string, whatever
		// colorResId is passed.
		btn.setTextColor(Color.parseColor(getString(R.color.button_color)));
	}
	
	private String setNumberTag(String originalStr)
	{
		String retStr = originalStr;
		// phoneNumber is set by the validate screen's login click, which comes before the signup
		// screen in this activity's flow.
		retStr = retStr.replace(NUMBER_TAG, phoneNumber);
		return retStr;
	}

}
