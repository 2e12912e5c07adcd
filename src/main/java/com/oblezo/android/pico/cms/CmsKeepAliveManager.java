/*
 * Reacts to keep-alive results: the static keepAliveResult callback looks at the failure reason
 * and the first client message, then reloads configuration, signs off, asks the user to confirm
 * sign-off after an authorization failure, or starts a reset-and-login flow. Work that touches the
 * UI is posted to the handler of the current or previous activity, because the callback can arrive
 * on a background thread. ResetAndLoginTask resets the service, logs the phone out, waits on
 * waitFlag for the logout callback or a timeout, then performs a combined login. Its onPostExecute
 * turns the outcome into a success popup, a retry popup after a first failure, or a final popup
 * that restarts the app at the splash screen.
 */
package com.oblezo.android.pico.cms;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.content.Intent;
import android.os.AsyncTask;

import com.oblezo.android.engine.MVPhoneCommands;
import com.oblezo.android.infra.AndroidAdapter;
import com.oblezo.android.pico.BaseActivity;
import com.oblezo.android.pico.BasePicoActivity;
import com.oblezo.android.pico.PhApp;
import com.oblezo.android.pico.R;
import com.oblezo.android.pico.SplashActivity;
import com.oblezo.android.pico.c2dm.C2dmUtils;
import com.oblezo.android.pico.login.BasePicoStart;
import com.oblezo.android.pico.login.LoginManager;
import com.oblezo.android.pico.preferences.Prefs;
import com.oblezo.android.pico.uicallbacks.CallBackHandler;
import com.oblezo.mvutil.Log;
import com.oblezo.mvutil.ui.GUIUtils;
import com.oblezo.ws.hostlynx.services.distribution.client.base.BClientMessage;
import com.oblezo.ws.hostlynx.services.distribution.client.base.BCmsError;
import com.oblezo.ws.hostlynx.services.distribution.client.base.BCombinedLoginResultWrapper;
import com.oblezo.ws.hostlynx.services.distribution.client.base.BKeepAliveResultWrapper;
import com.oblezo.ws.hostlynx.services.distribution.client.base.OperationFailureReasons;
import com.oblezo.ws.hostlynx.services.integration.client.v2.ReactivateServiceResultWrapper;
import com.oblezo.ws.manager.CmsAttributeWrapper;
import com.oblezo.ws.manager.CmsWrapper;

import java.util.List;

public class CmsKeepAliveManager {
    private static final String TAG = "CmsKeepAliveManager";
    /**
     * Implementation of CmsKeepAlive.KeepAliveResult. When CmsKeepAlive's timer invokes it, it
     * runs on that timer's background thread, so every UI action below goes through a handler
     * post.
     */
    public static CmsKeepAlive.KeepAliveResult keepAliveResult = new CmsKeepAlive.KeepAliveResult() {

        @Override
        public void onKeepAliveResult(final BKeepAliveResultWrapper keepAliveResultWrapper) {
            if (keepAliveResultWrapper != null) {
                List<BClientMessage> bClientMessageList = keepAliveResultWrapper.getMsg();
                // An authorization failure takes precedence over any messages in the result: the
                // messages are not examined, and the user is asked to confirm a sign-off through
                // the popup.
                if (keepAliveResultWrapper.getFr() == OperationFailureReasons.AUTHORIZATION_REQUIRED) {
                    Log.d(TAG, "CMS KeepAlive second AUTHORIZATION_REQUIRED simulate SIGN_OFF");
                    handlePasswordChangedPopup();
                } else {
                    // Other failure reasons are only logged, and any messages are still processed
                    // below.
                    if (keepAliveResultWrapper.getFr() != OperationFailureReasons.NONE) {
                        Log.w(TAG, "CMS KeepAlive OperationFailureReasons: " + keepAliveResultWrapper.getFr()
                                .getMessage());
                    }
                    if (bClientMessageList == null || bClientMessageList.isEmpty()) {
                        // no messages
                        Log.d(TAG, "CMS KeepAlive 200 OK");
                    } else {
                        // not null, get first to perform action.
                        BClientMessage.ClientMessageTypes clientMessageTypes = bClientMessageList.get(0).getMessageType();
                        // Only the first message is acted on; later entries in the list are
                        // ignored, and message types without a case fall to default and do
                        // nothing.
                        switch (clientMessageTypes) {
                            case RELOAD_CONFIGURATION:
                                Log.d(TAG, "CMS KeepAlive RELOAD_CONFIGURATION");
                                CmsKeepAliveManager.reloadCmsConfiguration();
                                break;
                            case SIGN_OFF:
                                Log.d(TAG, "CMS KeepAlive SIGN_OFF");
                                LoginManager.signOffClient(false);
                                break;
                            case RESET_AND_LOGIN:
                                Log.d(TAG, "CMS KeepAlive RESET_AND_LOGIN");
                                resetAndLogin();
                                break;

                            default:
                                break;
                        }
                    }
                }
            } else {
                // no result from cms, even after the retry
                Log.w(TAG, "CMS KeepAlive was unsuccessful");
            }
        }
    };

    /**
     * Clears phone accounts and then reinitialises the phone thread. Returns false if either step
     * throws and true otherwise; the keep-alive callback does not use the return value.
     */
    public static boolean reloadCmsConfiguration() {
        try {
            MVPhoneCommands.clearAccounts();
            PhApp.reinitPhoneThread(AndroidAdapter.getContext());
        } catch (Exception e) {
            e.printStackTrace();
            Log.w(TAG, "reloadCmsConfiguration error: " + e);
            return false;
        }
        return true;
    }

    /**
     * Shows an alert whose single button cancels the dialog and calls signOffClient(true). Nothing
     * is shown when neither a current nor a previous activity exists.
     */
    public static void handlePasswordChangedPopup() {
        OnClickListener okButton = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
                LoginManager.signOffClient(true);
            }
        };

        // The activity must be a BasePicoActivity, because the cast below throws
        // ClassCastException otherwise; its handler runs the dialog creation off the caller's
        // thread.
        final Activity activity = getCurrentActivity();
        if (activity != null) {
            final String title = activity.getString(R.string.keep_alive_password_change_error_popup_title);
            final String text = activity.getString(R.string.keep_alive_password_change_error_popup_msg);
            // call back in main thread
            ((BasePicoActivity) activity).handler.post(new Runnable() {
                @Override
                public void run() {
                    GUIUtils.createAlertDialog(activity,
                            title,
                            text,
                            okButton,
                            activity.getString(R.string.keep_alive_password_change_error_popup_ok),
                            null,
                            null,
                            ((BasePicoActivity) activity).getPopUpIcon());
                }
            });
        }
    }

    /**
     * Posts a toast and then a ResetAndLoginTask with counter 1 to the activity's handler, so
     * execute, onPreExecute and the later popups run on that handler's thread. No activity means
     * no reset at all.
     */
    public static void resetAndLogin() {
        // send message to the main thread
        final Activity activity = getCurrentActivity();
        if (activity != null) {
            ((BasePicoActivity) activity).handler.post(new Runnable() {
                @Override
                public void run() {
                    // first we show a toast to the user
                    GUIUtils.createToast(activity,
                            activity.getString(R.string.keep_alive_reset_and_login_toast));

                    // reset and login
                    new ResetAndLoginTask().execute(new Integer[]{1});
                }
            });
        }
    }

    /**
     * Falls back to the previous activity when none is current. The result can still be null, and
     * every caller in this class checks for that before use.
     */
    public static Activity getCurrentActivity() {
        Activity activity = PhApp.getCurrentActivity();
        if (activity == null) {
            activity = PhApp.getPreviousActivity();
        }
        Log.d(TAG, "getCurrentActivity Activity: " + activity);
        return activity;
    }

    /**
     * Fields are written in doInBackground and read in onPostExecute; AsyncTask makes those
     * background writes visible to the post-execute callback.
     */
    static class ResetAndLoginTask extends AsyncTask<Integer, Void, Void> {
        private int resetCounter;
        private ProgressDialog pd;
        /**
         * Stays null when the reset failed, when doInBackground threw before login, or when
         * combinedLogin itself returned null.
         */
        BCombinedLoginResultWrapper clrw = null;
        ReactivateServiceResultWrapper dsr = null;

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            if (pd != null) {
                // Exceptions from cancel are swallowed so the result handling below always runs.
                try {
                    pd.cancel();
                } catch (Exception e) {
                }
            }
            // The success path requires a non-null reset result whose reason is NONE; anything
            // else goes to the retry or final-failure branch at the end.
            if (dsr != null && dsr.getFailureReason() == OperationFailureReasons.NONE) {
                // success
                if (clrw == null) {
                    Log.d(TAG, "clrw == null");
                    BCmsError error = CmsWrapper.getLastErrorFromCMS();
                    if (error != null) {
                        Log.d(TAG, "clrw error == " + error.getFailureReason());
                    } else {
                        Log.d(TAG, "clrw error == null");
                    }
                    // If the last CMS error is one of these five reasons, the popup is called with
                    // true and the activation flag is kept; any other error, or none, passes
                    // false, which clears activation when the user confirms.
                    if (error != null && (error.getFailureReason() == OperationFailureReasons.DEVICE_LOCKED
                            || error.getFailureReason() == OperationFailureReasons.SERVICE_IS_DISABLED
                            ||
                            error.getFailureReason() == OperationFailureReasons.SERVICE_LOCKED
                            ||
                            error.getFailureReason() == OperationFailureReasons.USER_DOES_NOT_EXIST
                            ||
                            error.getFailureReason() == OperationFailureReasons.USER_IS_LOCKED)) {
                        handleResetSecondFailurePopup(true);
                    } else {
                        handleResetSecondFailurePopup(false);
                    }
                } else if (clrw.getFr() == OperationFailureReasons.DEVICE_LOCKED
                        ||
                        clrw.getFr() == OperationFailureReasons.SERVICE_IS_DISABLED
                        ||
                        clrw.getFr() == OperationFailureReasons.SERVICE_LOCKED
                        ||
                        clrw.getFr() == OperationFailureReasons.USER_DOES_NOT_EXIST
                        ||
                        clrw.getFr() == OperationFailureReasons.USER_IS_LOCKED) {
                    // Same five reasons as above, but checked on the login result itself.
                    handleResetSecondFailurePopup(true);
                } else if (clrw.getFr() != OperationFailureReasons.NONE) {
                    // cannot sign-in automatically with user credentials
                    handleResetSecondFailurePopup(false);
                } else {
                    // we got here, it means that we got data from the combinedLogin
                    // let's re-initialize the phone
                    LoginManager.clrw = clrw;
                    // The login result is published in LoginManager.clrw and passed to reset, then
                    // the success popup is shown and the main screen refreshed.
                    LoginManager.reset(clrw);

                    handleResetSuccessPopup();

                    // update the main screen
                    CallBackHandler.loginStateChangedGUI();
                }
            } else {
                // Counter 1 comes from resetAndLogin and 2 from the retry button, so one retry is
                // offered; a second failed reset goes to the final popup with true.
                if (resetCounter == 1) {
                    // only first time
                    handleResetFirstFailurePopup();
                } else {
                    handleResetSecondFailurePopup(true);
                }
            }
        }

        /**
         * Called from onPostExecute on the main thread, so the dialog is created directly without
         * a handler post. Its button starts a new task with counter 2.
         */
        public void handleResetFirstFailurePopup() {
            OnClickListener okButton = new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    dialog.cancel();
                    new ResetAndLoginTask().execute(new Integer[]{2});
                }
            };

            final Activity activity = getCurrentActivity();
            if (activity != null) {
                final String title = activity.getString(R.string.keep_alive_reset_and_login_first_reset_error_popup_title);
                final String text = activity.getString(R.string.keep_alive_reset_and_login_first_reset_error_popup_msg);
                GUIUtils.createAlertDialog(activity,
                        title,
                        text,
                        okButton,
                        activity.getString(R.string.keep_alive_reset_and_login_first_reset_error_popup_retry),
                        null,
                        null,
                        ((BasePicoActivity) activity).getPopUpIcon());
            }
        }

        /**
         * On confirm, clears activation only when the argument is false, then kills all
         * activities, closes the application and starts SplashActivity. Any exception in that
         * sequence is printed and swallowed, which can leave it partly done. The activity must
         * also be a BaseActivity for the cast.
         */
        public void handleResetSecondFailurePopup(final boolean tryToSignInAutomatically) {
            final Activity activity = getCurrentActivity();
            if (activity != null) {
                OnClickListener okButton = new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                        try {
                            if (!tryToSignInAutomatically) {
                                Prefs.setActivated(Prefs.getCustomerId(), false);
                            }
                            // close and reset activities
                            ((BaseActivity) activity).killAllActivities();
                            BasePicoStart.closeApplication(true, false);
                            activity.startActivity(new Intent(activity, SplashActivity.class));
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                };
                // Show error popup
                final String title = activity.getString(R.string.keep_alive_reset_and_login_second_reset_error_popup_title);
                final String text = activity.getString(R.string.keep_alive_reset_and_login_second_reset_error_popup_msg);
                GUIUtils.createAlertDialog(activity,
                        title,
                        text,
                        okButton,
                        activity.getString(R.string.keep_alive_reset_and_login_second_reset_error_popup_ok),
                        null,
                        null,
                        ((BasePicoActivity) activity).getPopUpIcon());
            }
        }

        /**
         * A dismiss-only confirmation; no further action follows the button.
         */
        public void handleResetSuccessPopup() {
            OnClickListener okButton = new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    dialog.cancel();
                }
            };

            final Activity activity = getCurrentActivity();
            if (activity != null) {
                final String title = activity.getString(R.string.reset_success_popup_title);
                final String text = activity.getString(R.string.reset_success_popup_msg);
                GUIUtils.createAlertDialog(activity,
                        title,
                        text,
                        okButton,
                        activity.getString(R.string.reset_success_popup_ok),
                        null,
                        null,
                        ((BasePicoActivity) activity).getPopUpIcon());
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            Activity activity = getCurrentActivity();
            if (activity != null) {
                // The progress dialog cannot be dismissed by the user and stays up until
                // onPostExecute cancels it. With no activity, pd stays null, which onPostExecute
                // checks for.
                pd = new ProgressDialog(activity);
                pd.setMessage(activity.getResources().getString(R.string.progress_dialog_connection_msg));
                pd.setTitle(activity.getResources().getString(R.string.progress_dialog_connection_title));

                pd.setCancelable(false);
                pd.show();
            }
        }

        @Override
        protected Void doInBackground(Integer... count) {
            // Any Throwable is swallowed, so dsr and clrw keep whatever was set before the
            // failure, and onPostExecute decides the outcome from them.
            try {
                // The counter is the first argument; both callers pass a one-element array.
                resetCounter = count[0];
                // Fetches a token before the reset; its return value is not used.
                CmsWrapper.getToken();
                dsr = CmsWrapper.resetService(Prefs.getCustomerId());
                if (dsr != null && dsr.getFailureReason() == OperationFailureReasons.NONE) {

                    // Uses the CMS attribute unless it is -1, otherwise BasePicoStart's default,
                    // e.g. an attribute of 5 gives a timeout of 5.
                    int unregisterTimeout = CmsAttributeWrapper.getInstance().getSipUnregisterTimeout() == -1 ? BasePicoStart.sipUnregisterTimeout
                            : CmsAttributeWrapper.getInstance().getSipUnregisterTimeout();
                    Log.d(TAG, "unregisterTimeout " + unregisterTimeout);
                    // The callback wakes the wait below by notifying waitFlag once the logout
                    // finishes or the unregister timeout expires.
                    MVPhoneCommands.setLogoutCallback(unregisterTimeout, new Runnable() {
                        @Override
                        public void run() {
                            synchronized (waitFlag) {
                                Log.d("BBB", "Notify");
                                waitFlag.notifyAll();
                            }
                        }
                    });
                    C2dmUtils.addPushSignoutHeader();
                    MVPhoneCommands.logout();

                    // Waits at most 15 seconds, e.g. a callback after 3 seconds ends the wait
                    // early. combinedLogin then runs whether the thread was notified, timed out or
                    // interrupted, and it runs while still holding waitFlag's monitor.
                    synchronized (waitFlag) {
                        Log.d("BBB", "Before Wait");
                        try {
                            // wait until the logout callback fires or the timeout passes
                            waitFlag.wait(15 * 1000);
                        } catch (InterruptedException e) {
                            Log.d("BBB", "Thread interrupted");
                        }
                        Log.d("BBB", "After Wait");
                        clrw = CmsWrapper.combinedLogin();
                    }

                }
                // A failed reset also returns here, with clrw still null, and onPostExecute treats
                // it as a failure because dsr is not NONE.
                return null;
            } catch (Throwable t) {
                // ignore
                return null;
            }
        }
    }

    /**
     * A single static monitor is shared by every ResetAndLoginTask, so a logout callback from one
     * task wakes any task waiting on it.
     */
    static final Object waitFlag = new Object();
}
