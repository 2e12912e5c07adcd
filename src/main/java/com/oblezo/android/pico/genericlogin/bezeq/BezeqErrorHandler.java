/*
 * Shows alert dialogs for errors during login and ties each button to a follow-up action. Actions
 * include rerunning the last login phase through the BezeqLoginHandler singleton, closing the
 * application, changing a stored preference, or calling a caller-supplied callback. Every method
 * is static and keeps no state; each builds its dialog with GUIUtils.createAlertDialog from
 * resource strings, listeners and an icon id. Retry paths show a progress dialog only when the
 * host is a BezeqLoginActivity, and then always call runLastLoginPhase.
 */
package com.oblezo.android.pico.genericlogin.bezeq;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.view.KeyEvent;

import com.oblezo.android.infra.AndroidAdapter;
import com.oblezo.android.pico.R;
import com.oblezo.android.pico.genericlogin.GenericLoginActivity;
import com.oblezo.android.pico.login.BasePicoStart;
import com.oblezo.android.pico.login.ConnectionManager;
import com.oblezo.android.pico.preferences.Prefs;
import com.oblezo.mvutil.network.NetworkUtils;
import com.oblezo.mvutil.ui.GUIUtils;

public class BezeqErrorHandler {
    
	/**
	 * Caller hooks for handleFirstTimeConnectionError: retry comes from the retry button, close
	 * from the abroad dialog's button, and backPressed from the back key. Each call is skipped
	 * when the callback is null.
	 */
	public interface DialogCallBackHandler {
		void retry();
		void close();
		void backPressed();
	}
	
    /******************************************************************************
     * handleNonCriticalUpdateVersion
     ******************************************************************************/
    public static void handleNonCriticalUpdateVersion(Activity activity)
    {
        // Upgrade opens the URL from GenericLoginActivity.getUpdateVersionURL with an ACTION_VIEW
        // intent, then closes the application. startActivity runs before closeApplication, so the
        // intent is sent before the app closes.
        DialogInterface.OnClickListener okButtonListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int i) {
                String url = GenericLoginActivity.getUpdateVersionURL();
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                activity.startActivity(browserIntent);
                BasePicoStart.closeApplication(true);
            }
        };
        DialogInterface.OnClickListener cancelButtonListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Declining sets the update-message preference to false. It then resumes login the
                // same way the connection-error retry does: cancel, progress dialog if the host is
                // a BezeqLoginActivity, then runLastLoginPhase.
                Prefs.setDisplayUpdateVersionMsg(false);
                dialog.cancel();
                if (activity instanceof BezeqLoginActivity)
                {
                    ((BezeqLoginActivity)activity).showProgressDialog();
                }

                // Runs for any host activity; a host that is not a BezeqLoginActivity simply gets
                // no progress dialog first.
                BezeqLoginHandler.getInstance().runLastLoginPhase();
            }
        };
        String title = activity.getString(R.string.unsupported_version_title);
        String text = activity.getString(R.string.unsupported_version_message);
        String cancelButtonText = activity.getString(R.string.unsupported_version_no_thanks);
        String okButtonText = activity.getString(R.string.unsupported_version_upgrade);
        // The returned dialog is not kept, so unlike the other error dialogs in this class, its
        // cancelable setting is whatever GUIUtils set.
        GUIUtils.createAlertDialog(activity, title, text, okButtonListener, okButtonText,
                cancelButtonListener, cancelButtonText, getPopUpErrorIcon());
        
    }

    /******************************************************************************
     * handleEmptyParametersError
     ******************************************************************************/

    public static void handleEmptyParametersError(Activity parentActivity) {
        DialogInterface.OnClickListener okButton = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        };

        //creating popup error dialog
        String title = parentActivity.getString(R.string.missing_settings_title);
        String msg = parentActivity.getString(R.string.missing_settings_message);

        // Only one button is supplied: the second listener and its text are null, and OK just
        // closes the dialog.
        Dialog alertDialog = GUIUtils.createAlertDialog(parentActivity, title, msg, okButton,
                parentActivity.getString(R.string.ok_button), null, null, getPopUpErrorIcon());

        // Not cancelable, so the back key or a touch outside cannot dismiss it; the OK button is
        // the way out.
        alertDialog.setCancelable(false);
    }


    /******************************************************************************
     * handleUserNotFound
     ******************************************************************************/

    public static void handleUserNotFound(Activity parentActivity) {
        DialogInterface.OnClickListener okButton = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
                // Choosing OK keeps the app running but marks the stored customer id as not
                // activated.
                Prefs.setActivated(Prefs.getCustomerId(), false);
            }
        };

        DialogInterface.OnClickListener exitButton = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
                // The second button ends the application instead of going on.
                BasePicoStart.closeApplication(true);
            }
        };

        //creating popup error dialog
        String title = parentActivity.getString(R.string.gvt_error_user_not_found_title);
        String msg = parentActivity.getString(R.string.gvt_error_user_not_found_msg);

        Dialog alertDialog = GUIUtils.createAlertDialog(parentActivity,
                title, msg,
                okButton,                                                     // ok button click listener
                parentActivity.getString(R.string.upc_ok),                  // ok button text
                exitButton,                                                  // cancel button click listener
                parentActivity.getString(R.string.gvt_error_user_not_found_exit),      // cancel button text
                getPopUpErrorIcon());

        // Made non-cancelable so the user has to choose between OK and exit.
        alertDialog.setCancelable(false);
    }

    /******************************************************************************
     * handleConnectionError
     ******************************************************************************/

    public static void handleConnectionError(final Activity parentActivity) {
        DialogInterface.OnClickListener okButton = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
                if (parentActivity instanceof BezeqLoginActivity)
                {
                    ((BezeqLoginActivity)parentActivity).showProgressDialog();
                }
                // Retry reruns the last login phase; nothing here limits how many times it can be
                // pressed.
                BezeqLoginHandler.getInstance().runLastLoginPhase();
            }
        };

        //creating popup error dialog
        String title = parentActivity.getString(R.string.connection_error_title);
        String msg = parentActivity.getString(R.string.connection_error_message);

        // Passes the platform alert icon directly; it is the same value that getPopUpErrorIcon
        // returns.
        GUIUtils.createAlertDialog(parentActivity, title, msg, okButton,
                parentActivity.getString(R.string.upc_retry),
                null, null, android.R.drawable.ic_dialog_alert);
    }

    /******************************************************************************
     * handleFirstTimeConnectionError
     ******************************************************************************/
    public static void handleFirstTimeConnectionError(final Activity parentActivity,
			final DialogCallBackHandler callback) {
    	// Gets the ConnectivityManager from the context held by AndroidAdapter rather than from
    	// parentActivity; it is used only for the connected check below.
    	ConnectivityManager cm = (ConnectivityManager) AndroidAdapter.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);

		// Shared by both dialogs below. It returns true for every key, so all key events are
		// consumed. Back dismisses the dialog and calls backPressed; any other key is swallowed
		// with no action.
		DialogInterface.OnKeyListener keyListener = new DialogInterface.OnKeyListener() {

			@Override
			public boolean onKey(DialogInterface dialog, int keyCode,
					KeyEvent event) {
				if(keyCode == KeyEvent.KEYCODE_BACK){
		    		dialog.dismiss();
                    if (callback != null) {
                        callback.backPressed();
                    }
		    	}
				
				return true;
			}
		};

        //Test if it is because user is not connecting to the modem from its house.
        if (NetworkUtils.isNetworkConnected(cm) && !ConnectionManager.isInHome()) {

            //creating popup error dialog
        	DialogInterface.OnClickListener closeButton = new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.cancel();
					if(callback != null) {
						callback.close();
					}
				}
			};
			// Chosen only when the network is connected but ConnectionManager.isInHome is false.
			// For example, connected and not in home leads here, while having no network, or being
			// connected and in home, leads to the retry dialog.
			String title = parentActivity.getString(R.string.connection_error_abroad_title);
			String msg = parentActivity.getString(R.string.connection_error_abroad_message);

			GUIUtils.createAlertDialog(parentActivity, title, msg, closeButton,
					parentActivity.getString(R.string.connection_error_abroad_button),
					null, null, android.R.drawable.ic_dialog_alert, keyListener) ;
			
        } else{
        	// The retry dialog covers every other case. Unlike handleConnectionError, it does not
        	// rerun login itself; it hands control back through callback.retry.
        	DialogInterface.OnClickListener okButton = new DialogInterface.OnClickListener() {
        		@Override
        		public void onClick(DialogInterface dialog, int which) {
        			dialog.cancel();
        			if(callback != null) {
        			    callback.retry();
        			}
        		}
        	};
        	
        	String title = parentActivity.getString(R.string.connection_error_title);
        	String msg = parentActivity.getString(R.string.connection_error_message);

        	// Same shape as the abroad dialog, but with retry wording and the retry callback. Both
        	// pass keyListener, so back is handled the same way in each.
        	GUIUtils.createAlertDialog(parentActivity, title, msg, okButton,
        			parentActivity.getString(R.string.upc_retry), null, null,
        			android.R.drawable.ic_dialog_alert, keyListener) ;
        }
    }


    
    public static int getPopUpIcon() {
        return android.R.drawable.ic_media_play;
    }

    /**
     * Icon for the update, missing-settings and user-not-found dialogs. The other dialogs use the
     * same platform alert drawable inline.
     */
    public static int getPopUpErrorIcon() {
        return android.R.drawable.ic_dialog_alert;
    }
  
}
