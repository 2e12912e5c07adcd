/*
 * Decides whether a login can go on offline or proceeds to the main screen, turns back-end error
 * codes into alert dialogs, and sets up the CMMS client and content sharing. checkOfflineMode asks
 * ConnectionManager about the network and the local connection policy; when either fails,
 * enterOfflineMode uses the remembered user and a counter kept in Prefs to allow a limited number
 * of offline starts. Those starts go through startMainActivity, which calls initCMMS, marks the
 * app ACTIVE, opens the Facebook or main screen and finishes this activity. The handleErrors
 * overloads all lead to one method that picks a dialog title from the ErrorType and a message from
 * the numeric code. The static numberOfUrls is written by initCMMS and shared by every instance.
 */
package com.oblezo.android.pico.login;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

import com.ixlator.android.cmmsclient.data.CmmsApi;
import com.ixlator.android.cmmsclient.util.DeviceUtils;
import com.oblezo.android.infra.AndroidAdapter;
import com.oblezo.android.pico.FacebookActivity;
import com.oblezo.android.pico.PicoUtils;
import com.oblezo.android.pico.R;
import com.oblezo.android.pico.contentsharing.CSManager;
import com.oblezo.android.pico.genericlogin.LoginClassification;
import com.oblezo.android.pico.paltel.CMMSAdderessBookRecords;
import com.oblezo.android.pico.paltel.PaltelErrorAndMessageHandler;
import com.oblezo.android.pico.preferences.Prefs;
import com.oblezo.android.pico.preferences.Prefs2;
import com.oblezo.mvutil.network.NetworkUtils;
import com.oblezo.mvutil.ui.GUIUtils;

public class BaseCmmsLoginActivity extends BaseLoginActivity {

    private static final String TAG = "BaseCmmsLoginActivity";

    /**
     * Length of the cmms_urls array, written by initCMMS before CmmsApi.init runs; it stays 0
     * until initCMMS first gets past the array read.
     */
    protected static int numberOfUrls;

    /**
     * Back-end code that handleErrors shows with its own portal title instead of the title chosen
     * by getTitle.
     */
    public static final int PELEPHONE_PORTAL_ERROR = 701;

    /**
     * Picks the dialog title in getTitle and, in the default branch of handleErrors, the message
     * body for EMPTY_FIELD_ERROR, VALIDATE_FIELD_ERROR and UPDATE_PUSH_TOKEN_ERROR; OFFLINE_MODE
     * has no title case, so its title is null.
     */
    public enum ErrorType {
        CONNECTION_ERROR, VALIDATION_ERROR, SIGNUP_ERROR, UPDATE_PUSH_TOKEN_ERROR, ADDRESS_BOOK_ERROR, LOGIN_ERROR, EMPTY_FIELD_ERROR, VALIDATE_FIELD_ERROR, OFFLINE_MODE,
        PELEPHONE_GET_POPUP_ERROR, PELEPHONE_SIGN_POPUP_ERROR, PELEPHONE_UPDATE_CLIENT_STATUS_ERROR, PELEPHONE_GET_CLIENT_STATUS_ERROR
    };

    /** Check if we need to enter offline mode and do it if required.
     * 
     * @return true if offline mode was handled, false otherwise */
    protected boolean checkOfflineMode() {

        if (ConnectionManager.getNetworkType() == ConnectionManager.ConnectionState.NO_CONNECTION) {

            // With no connection at all, the result of enterOfflineMode is returned directly; it
            // is false when no user is remembered, so the caller goes on as if online.
            return enterOfflineMode();
        } else {
            // Even with a connection, an enabled local policy that rejects the stored policy value
            // forces the same offline path.
            if (ConnectionManager.isLocalConnectionPolicyEnabled()
                    && !ConnectionManager.checkLocalConnectionPolicy(Prefs.getLocalConnectionPolicy())) {

                return enterOfflineMode();
            }
        }

        return false;
    }

    /**
     * Returns true whenever remember-me is set and a username is stored, including when the
     * counter is used up and an error dialog is shown; true means the case was handled, not that
     * the main screen opened.
     */
    private boolean enterOfflineMode() {

        boolean inOffline = false;
        // User have not logged-out before
        if (Prefs.getRememberMe() && Prefs.getUsername() != null) {

            inOffline = true;
            int offlineModeCounter = Prefs.getOfflineModeCounter();
            int offlineModeMaxCounter = Prefs.getOfflineModeMaxCounter();

            Log.d(TAG, "offlineModeCounter: " + offlineModeCounter + " offlineModeMaxCounter: " + offlineModeMaxCounter);

            // We allow a x-times OffLine mode if there is no network connection
            if (offlineModeCounter < offlineModeMaxCounter) {

                offlineModeCounter++;
                Prefs.setOfflineModeCounter(offlineModeCounter);

                // Set before startMainActivity so later code sees this run as an offline login.
                LoginManager.loginMethod = LoginClassification.LoginMethod.OFFLINE_LOGIN;
                startMainActivity();

            } else {

                hideProgressDialog();

                // Passes code -1, which matches no case, so the default body is used; the title is
                // null because OFFLINE_MODE has no title. Retry closes the application and OK does
                // nothing.
                handleErrors(ErrorType.OFFLINE_MODE, new PaltelErrorAndMessageHandler.ErrorButtonCallBack() {

                	@Override
                    public void onRetryClick() {

                        BasePicoStart.closeApplication(true);
                    }

                	@Override
                    public void onOkClick() {

                    }
                }, -1);
            }
        }

        return inOffline;
    }

    /**
     * Hides the progress dialog first, sets up CMMS, marks the app ACTIVE, then opens exactly one
     * of two screens and finishes this activity.
     */
    protected void startMainActivity() {

        hideProgressDialog();
        // Content sharing takes the CMMS user name and password the login has stored by now.
        initCMMS(this, true);
        // Called only for its side effect of creating the singleton before the next screen opens.
        CMMSAdderessBookRecords.getInstance(); // Create instance
        LoginManager.setAppState(LoginManager.AppLoginState.ACTIVE);

        // Offer Facebook login on the first login when an app id is configured
        if (!getString(R.string.facebook_app_id).equals("") && Prefs2.getString(Prefs2.PF.FACEBOOK_TOKEN) == null
                && Prefs2.getBoolean(Prefs2.PF.FACEBOOK_FIST_LOGIN)) {

            // set the Facebook flag to false
            Prefs2.setBoolean(Prefs2.PF.FACEBOOK_FIST_LOGIN, false);
            // START_APP tells FacebookActivity it was opened as part of app start.
            startActivity(new Intent(this, FacebookActivity.class).putExtra("START_APP", true));
        } else {
            startActivity(new Intent(this, PicoUtils.getMainGuiClass()));
        }

        // Removes the login activity, so Back from the next screen does not return here.
        finish();
    }

    // Error handling utilities
    /**
     * Handle common login errors caused by the back end
     * 
     * @param errorType
     *            defines wit context you want to handle the error
     * @param errorButtonCallBack call back to perform actions when clicking ok or retry button
     * @param errorCode
     *            caused by the back-end
     */
    protected void handleErrors(final ErrorType errorType) {

        // No callback and code -1; -1 matches no case, so the message comes from the default
        // branch.
        handleErrors(errorType, null, -1);
    }

    protected void handleErrors(final ErrorType errorType, final PaltelErrorAndMessageHandler.ErrorButtonCallBack errorButtonCallBack,
            int errorCode) {

        // justOk defaults to false; it only matters for codes 5 and 13.
        handleErrors(errorType, errorButtonCallBack, errorCode, false);
    }

    protected void handleErrors(final ErrorType errorType, final PaltelErrorAndMessageHandler.ErrorButtonCallBack errorButtonCallBack,
            int errorCode, boolean justOk) {

        // Off the network, any code the caller passed becomes 9999, which matches no case.
        // Example: code 6 while offline shows the default body for the ErrorType, not the
        // validation-code message.
        if (!NetworkUtils.isConnectedToNetwork(this)) {

            errorCode = 9999;
        }

        // get title
        String titleId = getTitle(errorType);

        // Hidden before any dialog is shown so the two do not stack.
        hideProgressDialog();

        // Handle based on the error code
        switch (errorCode) {

        case 2:
            PaltelErrorAndMessageHandler.handleConnectionError(this, errorButtonCallBack,
                    getString(R.string.paltel_error_some_unknown_error), titleId);
            break;

        case 3:
            PaltelErrorAndMessageHandler.handleConnectionError(this, errorButtonCallBack,
                    getString(R.string.paltel_error_reuest_was_denied), titleId);
            break;

        case 4:
            PaltelErrorAndMessageHandler.handleConnectionError(this, errorButtonCallBack,
                    getString(R.string.paltel_error_during_additional_entity), titleId);
            break;

        // Only codes 5 and 13 pass justOk on to the handler.
        case 5:
            PaltelErrorAndMessageHandler.handleConnectionError(this, errorButtonCallBack,
                    getString(R.string.paltel_error_request_should_be_authenticated), titleId, justOk);
            break;

        case 6:
            PaltelErrorAndMessageHandler.handleConnectionError(this, errorButtonCallBack,
                    getString(R.string.paltel_error_validatuion_code_incorrect), titleId);
            break;

        case 7:
            PaltelErrorAndMessageHandler.handleConnectionError(this, errorButtonCallBack,
                    getString(R.string.paltel_error_request_id_is_invalid), titleId);
            break;

        case 8:
            PaltelErrorAndMessageHandler.handleConnectionError(this, errorButtonCallBack,
                    getString(R.string.paltel_error_failed_validating_mobile_number), titleId);
            break;

        case 9:
            PaltelErrorAndMessageHandler.handleConnectionError(this, errorButtonCallBack,
                    getString(R.string.paltel_error_validating_code_has_expired), titleId);
            break;

        case 10:
            PaltelErrorAndMessageHandler.handleConnectionError(this, errorButtonCallBack,
                    getString(R.string.paltel_error_non_mobile_number_is_being_used), titleId);
            break;

        case 11:
            PaltelErrorAndMessageHandler.handleConnectionError(this, errorButtonCallBack,
                    getString(R.string.paltel_error_validating_is_ok_but), titleId);
            break;

        case 12:
            PaltelErrorAndMessageHandler.handleConnectionError(this, errorButtonCallBack,
                    getString(R.string.paltel_error_login_from_unassigned_device), titleId);
            break;

        case 13:
        	PaltelErrorAndMessageHandler.handleConnectionError(this, errorButtonCallBack,
                    getString(R.string.paltel_error_target_user_was_not_located), titleId, justOk);
            break;

        case 14:
            PaltelErrorAndMessageHandler.handleConnectionError(this, errorButtonCallBack,
                    getString(R.string.paltel_error_target_social_network_is_not_connected), titleId);
            break;

        case 15:
            PaltelErrorAndMessageHandler.handleConnectionError(this, errorButtonCallBack,
                    getString(R.string.paltel_error_user_is_not_active), titleId);
            break;

        case 35:
            PaltelErrorAndMessageHandler.handleConnectionError(this, errorButtonCallBack,
                    getString(R.string.paltel_error_pending_registration), titleId);
            break;

        case 23:
            PaltelErrorAndMessageHandler.handleConnectionError(this, errorButtonCallBack,
                    getString(R.string.paltel_error_check_tel_number_format), titleId);
            break;

        case 24:
            PaltelErrorAndMessageHandler.handleConnectionError(this, errorButtonCallBack,
                    getString(R.string.paltel_error_check_mobile_format), titleId);
            break;

        case 25:
            PaltelErrorAndMessageHandler.handleConnectionError(this, errorButtonCallBack,
                    getString(R.string.paltel_error_tel_number_not_valid_or_active), titleId);
            break;

        case 26:
            PaltelErrorAndMessageHandler.handleConnectionError(this, errorButtonCallBack,
                    getString(R.string.paltel_error_customer_already_have_the_service), titleId);
            break;

        case 27:
            PaltelErrorAndMessageHandler.handleConnectionError(this, errorButtonCallBack,
                    getString(R.string.paltel_error_the_customer_is_corporate), titleId);
            break;

        case 28:
            PaltelErrorAndMessageHandler.handleConnectionError(this, errorButtonCallBack,
                    getString(R.string.paltel_error_the_customer_is_isdn), titleId);
            break;

        case 29:
            PaltelErrorAndMessageHandler.handleConnectionError(this, errorButtonCallBack,
                    getString(R.string.paltel_error_the_customer_is_prepiad), titleId);
            break;

        case 30:
            PaltelErrorAndMessageHandler.handleConnectionError(this, errorButtonCallBack,
                    getString(R.string.paltel_error_tel_number_not_valid_or_active), titleId);
            break;

        case 31:
            PaltelErrorAndMessageHandler.handleConnectionError(this, errorButtonCallBack,
                    getString(R.string.paltel_error_invalid_email), titleId);
            break;

        case 32:
            PaltelErrorAndMessageHandler.handleConnectionError(this, errorButtonCallBack,
                    getString(R.string.paltel_error_invalid_passkey), titleId);
            break;

        case 33:
            PaltelErrorAndMessageHandler.handleConnectionError(this, errorButtonCallBack,
                    getString(R.string.paltel_error_internal_error), titleId);
            break;
        case 34:
            PaltelErrorAndMessageHandler.handleConnectionError(this, errorButtonCallBack,
                    getString(R.string.paltel_error_wrong_pin_code), titleId);
            break;
        case 37:
            PaltelErrorAndMessageHandler.handleConnectionError(this, errorButtonCallBack,
                    getString(R.string.pelephone_error_not_user_pelephone), titleId);
            break;
        case 39:
            PaltelErrorAndMessageHandler.handleConnectionError(this, errorButtonCallBack,
                    getString(R.string.pelephone_error_otp_validation), titleId);
            break;
        case 40:
            PaltelErrorAndMessageHandler.handleConnectionError(this, errorButtonCallBack,
                    getString(R.string.pelephone_error_token_validation), titleId);
            break;
        // The only case that ignores titleId and uses its own title string.
        case PELEPHONE_PORTAL_ERROR:
            PaltelErrorAndMessageHandler.handleConnectionError(this, errorButtonCallBack,
                    getString(R.string.pelephone_error_portal_msg), getString(R.string.pelephone_error_portal_title));
            break;
        // Body starts as the generic connection message and is replaced for three ErrorTypes; e.g.
        // EMPTY_FIELD_ERROR shows empty_fields_body.
        default:
            String body = getString(R.string.connection_error_message);
            if (errorType == ErrorType.EMPTY_FIELD_ERROR) {
                body = getString(R.string.empty_fields_body);
            }
            if (errorType == ErrorType.VALIDATE_FIELD_ERROR) {
                body = getString(R.string.validation_number_error_body);
            }

            if (errorType == ErrorType.UPDATE_PUSH_TOKEN_ERROR) {
                body = getString(R.string.update_push_token_error_body);
            }

            PaltelErrorAndMessageHandler.handleConnectionError(this, errorButtonCallBack, body, titleId);
            break;

        }
    }

    /**
     * Returns a title for then alert dialog based on the errorType
     */
    private String getTitle(ErrorType errorType) {

        String titleId = null;
        switch (errorType) {
        case CONNECTION_ERROR:
            titleId = getString(R.string.upc_retry);
            break;
        case VALIDATION_ERROR:
            titleId = getString(R.string.validate_error);
            break;
        case SIGNUP_ERROR:
            titleId = getString(R.string.signup_error);
            break;
        case UPDATE_PUSH_TOKEN_ERROR:
            titleId = getString(R.string.update_push_token_error);
            break;
        case ADDRESS_BOOK_ERROR:
            titleId = getString(R.string.address_book_error);
            break;
        case LOGIN_ERROR:
            titleId = getString(R.string.login_error);
            break;
        case EMPTY_FIELD_ERROR:
            titleId = getString(R.string.upc_fields_error);
            break;
        case VALIDATE_FIELD_ERROR:
            titleId = getString(R.string.validation_number_error_title);
            break;

        case PELEPHONE_GET_POPUP_ERROR:
            titleId = getString(R.string.get_popup_error);
            break;

        case PELEPHONE_SIGN_POPUP_ERROR:
            titleId = getString(R.string.signup_popup_error);
            break;

        case PELEPHONE_UPDATE_CLIENT_STATUS_ERROR:
            titleId = getString(R.string.update_client_status_error);
            break;

        case PELEPHONE_GET_CLIENT_STATUS_ERROR:
            titleId = getString(R.string.get_client_status_error);
            break;
        default:
            break;
        }
        return titleId;
    }

    /**
     * Shows a two-button dialog for code 5 instead of going through handleErrors. The callback
     * must not be null, since both buttons call it on click.
     */
    protected void handleLoginError5(final PaltelErrorAndMessageHandler.ErrorButtonCallBack errorButtonCallBack) {

        hideProgressDialog();

        DialogInterface.OnClickListener retryButton = new DialogInterface.OnClickListener() {

        	@Override
            public void onClick(DialogInterface dialog, int id) {

                // The dialog is cancelled before the callback runs, so the callback can open a new
                // dialog or screen.
                dialog.cancel();
                errorButtonCallBack.onRetryClick();
            }
        };

        DialogInterface.OnClickListener okButton = new DialogInterface.OnClickListener() {

        	@Override
            public void onClick(DialogInterface dialog, int id) {

                dialog.cancel();
                errorButtonCallBack.onOkClick();
            }
        };

        // The OK listener and label come first, then the retry listener with the re-login label,
        // and the alert icon last.
        GUIUtils.createAlertDialog(BaseCmmsLoginActivity.this, getString(R.string.login_error),
                getString(R.string.paltel_error_request_should_be_authenticated), okButton,
                getString(R.string.ok_button), retryButton,
                getString(R.string.pelephone_relogin_authenticate_error_btn), android.R.drawable.ic_dialog_alert);
    }

    /**
     * Same as handleLoginError5 but for code 13, with the not-found message and its own re-login
     * label; the callback must not be null.
     */
    protected void handleLoginError13(final PaltelErrorAndMessageHandler.ErrorButtonCallBack errorButtonCallBack) {

        hideProgressDialog();

        DialogInterface.OnClickListener retryButton = new DialogInterface.OnClickListener() {

        	@Override
            public void onClick(DialogInterface dialog, int id) {

                dialog.cancel();
                errorButtonCallBack.onRetryClick();
            }
        };

        DialogInterface.OnClickListener okButton = new DialogInterface.OnClickListener() {

        	@Override
            public void onClick(DialogInterface dialog, int id) {

                dialog.cancel();
                errorButtonCallBack.onOkClick();
            }
        };

        GUIUtils.createAlertDialog(BaseCmmsLoginActivity.this, getString(R.string.login_error),
                getString(R.string.paltel_error_target_user_was_not_located), okButton, getString(R.string.ok_button),
                retryButton, getString(R.string.pelephone_relogin_not_found_error_btn), android.R.drawable.ic_dialog_alert);

    }

    /**
     * Reads the URL list through AndroidAdapter's context but all other strings through the given
     * context, then configures CmmsApi and CSManager in that order; useSavedUrl is passed on to
     * CmmsApi.init.
     */
    public static void initCMMS(Context context, boolean useSavedUrl) {

        // Any Throwable is caught and ignored, so a failure at any step skips every step after it
        // and the caller is never told.
        try {

            String[] urls = AndroidAdapter.getContext().getResources().getStringArray(R.array.cmms_urls);
            // Written before CmmsApi.init, so it is updated even if init throws.
            numberOfUrls = urls.length;

            // The three DeviceUtils.getVersion calls pass indexes 0, 1 and 2;
            // Build.VERSION.RELEASE supplies the Android release string.
            CmmsApi.init(AndroidAdapter.getContext(), urls, context.getString(R.string.cmms_end_point),
                    context.getString(R.string.cmms_language), DeviceUtils.getVersion(context, 0),
                    DeviceUtils.getVersion(context, 1), DeviceUtils.getVersion(context, 2),
                    context.getString(R.string.cmms_application_provider), context.getString(R.string.cmms_application_vendor),
                    Build.VERSION.RELEASE, useSavedUrl, PicoUtils.getStringBoolean(R.string.cmms_no_imsi), 
                    context.getString(R.string.cmms_base_url_version));

            // Both timeouts get the same value and are set only after init has run.
            CmmsApi.setLongTimeout(20000);
            CmmsApi.setShortTimeout(20000);

            // Runs after CmmsApi.init and takes the user name and password from CmmsApi; a port
            // string that Integer.parseInt cannot read throws into the catch below.
            CSManager.getInstanec().init(context.getString(R.string.content_sharing_end_point),
                    context.getString(R.string.content_sharing_url), Integer.parseInt(context.getString(R.string.content_sharing_port)), CmmsApi.getUserName(),
                    CmmsApi.getPassword());
        } catch (Throwable e) {
            // dont care
        }
    }

    /**
     * Call it on the UI thread while the activity is showing, since it shows and dismisses a
     * Dialog tied to this activity.
     */
    protected void fixLayout() {

        // Briefly shows and dismisses an empty dialog
    	AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
        Dialog dialog = alertDialog.create();
        dialog.show();
        dialog.dismiss();
    }
}
