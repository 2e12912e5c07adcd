/*
 * Builds the settings screen and wires its controls to stored preferences (Prefs, Prefs2) and to
 * phone-engine commands (MVPhoneCommands). onCreate inflates the layout, registers two login-state
 * callbacks and runs a chain of init methods that hide rows by resource flags and attach switch
 * and button listeners. The callbacks post status, number, interception and billing refreshes onto
 * the handler, and onDestroy unregisters them. The exit buttons pass through confirmation popups
 * to standby, shutdown or logout paths; logout can first run CmmsLogoutTask in the background
 * behind a progress dialog. ResetTask authenticates and resets the service, unregisters SIP while
 * waiting up to 15000 ms on the shared waitFlag monitor, then logs in again and picks a success,
 * restart or error outcome.
 */
package com.oblezo.android.pico;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.wifi.WifiConfiguration;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixlator.android.cmmsclient.data.CmmsApi;
import com.ixlator.android.cmmsclient.data.JsonManagerException;
import com.oblezo.android.engine.MVPhoneCommands;
import com.oblezo.android.engine.xmpp.contentProvider.DBTables;
import com.oblezo.android.infra.AndroidAdapter;
import com.oblezo.android.pico.FacebookActivity.FacebookCallback;
import com.oblezo.android.pico.InviteActivity.InviteMethod;
import com.oblezo.android.pico.PelephoneInActivity.PelephoneInCallback;
import com.oblezo.android.pico.c2dm.C2dmUtils;
import com.oblezo.android.pico.cms.CmsKeepAliveManager;
import com.oblezo.android.pico.data.Enums;
import com.oblezo.android.pico.data.SipParams;
import com.oblezo.android.pico.genericlogin.LoginClassification;
import com.oblezo.android.pico.genericlogin.LoginClassification.LoginBrandingType;
import com.oblezo.android.pico.genericlogin.LoginClassification.LoginMethod;
import com.oblezo.android.pico.intentservice.ConnectivityService;
import com.oblezo.android.pico.keypad.CallsTable;
import com.oblezo.android.pico.login.BasePicoStart;
import com.oblezo.android.pico.login.ConnectionManager;
import com.oblezo.android.pico.login.ConnectionManager.ClientActivateState;
import com.oblezo.android.pico.login.ConnectionManager.LocalConnectionPolicy;
import com.oblezo.android.pico.login.LoginManager;
import com.oblezo.android.pico.login.PicoStartTab;
import com.oblezo.android.pico.login.UPCDialogActivity;
import com.oblezo.android.pico.login.UPCEmbeddedBrowserActivity;
import com.oblezo.android.pico.login.UPCEmbeddedBrowserActivity.EmbeddedType;
import com.oblezo.android.pico.login.UPCLoginActivity.LoginCMSResult;
import com.oblezo.android.pico.net.NetUtils;
import com.oblezo.android.pico.paltel.CMMSAdderessBookRecords;
import com.oblezo.android.pico.paltel.PaltelErrorAndMessageHandler;
import com.oblezo.android.pico.paltel.PaltelErrorAndMessageHandler.ErrorButtonCallBack;
import com.oblezo.android.pico.pelephone.PelephoneLoginActivity;
import com.oblezo.android.pico.policy.CmsParamsManager;
import com.oblezo.android.pico.preferences.Prefs;
import com.oblezo.android.pico.preferences.Prefs2;
import com.oblezo.android.pico.preferences.Prefs2.PEF;
import com.oblezo.android.pico.preferences.Prefs2.PF;
import com.oblezo.android.pico.preferences.PrefsEnum.CallInterceptionState;
import com.oblezo.android.pico.receivers.OutCallReceiver;
import com.oblezo.android.pico.social.SocialManager;
import com.oblezo.android.pico.ui.ACSwitch;
import com.oblezo.android.pico.ui.ErrorHandler;
import com.oblezo.android.pico.uicallbacks.CallBackHandler;
import com.oblezo.mvutil.Log;
import com.oblezo.mvutil.network.NetworkUtils;
import com.oblezo.mvutil.network.NetworkUtils.ConnectionState;
import com.oblezo.mvutil.ui.GUIUtils;
import com.oblezo.ws.hostlynx.services.commons.cos.DistributionUserCOS.FieldVisibilityStatus;
import com.oblezo.ws.hostlynx.services.distribution.client.base.BAuthenticateResultWrapper;
import com.oblezo.ws.hostlynx.services.distribution.client.base.BCombinedLoginResultWrapper;
import com.oblezo.ws.hostlynx.services.distribution.client.base.OperationFailureReasons;
import com.oblezo.ws.hostlynx.services.integration.client.v2.ReactivateServiceResultWrapper;
import com.oblezo.ws.manager.CmsAttributeWrapper;
import com.oblezo.ws.manager.CmsWrapper;

public class SettingsActivity extends BasePicoActivity
{

	private static final String TAG = "Settings";
	/**
	 * Menu item id handled in onMenuItemSelected; this class's onCreateOptionsMenu adds no items
	 * itself and only defers to the superclass.
	 */
	private static final int EXIT = 113;
	/**
	 * Dialog shared by showProgressDialog and hideProgressDialog for the CMMS logout path; null
	 * means none is showing. ResetTask keeps its own separate dialog.
	 */
	private ProgressDialog progressDialog;
	/**
	 * Static monitor shared between ResetTask's background thread, which waits on it, and the SIP
	 * logout callback, which notifies it. Being static, it is shared by every instance of this
	 * activity.
	 */
	private static final Object waitFlag = new Object();

	/**
	 * Status and number views are looked up once in onCreate and must be assigned before
	 * updateUPCStatusTV or updateDisplayName run, since both write to them.
	 */
	private TextView upcStatusTV;
	private TextView upcNumberTV;

	/**
	 * CallBackHandler may call this from a worker thread (initPhoneMode calls loginStateChangedGUI
	 * from one), so the view updates are posted to the handler to run on the UI thread.
	 */
	CallBackHandler.LoginStateChangeGUI loginStateChangeGUI = new CallBackHandler.LoginStateChangeGUI()
	{

		@Override
		public void loginStateChangeGUI()
		{
			// With no handler the refresh is dropped rather than run on the calling thread.
			if (handler != null)
			{
				handler.post(new Runnable()
				{

					@Override
					public void run()
					{
						updateNetworkStatusGUI();
						updateUPCStatusTV();
						updateCallInterceptionText();
						updateDisplayName();

					}
				});
			}
		}
	};
	/**
	 * Unlike the GUI callback, this one refreshes only the billing text.
	 */
	CallBackHandler.LoginStateChangeResponse loginStateChangeResponse = new CallBackHandler.LoginStateChangeResponse()
	{

		@Override
		public void LoginStateChangeResponse()
		{
			if (handler != null)
			{
				handler.post(new Runnable()
				{

					@Override
					public void run()
					{
						updateBillingLayout();
					}
				});
			}
		}
	};
	/**
	 * A new ResetTask is created on every confirmation because an AsyncTask instance can be
	 * executed only once.
	 */
	private DialogInterface.OnClickListener resetButtonclick = new DialogInterface.OnClickListener()
	{
		@Override
		public void onClick(DialogInterface dialog, int which)
		{
			new ResetTask().execute();
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.settings);
		// These registrations are paired with the unregister calls in onDestroy; without them the
		// handler would keep references to a destroyed activity.
		CallBackHandler.registerLoginStateChangeGUICallBack(loginStateChangeGUI);
		CallBackHandler.registerLoginStateChangeResponse(loginStateChangeResponse);

		// Read once here and used only as the visibility of the about and help buttons.
		final boolean tabMode = PicoUtils.getStringBoolean(R.string.enable_tab_mode);

		LinearLayout statusLayout = (LinearLayout) findViewById(R.id.settings_status_layout);
		upcStatusTV = (TextView) findViewById(R.id.settings_statusTV);
		upcNumberTV = (TextView) findViewById(R.id.settings_my_numberTV);
		// Runs only after both text views are assigned, because it writes the status view and then
		// calls updateDisplayName on the number view.
		updateUPCStatusTV();

		if (PicoUtils.getStringBoolean(R.string.upc_settings_status_enabled))
		{
			statusLayout.setVisibility(View.VISIBLE);
		}
		else
		{
			statusLayout.setVisibility(View.GONE);
		}
		// hideDisabledRows must run before the init methods: initCallInterception reads its row's
		// visibility, so a row already hidden by its flag is left hidden and its switch is never
		// wired.
		hideDisabledRows();
		initStartupOption();
		initStunOption();
		initNumberManipulationOption();
		initHomeAndGoOption();
		initCallInterception();
		initPhoneMode();
		init3GMode();
		initRingtone();
		initFacebook();
		initCMMS();
		initPelephoneIn();

		startActivityOnButtonClick(R.id.Button_fulltc, UPCEmbeddedBrowserActivity.class,
				(PicoUtils.getStringBoolean(R.string.upc_settings_fulltc_enabled)),
				EmbeddedType.FULLTC);
		startActivityOnButtonClick(R.id.Button_fulltc_pelephone, PelephoneTCActivity.class,
				(PicoUtils.getStringBoolean(R.string.enable_settings_option_terms_and_conditions_pelephone)));

		// The button, like its row in hideDisabledRows, is shown only when a web page address is set.
		Button WebPageButton = startActivityOnButtonClick(R.id.Button_webpage, WebPageActivity.class,
				(!getString(R.string.web_page_address).equals("")));

		// The account button shows unless every settings field visibility is READ_ONLY_HIDDEN, and
		// always shows in stand-alone mode; the same expression drives the account row in
		// hideDisabledRows.
		boolean accountVisible = (!PicoUtils.checkAllSettingsVisibilitiesAre(FieldVisibilityStatus.READ_ONLY_HIDDEN) || PicoUtils.isStandAlone());
		startActivityOnButtonClick(R.id.Button_account_settings, AccountActivity.class, accountVisible);

		// The button depends only on VIDEO_SETTING being USER_CONTROLLED, while the video row in
		// hideDisabledRows additionally requires enable_settings_option_video_settings.
		boolean videoVisible = (Prefs2.getEnum(PEF.VIDEO_SETTING) == Enums.UserControlled.USER_CONTROLLED);
		startActivityOnButtonClick(R.id.Button_video_settings, VideoSettingsActivity.class, videoVisible);

		startActivityOnButtonClick(R.id.Button_network_settings, NetworkSettingsActivity.class, CmsParamsManager.isCplUserControlled());
		startActivityOnButtonClick(R.id.Button_codec_settings, CodecActivity.class, PicoUtils.getStringBoolean(R.string.enable_codec_settings));
		// Reset goes through a confirmation popup with its own proceed and cancel labels, and only
		// the proceed choice starts ResetTask.
		Button resetButton = (Button) findViewById(R.id.Button_reset_settings);
		resetButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				SettingsActivity.this.createValidationPopup(resetButtonclick, R.string.reset_confirm_popup_title, R.string.reset_confirm_popup_msg,
						R.string.reset_confirm_popup_proceed, R.string.reset_confirm_popup_cancel);
			}
		});
		

		startActivityOnButtonClick(R.id.Button_app_man_settings, AuthenticateUserActivity.class, true);
		
		// The support button shows only when the support e-mail string is non-empty.
		startActivityOnButtonClick(R.id.Button_support, SupportActivity.class, (!(getString(R.string.support_email).equals(""))));
		
		startActivityOnButtonClick(R.id.Button_audio_engine_settings, AudioEngineSettingsActivity.class, PicoUtils.getStringBoolean(R.string.enable_audio_engine_settings_screen));
		
		startActivityOnButtonClick(R.id.Button_viral_settings, ViralDistributionActivity.class);		
		
		// The flag only picks which about screen opens; whether the button shows is decided by
		// tabMode.
		Class<? extends Activity> aboutClass;
		if (PicoUtils.getStringBoolean(R.string.upc_settings_use_about))
			aboutClass = UPCAboutContentActivity.class;
		else
			aboutClass = AboutContentActivity.class;
		startActivityOnButtonClick(R.id.Button_about_settings, aboutClass, tabMode);
		if (PicoUtils.getStringBoolean(R.string.upc_settings_use_help))
		{
			startActivityOnButtonClick(R.id.Button_help_settings, UPCEmbeddedBrowserActivity.class, tabMode, EmbeddedType.HELP_SETTINGS);
		}
		else
		{
			startActivityOnButtonClick(R.id.Button_help_settings, HelpContentActivity.class, tabMode);
		}
		// This listener can be replaced further down when the second logout button is enabled.
		Button shutdownButton = startActivityOnButtonClick(R.id.Button_shutdown, ExitActivity.class);
		final Button logoutButton = (Button) findViewById(R.id.Button_logout_settings);

		// Integer.valueOf throws NumberFormatException if the resource is not an integer. Values
		// 0, 1 and 2 select standby, shutdown and logout in setExitbutton, -1 hides the logout
		// button, and any other value leaves the button shown with no action.
		final int exitMethod = Integer.valueOf(this.getString(R.string.method_exit_screen_on_close_button));
		final boolean useExitScreenOnClose = PicoUtils.getStringBoolean(R.string.use_exit_screen_on_close_button);
		boolean useSecondLogout = PicoUtils.getStringBoolean(R.string.use_second_logout_button_on_settings);

		// Exactly one exit row is shown: with use_exit_screen_on_close_button true, shutdown shows
		// and logout hides; with it false and method 2, the logout button shows and asks to sign
		// out.
		setViewVisible(shutdownButton, useExitScreenOnClose);
		setViewVisible(findViewById(R.id.LinearLayout_shutdown), useExitScreenOnClose);

		setViewVisible(logoutButton, !useExitScreenOnClose && (exitMethod != -1));
		setViewVisible(findViewById(R.id.LinearLayout_logout_settings), !useExitScreenOnClose);

		logoutButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				setExitbutton(exitMethod);
			}
		});

		// The second-logout option forces both rows visible and calls setOnClickListener on the
		// shutdown button, which replaces any listener set earlier, so that button then confirms a
		// sign-out instead.
		if (useSecondLogout)
		{
			// The shutdown button itself is made visible only in exit-screen mode, although its
			// row is forced visible either way.
			if (useExitScreenOnClose)
				shutdownButton.setVisibility(View.VISIBLE);
			logoutButton.setVisibility(View.VISIBLE);
			findViewById(R.id.LinearLayout_logout_settings).setVisibility(View.VISIBLE);
			findViewById(R.id.LinearLayout_shutdown).setVisibility(View.VISIBLE);

			shutdownButton.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					exitLogout();
				}
			});
		}

		// The label's text is passed through replaceKeyPhrasesWithAppInfo and written back to the
		// button.
		String h = PicoUtils.replaceKeyPhrasesWithAppInfo(WebPageButton.getText().toString());
		WebPageButton.setText(h);

		// Fills the billing text once here; later updates come through loginStateChangeResponse.
		updateBillingLayout();
		displayInformationBar();
	}

	/**
	 * Maps the configured exit method to an action; values other than 0, 1 and 2 fall through and
	 * do nothing.
	 */
	private void setExitbutton(final int exitMethod)
	{
		switch (exitMethod)
		{
			case 0:
				exitStandBy();
				break;
			case 1:
				exitShutdown();
				break;
			case 2:
				exitLogout();
				break;
		}
	}

	/**
	 * After confirmation, stored customer id and user name are cleared unless remember-me is set.
	 * Example: with remember-me on, credentials are kept and closeApplication(false) is called;
	 * with it off, both are cleared and closeApplication(true) is called.
	 */
	private void exitStandBy()
	{
		DialogInterface.OnClickListener proceedAction = new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				dialog.cancel();

				if (!Prefs.getRememberMe())
				{
					Prefs.setCustomerId(null);
					Prefs.setUserName(null);
				}
				// Clearing the credentials does not touch remember-me, so this reads the same
				// value that the check above used.
				PicoStartTab.closeApplication(!Prefs.getRememberMe());
			}
		};

		createValidationPopup(proceedAction, R.string.exit_warning_standby_title, R.string.exit_warning_standby_msg);

	}

	/**
	 * Clears credentials the same way as standby, but always calls closeApplication(true) whatever
	 * remember-me says.
	 */
	private void exitShutdown()
	{
		DialogInterface.OnClickListener proceedAction = new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				dialog.cancel();
				Prefs.getUsername();

				if (!Prefs.getRememberMe())
				{
					Prefs.setCustomerId(null);
					Prefs.setUserName(null);
				}

				PicoStartTab.closeApplication(true);
			}
		};

		createValidationPopup(proceedAction, R.string.exit_warning_shutdown_title, R.string.exit_warning_shutdown_msg);
	}

	/**
	 * After confirmation, with cmms_enable set a progress dialog is shown and CmmsLogoutTask runs,
	 * and its onPostExecute ends in logout(); without the flag, logout() runs at once on the UI
	 * thread.
	 */
	private void exitLogout()
	{
		DialogInterface.OnClickListener proceedAction = new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				dialog.cancel();
				if (PicoUtils.getStringBoolean(R.string.cmms_enable))
				{
					showProgressDialog();
					new CmmsLogoutTask().execute();
				}
				else
				{
					logout();
				}

			}
		};

		createValidationPopup(proceedAction, R.string.exit_warning_signout_title, R.string.exit_warning_signout_msg);
	}

	/**
	 * Wipes local call records and database tables and clears the stored account, then closes the
	 * application.
	 */
	private void logout()
	{
		CallsTable.getInstance().removeCalls(null, 0);
		DBTables.getInstance().clear();
		Prefs.setRememberMe(false);
		// Must run before setCustomerId(null) on the next line, because it reads the current
		// customer id; swapped, it would be passed null.
		Prefs.setActivated(Prefs.getCustomerId(), false);
		Prefs.setCustomerId(null);
		Prefs.setDeviceRegistrationID(null);
		Prefs.setUserName(null);

		boolean isStaticRegistrationEnabled = CmsAttributeWrapper.getInstance().isStaticRegistrationEnabled();
		// The third flag comes from the CMS static-registration attribute; the other three are
		// fixed true.
		PicoStartTab.closeApplication(true, true, isStaticRegistrationEnabled, true);
	}

	/**
	 * Three-argument variant that uses the generic exit_warning proceed and cancel labels; its
	 * cancel listener does nothing.
	 */
	private void createValidationPopup(DialogInterface.OnClickListener proceedAction, int titleRef, int messageRef)
	{
		DialogInterface.OnClickListener cancelAction = new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				// Do Nothing Button
			}
		};

		String title = getString(titleRef);
		String msg = getString(messageRef);

		String proceedActionButton = getString(R.string.exit_warning_proceed);
		String cancelActionButton = getString(R.string.exit_warning_cancel);

		GUIUtils.createAlertDialog(this, title, msg, cancelAction, cancelActionButton, proceedAction, proceedActionButton, getPopUpErrorIcon());
	}

	/**
	 * Hides each row whose enable flag or condition is false. Rows are only ever hidden here,
	 * never shown, so later steps may make a row visible again: initRingtone shows the
	 * call-ringtone row when CMS enables custom ringtones, and onCreate can reshow both exit rows.
	 */
	private void hideDisabledRows()
	{

		// Each call in the first branch passes true, which hideDisabledRow treats as enabled, so
		// that branch would leave every row as laid out; with test false only the second branch
		// runs.
		boolean test = false;
		if (test)
		{
			hideDisabledRow(R.id.LinearLayout_application_on, true);
			hideDisabledRow(R.id.LinearLayout_3g_on, true);
			hideDisabledRow(R.id.LinearLayout_status, true);
			hideDisabledRow(R.id.LinearLayout_my_number, true);

			hideDisabledRow(R.id.linearLayout_call_interception, true);

			hideDisabledRow(R.id.linearLayout_startup, true);

			hideDisabledRow(R.id.LinearLayout_network_settings, true);
			hideDisabledRow(R.id.LinearLayout_codec_settings, true);
			hideDisabledRow(R.id.linearLayout_video, true);
			hideDisabledRow(R.id.LinearLayout_billing, true);
			hideDisabledRow(R.id.LinearLayout_pelephone_in, true);
			hideDisabledRow(R.id.LinearLayout_help_settings, true);
			hideDisabledRow(R.id.LinearLayout_reset_settings, true);
			hideDisabledRow(R.id.LinearLayout_app_man_settings, true);
			hideDisabledRow(R.id.LinearLayout_support, true);
			hideDisabledRow(R.id.LinearLayout_fulltc, true);
			hideDisabledRow(R.id.LinearLayout_fulltc_pelephone, true);
			hideDisabledRow(R.id.LinearLayout_about_settings, true);
			hideDisabledRow(R.id.LinearLayout_viral_settings, true);
			hideDisabledRow(R.id.LinearLayout_shutdown, true);
			hideDisabledRow(R.id.LinearLayout_logout_settings, true);
			hideDisabledRow(R.id.linearLayout_number_manipulation, true);

			hideDisabledRow(R.id.LinearLayout_call_ringtone, true);
			hideDisabledRow(R.id.LinearLayout_chat_ringtone, true);
			hideDisabledRow(R.id.LinearLayout_facebook, true);

			hideDisabledRow(R.id.linearLayout_home_and_go, true);

			hideDisabledRow(R.id.linearLayout_cmms, true);
			hideDisabledRow(R.id.LinearLayout_account, true);
			hideDisabledRow(R.id.LinearLayout_webpage, true);
			hideDisabledRow(R.id.LinearLayout_audioenginesettings, true);
			hideDisabledRow(R.id.linearLayout_stun, true);
			
		}
		else
		{
			hideDisabledRow(R.id.LinearLayout_application_on, R.string.enable_settings_option_phone_mode);
			hideDisabledRow(R.id.LinearLayout_3g_on, R.string.enable_settings_option_3g_mode);
			hideDisabledRow(R.id.LinearLayout_status, R.string.enable_settings_option_phone_status);
			hideDisabledRow(R.id.LinearLayout_my_number, R.string.enable_settings_option_phone_number);

			hideDisabledRow(R.id.linearLayout_call_interception, R.string.enable_settings_option_call_interception);

			hideDisabledRow(R.id.linearLayout_startup, R.string.enable_settings_option_auto_startup);

			hideDisabledRow(R.id.LinearLayout_network_settings, R.string.enable_settings_option_network_settings);
			hideDisabledRow(R.id.LinearLayout_codec_settings, R.string.enable_codec_settings);
			// The video row needs both a USER_CONTROLLED video setting and the video settings
			// flag.
			hideDisabledRow(R.id.linearLayout_video, (Prefs2.getEnum(PEF.VIDEO_SETTING) == Enums.UserControlled.USER_CONTROLLED && PicoUtils.getStringBoolean(R.string.enable_settings_option_video_settings)));
			// The billing row stays only when the billing header string is non-empty.
			hideDisabledRow(R.id.LinearLayout_billing, !(getString(R.string.billing_sip_register_header).equals("")));
			// This row stays only for the PELEPHONE_CLIENT login branding type.
			hideDisabledRow(R.id.LinearLayout_pelephone_in, LoginClassification.getLoginBrandingType() == LoginBrandingType.PELEPHONE_CLIENT);

			hideDisabledRow(R.id.LinearLayout_help_settings, R.string.enable_settings_option_help);
			hideDisabledRow(R.id.LinearLayout_reset_settings, R.string.enable_settings_option_reset);
			hideDisabledRow(R.id.LinearLayout_app_man_settings, R.string.enable_settings_option_service_management);
			hideDisabledRow(R.id.LinearLayout_support, R.string.enable_settings_option_support_email);
			hideDisabledRow(R.id.LinearLayout_fulltc, R.string.enable_settings_option_terms_and_conditions);
			hideDisabledRow(R.id.LinearLayout_fulltc_pelephone, R.string.enable_settings_option_terms_and_conditions_pelephone);
			hideDisabledRow(R.id.LinearLayout_about_settings, R.string.enable_settings_option_about);
			hideDisabledRow(R.id.LinearLayout_viral_settings, R.string.enable_settings_option_viral_distribution);
			
			// The shutdown row follows the exit-screen flag and the logout row at the end of this
			// branch follows its negation, so exactly one of them survives this method.
			hideDisabledRow(R.id.LinearLayout_shutdown, R.string.use_exit_screen_on_close_button);
			hideDisabledRow(R.id.linearLayout_number_manipulation, R.string.enable_settings_option_number_manipulation);

			hideDisabledRow(R.id.LinearLayout_call_ringtone, R.string.enable_call_ringtone_settings);
			hideDisabledRow(R.id.LinearLayout_chat_ringtone, R.string.enable_chat_ringtone_settings);
			hideDisabledRow(R.id.LinearLayout_facebook, R.string.enable_facebook_settings);

			hideDisabledRow(R.id.linearLayout_home_and_go, R.string.enable_home_and_go);

			hideDisabledRow(R.id.linearLayout_cmms, R.string.enable_invite_settings);
			hideDisabledRow(R.id.LinearLayout_account, (!PicoUtils.checkAllSettingsVisibilitiesAre(FieldVisibilityStatus.READ_ONLY_HIDDEN) || PicoUtils.isStandAlone()));
			hideDisabledRow(R.id.LinearLayout_webpage, (!getString(R.string.web_page_address).equals("")));
			hideDisabledRow(R.id.LinearLayout_audioenginesettings, R.string.enable_audio_engine_settings_screen);
			
			hideDisabledRow(R.id.linearLayout_stun, (Prefs2.getEnum(PEF.STUN_SETTING) == Enums.UserControlled.USER_CONTROLLED));
			hideDisabledRow(R.id.LinearLayout_logout_settings, !PicoUtils.getStringBoolean(R.string.use_exit_screen_on_close_button));

		}
	}

	/**
	 * Reformats the last SIP billing message: dashes become spaces, " currency:" is removed, and
	 * each colon gets a trailing space. Example: "balance:10-currency:USD" becomes "balance:10
	 * currency:USD", then "balance:10USD", then "balance: 10USD". A null or empty message leaves
	 * the view's previous text unchanged.
	 */
	private void updateBillingLayout()
	{
		TextView billingMessageTV = (TextView) findViewById(R.id.settings_billing_message_TV);
		String m = Prefs2.getString(PF.BILLING_LAST_SIP_MESSAGE);
		if (m != null && !m.equals(""))
		{
			m = m.replace("-", " ").replace(" currency:", "").replace(":", ": ");
			billingMessageTV.setText(m);
		}
	}

	/**
	 * Variant that reads the enable flag from a string resource through
	 * PicoUtils.getStringBoolean.
	 */
	private void hideDisabledRow(int refView, int refIsEnabled)
	{
		View v = findViewById(refView);
		if (!PicoUtils.getStringBoolean(refIsEnabled))
			v.setVisibility(View.GONE);
	}

	/**
	 * Only sets GONE; a true value leaves whatever visibility the view already has.
	 */
	private void hideDisabledRow(int refView, boolean isEnabled)
	{
		View v = findViewById(refView);
		if (!isEnabled)
			v.setVisibility(View.GONE);
	}

	/**
	 * Does nothing unless a Facebook app id string is set. The status label reads logout when a
	 * token is stored and login otherwise.
	 */
	private void initFacebook()
	{
		if (!getString(R.string.facebook_app_id).equals(""))
		{
			LinearLayout facebookButton = (LinearLayout) findViewById(R.id.LinearLayout_facebook_fill);

			String token = Prefs2.getString(Prefs2.PF.FACEBOOK_TOKEN);
			TextView statusTv = (TextView) findViewById(R.id.status_facebook);
			if (token != null)
			{
				statusTv.setText(getString(R.string.facebook_logout));
			}
			else
			{
				statusTv.setText(getString(R.string.facebook_login));
			}
			facebookButton.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					// The callback is stored in a static field of FacebookActivity and, after a
					// change, reruns initFacebook on the handler, which refreshes the label and
					// re-attaches this listener.
					FacebookActivity.callback = new FacebookCallback()
					{
						@Override
						public void onChange(boolean loggedIn)
						{
							if (handler != null)
							{
								handler.post(new Runnable()
								{
									@Override
									public void run()
									{
										initFacebook();

									}
								});
							}

						}
					};
					startActivity(new Intent(SettingsActivity.this, FacebookActivity.class));
				}
			});
		}
	}

	/**
	 * The call-ringtone row shows when either the resource flag or the CMS custom-ringtone
	 * attribute is on; the chat row depends on its flag alone.
	 */
	private void initRingtone()
	{
		LinearLayout callRingtoneLayout = (LinearLayout) findViewById(R.id.LinearLayout_call_ringtone);
		if (!PicoUtils.getStringBoolean(R.string.enable_call_ringtone_settings) && !CmsAttributeWrapper.getInstance().isCustomRingtoneEnabled())
		{
			callRingtoneLayout.setVisibility(View.GONE);
		}
		else
		{
			callRingtoneLayout.setVisibility(View.VISIBLE);
			Button callRingtoneButton = (Button) findViewById(R.id.Button_call_ringtone);
			callRingtoneButton.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					// XMPP_RING false opens RingtoneActivity for the call ringtone; the chat
					// button below passes true.
					startActivity(new Intent(SettingsActivity.this, RingtoneActivity.class).putExtra("XMPP_RING", false));
				}
			});
		}
		LinearLayout chatRingtoneLayout = (LinearLayout) findViewById(R.id.LinearLayout_chat_ringtone);
		if (PicoUtils.getStringBoolean(R.string.enable_chat_ringtone_settings))
		{
			chatRingtoneLayout.setVisibility(View.VISIBLE);
			Button chatRingtoneButton = (Button) findViewById(R.id.Button_chat_ringtone);
			chatRingtoneButton.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					startActivity(new Intent(SettingsActivity.this, RingtoneActivity.class).putExtra("XMPP_RING", true));
				}
			});
		}
		else
		{
			chatRingtoneLayout.setVisibility(View.GONE);
		}
	}

	/**
	 * Clicking stores a static callback on PelephoneInActivity that reruns this method on the
	 * handler, which refreshes the title, text and background color to the new
	 * PELEPHONE_IN_ENABLED value.
	 */
	private void initPelephoneIn()
	{
		LinearLayout colorLayout = (LinearLayout) findViewById(R.id.pelephone_in_layout_color);
		LinearLayout btn = (LinearLayout) findViewById(R.id.LinearLayout_pelephone_in);
		btn.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				PelephoneInActivity.callback = new PelephoneInCallback()
				{
					@Override
					public void onChange(boolean enabled)
					{
						if (handler != null)
						{
							handler.post(new Runnable()
							{
								@Override
								public void run()
								{
									initPelephoneIn();
								}
							});
						}
					}
				};
				startActivity(new Intent(SettingsActivity.this, PelephoneInActivity.class));
			}
		});

		boolean enabled = Prefs2.getBoolean(Prefs2.PF.PELEPHONE_IN_ENABLED);
		TextView tv = (TextView) findViewById(R.id.in_screen_color_text);
		TextView title = (TextView) findViewById(R.id.in_screen_color_text_title);
		if (enabled)
		{
			title.setText(getString(R.string.pelephone_in_text_on_title));
			// Color.parseColor throws IllegalArgumentException if the resource text is not a color
			// string.
			colorLayout.setBackgroundColor(Color.parseColor(getString(R.color.pelephone_on_color_bg)));
			tv.setText(getString(R.string.pelephone_in_text_on));
		}
		else
		{
			title.setText(getString(R.string.pelephone_in_text_off_title));
			colorLayout.setBackgroundColor(Color.parseColor(getString(R.color.pelephone_off_color)));
			tv.setText(getString(R.string.pelephone_in_text_off));
		}

	}

	/**
	 * The invite row visibility follows enable_invite_settings, matching hideDisabledRows. The
	 * e-mail and SMS buttons open InviteActivity with the InviteMethod name as the INVITE_METHOD
	 * extra.
	 */
	private void initCMMS()
	{
		LinearLayout disterbutionLayout = (LinearLayout) findViewById(R.id.linearLayout_cmms);
		if (PicoUtils.getStringBoolean(R.string.enable_invite_settings))
		{
			disterbutionLayout.setVisibility(View.VISIBLE);
		}
		else
		{
			disterbutionLayout.setVisibility(View.GONE);
		}

		Button inviteByEmail = (Button) findViewById(R.id.email_btn);
		inviteByEmail.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				startActivity(new Intent(SettingsActivity.this, InviteActivity.class).putExtra("INVITE_METHOD", InviteMethod.EMAIL.toString()));
			}
		});
		Button inviteBySms = (Button) findViewById(R.id.sms_btn);
		inviteBySms.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				startActivity(new Intent(SettingsActivity.this, InviteActivity.class).putExtra("INVITE_METHOD", InviteMethod.SMS.toString()));
			}
		});
		LinearLayout addressBookLayout = (LinearLayout) findViewById(R.id.linearLayout_cmms_contacts);
		// The address-book row is always hidden here, although its switch below is still
		// initialised and wired.
		addressBookLayout.setVisibility(View.GONE);

		final ACSwitch addressBookCB = (ACSwitch) findViewById(R.id.settings_cmms_contacts_cb);
		boolean checked = Prefs2.getBoolean(Prefs2.PF.PALTEL_ALLOW_ADDRESSBOOK);
		// The stored state is applied before the listener is attached, so setting it does not
		// trigger a sync.
		addressBookCB.setChecked(checked);
		addressBookCB.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
		{
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
			{
				Prefs2.setBoolean(Prefs2.PF.PALTEL_ALLOW_ADDRESSBOOK, isChecked);

				// Unchecking only stores false; checking also shows a toast and starts the
				// address-book sync.
				if (isChecked)
				{
					GUIUtils.createToast(SettingsActivity.this, getString(R.string.settings_cmms_contacts_sync));
					// The sync runs on its own thread to keep it off the UI thread; a
					// JsonManagerException is logged and nothing is shown to the user.
					new Thread(new Runnable()
					{
						public void run()
						{
							try
							{
								CMMSAdderessBookRecords.getInstance().syncAddressBookRecords();
							}
							catch (JsonManagerException e)
							{
								Log.e(TAG, "CMMSAdderessBookRecords error", e);
							}
						}
					}).start();
				}
			}
		});
	}

	/**
	 * The startup row and its switch are shown and wired only when the auto-startup mode change is
	 * allowed.
	 */
	private void initStartupOption()
	{
		LinearLayout startupLayout = (LinearLayout) findViewById(R.id.linearLayout_startup);
		startupLayout.setVisibility(Prefs.getEnableAutoStartupModeChange() ? View.VISIBLE : View.GONE);
		if (Prefs.getEnableAutoStartupModeChange())
		{
			startupLayout.setVisibility(Prefs.getEnableAutoStartupModeChange() ? View.VISIBLE : View.GONE);
			ACSwitch useStartupCb = (ACSwitch) findViewById(R.id.settings_startup_cb);
			useStartupCb.setChecked(Prefs.isAutoStartupMode());
			useStartupCb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
			{
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
				{
					Prefs.setAutoStartupMode(isChecked);
				}
			});
			useStartupCb.setEnabled(Prefs.getEnableAutoStartupModeChange());
		}
	}

	/**
	 * The switch reflects the stored local connection policy: NONE is off and locked, AUTOMATIC
	 * and THIRD_GENARATION_ONLY are on and locked, WIFI_ONLY is off and editable, and
	 * BOTH_NETWORKS is on and editable.
	 */
	private void init3GMode()
	{
		ACSwitch mobileDataOnOff = (ACSwitch) findViewById(R.id.settings_3g_on_off_cb);

		LocalConnectionPolicy localPolicy = Prefs.getLocalConnectionPolicy();
		switch (localPolicy)
		{
			case NONE:
			{
				mobileDataOnOff.setEnabled(false);
				mobileDataOnOff.setChecked(false);
				break;
			}
			case AUTOMATIC:
			{
				mobileDataOnOff.setEnabled(false);
				mobileDataOnOff.setChecked(true);
				break;
			}
			case WIFI_ONLY:
			{
				mobileDataOnOff.setEnabled(true);
				mobileDataOnOff.setChecked(false);
				break;
			}
			case THIRD_GENARATION_ONLY:
			{
				mobileDataOnOff.setEnabled(false);
				mobileDataOnOff.setChecked(true);
				break;
			}

			case BOTH_NETWORKS:
			{
				mobileDataOnOff.setEnabled(true);
				mobileDataOnOff.setChecked(true);
				break;
			}
		}

		// Attached after the initial state is set, so the setChecked calls above do not change the
		// policy.
		mobileDataOnOff.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
		{
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
			{
				// The switch only moves between WIFI_ONLY and BOTH_NETWORKS. Example: WIFI_ONLY,
				// switched on, becomes BOTH_NETWORKS; the locked states cannot be changed from
				// here.
				if (isChecked)
				{
					Prefs.setLocalConnectionPolicy(LocalConnectionPolicy.BOTH_NETWORKS);
				}
				else
				{
					Prefs.setLocalConnectionPolicy(LocalConnectionPolicy.WIFI_ONLY);
				}
				// In offline login the app is marked closed and restarted so the new policy takes
				// effect; otherwise login is simply run again.
				if (LoginManager.loginMethod == LoginMethod.OFFLINE_LOGIN)
				{
					Prefs.setAppOpen(false);
					PicoUtils.restartApplication();
				}
				else
				{
					MVPhoneCommands.login();
				}

			}
		});
	}

	/**
	 * The switch starts from the stored application-on flag. A toggle is handled on a new thread,
	 * which stores the flag, logs in or out, and then fires loginStateChangedGUI so the posted GUI
	 * refresh runs.
	 */
	private void initPhoneMode()
	{

		ACSwitch applicationOnOff = (ACSwitch) findViewById(R.id.settings_application_on_off_cb);
		applicationOnOff.setChecked(Prefs.getEnableApllicationOnModeChange());
		applicationOnOff.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
		{
			@Override
			public void onCheckedChanged(CompoundButton buttonView, final boolean isChecked)
			{
				new Thread(new Runnable()
				{
					@Override
					public void run()
					{

						Prefs.setEnableApllicationOnModeChange(isChecked);
						// Clearing this flag lets updateUPCStatusTV fall through to the
						// connectivity-based status instead of the amber one.
						MVPhoneCommands.isSipAlgNetwork = false;

						if (isChecked)
						{
							// The push signout header is removed before logging in and added
							// before logging out.
							C2dmUtils.removePushSignoutHeader();
							MVPhoneCommands.login();
						}
						else
						{
							C2dmUtils.addPushSignoutHeader();
							MVPhoneCommands.logout();
						}
						CallBackHandler.loginStateChangedGUI();
					}
				}).start();

			}
		});
	}

	/**
	 * The STUN row and switch exist only when STUN_SETTING is USER_CONTROLLED.
	 */
	private void initStunOption()
	{
		boolean stunEnabled = false;
		if (Prefs2.getEnum(PEF.STUN_SETTING) == Enums.UserControlled.USER_CONTROLLED)
			stunEnabled = true;
		else
			stunEnabled = false;

		LinearLayout stunLayout = (LinearLayout) findViewById(R.id.linearLayout_stun);
		stunLayout.setVisibility((stunEnabled) ? View.VISIBLE : View.GONE);

		if (stunEnabled)
		{
			ACSwitch stunCb = (ACSwitch) findViewById(R.id.settings_stun_cb);
			stunCb.setChecked(Prefs2.getBoolean(PF.STUN_ENABLED));
			stunCb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
			{
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
				{
					// The preference is written first and then the engine is told to update its
					// STUN server.
					Prefs2.setBoolean(Prefs2.PF.STUN_ENABLED, isChecked);
					MVPhoneCommands.updateStunServer();
				}
			});
		}
	}

	/**
	 * The row follows NUMBER_MANIPULATION_VISIBLE. A toggle stores the choice and also sets
	 * NUMBER_MANIPULATION_INIT to true.
	 */
	private void initNumberManipulationOption()
	{
		boolean numberManipulationEnabled = Prefs2.getBoolean(Prefs2.PF.NUMBER_MANIPULATION_VISIBLE);
		LinearLayout numberManipulationLayout = (LinearLayout) findViewById(R.id.linearLayout_number_manipulation);
		numberManipulationLayout.setVisibility((numberManipulationEnabled) ? View.VISIBLE : View.GONE);

		if (numberManipulationEnabled)
		{
			ACSwitch numberManipulationCb = (ACSwitch) findViewById(R.id.settings_number_manipulation_cb);
			numberManipulationCb.setChecked(Prefs2.getBoolean(Prefs2.PF.NUMBER_MANIPULATION_SELECTED));
			numberManipulationCb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
			{
				@Override
				public void onCheckedChanged(final CompoundButton buttonView, final boolean isChecked)
				{
					Prefs2.setBoolean(Prefs2.PF.NUMBER_MANIPULATION_SELECTED, isChecked);
					Prefs2.setBoolean(Prefs2.PF.NUMBER_MANIPULATION_INIT, true);					
				}
			});
		}
	}

	/**
	 * Shown when enable_home_and_go is set. A toggle stores the choice, resets login state to 0,
	 * 0, marks the client unregistered and logs in again.
	 */
	private void initHomeAndGoOption()
	{
		boolean homeAndGoEnabled = PicoUtils.getStringBoolean(R.string.enable_home_and_go);
		LinearLayout homeAndGoLayout = (LinearLayout) findViewById(R.id.linearLayout_home_and_go);
		homeAndGoLayout.setVisibility((homeAndGoEnabled) ? View.VISIBLE : View.GONE);

		if (homeAndGoEnabled)
		{
			ACSwitch homeAndGoCb = (ACSwitch) findViewById(R.id.settings_home_and_go_cb);
			homeAndGoCb.setChecked(Prefs2.getBoolean(Prefs2.PF.HOME_AND_GO_ENABLED));
			homeAndGoCb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
			{
				@Override
				public void onCheckedChanged(final CompoundButton buttonView, final boolean isChecked)
				{
					Prefs2.setBoolean(Prefs2.PF.HOME_AND_GO_ENABLED, isChecked);
					MVPhoneCommands.loginStateChanged(0, 0);
					MVPhoneCommands.setRegisteredState(false);
					MVPhoneCommands.login();
					ConnectivityManager cm = (ConnectivityManager) AndroidAdapter.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
					// If the current network fails the connection policy check, the login just
					// started is followed straight away by a logout.
					if (!ConnectivityService.checkConnectionPolicy(cm))
					{
						MVPhoneCommands.logout();
					}

				}
			});
		}
	}

	/**
	 * Depends on hideDisabledRows having run: a row already hidden by its resource flag is skipped
	 * entirely. Otherwise the server-side change flag decides whether the row shows.
	 */
	private void initCallInterception()
	{
		LinearLayout callInterceptionLayout = (LinearLayout) findViewById(R.id.linearLayout_call_interception);
		if (callInterceptionLayout.getVisibility() != View.GONE)
		{
			boolean iscallInterceptionEnabledOnServer = Prefs.getCallInterceptionEnabledChange();
			callInterceptionLayout.setVisibility(iscallInterceptionEnabledOnServer ? View.VISIBLE : View.GONE);
			if (iscallInterceptionEnabledOnServer)
			{
				ACSwitch callInterceptionCb = (ACSwitch) findViewById(R.id.settings_call_interception_cb);
				// Only ENABLED_BY_USER shows as on; every other interception state shows as off.
				callInterceptionCb.setChecked(Prefs.isCallInterceptionEnabled() == CallInterceptionState.ENABLED_BY_USER ? true : false);
				callInterceptionCb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
				{
					@Override
					public void onCheckedChanged(final CompoundButton buttonView, final boolean isChecked)
					{
						CallInterceptionState callInterceptionState = CallInterceptionState.DISABLED_BY_USER;
						if (isChecked)
							callInterceptionState = CallInterceptionState.ENABLED_BY_USER;
						Prefs.setCallInterceptionEnabled(callInterceptionState);
						// After storing the choice, the intercept filter is reset for the current
						// registration state and the status text is refreshed.
						OutCallReceiver.setCallInterceptionIntentFilter(MVPhoneCommands.isRegistered());
						updateCallInterceptionText();
					}
				});
				callInterceptionCb.setEnabled(Prefs.getCallInterceptionEnabledChange());
				updateCallInterceptionText();

			}
		}
	}

	/**
	 * Shows the enabled text only when the phone is registered and interception is active; a
	 * string resolving to empty hides the view.
	 */
	private void updateCallInterceptionText()
	{
		TextView callInterceptionTV = (TextView) findViewById(R.id.settings_call_interceptionTV);
		if (MVPhoneCommands.isRegistered() && OutCallReceiver.checkIfCallInterceptionIsEnabled(AndroidAdapter.getContext()))
			callInterceptionTV.setText(getString(R.string.settings_call_interception_state_enabled));
		else
			callInterceptionTV.setText(getString(R.string.settings_call_interception_state_disabled));
		callInterceptionTV.setVisibility(callInterceptionTV.getText().equals("") ? View.GONE : View.VISIBLE);
	}

	/**
	 * Picks status text and color by priority: a SIP ALG network shows amber (ARGB 255, 253, 182,
	 * 15) first; otherwise the client activate state and network type decide.
	 */
	private void updateUPCStatusTV()
	{
		if (PicoUtils.getStringBoolean(R.string.upc_settings_status_enabled))
		{
			String msg = "";
			int color = 0;
			if (MVPhoneCommands.isSipAlgNetwork)
			{
				msg = getString(R.string.upc_amber);
				color = Color.argb(255, 253, 182, 15);
			}
			else
			{
				ConnectivityManager cm = (ConnectivityManager) AndroidAdapter.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
				boolean isWifi;
				if (NetworkUtils.getNetworkType(cm) == ConnectionState.WIFI_NETWORK)
				{
					isWifi = true;
				}
				else
				{
					isWifi = false;
				}

				ClientActivateState clientActivateState = ConnectionManager.getClientActivateState();

				switch (clientActivateState)
				{
					case ENABLED:
						if (isWifi == true)
						{
							// A null Wi-Fi configuration is treated as unsecured, as is a security
							// value of 0; both show the blinking status text instead of connected.
							boolean isWifiNetworkSecured = false;
							WifiConfiguration wifiConfiguration = NetUtils.getCurrentWifiConfiguration();
							if (wifiConfiguration != null)
							{
								if (NetUtils.getSecurity(wifiConfiguration) != 0)
								{
									isWifiNetworkSecured = true;
								}
								else
								{
									isWifiNetworkSecured = false;
								}
							}
							if (isWifiNetworkSecured)
							{
								msg = getString(R.string.upc_connected);
								color = getResources().getColor(R.color.upc_text);
							}
							else
							{
								msg = getString(R.string.settings_app_blinking_status);
								color = getResources().getColor(R.color.upc_text);
							}
						}
						else
						{
							// Mobile data connections count as connected without any security
							// check.
							msg = getString(R.string.upc_connected);
							color = getResources().getColor(R.color.upc_text);
						}
						break;
					case DISABLED:
						msg = getString(R.string.upc_disconnected);
						color = getResources().getColor(R.color.settings_status_disable);
						break;
					case ENABLED_AND_OFFLINE:
						msg = getString(R.string.upc_unregistered);
						color = getResources().getColor(R.color.settings_status_enable_and_offline);
						break;
				}
			}
			// For states not listed in the switch, msg stays "" and color stays 0, which is fully
			// transparent.
			upcStatusTV.setText(PicoUtils.replaceKeyPhrasesWithAppInfo(msg));
			upcStatusTV.setTextColor(color);
			updateDisplayName();
		}
	}

	/**
	 * Prefers the CMS SIP phone number, then the SIP user name from the login parameters, and
	 * finally the unknown text.
	 */
	private void updateDisplayName()
	{
		String username = CmsAttributeWrapper.getInstance().getSipPhoneNumber();
		if (username != null && !username.equals(""))
			upcNumberTV.setText(username);
		else
		{
			SipParams sipParams = LoginManager.getSipParams();
			if (sipParams != null)
				upcNumberTV.setText(sipParams.getSipUserName());
			else
				upcNumberTV.setText(getString(R.string.upc_unknown));
		}
	}

	/**
	 * The connection error is shown only when handleNoInternetError returns false.
	 */
	private void handelLoginCMSResult(int result)
	{
		LoginCMSResult loginCMSResult = LoginCMSResult.findValue(result);

		if (!ErrorHandler.handleNoInternetError(this))
		{
			ErrorHandler.handleConnectionError(this);
		}

	}

	/**
	 * Five-argument variant that takes custom proceed and cancel labels, used by the reset
	 * confirmation.
	 */
	private void createValidationPopup(DialogInterface.OnClickListener proceedAction, int titleRef, int messageRef, int proceedRef, int cancelRef)
	{
		DialogInterface.OnClickListener cancelAction = new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				// Do Nothing Button
			}
		};

		String title = getString(titleRef);
		String msg = getString(messageRef);

		String proceedActionButton = getString(proceedRef);
		String cancelActionButton = getString(cancelRef);

		GUIUtils.createAlertDialog(this, title, msg, cancelAction, cancelActionButton, proceedAction, proceedActionButton, getPopUpErrorIcon());
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		super.onCreateOptionsMenu(menu);

		return true;
	}

	/**
	 * EXIT clears only the customer id when remember-me is off, keeping the user name unlike
	 * exitStandBy, and then closes the app. Every item, EXIT included, is also passed to the
	 * superclass.
	 */
	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item)
	{
		switch (item.getItemId())
		{
			case EXIT:
			{
				if (!Prefs.getRememberMe())
				{
					Prefs.setCustomerId(null);
				}
				PicoStartTab.closeApplication(!Prefs.getRememberMe());
				break;
			}

		}
		return super.onMenuItemSelected(featureId, item);
	}

	@Override
	public void onPause()
	{
		super.onPause();
	}

	@Override
	public void onResume()
	{
		// Refreshes status on each return because login and network state may have changed while
		// the screen was hidden.
		super.onResume();
		updateNetworkStatusGUI();
		updateUPCStatusTV();
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		// Unregisters the same instances registered in onCreate so they stop posting to this
		// activity.
		CallBackHandler.unregisterLoginStateChangeGUICallBack(loginStateChangeGUI);
		CallBackHandler.unregisterLoginStateChangeResponse(loginStateChangeResponse);
	}

	/**
	 * res starts true and turns false when updateClientStatus returns false or anything is thrown.
	 * onPostExecute always ends in Prefs2.clear() and logout(), right away on success or after OK
	 * on the error popup.
	 */
	private class CmmsLogoutTask extends AsyncTask<Void, Void, Void>
	{
		private boolean	res	= true;

		@Override
		protected void onPostExecute(Void result)
		{
			super.onPostExecute(result);
			hideProgressDialog();
			// The error popup appears only when the call failed and show_logout_error_popup is
			// set; its retry button does nothing, so OK is the only way on.
			if (!res && PicoUtils.getStringBoolean(R.string.show_logout_error_popup))
			{
			PaltelErrorAndMessageHandler.handleConnectionError(SettingsActivity.this, new ErrorButtonCallBack() {					
				@Override
				public void onRetryClick() { }					
				@Override
				public void onOkClick()
				{
					// Prefs2 is cleared before logout(), which itself clears only Prefs fields and
					// local tables.
					Prefs2.clear();
					logout();
				}
			},getString(R.string.exit_error_msg),
			getString(R.string.exit_error_title),true);
			}
			else
			{
				Prefs2.clear();
				logout();
			}
			
		}

		@Override
		protected Void doInBackground(Void... arg0)
		{

			try
			{

				// Both CmmsApi timeouts are set to 5000 before the calls, and this task does not
				// restore them afterwards.
				CmmsApi.setLongTimeout(5000);
				CmmsApi.setShortTimeout(5000);
				// PELEPHONE_CLIENT branding reports the IN status as false; other brandings
				// disconnect the social network only when a Facebook token is stored, and
				// otherwise make no call and leave res true.
				if (LoginClassification.getLoginBrandingType() == LoginBrandingType.PELEPHONE_CLIENT)
				{
					
					res = CmmsApi.updateClientStatus(Prefs2.getString(Prefs2.PF.PELEPHONE_USERNAME), PelephoneLoginActivity.IN_STATUS_FALSE);
				}
				else
				{
					if (Prefs2.getString(Prefs2.PF.FACEBOOK_TOKEN) != null)
					{
						
						CmmsApi.disconnectSocialNetwork(SocialManager.getInstance().getSocialType());
					}

				}
			}
			catch (Throwable e)
			{
				res = false;
				Log.e(TAG, "CmmsLogoutTask", e);
			}
			return null;
		}
	}

	/**
	 * The three result fields are written in doInBackground and read in onPostExecute, and
	 * AsyncTask makes those writes visible to the UI thread. A null field means that step failed
	 * or was never reached.
	 */
	private class ResetTask extends AsyncTask<Void, Void, Void>
	{
		private ProgressDialog pd;
		BCombinedLoginResultWrapper clrw = null;
		ReactivateServiceResultWrapper dsr = null;
		BAuthenticateResultWrapper arw = null;

		@Override
		protected void onPostExecute(Void result)
		{
			super.onPostExecute(result);
			// Exceptions from cancelling the dialog, for example once its window is gone, are
			// ignored so the result handling still runs.
			if (pd != null)
			{
				try
				{
					pd.cancel();
				}
				catch (Exception e)
				{
				}
			}
			// A null arw means authentication failed or threw. The last CMS error then decides:
			// AUTHORIZATION_REQUIRED or ACCESS_DENIED shows the password-changed popup, and
			// anything else, including a failed lookup that leaves NONE, shows the generic reset
			// error.
			if (arw == null)
			{
				OperationFailureReasons operationFailureReasons = OperationFailureReasons.NONE;
				try
				{
					operationFailureReasons = CmsWrapper.getLastErrorFromCMS().getFailureReason();
				}
				catch (Exception e)
				{
					Log.e(TAG, "" + e);
				}
				if (operationFailureReasons == OperationFailureReasons.AUTHORIZATION_REQUIRED || operationFailureReasons == OperationFailureReasons.ACCESS_DENIED)
				{
					CmsKeepAliveManager.handlePasswordChangedPopup();
				}
				else
				{
					ErrorHandler.handleAppManagementError(SettingsActivity.this, R.string.reset_error_popup_title, R.string.reset_error_popup_msg, R.string.reset_error_popup_help,
							R.string.reset_error_popup_retry, EmbeddedType.HELP_RESET_ERROR);
				}
			}
			else
			{
				// With authentication returned, AUTHORIZATION_REQUIRED or
				// PASSWORD_CHANGED_NEED_ACTIVATE shows the password popup. Otherwise a clean reset
				// with a clean combined login is a success, a clean reset with a missing or failed
				// login restarts from the splash screen, and a failed or missing reset shows an
				// error.
				if (arw.getFailureReason() == OperationFailureReasons.AUTHORIZATION_REQUIRED || arw.getFailureReason() == OperationFailureReasons.PASSWORD_CHANGED_NEED_ACTIVATE)
				{
					CmsKeepAliveManager.handlePasswordChangedPopup();
				}
				else
				{
					if (dsr != null && dsr.getFailureReason() == OperationFailureReasons.NONE)
					{
						if (clrw != null && clrw.getFr() == OperationFailureReasons.NONE)
						{
							// The new login result is stored on LoginManager before reset(clrw)
							// uses it, and the number view is then refreshed.
							LoginManager.clrw = clrw;
							LoginManager.reset(clrw);
							updateDisplayName();
							handleResetSuccessPopup();
						}
						else
						{
							killAllActivities();
							BasePicoStart.closeApplication(true,false);
							startActivity(new Intent(SettingsActivity.this, SplashActivity.class));
						}

					}
					else
					{
						// When the no-internet case is handled, nothing more is shown; otherwise
						// the reset error popup with help and retry appears.
						if (ErrorHandler.handleNoInternetError(SettingsActivity.this))
						{
						}
						else
							ErrorHandler.handleAppManagementError(SettingsActivity.this, R.string.reset_error_popup_title, R.string.reset_error_popup_msg, R.string.reset_error_popup_help,
									R.string.reset_error_popup_retry, EmbeddedType.HELP_RESET_ERROR);
					}
				}
			}
		}

		/**
		 * Confirmation with a single OK button; the null arguments leave out a second button.
		 */
		public void handleResetSuccessPopup()
		{
			DialogInterface.OnClickListener okButton = new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					dialog.cancel();
				}
			};
			String title = getString(R.string.reset_success_popup_title);
			String text = getString(R.string.reset_success_popup_msg);

			GUIUtils.createAlertDialog(SettingsActivity.this, title, text, okButton, getString(R.string.reset_success_popup_ok), null, null, getPopUpIcon());
		}

		/**
		 * The dialog is not cancelable, so the user waits until onPostExecute closes it.
		 */
		@Override
		protected void onPreExecute()
		{
			super.onPreExecute();
			pd = new ProgressDialog(SettingsActivity.this);
			pd.setMessage(getResources().getString(R.string.progress_dialog_connection_msg));
			pd.setTitle(getResources().getString(R.string.progress_dialog_connection_title));
			pd.setCancelable(false);
			pd.show();

		}

		/**
		 * Steps run in order, each gated on the previous one: get a token, authenticate with the
		 * stored user name and domain, reset the service for the customer id, unregister SIP,
		 * wait, then run a combined login.
		 */
		@Override
		protected Void doInBackground(Void... arg0)
		{
			try
			{

				CmsWrapper.getToken();

				arw = CmsWrapper.secondAuthenticate(Prefs.getUsername(), Prefs.getDomain());
				if (arw != null)
				{
					dsr = CmsWrapper.resetService(Prefs.getCustomerId());
					if (dsr != null && dsr.getFailureReason() == OperationFailureReasons.NONE)
					{

						// A CMS value of -1 means use BasePicoStart.sipUnregisterTimeout. Example:
						// -1 gives the default, and 30 gives 30.
						int unregisterTimeout = 0;
						if (CmsAttributeWrapper.getInstance().getSipUnregisterTimeout() == -1)
							unregisterTimeout = BasePicoStart.sipUnregisterTimeout;
						else
							unregisterTimeout = CmsAttributeWrapper.getInstance().getSipUnregisterTimeout();
						Log.d(TAG, "unregisterTimeout " + unregisterTimeout);
						// The callback is installed before logout is called, and its notifyAll
						// ends the wait below early.
						MVPhoneCommands.setLogoutCallback(unregisterTimeout, new Runnable()
						{
							@Override
							public void run()
							{
								synchronized (waitFlag)
								{

									Log.d("BBB", "Notify");
									waitFlag.notifyAll();
								}
							}
						});

						C2dmUtils.addPushSignoutHeader();
						MVPhoneCommands.logout();
						synchronized (waitFlag)
						{

							Log.d("BBB", "Before Wait");
							try
							{
								// The wait is bounded at 15000 ms, so the task moves on to login
								// even if no notification arrives; an interrupt is logged and
								// likewise continues.
								waitFlag.wait(15000);
							}
							catch (InterruptedException e)
							{
								Log.d("BBB", "Thread interrupted");
							}
							Log.d("BBB", "After Wait");

							// The combined login runs after the wait ends, whether by
							// notification, timeout or interrupt.
							clrw = CmsWrapper.combinedLogin();
						}
					}
				}
			}
			catch (Throwable e1)
			{
			}
			// Any throwable above is swallowed, so the fields keep whatever was set before it and
			// onPostExecute branches on which of them are still null.
			return null;
		}

	}

	/**
	 * Creates and shows a non-cancelable dialog only when none is held, so repeated calls do not
	 * stack dialogs.
	 */
	@Override
	public void showProgressDialog()
	{
		if (progressDialog == null)
		{
			progressDialog = new ProgressDialog(this);
			progressDialog.setMessage(getResources().getString(R.string.progress_dialog_connection_msg));
			progressDialog.setTitle(getResources().getString(R.string.progress_dialog_connection_title));
			progressDialog.setCancelable(false);
			progressDialog.show();
		}

	}

	@Override
	public void hideProgressDialog()
	{
		// The reference is set back to null after cancelling so the next showProgressDialog
		// creates a fresh dialog.
		if (progressDialog != null)
		{
			progressDialog.cancel();
			progressDialog = null;
		}
	}
}
