/*
 * An exit screen offering standby, shutdown and sign-out buttons, each shown or hidden by boolean
 * string resources and each guarded by a confirmation popup. Confirming standby or shutdown clears
 * the stored customer id and user name unless remember-me is set, then closes the application
 * through PicoStartTab. Sign-out either logs out at once or, when CMMS is enabled, first runs a
 * background logout task behind a non-cancelable progress dialog. The task reaches logout() either
 * directly or from the OK button of an error popup. The progressDialog field is shared by
 * showProgressDialog, hideProgressDialog and the task's onPostExecute.
 */
package com.oblezo.android.pico;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;

import com.ixlator.android.cmmsclient.data.CmmsApi;
import com.oblezo.android.engine.xmpp.contentProvider.DBTables;
import com.oblezo.android.pico.genericlogin.LoginClassification;
import com.oblezo.android.pico.keypad.CallsTable;
import com.oblezo.android.pico.login.PicoStartTab;
import com.oblezo.android.pico.paltel.PaltelErrorAndMessageHandler;
import com.oblezo.android.pico.pelephone.PelephoneLoginActivity;
import com.oblezo.android.pico.preferences.Prefs;
import com.oblezo.android.pico.preferences.Prefs2;
import com.oblezo.android.pico.social.SocialManager;
import com.oblezo.mvutil.Log;
import com.oblezo.mvutil.ui.GUIUtils;
import com.oblezo.ws.manager.CmsAttributeWrapper;

public class ExitActivity extends BasePicoActivity
{
    static String TAG = "ExitActivity";
    private ProgressDialog progressDialog;

    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.exit_screen);

        initGUI();
        displayInformationBar();
    }

    /**
     * Standby passes the negated remember-me flag to closeApplication, so with remember-me on the
     * stored credentials are kept and false is passed.
     */
    DialogInterface.OnClickListener standbyButtonClick = new DialogInterface.OnClickListener()
    {
        @Override
        public void onClick(DialogInterface dialog, int which)
        {
            dialog.cancel();

            //If not remember me mode clear data
            if (!Prefs.getRememberMe())
            {
                Prefs.setCustomerId(null);
                Prefs.setUserName(null);
            }
            PicoStartTab.closeApplication(!Prefs.getRememberMe());
        }
    };

    /**
     * Unlike standby, shutdown always passes true to closeApplication, whatever the remember-me
     * setting.
     */
    DialogInterface.OnClickListener shutdownButtonClick = new DialogInterface.OnClickListener()
    {
        @Override
        public void onClick(DialogInterface dialog, int which)
        {
            Prefs.getUsername();

            //If not remember me mode clear data
            if (!Prefs.getRememberMe()) {
                Prefs.setCustomerId(null);
                Prefs.setUserName(null);
            }
            PicoStartTab.closeApplication(true);
        }
    };

    DialogInterface.OnClickListener signoutButtonClick = new DialogInterface.OnClickListener()
    {
        @Override
        public void onClick(DialogInterface dialog, int which)
        {
            // The cmms_enable resource decides whether logout waits for the server calls in
            // CmmsLogoutTask or runs immediately.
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

    private void initGUI()
    {
        Button standbyButton = ((Button) findViewById(R.id.standby_Button));
        Button shutdownButton = ((Button) findViewById(R.id.shutdown_Button));
        Button signoutButton = ((Button) findViewById(R.id.signout_Button));

        standbyButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                createValidationPopup(standbyButtonClick, R.string.exit_warning_standby_title,
                    R.string.exit_warning_standby_msg);
            }
        });

        // configure stand by menu
        standbyButton.setVisibility(PicoUtils.getStringBoolean(R.string.enable_stand_by_exit) && (PicoUtils.getStringBoolean(R.string.c2dm_mode_enable) || PicoUtils.getStringBoolean(R.string.enable_gcm)) ?
                View.VISIBLE : View.GONE);
        shutdownButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                createValidationPopup(shutdownButtonClick, R.string.exit_warning_shutdown_title,
                    R.string.exit_warning_shutdown_msg);
            }
        });

        signoutButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                createValidationPopup(signoutButtonClick, R.string.exit_warning_signout_title,
                    R.string.exit_warning_signout_msg);
            }
        });

        // configure shutdown menu
        shutdownButton.setVisibility(PicoUtils.getStringBoolean(R.string.enable_shotdown_exit) ? View.VISIBLE : View.GONE);

        // configure logout menu
        signoutButton.setVisibility(PicoUtils.getStringBoolean(R.string.enable_logout_exit) ? View.VISIBLE : View.GONE);

    }

    /*
     * Shows a validation pop up with the given title and message, a cancel
     * button and a proceed button running proceedAction.
     */
    private void createValidationPopup(DialogInterface.OnClickListener proceedAction, int titleRef, int msgRef)
    {
        // The cancel listener has an empty body, so choosing cancel runs no exit action.
        DialogInterface.OnClickListener cancelAction = new DialogInterface.OnClickListener()
        {

            @Override
            public void onClick(DialogInterface dialog, int which)
            {
            }
        };
        String title = getString(titleRef);
        String msg = getString(msgRef);
        String proceedActionButton = getString(R.string.exit_warning_proceed);
        String cancelActionButton = getString(R.string.exit_warning_cancel);

        // The proceed button runs proceedAction, which is one of the three listener fields above.
        GUIUtils.createAlertDialog(this, title, msg, cancelAction, cancelActionButton, proceedAction,
            proceedActionButton, getPopUpErrorIcon());

    }
    

    private void logout()
    {
        // Local call records and database tables are cleared before the preferences, so no login
        // data remains once the start tab opens.
        CallsTable.getInstance().removeCalls(null, 0);
        DBTables.getInstance().clear();
        Prefs.setRememberMe(false);
        // This must come before setCustomerId(null), because it reads the current customer id to
        // mark that customer as no longer activated.
        Prefs.setActivated(Prefs.getCustomerId(), false);
        Prefs.setCustomerId(null);
        Prefs.setDeviceRegistrationID(null);
        Prefs.setUserName(null);
        // Go to start tab to login.

        boolean openThisActivity = CmsAttributeWrapper.getInstance()
                .isStaticRegistrationEnabled();
        PicoStartTab.closeApplication(true, true, openThisActivity, true);
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        if (keyCode == KeyEvent.KEYCODE_BACK)
        {
            // The activity is finished, and the key is still passed to the superclass, so its
            // default handling also runs.
            finish();
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void showProgressDialog()
    {

        // The null check keeps repeated calls from opening a second dialog over the first one.
        if (progressDialog == null)
        {
            progressDialog = new ProgressDialog(this);
            progressDialog.setMessage(getResources().getString(R.string.progress_dialog_connection_msg));
            progressDialog.setTitle(getResources().getString(R.string.progress_dialog_connection_title));
            // The dialog cannot be dismissed by the user, so it stays up until hideProgressDialog
            // runs from onPostExecute.
            progressDialog.setCancelable(false);
            progressDialog.show();
        }
    }

    @Override
    public void hideProgressDialog()
    {
        if (progressDialog != null)
        {
            progressDialog.cancel();
            // Resetting the field to null lets the next showProgressDialog call build a fresh
            // dialog.
            progressDialog = null;
        }
    }
    
    private class CmmsLogoutTask extends AsyncTask<Void, Void, Void>
    {
        /**
         * The flag starts true and only the Pelephone branch can set it to false. The Facebook
         * branch, the case with neither, and an exception thrown before the assignment all leave
         * it true, so no error popup is shown in those cases.
         */
        private boolean res = true;

        @Override
        protected Void doInBackground(Void... params)
        {
            try
            {
                // Both CMMS timeouts are set to 5000 before any server call in this task.
                CmmsApi.setLongTimeout(5000);
                CmmsApi.setShortTimeout(5000);
                if (LoginClassification.getLoginBrandingType() == LoginClassification.LoginBrandingType.PELEPHONE_CLIENT)
                {
                    // PeleClient transactions
                    res = CmmsApi.updateClientStatus(Prefs2.getString(Prefs2.PF.PELEPHONE_USERNAME),
                        PelephoneLoginActivity.IN_STATUS_FALSE);
                }
                else if (Prefs2.getString(Prefs2.PF.FACEBOOK_TOKEN) != null)
                {
                    CmmsApi.disconnectSocialNetwork(SocialManager.getInstance().getSocialType());
                }
            }
            catch (Throwable e)
            {
                // Any failure is logged and swallowed, so onPostExecute still runs and the local
                // logout still happens.
                Log.e(TAG, "CmmsLogoutTask", e);

            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result)
        {
            super.onPostExecute(result);
            // Clear the stored preferences and log out
            hideProgressDialog();
            // The error popup appears only when the Pelephone status update returned false and
            // show_logout_error_popup is enabled. In every other case, preferences are cleared and
            // logout runs at once.
            if (!res && PicoUtils.getStringBoolean(R.string.show_logout_error_popup))
            {
                PaltelErrorAndMessageHandler.handleConnectionError(ExitActivity.this,new PaltelErrorAndMessageHandler.ErrorButtonCallBack(){
                    @Override
                    public void onRetryClick()
                    {
                        
                    }

                    @Override
                    public void onOkClick()
                    {
                        // Prefs2 is cleared here, and logout() then clears the separate Prefs
                        // values.
                        Prefs2.clear();
                        logout();
                        
                    }
                },getString(R.string.exit_error_msg), getString(R.string.exit_error_title), true);   
            }
            else
            {
                
                Prefs2.clear();
                logout();
            }
        }

    }


}
