/*
 * Builds and shows the app's alert dialogs for connection failures, missing network access, a
 * disabled app, app-management errors, the mobile-data warning, the app-rating prompt, the Wi-Fi
 * disclaimer and branded login errors. Every method is static and stateless; each one reads
 * strings and preferences, wires anonymous OnClickListener buttons, and hands them to
 * GUIUtils.createAlertDialog or PicoUtils.createAlertDialog. Button handlers write the shared
 * state that later checks read: PhApp.show3Gmessage for the mobile-data warning, and the
 * per-customer rating and disclaimer values in Prefs. Callers can pass an ExecuteFunction so that
 * their own code runs after the user dismisses a dialog.
 */
package com.oblezo.android.pico.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;

import com.oblezo.android.engine.MVPhoneCommands;
import com.oblezo.android.infra.AndroidAdapter;
import com.oblezo.android.pico.NetworkSettingsActivity;
import com.oblezo.android.pico.PelephonePopupActivity;
import com.oblezo.android.pico.PhApp;
import com.oblezo.android.pico.PicoUtils;
import com.oblezo.android.pico.R;
import com.oblezo.android.pico.SettingsActivity;
import com.oblezo.android.pico.genericlogin.GenericLoginActivity;
import com.oblezo.android.pico.genericlogin.LoginClassification;
import com.oblezo.android.pico.genericlogin.LoginClassification.LoginBrandingType;
import com.oblezo.android.pico.genericlogin.LoginClassification.LoginMethod;
import com.oblezo.android.pico.genericlogin.LoginHandler;
import com.oblezo.android.pico.genericlogin.gvt.GVTLoginActivity;
import com.oblezo.android.pico.genericlogin.gvt.GVTLoginHandler;
import com.oblezo.android.pico.login.ConnectionManager;
import com.oblezo.android.pico.login.ConnectionManager.LocalConnectionPolicy;
import com.oblezo.android.pico.login.LoginManager;
import com.oblezo.android.pico.login.PicoStartTab;
import com.oblezo.android.pico.login.UPCEmbeddedBrowserActivity;
import com.oblezo.android.pico.login.UPCLoginActivity;
import com.oblezo.android.pico.peerless.PeerlessLoginActivity;
import com.oblezo.android.pico.pelephone.PelephoneLoginActivity;
import com.oblezo.android.pico.preferences.Prefs;
import com.oblezo.android.pico.preferences.Prefs2;
import com.oblezo.mvutil.Log;
import com.oblezo.mvutil.network.NetworkUtils;
import com.oblezo.mvutil.ui.GUIUtils;

import java.util.Date;

public class ErrorHandler {
	protected static final String TAG = "ErrorHandler";
	
	/**
	 * Shows a dialog with only a retry button; the first button slot gets null for both listener
	 * and label. On retry the token fetch is restarted only while Prefs has no domain, and only
	 * for the two login activity types handled below. Any other activity just closes the dialog.
	 * The progress dialog is shown first so that the user sees activity while the matching
	 * singleton handler fetches the token again.
	 */
	public static void handleFirstLoginConnectionError(final Activity activity) {
		OnClickListener retryButton = new OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.cancel();
				// retry getting the token only while no domain is set
				if (Prefs.getDomain() == null) { 
					if (activity instanceof GenericLoginActivity) {
						try {
							GenericLoginActivity activityM = (GenericLoginActivity) activity;
							activityM.showProgressDialog();
						} catch (Exception e) {
							e.printStackTrace();
						}
						LoginHandler.getInstance().runGetToken();
					} else if (activity instanceof GVTLoginActivity) {
						try {
							GVTLoginActivity activityM = (GVTLoginActivity) activity;
							activityM.showProgressDialog();
						} catch (Exception e) {
							e.printStackTrace();
						}
						GVTLoginHandler.getInstance().runGetToken();
					}	
				}
			}
		};
		
		String title = activity.getString(R.string.first_login_connection_error_title);
		String text = activity.getString(R.string.first_login_connection_error_message);
		
		GUIUtils.createAlertDialog(activity, title, text, null, 
				null, retryButton , activity.getString(R.string.upc_retry),
				android.R.drawable.ic_dialog_alert);
	}
	
	/**
	 * Shows a two-button dialog. The button built as retryButton is labelled with upc_ok and only
	 * cancels the dialog. The help button opens UPCEmbeddedBrowserActivity with the
	 * HELP_CONNECTION_ERROR page, selected by its name under the "Embedded-Type" extra.
	 */
	public static void handleConnectionError(final Context context) {
		// Retry button
		OnClickListener retryButton = new OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.cancel();
			}
		};
		
		// Help button
		OnClickListener helpButton = new OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				// Guarded against a null dialog, while the retry handler calls cancel directly;
				// the browser is launched either way.
				if (dialog != null) {
					dialog.cancel();
				}
				
				// start the embedded web view activity
				Intent browserIntent = new Intent(context, UPCEmbeddedBrowserActivity.class);
				browserIntent.putExtra("Embedded-Type", UPCEmbeddedBrowserActivity.EmbeddedType.HELP_CONNECTION_ERROR.toString());
				context.startActivity(browserIntent);
			}
		};
		
		String title = context.getString(R.string.connection_error_title);
		String text = context.getString(R.string.connection_error_message);
		
		GUIUtils.createAlertDialog(context, title, text, helpButton, 
				context.getString(R.string.upc_login_help),
				retryButton, context.getString(R.string.upc_ok),
				android.R.drawable.ic_dialog_alert);
	}
	
	/**
	 * Shows the SIP ALG error dialog and returns the Dialog from GUIUtils so the caller can keep
	 * or dismiss it. Pressing OK closes the dialog and then runs executeFunction if one was given;
	 * help opens the HELP_SIPALG_ERROR page and does not run it.
	 */
	public static Dialog handleCallConnectionError(final Context context, final ExecuteFunction executeFunction) {
		// OK button
		OnClickListener okButton = new OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.cancel();
				if (executeFunction != null ) {
					executeFunction.execute();
				}
			}
		};
		
		// Help button
		OnClickListener helpButton = new OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				if (dialog != null) {
					dialog.cancel();
				}
				
				// start the embedded web view activity
				Intent browserIntent = new Intent(context, UPCEmbeddedBrowserActivity.class);
				browserIntent.putExtra("Embedded-Type", UPCEmbeddedBrowserActivity.EmbeddedType.HELP_SIPALG_ERROR.toString());
				context.startActivity(browserIntent);
			}
		};
		
		String title = context.getString(R.string.sipalg_connection_error_title);
		String text = context.getString(R.string.sipalg_connection_error_message);
		
		return GUIUtils.createAlertDialog(context, title, text, helpButton, 
				context.getString(R.string.upc_login_help),
				okButton, context.getString(R.string.ok_button),
				android.R.drawable.ic_dialog_alert);
	}
	
	/**
	 * Same dialog as handleCallConnectionError, but the help button also runs executeFunctionHelp
	 * after starting the help page. The calling screen can react to either button, for example by
	 * ending its own state; each callback may be null.
	 */
	public static Dialog handleCallConnectionErrorCallingScreen(final Context context, final ExecuteFunction executeFunction, final ExecuteFunction executeFunctionHelp) {
		// OK button
		OnClickListener okButton = new OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.cancel();
				if (executeFunction != null ) {
					executeFunction.execute();
				}
			}
		};
		
		// Help button
		OnClickListener helpButton = new OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				if (dialog != null) {
					dialog.cancel();
				}
				
				// start the embedded web view activity
				Intent browserIntent = new Intent(context, UPCEmbeddedBrowserActivity.class);
				browserIntent.putExtra("Embedded-Type", UPCEmbeddedBrowserActivity.EmbeddedType.HELP_SIPALG_ERROR.toString());
				context.startActivity(browserIntent);
				
				if (executeFunctionHelp != null ) {
					executeFunctionHelp.execute();
				}
			}
		};
		
		String title = context.getString(R.string.sipalg_connection_error_title);
		String text = context.getString(R.string.sipalg_connection_error_message);
		
		return GUIUtils.createAlertDialog(context, title, text, helpButton, 
				context.getString(R.string.upc_login_help),
				okButton, context.getString(R.string.ok_button),
				android.R.drawable.ic_dialog_alert);
	}
	
	/**
	 * Convenience overload with no callback for the OK button.
	 */
	public static boolean handleNoInternetError(final Activity activity) {
		return handleNoInternetError(activity, null);
	}
	
	/**
	 * Picks title, text and buttons from the current connection policy state and returns true only
	 * when a dialog was created. For the three compatible states it returns false at once and
	 * shows nothing. On UPCLoginActivity the Wi-Fi/3G mismatch states drop the settings button and
	 * use the login-specific texts. Example: WIFI_CONN_WITH_THIRD_GENARATION_LCP off the login
	 * screen shows the 3G texts with a settings button.
	 */
	public static boolean handleNoInternetError(final Activity activity, final ExecuteFunction executeFunction) {
	 	boolean handled = false;
    	// OK button
    	OnClickListener okButton = new OnClickListener() {
	    	public void onClick(DialogInterface dialog, int id) {
	    		dialog.cancel();
				if (executeFunction != null ) {
					executeFunction.execute();
				}
	    	}
	    };
	    
	    // Settings button
    	OnClickListener settingsButton = new OnClickListener() {
	    	public void onClick(DialogInterface dialog, int id) {
	    		dialog.cancel();
	    		// curActivity is assigned here but is not read later in this handler.
	    		Activity curActivity = activity;
	    		
	    				// open the network settings screen if it is enabled
	    				if (PicoUtils.getStringBoolean(R.string.enable_settings_option_network_settings)) {
	    					activity.startActivity(new Intent(activity, NetworkSettingsActivity.class));
	    				} else {
	    		    		// start application settings screen
	    					Intent appToRun = new Intent(activity, PicoUtils.getMainGuiClass());
	    					// SINGLE_TOP plus REORDER_TO_FRONT lets an existing main-GUI instance
	    					// be reused and moved forward instead of stacking a new copy. The
	    					// tab_class_name extra names SettingsActivity for it.
	    					appToRun.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
	    					appToRun.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
	    					appToRun.putExtra("tab_class_name", SettingsActivity.class.getName());
	    					activity.startActivity(appToRun);
	    				}

	    	}
	    };
	    
    	// Evaluated before the switch because several cases need a different layout on the login
    	// screen.
    	boolean isLogineSCreen = (activity instanceof UPCLoginActivity);
    	String title = null;
    	String text = null;
	    // Defaults to showing a settings button. Each case that must hide it clears both the label
	    // and the listener together, so the dialog never gets a label without a handler.
	    String settingsButtonText = activity.getString(R.string.settings_button);
		// States are read from ConnectionManager at call time, so the dialog reflects the policy
		// at the moment of the check, not when the error happened.
		switch (ConnectionManager.getConnectionPolicyState()) {
		case NO_INTERNET:
			settingsButtonText = null;
			settingsButton = null;
			title = activity.getString(R.string.no_internet_title_general);
			text = activity.getString(R.string.no_internet_message_general);
			break;
		case COMPETIBLE_WITH_LCP:
		case COMPETIBLE_WITH_CMS:
		case WIFI_CONN_WITH_THIRD_GENARATION_CMS:
			// Nothing to show for these states
			return handled;
		case WIFI_CONN_WITH_THIRD_GENARATION_LCP:
			if (isLogineSCreen) {
				settingsButtonText = null;
				settingsButton = null;
				title = activity.getString(R.string.no_3g_title_login);
				text = activity.getString(R.string.no_3g_message_login);
				break;
			}
			title = activity.getString(R.string.no_internet_title_3G);
			text = activity.getString(R.string.no_internet_message_3G);
			break;
		case THIRD_GENARATION_CONN_WITH_WIFI_LCP:
			if (isLogineSCreen) {
				settingsButtonText = null;
				settingsButton = null;
				title = activity.getString(R.string.no_wifi_title_login);
				text = activity.getString(R.string.no_wifi_title_message);
				break;
			}
			title = activity.getString(R.string.no_internet_title_WiFi_User_Settings);
			text = activity.getString(R.string.no_internet_message_WiFi_User_Settings);
			break;
		case THIRD_GENARATION_CONN_WITH_WIFI_CMS:
			if (isLogineSCreen) {
				settingsButtonText = null;
				settingsButton = null;
				title = activity.getString(R.string.no_wifi_title_login);
				text = activity.getString(R.string.no_wifi_title_message);
				break;
			}
			// Off the login screen this state still hides the settings button and falls back to
			// the generic no-internet texts.
			settingsButtonText = null;
			settingsButton = null;
			title = activity.getString(R.string.no_internet_title);
			text = activity.getString(R.string.no_internet_message);
			break;
		default:
			break;
		}
		
		// Reached for every state that did not return early, including the default branch.
		handled = true;
		GUIUtils.createAlertDialog(activity, title, text, okButton, activity.getString(R.string.ok_button),
				settingsButton, settingsButtonText, android.R.drawable.ic_dialog_alert);
		return handled;
	}
	
	/**
	 * Tells the user the app is disabled and offers OK or Settings. Title and message pass through
	 * PicoUtils.replaceKeyPhrasesWithAppInfo before display.
	 */
	public static void handleAppDisabled(final Activity activity) {
		// ok button
		OnClickListener okButton = new OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.cancel();
			}
		};
				
		// settings button
		OnClickListener settingsButton = new OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.cancel();
				
				Activity curActivity = activity;
				// if currently not inside the pico start tabs screen
				if (activity.getParent() == null || !(activity.getParent() instanceof PicoStartTab)) {
					// start pico start and pico settings
					Intent appToRun = new Intent(activity, PicoStartTab.class);
					appToRun.putExtra("tab_class_name", SettingsActivity.class.getName());
					activity.startActivity(appToRun);
					// finish the current activity
					activity.finish();
				} else {
					curActivity = activity.getParent();
				}
				
				// The cast and tab switch are wrapped so that any exception, for example when
				// curActivity is not a PicoStartTab, is only printed rather than crashing the
				// click handler.
				try {
					// update the current active tab
					((PicoStartTab)curActivity).changeCurrentTab(SettingsActivity.class);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		};
		
		String title = PicoUtils.replaceKeyPhrasesWithAppInfo(activity.getString(R.string.app_disabled_title));
		String text = PicoUtils.replaceKeyPhrasesWithAppInfo(activity.getString(R.string.app_disabled_message));
		
		GUIUtils.createAlertDialog(activity, title, text, settingsButton, 
					activity.getString(R.string.settings_button),
					okButton, activity.getString(R.string.ok_button),
					android.R.drawable.ic_dialog_alert);
	}
	
	/**
	 * Generic variant of the help/OK dialog. The caller supplies string resource ids for the
	 * title, message and both button labels, plus the EmbeddedType page the help button opens.
	 * btnRef1 labels the help button and btnRef2 the button that only closes the dialog.
	 */
	public static void handleAppManagementError(final Context context, 
			int titleRef, int msgRef, int btnRef1, int btnRef2, 
			final UPCEmbeddedBrowserActivity.EmbeddedType type) {
		// Retry button
		OnClickListener retryButton = new OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.cancel();
			}
		};
		
		// Help button
		OnClickListener helpButton = new OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				if (dialog != null) {
					dialog.cancel();
				}
				
				// start the embedded web view activity
				Intent browserIntent = new Intent(context, UPCEmbeddedBrowserActivity.class);
				browserIntent.putExtra("Embedded-Type", type.toString());
				context.startActivity(browserIntent);
			}
		};
		
		String title = context.getString(titleRef);
		String text = context.getString(msgRef);
		
		GUIUtils.createAlertDialog(context, title, text, helpButton, 
				context.getString(btnRef1),
				retryButton, context.getString(btnRef2),
				android.R.drawable.ic_dialog_alert);
	}
	
	/**
	 * The per-customer stored value encodes the prompt state: -1 means never show, 0 means not
	 * started, positive is the start time in ms, and negative is the negated time of a "not now"
	 * answer. A 0 is replaced with the current time so the initial interval counts from the first
	 * check, and nothing is shown on that call.
	 */
	public static void checkAppRatingMessage(final Context context) {
		long value = Prefs.getShowAppRatingMessage(Prefs.getCustomerId());
		if (value == -1) {
			// popup not required
			return;
		} else if (value == 0) {
			// set the initial display date
			Prefs.setShowAppRatingMessage(Prefs.getCustomerId(), (new Date()).getTime());
			return;
		}
		
		int initialMessageInterval = Prefs.getAppRatingInitialMessageInterval(Prefs.getCustomerId());
		int secondaryMessageInterval = Prefs.getAppRatingSecondaryMessageInterval(Prefs.getCustomerId());
		
		// An initial interval of -1 turns the prompt off completely, even for a stored "not now"
		// time.
		if (initialMessageInterval == -1) {
			return;
		}
		
		// a positive date uses the initial interval, a negative one the secondary interval
		int messageInterval;
		if (value > 0) {
			messageInterval = initialMessageInterval;
		} else {
			// A secondary interval of -1 means that after "not now" the prompt is never shown
			// again. The stored value is then negated back to a positive time for the comparison.
			if (secondaryMessageInterval == -1) {
				return;
			}
			value = -value;
			messageInterval = secondaryMessageInterval;
		}
		
		// show the popup once the interval (in hours) has passed since the stored date
		if ((value + (messageInterval * 3600 * 1000L)) < (new Date()).getTime()) {
			showAppRatingMessage(context);
		}
	}
	
	/**
	 * Runs only when the 3G warning feature is enabled and no dialog button has yet set
	 * PhApp.show3Gmessage. It returns early without a connectivity service or an active network,
	 * so the network type is read only when one exists.
	 */
	public static void check3GWarningMessage(final Context context) {
		if (PicoUtils.getStringBoolean(R.string.enable_3g_warning_message) && !PhApp.show3Gmessage) {
			ConnectivityManager connManager = (ConnectivityManager) AndroidAdapter.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
			if ((connManager == null) || (connManager.getActiveNetworkInfo() == null)) {
				return;
			}
			
			// get the current connected network type
			int networkType = NetworkUtils.getNetworkTypeAsInt(connManager);
			// only relevant when connected over mobile data
			if (networkType == ConnectivityManager.TYPE_MOBILE) {
				
				// When ConnectionManager reports being in home, a "not allowed" notice is shown.
				// Otherwise the enable prompt appears only when the VoIP policy check passes and
				// the stored local connection policy check fails.
				if (ConnectionManager.isInHome()) {
					show3gNotAllowedMessage(context);
				} else if (ConnectionManager.checkVoipPolicy() 
						&& !ConnectionManager.checkLocalConnectionPolicy(Prefs.getLocalConnectionPolicy())) {
					showEnable3GMessage(context);
				}
			}
		}
	}
	
	/**
	 * Single-button info dialog. The two unused button slots of PicoUtils.createAlertDialog get
	 * null listeners and empty labels. Pressing OK sets show3Gmessage so check3GWarningMessage
	 * stops showing it.
	 */
	private static void show3gNotAllowedMessage(final Context context ) {
		// handle the ok button on the dialog
		OnClickListener yesButton = new OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
    			PhApp.show3Gmessage = true;
				dialog.cancel();
			}
		};
		
		String title = context.getString(R.string.mobile_data_not_allowed_title);
		String text = context.getString(R.string.mobile_data_not_allowed_msg);
		
		PicoUtils.createAlertDialog(context, title, text, 
				yesButton, context.getString(R.string.mobile_data_not_allowed_ok), 
				null, "", null, "",
				android.R.drawable.ic_dialog_info);
		
	}
	
	/**
	 * Both buttons set show3Gmessage, so the prompt is shown at most until the user answers once.
	 */
	private static void showEnable3GMessage(final Context context ) {
		// handle the enable button on the dialog
		OnClickListener yesButton = new OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.cancel();
				PhApp.show3Gmessage = true;
				// handle the setting of 3G 
				// get the current properties value of local network policy
				LocalConnectionPolicy localConnPolicy = Prefs.getLocalConnectionPolicy();
				// Only WIFI_ONLY is changed. AUTOMATIC is logged as a configuration error, and
				// BOTH_NETWORKS already allows mobile data.
				switch (localConnPolicy) {
				case AUTOMATIC:
					Log.e(TAG, "Local conn policy is atuomatic, but show 3G warning message is set, this should not happen, please check configuration!");
					break;
				case WIFI_ONLY:
					// The new policy is saved before restarting or logging in so that the next
					// connection attempt reads BOTH_NETWORKS. With an offline login the app is
					// marked closed and restarted; otherwise a fresh login is issued through
					// MVPhoneCommands.
					Prefs.setLocalConnectionPolicy(ConnectionManager.LocalConnectionPolicy.BOTH_NETWORKS);
					if (LoginManager.loginMethod == LoginMethod.OFFLINE_LOGIN) {
						Prefs.setAppOpen(false);
						PicoUtils.restartApplication();
					} else {
						MVPhoneCommands.login();
					}
					break; 
				case BOTH_NETWORKS:
				default:
					// do nothing
				}
			}
		};


		// handle the no button on the dialog (Cancel button)
		OnClickListener noButton = new OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
    			PhApp.show3Gmessage = true;
				dialog.cancel();
			}
		};
		
		String title = context.getString(R.string.enable_mobile_data_title);
		String text = context.getString(R.string.enable_mobile_data_msg);
		
		PicoUtils.createAlertDialog(context, title, text, 
				noButton, context.getString(R.string.enable_mobile_data_cancel), 
				yesButton, context.getString(R.string.enable_mobile_data_enable), 
				null, "",
				android.R.drawable.ic_dialog_alert);
	}
	
	
	/**
	 * Three-button rating prompt whose answers write the state read by checkAppRatingMessage. Yes
	 * stores -1 and opens the market URL from PicoUtils with ACTION_VIEW. No stores -1.
	 */
	private static void showAppRatingMessage(final Context context) {
		// handle the yes button on the dialog
		OnClickListener yesButton = new OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {	
				// do not show again
				Prefs.setShowAppRatingMessage(Prefs.getCustomerId(), -1);
				
				dialog.cancel();

				// get relevant app market URL
				String url = PicoUtils.getAppMarketURL();
				
				// start the activity according to the application URI
				Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
				context.startActivity(browserIntent);
			}
		};

		// handle the not now button on the dialog
		OnClickListener notNowButton = new OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {	
				// store the date negated to mark the secondary message
				Prefs.setShowAppRatingMessage(Prefs.getCustomerId(), (new Date()).getTime() * -1);
				
				dialog.cancel();
			}
		};

		// handle the no button on the dialog (no button)
		OnClickListener noButton = new OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				// do not show again
				Prefs.setShowAppRatingMessage(Prefs.getCustomerId(), -1);
				
				dialog.cancel();
			}
		};
	
		String title = context.getString(R.string.app_rating_popup_title);
		String text = context.getString(R.string.app_rating_popup_msg);
		
		PicoUtils.createAlertDialog(context, title, text, 
				yesButton, context.getString(R.string.app_rating_popup_yes), 
				notNowButton, context.getString(R.string.app_rating_popup_not_now), 
				noButton, context.getString(R.string.app_rating_popup_no),
				android.R.drawable.ic_dialog_info);
	}
	
	/**
	 * Shown on each call while the feature string is enabled and the current customer has not
	 * approved it. Only the OK button records approval, so dismissing the dialog any other way
	 * lets it appear again next time.
	 */
	public static void showWifiDisclaimerMessage(final Context context) {
		if (PicoUtils.getStringBoolean(R.string.enable_wifi_disclaimer_message) && !Prefs.isWifiDisclaimerMessageApproved(Prefs.getCustomerId())) {
			// ok button
			OnClickListener okButton = new OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {

					// handle the approval for the disclaimer
					Prefs.setWifiDisclaimerMessageApproved(Prefs.getCustomerId(), true);
					
					dialog.cancel();
				}
			};	
			
			String title = context.getString(R.string.wifi_warning_title);
			String text = context.getString(R.string.wifi_warning_msg);
			
			// The second button is passed as null listener and null label, leaving a single-button
			// dialog.
			GUIUtils.createAlertDialog(context, title, text, 
					okButton, context.getString(R.string.wifi_warning_btn), 
					null, null,
					android.R.drawable.ic_dialog_alert);
		}
	}
	
	/**
	 * Opens the popup activity only when PelephoneLoginActivity.showInPopup is set; the context
	 * parameter is used directly to start it.
	 */
	public static void showPelephoneInMessage(final Context context) {
		if (PelephoneLoginActivity.showInPopup) {
			context.startActivity(new Intent(context, PelephonePopupActivity.class));
		}
	}

	
	
	 /**
	  * Acts only for PEERLESS branding, and only when the stored last error code is not -1, which
	  * marks no pending error. The code is passed to PeerlessLoginActivity under the "ERROR"
	  * extra.
	  */
	 public static void handlePeerlessLoginError(final Context context) {
		 if(LoginClassification.getLoginBrandingType() == LoginBrandingType.PEERLESS) {
		     int i = Prefs2.getInt(Prefs2.PF.PEERLESS_LAST_ERROR_CODE);
		     if(i != -1) {
		         Intent in = new Intent(AndroidAdapter.getContext(), PeerlessLoginActivity.class);
		         in.putExtra("ERROR", i);
		         // Starting an activity from a non-Activity context requires
		         // FLAG_ACTIVITY_NEW_TASK, so this start works whatever context AndroidAdapter
		         // returns.
		         in.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		         AndroidAdapter.getContext().startActivity(in);
		     }
		 }
	 }
	
	/**
	 * Callback that callers pass to run their own code after a dialog button is pressed; every
	 * caller here checks it for null before calling execute.
	 */
	public static interface ExecuteFunction {
		public void execute();
	}
}
