/*
 * Static helpers that show the error dialogs of the GVT login flow. Each handler loads its texts,
 * builds a click listener and passes both to GUIUtils.createAlertDialog. The two handlers that
 * take a failure reason and response code first try dynamic texts from ResourceManager and fall
 * back to the app's string resources. A button then does one of three things: it runs the login
 * handler's last phase again, it tells the phone listener that client language resources succeeded
 * so login goes on, or it closes the application. The class keeps no state of its own; its
 * listeners call the GVTLoginHandler singleton when a button is pressed.
 */
package com.oblezo.android.pico.genericlogin.gvt;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import com.oblezo.android.pico.R;
import com.oblezo.android.pico.genericlogin.GenericLoginActivity;
import com.oblezo.android.pico.login.BasePicoStart;
import com.oblezo.android.pico.preferences.Prefs;
import com.oblezo.android.pico.resource.ResourceManager;
import com.oblezo.mvutil.Log;
import com.oblezo.mvutil.ui.GUIUtils;
import com.oblezo.ws.hostlynx.services.distribution.client.base.OperationFailureReasons;

/**
 * Class for handling errors in GVT generic login phase.
 * 
 */
public class GVTErrorHandler {

	// Utils methods
	public static int getPopUpErrorIcon() {
		// Returns the platform alert icon id; the server-response handlers use it, while
		// handleConnectionError passes the same constant directly.
		return android.R.drawable.ic_dialog_alert;
	}

	/**
	 * Returns the platform play icon id rather than the alert icon.
	 */
	public static int getPopUpIcon() {
		return android.R.drawable.ic_media_play;
	}

	// ----------------------------------------------------------------------------------------------------
	// Misc errors
	// ----------------------------------------------------------------------------------------------------
	public static void handleConnectionError(final Activity activity) {

		// Make the retry listener
		DialogInterface.OnClickListener retryListener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Closes the dialog before the retry so it does not stay over the screen while the
				// phase runs again.
				dialog.cancel();
				// Only a GVTLoginActivity has showProgressDialog; for any other activity the retry
				// runs with no progress indicator.
				if (activity instanceof GVTLoginActivity) {
					((GVTLoginActivity) activity).showProgressDialog();
				}
				// Asks the GVTLoginHandler singleton to run its last login phase again, so the
				// retry repeats that step instead of starting login over.
				GVTLoginHandler.getInstance().runLastLoginPhase();
			}
		};

		// Make the strings
		String title = activity.getString(R.string.connection_error_title);
		String msgString = activity.getString(R.string.connection_error_message);
		// The connection dialog has a single Retry button; the negative button's listener and text
		// are passed as null.
		String retryString = activity.getString(R.string.upc_retry);

		// Make the dialog
		GUIUtils.createAlertDialog(activity, title, msgString, retryListener, retryString, null,
				null, android.R.drawable.ic_dialog_alert);
	}

	// ----------------------------------------------------------------------------------------------------
	// Description: Display update version message
	// ----------------------------------------------------------------------------------------------------
	public static void handleNonCriticalUpdateVersion(final Activity activity) {
		// The OK button listener
		DialogInterface.OnClickListener okButtonListener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// The URL comes from GenericLoginActivity's static getter and is opened with
				// ACTION_VIEW, so the system picks whichever app handles that URI.
				String openAppURL = GenericLoginActivity.getUpdateVersionURL();
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(openAppURL));
				// The viewer is started before closeApplication(true) runs, so the intent is sent
				// while the activity is still alive.
				activity.startActivity(intent);

				// Kill the application
				BasePicoStart.closeApplication(true);
			}
		};

		// The cancel button listener
		DialogInterface.OnClickListener cancelButtonListener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Declining stores false for the display-update-version preference, then the login
				// flow goes on through the last phase, so the old version keeps running.
				Prefs.setDisplayUpdateVersionMsg(false);
				dialog.cancel();

				// Do the next phase
				GVTLoginHandler.getInstance().runLastLoginPhase();
			}
		};

		// Get the texts
		String titleStr = activity.getString(R.string.unsupported_version_title);
		String textStr = activity.getString(R.string.unsupported_version_message);
		String cancelStr = activity.getString(R.string.unsupported_version_no_thanks);
		// The positive button is the upgrade action and the negative one is "no thanks", matching
		// okButtonListener and cancelButtonListener.
		String okStr = activity.getString(R.string.unsupported_version_upgrade);

		// Draw the dialog
		GUIUtils.createAlertDialog(activity, titleStr, textStr, okButtonListener, okStr, cancelButtonListener, cancelStr,
				getPopUpErrorIcon());
	}

	// ---------------------------------------------------------------------------------------------
	// Handlers for server responses
	// ---------------------------------------------------------------------------------------------

	/**
	 * Shows the user-not-found dialog; OK deactivates the current customer, Exit closes the application.
	 */
	public static void handleUserNotFound(Activity activity) {
		// Define the OK button listener.
		DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();
				// Marks the stored customer id as not activated before login goes on, so it is the
				// only handler here whose OK button also changes a preference.
				Prefs.setActivated(Prefs.getCustomerId(), false);
				// Reports the client-language-resources step as SUCCESS with 0 as the second
				// argument, which moves the flow past this error instead of retrying it.
				GVTLoginHandler.getInstance().getPhoneListener()
						.onGetClientLanguageResourcesResult(GVTLoginGuiListener.ResultState.SUCCESS, 0);
			}
		};

		DialogInterface.OnClickListener exitListener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();
				// The Exit button ends the application through BasePicoStart rather than only
				// dismissing the dialog.
				BasePicoStart.closeApplication(true);
			}
		};

		// Get the strings
		String titleString = activity.getString(R.string.gvt_error_user_not_found_title);
		String msgString = activity.getString(R.string.gvt_error_user_not_found_msg);

		String okString = activity.getString(R.string.upc_ok);
		// setCancelable(false) on the returned dialog blocks dismissal with the back key or an
		// outside tap, so the user must pick OK or Exit; the handlers below do the same.
		String exitString = activity.getString(R.string.gvt_error_user_not_found_exit);

		// Create the dialog
		GUIUtils.createAlertDialog(activity, titleString, msgString, okListener, okString, exitListener, exitString,
				getPopUpErrorIcon()).setCancelable(false);
	}

	/**
	 * Shows the user-is-locked dialog; Retry runs the last login phase again.
	 */
	public static void handleUserIsLocked(final Activity activity) {
		// The retry button listener
		DialogInterface.OnClickListener retryListener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Same retry path as the connection error: cancel, show progress when possible,
				// then run the last login phase again.
				dialog.cancel();
				if (activity instanceof GVTLoginActivity) {
					((GVTLoginActivity) activity).showProgressDialog();
				}
				GVTLoginHandler.getInstance().runLastLoginPhase();
			}
		};

		// Extract the strings
		String titleStr = activity.getString(R.string.gvt_error_user_is_locked_title);
		String textStr = activity.getString(R.string.gvt_error_user_is_locked_msg);
		// Retry is the only button, and the dialog cannot be cancelled, so retrying is the only
		// way out.
		String retryStr = activity.getString(R.string.gvt_error_user_is_locked_retry);

		// Create the dialog
		GUIUtils.createAlertDialog(activity, titleStr, textStr, retryListener, retryStr, null, null,
				getPopUpErrorIcon()).setCancelable(false);
	}

	/**
	 * Shows the phone-not-associated dialog.
	 */
	public static void handleNotAssociatedErrorPhone(Activity activity) {
		// Define the OK button listener.
		DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();
				// OK only continues the flow through the phone listener; unlike user-not-found, no
				// activation flag is changed.
				GVTLoginHandler.getInstance().getPhoneListener()
						.onGetClientLanguageResourcesResult(GVTLoginGuiListener.ResultState.SUCCESS, 0);
			}
		};

		String titleStr = activity.getString(R.string.gvt_error_not_associated_error_phone_title);
		String msgStr = activity.getString(R.string.gvt_error_not_associated_error_phone_msg);
		String okStr = activity.getString(R.string.gvt_error_not_associated_error_phone_ok);

		// The single OK button plus setCancelable(false) make continuing the only way past this
		// dialog.
		GUIUtils.createAlertDialog(activity, titleStr, msgStr, okListener, okStr, null, null, getPopUpErrorIcon())
				.setCancelable(false);
	}

	/**
	 * Shows the fatal-system-error dialog.
	 */
	public static void handleFatalErrorOnSystemGVT(Activity activity) {
		// Define the Retry button listener
		DialogInterface.OnClickListener retryListener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();
				// The button is labelled Retry, but it continues the flow through the phone
				// listener instead of calling runLastLoginPhase.
				GVTLoginHandler.getInstance().getPhoneListener()
						.onGetClientLanguageResourcesResult(GVTLoginGuiListener.ResultState.SUCCESS, 0);
			}
		};

		String titleStr = activity.getString(R.string.gvt_error_fatal_error_on_system_gvt_title);
		String msgStr = activity.getString(R.string.gvt_error_fatal_error_on_system_gvt_msg);
		String retryStr = activity.getString(R.string.gvt_error_fatal_error_on_system_gvt_retry);

		GUIUtils.createAlertDialog(activity, titleStr, msgStr, retryListener, retryStr, null, null,
				getPopUpErrorIcon()).setCancelable(false);
	}

	/**
	 * Shows the business-error dialog.
	 */
	public static void handleBusinessErrorOnGVT(Activity activity) {
		// Define the OK button listener.
		DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();
				// Like the other OK handlers, this reports SUCCESS with 0 to the phone listener so
				// login proceeds.
				GVTLoginHandler.getInstance().getPhoneListener()
						.onGetClientLanguageResourcesResult(GVTLoginGuiListener.ResultState.SUCCESS, 0);
			}
		};

		String titleStr = activity.getString(R.string.gvt_error_business_error_on_gvt_title);
		String msgStr = activity.getString(R.string.gvt_error_business_error_on_gvt_msg);
		String okStr = activity.getString(R.string.gvt_error_business_error_on_gvt_ok);

		GUIUtils.createAlertDialog(activity, titleStr, msgStr, okListener, okStr, null, null, getPopUpErrorIcon())
				.setCancelable(false);
	}

	/**
	 * Shows the server-error dialog, preferring texts looked up by failure reason and response code.
	 */
	public static void handleServerErrorOnPortal(final Activity activity, OperationFailureReasons failureReason,
			int failureResponseCode) {
		// Define the Retry button listener
		DialogInterface.OnClickListener retryListener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();
				if (activity instanceof GVTLoginActivity) {
					((GVTLoginActivity) activity).showProgressDialog();
				}
				// A real retry: the last login phase runs again, with a progress dialog first when
				// the activity is a GVTLoginActivity.
				GVTLoginHandler.getInstance().runLastLoginPhase();
			}
		};

		// The texts start as null so that any lookup that is skipped or fails falls back to the
		// defaults below.
		String titleStr = null;
		String msgStr = null;
		String retryStr = null;

		String titleResourceName;
		String msgResourceName;
		String buttonResourceName;
		// Keys are built as failureReason.name() + "_" + code + suffix; for example a reason named
		// ABC with code 503 gives ABC_503_title, ABC_503_msg and ABC_503_btn. A null failureReason
		// throws here and all three texts fall back. If the title lookup throws, the message and
		// button lookups never run and fall back too.
		try {
			titleResourceName = failureReason.name() + "_" + failureResponseCode + "_title";
			// Each key and its result are logged under the tag "BBB".
			Log.d("BBB", "titleResource: " + titleResourceName);
			titleStr = ResourceManager.getInstance().getStringValue(titleResourceName);
			Log.d("BBB", "titleString: " + titleStr);

			msgResourceName = failureReason.name() + "_" + failureResponseCode + "_msg";
			Log.d("BBB", "msgTmp: " + msgResourceName);
			msgStr = ResourceManager.getInstance().getStringValue(msgResourceName);
			Log.d("BBB", "msgString: " + msgStr);

			buttonResourceName = failureReason.name() + "_" + failureResponseCode + "_btn";
			Log.d("BBB", "btnResource: " + buttonResourceName);
			retryStr = ResourceManager.getInstance().getStringValue(buttonResourceName);
			Log.d("BBB", "buttonString: " + retryStr);
		} catch (Exception e) {
			// Do nothing
		}

		// Each text falls back on its own when it is null or empty, so a dialog can show a dynamic
		// title with the default message and button.
		if (titleStr == null || titleStr.equals("")) {
			titleStr = activity.getString(R.string.gvt_error_server_error_on_portal_title);
		}
		if (msgStr == null || msgStr.equals("")) {
			msgStr = activity.getString(R.string.gvt_error_server_error_on_portal_msg);
		}
		if (retryStr == null || retryStr.equals("")) {
			retryStr = activity.getString(R.string.gvt_error_server_error_on_portal_retry);
		}

		// The dialog cannot be cancelled, so the user must press Retry, which runs the last login
		// phase again.
		GUIUtils.createAlertDialog(activity, titleStr, msgStr, retryListener, retryStr, null, null, getPopUpErrorIcon())
				.setCancelable(false);
	}

	/**
	 * Shows the concurrent-error dialog.
	 */
	public static void handleConcurrentErrorOnPortalGVT(Activity activity) {
		// Define the OK button listener.
		DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();
				GVTLoginHandler.getInstance().getPhoneListener()
						.onGetClientLanguageResourcesResult(GVTLoginGuiListener.ResultState.SUCCESS, 0);
			}
		};

		// Static texts only; this error has no lookup by reason or code.
		String titleStr = activity.getString(R.string.gvt_error_concurrent_error_on_portal_title);
		String msgStr = activity.getString(R.string.gvt_error_concurrent_error_on_portal_msg);
		String okStr = activity.getString(R.string.gvt_error_concurrent_error_on_portal_ok);

		// OK continues through the phone listener, and setCancelable(false) keeps the dialog up
		// until it is pressed.
		GUIUtils.createAlertDialog(activity, titleStr, msgStr, okListener, okStr, null, null, getPopUpErrorIcon())
				.setCancelable(false);
	}

	/**
	 * Shows the fail-to-validate dialog, preferring texts looked up by failure reason and response code.
	 */
	public static void handleFailToValidate(Activity activity, OperationFailureReasons failureReason,
			int faultResponseCode) {

		// Make the listener
		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();
				// Unlike handleServerErrorOnPortal, this button continues the flow with SUCCESS
				// and 0 instead of retrying the last phase.
				GVTLoginHandler.getInstance().getPhoneListener()
						.onGetClientLanguageResourcesResult(GVTLoginGuiListener.ResultState.SUCCESS, 0);
			}
		};

		// Extract the strings
		String titleStr = null;
		String msgStr = null;
		String okStr = null;

		// Try to get localized string from response code, ignore exceptions
		String titleResourceName;
		String msgResourceName;
		String buttonResourceName;

		// Uses the same key scheme as handleServerErrorOnPortal (reason name, "_", fault code,
		// then _title, _msg or _btn). Any exception, including a null failureReason, leaves the
		// texts not yet read as null.
		try {
			titleResourceName = failureReason.name() + "_" + faultResponseCode + "_title";
			Log.d("BBB", "titleResource: " + titleResourceName);
			titleStr = ResourceManager.getInstance().getStringValue(titleResourceName);
			Log.d("BBB", "titleString: " + titleStr);

			msgResourceName = failureReason.name() + "_" + faultResponseCode + "_msg";
			Log.d("BBB", "msgTmp: " + msgResourceName);
			msgStr = ResourceManager.getInstance().getStringValue(msgResourceName);
			Log.d("BBB", "msgString: " + msgStr);

			buttonResourceName = failureReason.name() + "_" + faultResponseCode + "_btn";
			Log.d("BBB", "btnResource: " + buttonResourceName);
			okStr = ResourceManager.getInstance().getStringValue(buttonResourceName);
			Log.d("BBB", "buttonString: " + okStr);
		} catch (Exception e) {
			// Do nothing
		}

		// Empty or missing dynamic texts are replaced one at a time by the fail-to-validate
		// resources.
		if (titleStr == null || titleStr.equals("")) {
			titleStr = activity.getString(R.string.gvt_error_fail_to_validate_title);
		}
		if (msgStr == null || msgStr.equals("")) {
			msgStr = activity.getString(R.string.gvt_error_fail_to_validate_msg);
		}
		if (okStr == null || okStr.equals("")) {
			okStr = activity.getString(R.string.gvt_error_fail_to_validate_ok);
		}

		// A non-cancelable single-button dialog; its only button continues the login flow.
		GUIUtils.createAlertDialog(activity, titleStr, msgStr, listener, okStr, null, null, getPopUpErrorIcon())
				.setCancelable(false);
	}

}
