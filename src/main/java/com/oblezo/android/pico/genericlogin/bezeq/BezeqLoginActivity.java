/*
 * Runs the login flow. It starts on a splash screen with a progress dialog, registers itself with
 * the BezeqLoginHandler singleton and starts the token phase. The handler reports each phase
 * through the listener callbacks, and each callback chooses the next phase, the login screens, the
 * terms-and-conditions screen, an error dialog or the main screen. startLogin is the shared entry
 * point: it stores the customer id, then fetches clrw, shows the terms screen or updates the push
 * token. The current screen, the single progress dialog and the one-time auto-login flag persist
 * across these callbacks.
 */
package com.oblezo.android.pico.genericlogin.bezeq;

import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.oblezo.android.infra.AndroidAdapter;
import com.oblezo.android.pico.PicoUtils;
import com.oblezo.android.pico.R;
import com.oblezo.android.pico.data.ExternalStatisticsManager;
import com.oblezo.android.pico.data.PhoneNumberSelectionRow;
import com.oblezo.android.pico.login.BaseLoginActivity;
import com.oblezo.android.pico.login.BasePicoStart;
import com.oblezo.android.pico.login.LoginManager;
import com.oblezo.android.pico.login.PicoStartTab;
import com.oblezo.android.pico.login.UPCDialogActivity;
import com.oblezo.android.pico.login.UPCEmbeddedBrowserActivity;
import com.oblezo.android.pico.login.UPCLoginActivity;
import com.oblezo.android.pico.preferences.Prefs;
import com.oblezo.android.pico.preferences.Prefs2;
import com.oblezo.android.pico.sms.SmsReader;
import com.oblezo.mvutil.Log;

public class BezeqLoginActivity extends BaseLoginActivity implements BezeqLoginGuiListener {

    private static final String TAG = "BezeqLoginActivity";

    private PhoneNumberSelectionRow currentPhoneNumberSelectionRow;
    /**
     * Picks the layout that showLoginScreen builds. It starts on the new-or-existing-user question
     * and is switched by the existing-user button and the back key.
     */
    private BezeqLoginScreen currentBezeqLoginScreen = BezeqLoginScreen.NEW_OLD_USER_QUERY;

    /**
     * Only read by returnToLoginScreen, which rebuilds the login screen while it is false.
     */
    private boolean guiInitialized;

    /**
     * Makes the auto-login attempt at the end of showLoginScreen (statistics, stored id, SMS scan)
     * run once per activity, though switching screens calls showLoginScreen again.
     */
    private boolean autoLoginChecked;

    public enum BezeqLoginScreen {
        NEW_OLD_USER_QUERY, ENTER_UUID
    }

    /**
     * Maps the integer codes reported by the handler onto the cases that handelLoginCMSResult
     * branches on.
     */
    public enum LoginCMSResult {
        OTHER(0), CRITICAL_UPDATE_VERSION(-1), UPDATE_VERSION(-2), USER_DOES_NOT_EXIST(404), AUTHORIZATON_REQUIRED(401);

        private final int value;

        private LoginCMSResult(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }

        /**
         * Linear scan over the constants. An unlisted code, such as 500, returns OTHER and never
         * null, so it ends in the connection-error dialog.
         */
        public static LoginCMSResult findValue(int value) {
            for (LoginCMSResult loginCMSResult : values()) {
                if (loginCMSResult.getValue() == value)
                    return loginCMSResult;
            }
            return OTHER;
        }
    }

    /**
     * Intent extra key under which handleVersionUpdate passes the LoginResult to the dialog
     * activity.
     */
    public static final String LOGIN_RESULT = "LOGIN_RESULT";

    private ProgressDialog progressDialog;

    /**
     * Builds a dialog only when none is held, so chained phases that each call this never stack
     * dialogs. The user cannot dismiss it; only hideProgressDialog removes it.
     */
    public void showProgressDialog() {
        if(progressDialog == null) {
            progressDialog = new ProgressDialog(BezeqLoginActivity.this);
            progressDialog.setMessage(getResources().getString(R.string.progress_dialog_connection_msg));
            progressDialog.setTitle(getResources().getString(R.string.progress_dialog_connection_title));
            progressDialog.setCancelable(false);
            progressDialog.show();
        }
    }

    /**
     * The field is cleared only after cancel succeeds. If cancel throws, the exception is just
     * logged and the old dialog stays in the field.
     */
    public void hideProgressDialog() {
        if (progressDialog != null) {
            try {
                progressDialog.cancel();
                progressDialog = null;
            } catch (Exception e) {
                Log.e(TAG, "error: " + e);
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Log.d(TAG, "onCreate");

        // The title bar is turned off only for the splash layout and set back right after, so
        // later layouts show it unless showLoginScreen turns it off again.
        showTitleBar = false;

        setContentView(R.layout.splash);

        showTitleBar = true;

        showProgressDialog();

        // Clears the last customer id before any login phase runs.
        Prefs.setLastCustomerId(null);

        // The listener must be set before runGetToken, or the phase results would not reach this
        // activity.
        BezeqLoginHandler.getInstance().setPhoneListener(this);
        BezeqLoginHandler.getInstance().runGetToken();

        Log.d(TAG, "onCreate end");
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

    /**
     * Success does nothing here, so the next phase is not started from this activity. On failure,
     * retry reopens the progress dialog and reruns the handler's last phase, while close and back
     * both exit the application.
     */
    public void onGetTokenResult(ResultState resultState, int loginCmsResult) {

        Log.d(TAG, "LoginPhase onGetTokenResult state: " + resultState.toString());

        switch (resultState) {
            case SUCCESS:
                break;

            case FAILURE:
                BezeqErrorHandler.handleFirstTimeConnectionError(BezeqLoginActivity.this, new BezeqErrorHandler.DialogCallBackHandler() {
                    public void retry() {
                        BezeqLoginActivity.this.showProgressDialog();
                        BezeqLoginHandler.getInstance().runLastLoginPhase();
                    }

                    public void close() {
                        PicoStartTab.closeApplication(true);
                    }

                    public void backPressed() {
                        PicoStartTab.closeApplication(true);
                    }

                });
                break;
            default:
                break;
        }

    }

    /**
     * A stored, activated customer id resumes login at once. Otherwise the display name is cleared
     * and the push token is updated, and its result then opens the login screen. Failure codes go
     * through handelLoginCMSResult.
     */
    public void onGetClientLanguageResourcesResult(ResultState resultState, int loginCmsResult) {
        Log.d(TAG, "LoginPhase onGetClientLanguageResourcesResult state: " + resultState.toString());

        switch (resultState) {
            case SUCCESS:
                if (Prefs.getCustomerId() != null && Prefs.isActivated(Prefs.getCustomerId())) {
                    // Login
                    startLogin(null, false);
                } else {
                    Prefs2.setString(Prefs2.PF.CLIENT_DISPLAY_NAME, "");

                    BezeqLoginHandler.getInstance().runUpdatePushToken();
                }

                break;

            case FAILURE:
                handelLoginCMSResult(loginCmsResult);
                break;
            default:
                break;
        }

    }

    /**
     * Success and failure take the same branch: fullUpdatePushToken opens the main screen,
     * otherwise the login screen appears. So a failed push token update never blocks the flow.
     */
    public void onUpdatePushTokenResult(ResultState resultState, int loginCmsResult, boolean isRegistered,
            boolean fullUpdatePushToken) {
        Log.d(TAG, "LoginPhase onUpdatePushTokenResult state: " + resultState.toString() + " isRegistered: " + isRegistered
                + " fullUpdatePushToken: " + fullUpdatePushToken);

        switch (resultState) {
            case SUCCESS:
                if (fullUpdatePushToken)
                    startMainActivity();
                else {
                    showLoginScreen();
                }

                break;
            case FAILURE:
                if (fullUpdatePushToken)
                    startMainActivity();
                else {
                    showLoginScreen();
                }

                break;

            default:
                break;
        }

    }

    /**
     * The enum result is used when given; only a null enum makes the int code go through
     * findValue. On success, startLogin runs with no id, keeping the stored one, and checks
     * getClrw again.
     */
    public void onGetClrwResult(ResultState resultState, int loginCmsResultInt, LoginCMSResult loginCMSResult) {
        Log.d(TAG, "LoginPhase onGetClrwResult state: " + resultState.toString());

        switch (resultState) {

            case SUCCESS:
                hideProgressDialog();

                startLogin(null, false);
                break;

            case FAILURE:
                if (loginCMSResult == null) {
                    handelLoginCMSResult(loginCmsResultInt);
                } else {
                    handelLoginCMSResult(loginCMSResult);
                }
                break;
            default:
                break;
        }
    }




    /**
     * Each call hides the dialog and rebuilds the layout and listeners for
     * currentBezeqLoginScreen. Only the first call goes on to the auto-login attempt below.
     */
    private void showLoginScreen() {

        Log.d(TAG, "showLoginScreen");

        hideProgressDialog();

        switch (currentBezeqLoginScreen) {

            case NEW_OLD_USER_QUERY:

                showTitleBar = false;

                setContentView(R.layout.bezeq_login);

                final String createAccountUrl = getString(R.string.url_create_account);

                Button createUser = (Button) findViewById(R.id.bezeq_login_create_user_Button);
                createUser.setOnClickListener(new View.OnClickListener() {

                    public void onClick(View v) {
                        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(createAccountUrl));
                        startActivity(browserIntent);
                    }
                });

                Button existingUser = (Button) findViewById(R.id.bezeq_login_existing_user_Button);
                existingUser.setOnClickListener(new View.OnClickListener() {

                    public void onClick(View v) {
                        // The recursive call rebuilds the view as the id entry form.
                        // autoLoginChecked is already true, so no second auto-login happens.
                        currentBezeqLoginScreen = BezeqLoginScreen.ENTER_UUID;

                        showLoginScreen();
                    }
                });

                break;
            case ENTER_UUID:
                showTitleBar = true;

                setContentView(R.layout.bezeq_enter_uuid);

                final EditText uuidET = (EditText) findViewById(R.id.bezeq_uuid_ET);

                Button loginButton = (Button) findViewById(R.id.bezeq_loginBtn);
                loginButton.setOnClickListener(new View.OnClickListener() {

                    public void onClick(View v) {

                        // An empty field shows an error and stores nothing.
                        if (uuidET == null || uuidET.getText().toString().equals("")) {
                            BezeqErrorHandler.handleEmptyParametersError(BezeqLoginActivity.this);

                            return;
                        }

                        startLogin(uuidET.getText().toString(), false);
                    }
                });

                break;

            default:
                break;

        }
		
        // Later screen switches stop here after building the layout.
        if (autoLoginChecked)
            return;
        autoLoginChecked = true;

	ExternalStatisticsManager.sendFacebookstatistic();
        ExternalStatisticsManager.sendAppsflyerstatistic(-1, null);

        String picoUuid = Prefs2.getString(Prefs2.PF.uniqueUserId);

        Log.d(TAG, "picoUuid: " + picoUuid);

        // A stored unique user id logs in with the terms screen bypassed, which marks that id
        // activated, and skips the SMS scan.
        if(picoUuid != null && !picoUuid.equals("")) {
            Log.d(TAG, "update to generic");
            startLogin(picoUuid, true);
            return;
        }

        // Look for a user id in the received SMS messages
        String[] patternsList = AndroidAdapter.getContext().getResources().getStringArray(R.array.sms_patterns_array);
        String uuidFormatPattern = AndroidAdapter.getContext().getResources().getString(R.string.sms_pattern_uuid_format);

        // A non-empty match is used as the customer id without the bypass, so an id not yet
        // activated gets the terms screen. With no match the user stays on the current screen.
        String patternResult = SmsReader.getPatternFromNativeSmsList(patternsList, uuidFormatPattern);

        if(patternResult != null && !patternResult.equals("")) {
            startLogin(patternResult, false);
        }
    }

    /**
     * Steps run in order: store the id, optionally activate it, then branch. Without clrw it is
     * fetched, and its success calls back here with null. With clrw, an id not yet activated gets
     * the terms screen and an activated one gets the push token update. A null uuid keeps the
     * customer id already stored.
     */
    private void startLogin(String uuid, boolean bypassTandCScreen) {

        Log.d(TAG, "startLogin uuid: " + uuid + " bypassTandCScreen: " + bypassTandCScreen);

        if(uuid != null) {
            Prefs.setCustomerId(uuid);
            Prefs.setSPUuid(uuid);
        }

        if(bypassTandCScreen) {
            // Reads getCustomerId after the store, so activation applies to the new uuid, or to
            // the stored id when uuid is null.
            Prefs.setActivated(Prefs.getCustomerId(), true);
        }

        if (LoginManager.getClrw() == null) {
            showProgressDialog();

            BezeqLoginHandler.getInstance().runGetClrw();
        } else {
            if (!Prefs.isActivated(Prefs.getCustomerId()))
                handleTcScreen();
            else {
                showProgressDialog();

                BezeqLoginHandler.getInstance().runUpdatePushToken();
            }

        }

    }

    /**
     * The app state is set to ACTIVE before the main screen opens, and finish removes this
     * activity from the back stack.
     */
    private void startMainActivity() {
        hideProgressDialog();

        LoginManager.setAppState(LoginManager.AppLoginState.ACTIVE);

        startActivity(new Intent(this, PicoUtils.getMainGuiClass()));
        finish();

    }

    /**
     * Converts the raw code with findValue, e.g. 404 becomes USER_DOES_NOT_EXIST, then falls
     * through to the enum overload.
     */
    private void handelLoginCMSResult(int result) {
        LoginCMSResult loginCMSResult = LoginCMSResult.findValue(result);

        handelLoginCMSResult(loginCMSResult);

    }

    /**
     * The dialog is hidden first so it does not cover the error dialogs. AUTHORIZATON_REQUIRED and
     * unmapped codes share the connection-error handling.
     */
    private void handelLoginCMSResult(LoginCMSResult loginCMSResult) {
        hideProgressDialog();

        // return some message according to the cms result
        switch (loginCMSResult) {

            case CRITICAL_UPDATE_VERSION:
                // Opens a modal dialog activity rather than an inline dialog, requested with
                // UPDATE_RESULT.
                handleVersionUpdate(UPCLoginActivity.LoginResult.CRITICAL_UPDATE_VERSION);

                break;
            case UPDATE_VERSION:
                BezeqErrorHandler.handleNonCriticalUpdateVersion(BezeqLoginActivity.this);

                break;

            case USER_DOES_NOT_EXIST:
                BezeqErrorHandler.handleUserNotFound(this);
                break;

            case OTHER:
            case AUTHORIZATON_REQUIRED:
            default:
                BezeqErrorHandler.handleConnectionError(this);
        }

    }

    /**
     * Back on the id entry form returns to the question screen; back on the question screen closes
     * the application. The back key is always consumed.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean result = true;
        switch (keyCode) {

            case KeyEvent.KEYCODE_BACK:
                if (currentBezeqLoginScreen == BezeqLoginScreen.ENTER_UUID) {
                    currentBezeqLoginScreen = BezeqLoginScreen.NEW_OLD_USER_QUERY;
                    showLoginScreen();
                } else
                    BasePicoStart.closeApplication(true);

                break;

            default:
                result = super.onKeyDown(keyCode, event);
                break;
        }

        return result;

    }

    @Override
    public void onCloseActivity() {
        finish();
    }

    /**
     * Called when the terms are declined, and reopens the login screen while guiInitialized is
     * false.
     */
    private void returnToLoginScreen() {
        hideProgressDialog();

        if (!guiInitialized) {
            showLoginScreen();

        }
    }

    /**
     * Request code that handleVersionUpdate passes to startActivityForResult.
     */
    public static final int UPDATE_RESULT = 2;

    public void handleVersionUpdate(UPCLoginActivity.LoginResult loginResult) {
        Intent intent = new Intent(this, UPCDialogActivity.class);
        intent.putExtra(LOGIN_RESULT, loginResult);
        // Asks the dialog activity to show no back button, so the update prompt cannot be skipped
        // from it.
        intent.putExtra("NO_BACK_BTN", true);

        startActivityForResult(intent, UPDATE_RESULT);
    }

    /**
     * Builds the terms screen through startTC with three blue buttons. Accept and cancel go to
     * tcResult, and the full-terms button opens the embedded browser.
     */
    public void handleTcScreen() {
        final String title = null;
        final String webViewText = getString(R.string.url_summery_tc);
        final String cancelBtn = getString(R.string.upc_login_cancel);
        final String acceptBtn = getString(R.string.upc_login_accept);
        final String fullTcBtn = getString(R.string.upc_login_fulltc);

        final View.OnClickListener cancelBtnListener = new View.OnClickListener() {

            public void onClick(View v) {
                tcResult(false);
            }
        };

        final View.OnClickListener acceptBtnListener = new View.OnClickListener() {

            public void onClick(View v) {
                tcResult(true);
            }
        };

        final View.OnClickListener fullTcBtnListener = new View.OnClickListener() {

            public void onClick(View v) {

                Intent browserIntent = new Intent(BezeqLoginActivity.this, UPCEmbeddedBrowserActivity.class);

                browserIntent.putExtra("Embedded-Type", UPCEmbeddedBrowserActivity.EmbeddedType.FULLTC.toString());

                startActivity(browserIntent);
            }
        };

        BaseLoginActivity.CancleProgressDialog cancleProgressDialog = new BaseLoginActivity.CancleProgressDialog() {
            public void onCancle() {
                // Code 0 maps to OTHER, so cancelling the progress dialog shows the
                // connection-error dialog.
                handelLoginCMSResult(0);
            }
        };

        startTC(title, webViewText, cancelBtn, cancelBtnListener, R.drawable.btn_blue, acceptBtn, acceptBtnListener, R.drawable.btn_blue, fullTcBtn,
                fullTcBtnListener, R.drawable.btn_blue, cancleProgressDialog, true, null, false);
    }


    /**
     * Accepting records approval and activation, then reruns startLogin with the bypass. The
     * activation check now passes and the push token update runs, unless clrw must still be
     * fetched. Declining returns to the login screen.
     */
    private void tcResult(boolean accepted) {

        if (accepted) {

            showProgressDialog();

            Prefs.setTAndCApproved(Prefs.getCustomerId(), true);
            Prefs.setActivated(Prefs.getCustomerId(), true);

            startLogin(Prefs.getCustomerId(), true);
        } else {
            returnToLoginScreen();
        }

    }

    public static final int TC_RESULT = 1;


    public enum LocalLoginError {
        USERNAME_DOES_NOT_CONTAIN_DOMAIN
    }


}
