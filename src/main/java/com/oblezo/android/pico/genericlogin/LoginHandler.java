/*
 * Runs the login sequence as a chain of AsyncTasks. Each task is started by a run method that
 * records the phase, and each one reports to the single LoginGuiListener from onPostExecute, on
 * the main thread. A successful token fetch leads to a language-resource reload, which starts
 * authentication when remember-me is on and a username is saved. Authentication then either
 * activates the user, reloads the strings for a changed domain, or goes on to the combined login,
 * whose result is checked for an offered app update. Between steps the tasks share userName,
 * password and two flags, and they persist ids and the server result through Prefs, CmsWrapper and
 * LoginManager.
 */
package com.oblezo.android.pico.genericlogin;

import android.os.AsyncTask;

import com.oblezo.android.infra.AndroidAdapter;
import com.oblezo.android.notification.NotificationUtils;
import com.oblezo.android.pico.R;
import com.oblezo.android.pico.data.OfflineMode;
import com.oblezo.android.pico.gcm.GCMWrapper;
import com.oblezo.android.pico.login.LoginManager;
import com.oblezo.android.pico.login.UPCLoginActivity;
import com.oblezo.android.pico.preferences.Prefs;
import com.oblezo.android.pico.resource.ResourceManager;
import com.oblezo.android.pico.resource.XmlParser;
import com.oblezo.mvutil.Log;
import com.oblezo.ws.hostlynx.services.distribution.client.base.BActivateResultWrapperV2;
import com.oblezo.ws.hostlynx.services.distribution.client.base.BAuthenticateResultWrapper;
import com.oblezo.ws.hostlynx.services.distribution.client.base.BCombinedLoginResultWrapper;
import com.oblezo.ws.hostlynx.services.distribution.client.base.BUpdatePushTokenResultWrapper;
import com.oblezo.ws.hostlynx.services.distribution.client.base.OperationFailureReasons;
import com.oblezo.ws.hostlynx.services.integration.client.v2.ClientLanguageResourceResultWrapper;
import com.oblezo.ws.hostlynx.services.integration.client.v2.LanguageResourceFailureReason;
import com.oblezo.ws.manager.CmsWrapper;

public class LoginHandler {
    private static final String TAG = "LoginHandler";

    public enum LoginPhase{
        GET_TOKEN,
        RETRIEVE_STRINGS,
        AUTHENTICATE_USER,
        ACTIVATE_USER,
        GET_CLRW,
        UPDATE_PUSH_TOKEN;
    }
    /**
     * Created lazily by getInstance. RetrieveStringsTask restarts authentication on this instance,
     * whichever instance started the reload.
     */
    private static LoginHandler instance = null;
    /**
     * Every task calls this listener without a null check, so setPhoneListener must run before the
     * first task finishes.
     */
    private LoginGuiListener loginGuiListener;
    private String userName, password;
    /**
     * Set when a step starts, not when it ends, so it names the step in flight or the last one
     * started.
     */
    private LoginPhase lastLoginPhase;
    /**
     * Set once authentication succeeds on a domain whose language resources are not loaded; the
     * strings reload then continues straight to the post-authentication step. It is cleared when
     * that reload uses it.
     */
    private boolean bypassAuthenticate = false;
    /**
     * Set together with bypassAuthenticate. The next strings reload sends version -1 instead of
     * the stored resource version, and the background thread clears the flag.
     */
    private boolean newDomainflag = false;



    /**
     * Synchronized so that concurrent first calls create only one instance. The public constructor
     * still allows separate instances that share none of this state.
     */
    public static synchronized LoginHandler getInstance() {
        if (instance == null){
            instance = new LoginHandler();
        }
        return instance;
    }

    public LoginHandler() {
        super();
    }

    public void setPhoneListener(LoginGuiListener phoneListener) {
        this.loginGuiListener = phoneListener;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public LoginPhase getLastLoginPhase() {
        return lastLoginPhase;
    }

    public void runGetToken(){
        lastLoginPhase = LoginPhase.GET_TOKEN;
        Log.d(TAG, "LoginPhase: " + lastLoginPhase);
        new GetTokenTask().execute();
    }

    public void runGetClientLanguageResources(){
        lastLoginPhase = LoginPhase.RETRIEVE_STRINGS;
        Log.d(TAG, "LoginPhase: " + lastLoginPhase);
        new RetrieveStringsTask().execute();
    }

    public void runAuthenticateUser(){
        lastLoginPhase = LoginPhase.AUTHENTICATE_USER;
        Log.d(TAG, "LoginPhase: " + lastLoginPhase);
        new AuthenticateUserTask().execute();
    }

    public void runActivateUser(){
        lastLoginPhase = LoginPhase.ACTIVATE_USER;
        Log.d(TAG, "LoginPhase: " + lastLoginPhase);
        new ActivateUserTask().execute();
    }

    public void runGetClrw(){
        lastLoginPhase = LoginPhase.GET_CLRW;
        Log.d(TAG, "LoginPhase: " + lastLoginPhase);
        new GetClrwTask().execute();
    }

    /**
     * Returns null unless the server reports an update with a non-empty link and at least one of
     * three conditions holds: the server version differs from the last one shown, the display flag
     * is already set, or the update is critical. For example, an available, non-critical update
     * with the same version as the stored one but the display flag true gives UPDATE_VERSION. On a
     * match it stores the flag, the version and the link in Prefs.
     */
    private UPCLoginActivity.LoginResult checkVersionUpdate(BCombinedLoginResultWrapper clrw) {
        UPCLoginActivity.LoginResult errorCode = null;
        boolean isCriticalUpdate = clrw.isCu();
        boolean isAvailable = clrw.isUa();
        String updateLink = clrw.getUl();
        String lastVersionFromServer = clrw.getUvfi();
        if (isAvailable
                && (!Prefs.getLastUpdateVersionMsg().equals(lastVersionFromServer) || Prefs.getDisplayUpdateVersionMsg() || isCriticalUpdate)
                && updateLink != null && !updateLink.equals("")) {   
            Prefs.setDisplayUpdateVersionMsg(true);
            Prefs.setLastUpdateVersionMsg(lastVersionFromServer);
            Prefs.setUpdateVeriosnLink(updateLink);
            errorCode = (isCriticalUpdate) ? UPCLoginActivity.LoginResult.CRITICAL_UPDATE_VERSION
                    : UPCLoginActivity.LoginResult.UPDATE_VERSION;
        }
        return errorCode;
    }

    private class GetTokenTask extends AsyncTask<Void, Void, Void> {
        /**
         * Written in doInBackground and read in onPostExecute. AsyncTask makes the background
         * write visible to the main thread.
         */
        private boolean success = false;

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            LoginGuiListener.ResultState resultState = success ? LoginGuiListener.ResultState.SUCCESS :
                    LoginGuiListener.ResultState.FAILURE;
            // Every outcome is reported with code 0, but only a successful token fetch goes on to
            // the strings reload.
            loginGuiListener.onGetTokenResult(resultState, 0);
            if (success) {
                runGetClientLanguageResources();
            }
        }

        @Override
        protected Void doInBackground(Void... params) {
            success = LoginManager.performGetToken();
            return null;
        }
    }

    private class RetrieveStringsTask extends AsyncTask<Void, Void, Void> {

        private ClientLanguageResourceResultWrapper clrrw;

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            // A missing result or a false operation result counts as a failure and ends the chain
            // here.
            if (clrrw == null || !clrrw.isOperationResult()) {
                loginGuiListener.onGetClientLanguageResourcesResult(LoginGuiListener.ResultState.FAILURE, 0);
            } else {
                // Only NONE means a new language file came from the server and gets parsed. Any
                // other failure reason still reports SUCCESS without parsing.
                if (clrrw.getFailureReason() == LanguageResourceFailureReason.NONE) {
                    XmlParser xmlParser = new XmlParser();

                    Log.d(TAG, "New language file from server, language: " + clrrw.getLanguageCode() + " version: " + clrrw.getLanguageVerion());
                    xmlParser.parse(clrrw.getLanguageCode());
                }
                loginGuiListener.onGetClientLanguageResourcesResult(LoginGuiListener.ResultState.SUCCESS, 0);

                // The bypass path skips authentication because authentication already succeeded
                // before this reload. Otherwise authentication starts only when remember-me is on
                // and a username is saved; if not, nothing further starts here.
                if (bypassAuthenticate) {
                    bypassAuthenticate = false;
                    onAuthenticateUserTaskSuccess();
                } else if (Prefs.getRememberMe() && Prefs.getUsername() != null) {
                    String userName = Prefs.getUsername();
                    LoginHandler.getInstance().setUserName(userName);
                    LoginHandler.getInstance().runAuthenticateUser();
                }
            }
        }

        @Override
        protected Void doInBackground(Void... params) {
            String domain = Prefs.getDomain();
            // With no saved domain, the default domain name from the resources is used.
            if (domain == null) {
                domain = AndroidAdapter.getContext().getString(R.string.default_domain_name);
            }
            int version;
            // After a domain change the request carries -1 rather than the version held for the
            // previous domain.
            if (newDomainflag) {
                version = -1;
                newDomainflag = false;
            } else {
                version = ResourceManager.getInstance().getVersion();
            }
            clrrw = CmsWrapper.getClientLanguageResource(domain, ResourceManager.getInstance().getLanguageID(),
                    "Android", String.valueOf(version), XmlParser.xmlfileName);
            return null;
        }
    }

    private class AuthenticateUserTask extends AsyncTask<Void, Void, Void>  {

        BAuthenticateResultWrapper arw = null;
        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            // Built from the userName field and the current domain, so "ab" and "x" give "ab@x".
            // It is stored as the customer id whenever a result arrives, success or not.
            String customerId = userName + "@" + Prefs.getDomain();
            if (arw == null) {
                int errorCode = 0;
                try {
                    // Any exception while reading the last CMS error leaves the code at 0.
                    errorCode = CmsWrapper.getLastErrorFromCMS().getFailureReason().getCode();
                } catch (Exception e) {
                }
                loginGuiListener.onAuthenticateResult(LoginGuiListener.ResultState.FAILURE, errorCode);
            } else {
                Prefs.setCustomerId(customerId);
                if (arw.isOperationResult()) {
                    // When the domain of the currently loaded resources differs from the login
                    // domain, the strings are reloaded for that domain first. Both flags are set
                    // so the reload fetches afresh and then resumes at
                    // onAuthenticateUserTaskSuccess.
                    if (ResourceManager.getInstance().getCurrentSto().getDomainID().equals(Prefs.getDomain())) {
                        onAuthenticateUserTaskSuccess();
                    } else {
                        newDomainflag = true;
                        bypassAuthenticate = true;
                        runGetClientLanguageResources();
                    }
                } else {
                    OperationFailureReasons failureReason = arw.getFailureReason();
                    // Only PASSWORD_CHANGED_NEED_ACTIVATE leads to activation. Any other failure is
                    // reported to the listener as a failure.
                    if (failureReason == OperationFailureReasons.PASSWORD_CHANGED_NEED_ACTIVATE) {
                        Prefs.setActivated(customerId, false);
                        runActivateUser();
                    } else {
                        loginGuiListener.onAuthenticateResult(LoginGuiListener.ResultState.FAILURE, 0);
                    }
                }
            }
        }


        @Override
        protected Void doInBackground(Void... params) {
            // Saves the previous customer id as the last one and clears it before calling the
            // server. onPostExecute sets it again once a result arrives.
            Prefs.setLastCustomerId(Prefs.getCustomerId());
            // With remember-me on and a stored customer id, the second authentication runs with
            // the saved username and domain and no password. Otherwise the first authentication
            // sends the lowercased userName and the password, so userName must be set.
            if (Prefs.getRememberMe() && Prefs.getCustomerId() != null) {
                Prefs.setCustomerId(null);
                arw =  CmsWrapper.secondAuthenticate(Prefs.getUsername(), Prefs.getDomain());
            } else { // either no remember me checked, or this is the first login.
                Prefs.setCustomerId(null);
                arw = CmsWrapper.firstAuthenticate(userName.toLowerCase(), password, Prefs.getDomain());
            }
            return null;
        }
    }

    /**
     * Reached both on direct success and through the bypass after a domain reload. Only an
     * activated customer with a stored UUID is reported as authenticated and moves on to the
     * combined login. Otherwise activation runs if the terms were approved for the stored customer
     * id; if not, the terms screen opens and no result is reported.
     */
    private void onAuthenticateUserTaskSuccess() {
        String customerId = userName + "@" + Prefs.getDomain();

        if (Prefs.isActivated(customerId) && Prefs.getUUID(customerId) != null) {
            Prefs.setSPUuid(Prefs.getUUID(customerId));
            loginGuiListener.onAuthenticateResult(LoginGuiListener.ResultState.SUCCESS, 0);

            runGetClrw();
        } else {
            if (Prefs.isTAndCApproved(Prefs.getCustomerId())) {
                runActivateUser();
            } else {
                loginGuiListener.openTCScreen();
            }
        }
    }

    private class ActivateUserTask extends AsyncTask<Void, Void, Void> {

        BActivateResultWrapperV2 arw = null;

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            int errorCode;
            if (arw == null) {
                errorCode = 0;
                try {
                    errorCode = CmsWrapper.getLastErrorFromCMS().getFailureReason().getCode();
                } catch (Exception e) {
                }
                loginGuiListener.onActivateResult(LoginGuiListener.ResultState.FAILURE, errorCode);
            } else {
                if (arw.isOperationResult()) {
                    // On success the customer is marked activated, and the returned identifier is
                    // stored both for this customer and as the current one. GetClrwTask passes the
                    // current one to CmsWrapper, and onAuthenticateUserTaskSuccess checks the
                    // stored one on a later login.
                    Prefs.setCustomerId(userName + "@" + Prefs.getDomain());
                    Prefs.setActivated(Prefs.getCustomerId(), true);
                    Prefs.setUUID(Prefs.getCustomerId(), arw.getUniqueUserIdentifier());
                    Prefs.setSPUuid(arw.getUniqueUserIdentifier());
                    loginGuiListener.onActivateResult(LoginGuiListener.ResultState.SUCCESS, 0);

                    runGetClrw();
                } else {
                    loginGuiListener.onActivateResult(LoginGuiListener.ResultState.FAILURE, 0);
                }
            }
        }

        @Override
        protected Void doInBackground(Void... params) {

            // Sends the lowercased userName and the password field, so userName must not be null
            // here.
            arw = CmsWrapper.activateV2(userName.toLowerCase(), password, Prefs.getDomain(), "-1");
            return null;
        }


    }

    private class GetClrwTask extends AsyncTask<Void, Void, Void> {

        BCombinedLoginResultWrapper clrw = null;

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);

            if (clrw == null) {
                int errorCode = 0;
                try {
                    errorCode = CmsWrapper.getLastErrorFromCMS().getFailureReason().getCode();
                } catch (Exception e) {
                }
                loginGuiListener.onGetClrwResult(LoginGuiListener.ResultState.FAILURE, errorCode, null);
            } else {
                UPCLoginActivity.LoginResult errorCode = checkVersionUpdate(clrw);
                // An offered update is reported as a failure. The notification register state is
                // removed and the app state set to CLOSED before the listener receives the
                // LoginResult.
                if (errorCode != null) { // an update has to be offered to the user
                    NotificationUtils.getInstance().removeRegisterState();
                    LoginManager.setAppState(LoginManager.AppLoginState.CLOSED);
                    loginGuiListener.onGetClrwResult(LoginGuiListener.ResultState.FAILURE, 0, errorCode);
                } else {
                    loginGuiListener.onGetClrwResult(LoginGuiListener.ResultState.SUCCESS, 0, null);
                }
            }
        }

        @Override
        protected Void doInBackground(Void... params) {
            // The current identifier is set on CmsWrapper before the combined login call that uses
            // it.
            CmsWrapper.setUniqueUserIdentifier(Prefs.getSPUuid());
            clrw = CmsWrapper.combinedLogin();
            // A non-null result is saved for offline use and sets the login method. LoginManager
            // receives the result even when it is null.
            if(clrw != null){
                OfflineMode offlineMode = new OfflineMode(null);
                offlineMode.saveClrw(clrw);
                LoginManager.loginMethod = LoginClassification.LoginMethod.UPC_LOGIN;
            }
            LoginManager.setClrw(clrw);
            return null;
        }
    }
    /**
     * No step in this class starts this task; it runs outside the login chain.
     */
    public void runUpdatePushToken(){
        lastLoginPhase = LoginPhase.UPDATE_PUSH_TOKEN;
        Log.d(TAG, "LoginPhase: " + lastLoginPhase);
        new UpdatePushTokenTask().execute();
    }

    private class UpdatePushTokenTask extends AsyncTask<Void, Void, Void> {

        BUpdatePushTokenResultWrapper uptrw = null;

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            // Registration is checked again here. If the device is not registered the listener
            // gets FAILURE with false, a missing server result gives FAILURE with true, and any
            // non-null result gives SUCCESS.
            if (!GCMWrapper.getInstance().isRegistered()) {
                loginGuiListener.onUpdatePushTokenResult(LoginGuiListener.ResultState.FAILURE, 0, false);
            } else if (uptrw == null) {
                loginGuiListener.onUpdatePushTokenResult(LoginGuiListener.ResultState.FAILURE, 0, true);
            } else {
                loginGuiListener.onUpdatePushTokenResult(LoginGuiListener.ResultState.SUCCESS, 0, true);
            }
        }

        @Override
        protected Void doInBackground(Void... params) {
            // Without a registration, no token is stored and no server call is made.
            if (GCMWrapper.getInstance().isRegistered()) {
                String token = GCMWrapper.getInstance().getRegistrationId();
                Prefs.setDeviceRegistrationID(token);
                uptrw = CmsWrapper.updatePushToken(token, AndroidAdapter.getContext().getPackageName());
            }
            return null;
        }


    }

}
