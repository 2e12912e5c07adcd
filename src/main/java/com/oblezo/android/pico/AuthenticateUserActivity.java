/*
 * Asks for the user's credentials again and, if they authenticate against the CMS, opens
 * AppManagementActivity and closes itself. The confirm button checks locally first: both fields
 * must be non-empty and the lowercased username must equal Prefs.getUsername(); otherwise an error
 * dialog is shown without any network call. Authentication then runs in AuthenticateUserTask,
 * which shows a progress dialog and calls CmsWrapper.firstAuthenticate in the background with the
 * domain from Prefs. In onPostExecute it either opens the next screen or passes a code to
 * handelLoginCMSResult, which picks the error to show.
 */
package com.oblezo.android.pico;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.oblezo.android.pico.login.UPCLoginActivity;
import com.oblezo.android.pico.preferences.Prefs;
import com.oblezo.android.pico.ui.ErrorHandler;
import com.oblezo.mvutil.ui.GUIUtils;
import com.oblezo.ws.hostlynx.services.distribution.client.base.BAuthenticateResultWrapper;
import com.oblezo.ws.manager.CmsWrapper;

public class AuthenticateUserActivity extends BasePicoActivity {

    // UI Elements
    private EditText usernameET;
    private EditText passwordET;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.authenticate_user);
        initGUI();
        displayInformationBar();
    }

    private void initGUI() {
        // Set the UI
        usernameET = (EditText) findViewById(R.id.auth_usernameET);
        passwordET = (EditText) findViewById(R.id.auth_passwordET);
        Button confirmBtn = (Button) findViewById(R.id.auth_confirm_btn);
        confirmBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The username is lowercased both here and in doInBackground, while the password
                // is used as typed.
                String userName = usernameET.getText().toString().toLowerCase();
                String password = passwordET.getText().toString();

                // Empty fields are checked before the username, so a blank field shows the
                // missing-settings dialog even when the username is also wrong.
                if (!userName.equals("") && !password.equals("")) {
                    if (Prefs.getUsername().equals(userName)) {// the username is correct
                        // Each click starts a new task, and its non-cancelable progress dialog
                        // covers the screen until onPostExecute closes it.
                        new AuthenticateUserTask().execute();
                    } else {// The username is incorrect
                        handleWrongCredentialsError();
                    }
                } else {// Missing parameters
                    handleEmptyParametersError();
                }
            }

        });

    }

    /**
     * Handle the error of wrong credentials
     */
    public void handleWrongCredentialsError() {
        DialogInterface.OnClickListener okButton = new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        };
        String title = getString(R.string.wrong_credentials_title);
        String text = getString(R.string.wrong_credentials_message);
        GUIUtils.createAlertDialog(this, title, text, okButton, getString(R.string.ok_button),
                null, null, getPopUpErrorIcon());
    }

    /**
     * ACCESS_DENIED shows the wrong-credentials dialog. Every other code first goes to
     * handleNoInternetError, and only if that returns false does the generic connection error
     * appear.
     */
    private void handelLoginCMSResult(int errorCode) {

        UPCLoginActivity.LoginCMSResult result = UPCLoginActivity.LoginCMSResult.findValue(errorCode);
        switch (result) {
            case ACCESS_DENIED:
                handleWrongCredentialsError();
                break;
            default:
                if (!ErrorHandler.handleNoInternetError(AuthenticateUserActivity.this)) {
                    ErrorHandler.handleConnectionError(AuthenticateUserActivity.this);
                }
        }
    }

    /**
     * Handle the error of missing parameters
     */
    public void handleEmptyParametersError() {
        DialogInterface.OnClickListener okButton = new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        };
        String title = getString(R.string.missing_settings_title);
        String text = getString(R.string.missing_settings_message);
        GUIUtils.createAlertDialog(this, title, text, okButton, getString(R.string.ok_button),
                null, null, getPopUpErrorIcon());
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finish();
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Async task to authenticate user against CMS
     *
     */
    private class AuthenticateUserTask extends AsyncTask<Void, Void, Void> {

        // the progress dialog
        private ProgressDialog pd;
        /**
         * Result of firstAuthenticate, written in doInBackground and read in onPostExecute; null
         * means no result came back.
         */
        BAuthenticateResultWrapper arw = null;

        @Override
        protected void onPostExecute(Void v) {

            super.onPostExecute(v);

            // Close progress dialog
            if (pd != null) {
                try {
                    // Any exception from cancelling the dialog is ignored, so the result is still
                    // handled.
                    pd.cancel();
                } catch (Exception e) {
                }
            }
            if (arw == null) {
                // Stays 0 if the last CMS error or its failure reason cannot be read, and 0 then
                // goes through findValue like any other code.
                int cmsErrorCode = 0;
                try {
                    cmsErrorCode = CmsWrapper.getLastErrorFromCMS().getFailureReason().getCode();
                } catch (Exception e) {
                }
                handelLoginCMSResult(cmsErrorCode);
            } else if (arw.isOperationResult()) {
                Intent intent = new Intent(AuthenticateUserActivity.this, AppManagementActivity.class);
                startActivity(intent);
                finish();
            } else {
                // A result that reports failure carries no code, so -1 is passed; unless findValue
                // maps it to ACCESS_DENIED, a network or connection error is shown.
                handelLoginCMSResult(-1);
            }

        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // Show the progress bar dialog
            pd = new ProgressDialog(AuthenticateUserActivity.this);
            pd.setMessage(AuthenticateUserActivity.this.getResources().getString(
                    R.string.progress_dialog_connection_msg));
            pd.setTitle(AuthenticateUserActivity.this.getResources().getString(
                    R.string.progress_dialog_connection_title));
            // Not cancelable, so the user cannot dismiss it while the request runs.
            pd.setCancelable(false);
            pd.show();
        }

        @Override
        protected Void doInBackground(Void... params) {
            // Reads the fields again rather than receiving the values already checked in onClick.
            String userName = usernameET.getText().toString().toLowerCase();
            String password = passwordET.getText().toString();

            arw = CmsWrapper.firstAuthenticate(userName, password, Prefs.getDomain());
            return null;
        }
    }


}
