/*
 * Runs the login sequence as a chain of AsyncTasks. Each task makes its network call through
 * CmsWrapper in doInBackground and reports in onPostExecute to the registered GVTLoginGuiListener.
 * Every run method first stores its step in lastLoginPhase, so runLastLoginPhase can restart the
 * step that last began. A successful token fetch leads to the language strings, and a successful
 * activation leads to the combined login. The combined login leads to number manipulation, unless
 * that setting is DISABLED, or straight to the push token update, and number manipulation always
 * ends with the push token update. Identifiers and results pass between steps through Prefs and
 * LoginManager rather than through task fields.
 */
package com.oblezo.android.pico.genericlogin.gvt;

import android.content.Intent;
import android.os.AsyncTask;

import com.oblezo.android.infra.AndroidAdapter;
import com.oblezo.android.notification.NotificationUtils;
import com.oblezo.android.pico.NumberManipulation.NumberManipulationManager;
import com.oblezo.android.pico.NumberManipulation.XmlNumberManipulationParser;
import com.oblezo.android.pico.R;
import com.oblezo.android.pico.data.Enums;
import com.oblezo.android.pico.data.OfflineMode;
import com.oblezo.android.pico.gcm.GCMWrapper;
import com.oblezo.android.pico.genericlogin.LoginClassification;
import com.oblezo.android.pico.genericlogin.gvt.GVTLoginGuiListener.ResultState;
import com.oblezo.android.pico.login.LoginManager;
import com.oblezo.android.pico.login.UPCLoginActivity;
import com.oblezo.android.pico.preferences.Prefs;
import com.oblezo.android.pico.resource.ResourceManager;
import com.oblezo.android.pico.resource.XmlParser;
import com.oblezo.mvutil.Log;
import com.oblezo.ws.hostlynx.services.distribution.client.base.BActivateResultWrapperV3;
import com.oblezo.ws.hostlynx.services.distribution.client.base.BCombinedLoginResultWrapper;
import com.oblezo.ws.hostlynx.services.distribution.client.base.BUpdatePushTokenResultWrapper;
import com.oblezo.ws.hostlynx.services.distribution.client.base.OperationFailureReasons;
import com.oblezo.ws.hostlynx.services.distribution.client.v8.ValidateUserResultWrapper;
import com.oblezo.ws.hostlynx.services.integration.client.v2.ClientLanguageResourceResultWrapper;
import com.oblezo.ws.hostlynx.services.integration.client.v2.LanguageResourceFailureReason;
import com.oblezo.ws.hostlynx.services.integration.client.v2.NumberManipulationResourceResultWrapper;
import com.oblezo.ws.manager.CmsAttributeWrapper;
import com.oblezo.ws.manager.CmsWrapper;

public class GVTLoginHandler {

   /**
    * Receives every task's result. It must be set through setPhoneListener before any task
    * finishes, because each onPostExecute calls it without a null check.
    */
   private GVTLoginGuiListener loginGuiListener;

   private static final String TAG = "LoginHandler";

   private boolean bypassAuthenticate;

   private String userName;

   private String password;

    /**
     * The step most recently started, written by each run method before its task executes. It is
     * null until the first run method or setLastLoginPhase is called.
     */
    private LoginPhase lastLoginPhase;

   private static GVTLoginHandler instance;

   /**
    * Creates the shared instance lazily under the class lock. Tasks chain through their own outer
    * instance, except activation, which continues on this shared one.
    */
   public static synchronized GVTLoginHandler getInstance() {
       if (instance == null) {
           instance = new GVTLoginHandler();
       }
       return instance;
   }

   /**
    * Steps that runLastLoginPhase can restart. PORTAL_WEBPAGE is stored only through
    * setLastLoginPhase, since no run method writes it.
    */
   public enum LoginPhase {
       GET_TOKEN, RETRIEVE_STRINGS, NUMBER_MANIPULATION, PORTAL_WEBPAGE, VALIDATE_USER, ACTIVATE_USER, UPDATE_PUSH_TOKEN, GET_CLRW;
   }

   public GVTLoginHandler() {
       bypassAuthenticate = false;
   }

   public void setPhoneListener(GVTLoginGuiListener phoneListener) {
       this.loginGuiListener = phoneListener;
   }

   public GVTLoginGuiListener getPhoneListener() {
       return loginGuiListener;
   }

   /**
    * Restarts the phase saved in lastLoginPhase, each run method storing its own phase first. A
    * never-set phase is null, and falls back to fetching the token.
    */
   public void runLastLoginPhase()
   {
       switch(lastLoginPhase == null ? LoginPhase.GET_TOKEN : lastLoginPhase)
       {
           case GET_TOKEN:
               runGetToken();
               break;

           case RETRIEVE_STRINGS:
               runGetClientLanguageResources();
               break;

           case NUMBER_MANIPULATION:
               runRetrieveNumberManipulationLogicTask();
               break;

           case PORTAL_WEBPAGE:
               // The context from AndroidAdapter need not be an Activity, and Android requires
               // FLAG_ACTIVITY_NEW_TASK to start an activity from a non-Activity context.
               Intent browserIntent = new Intent(AndroidAdapter.getContext(), GVTPortalActivity.class);
               browserIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
               AndroidAdapter.getContext().startActivity(browserIntent);
               break;

           case VALIDATE_USER:
               runValidateUser();
               break;

           case ACTIVATE_USER:
               runActivateUser();
               break;

           case UPDATE_PUSH_TOKEN:
               runUpdatePushToken();
               break;

           case GET_CLRW:
               runGetClrw();
               break;

           default:
               runGetToken();
               break;
       }
   }

    public String getUserName()
    {
        return userName;
    }

    public void setUserName(String userName)
    {
        this.userName = userName;
    }

   public String getPassword()
   {
       return password;
   }

   public void setPassword(String password)
   {
       this.password = password;
   }

   public LoginPhase getLastLoginPhase()
   {
       return lastLoginPhase;
   }

   public void setLastLoginPhase(LoginPhase loginPhase)
   {
       this.lastLoginPhase = loginPhase;
   }

   /**
    * Each run method sets the phase before execute, so a retry after this step fails repeats the
    * same step. A fresh task is built every time because an AsyncTask can be executed only once,
    * and execute must be called on the main thread.
    */
   public void runGetToken()
   {
       lastLoginPhase = LoginPhase.GET_TOKEN;
       Log.d(TAG, "LoginPhase: " + lastLoginPhase);
       new GetTokenTask().execute();
   }

   public void runGetClientLanguageResources()
   {
       lastLoginPhase = LoginPhase.RETRIEVE_STRINGS;
       Log.d(TAG, "LoginPhase: " + lastLoginPhase);
       new RetrieveStringsTask().execute();
   }

   public void runRetrieveNumberManipulationLogicTask()
   {
       lastLoginPhase = LoginPhase.NUMBER_MANIPULATION;
       Log.d(TAG, "LoginPhase: " + lastLoginPhase);
       new RetrieveNumberManipulationLogicTask().execute();
   }

   public void runValidateUser()
   {
       lastLoginPhase = LoginPhase.VALIDATE_USER;
       Log.d(TAG, "LoginPhase: " + lastLoginPhase);
       new ValidateUserTask().execute();
   }

   public void runActivateUser()
   {
       lastLoginPhase = LoginPhase.ACTIVATE_USER;
       Log.d(TAG, "LoginPhase: " + lastLoginPhase);
       new ActivateUserTask().execute();
   }

   public void runUpdatePushToken()
   {
       lastLoginPhase = LoginPhase.UPDATE_PUSH_TOKEN;
       Log.d(TAG, "LoginPhase: " + lastLoginPhase);
       new UpdatePushTokenTask().execute();
   }

   public void runGetClrw()
   {
       lastLoginPhase = LoginPhase.GET_CLRW;
       Log.d(TAG, "LoginPhase: " + lastLoginPhase);
       new GetClrwTask().execute();
   }

   /**
    * Returns an update result, or null to let login continue. It fires when an update is
    * available, the link is non-empty, and the message differs from the stored one, the display
    * flag is already set, or the update is critical. For example, isUa true, isCu false, the same
    * message as stored and the flag false give null, while the same case with isCu true gives
    * CRITICAL_UPDATE_VERSION. Because the flag is set to true here, later calls keep returning a
    * result until something clears it.
    */
   private UPCLoginActivity.LoginResult checkVersionUpdate(BCombinedLoginResultWrapper clrw) {
       UPCLoginActivity.LoginResult res = null;
       boolean isVersionCritical = clrw.isCu();
       boolean isUpdateVersionAvailable = clrw.isUa();
       String updateVeriosnLink = clrw.getUl();
       String updateVersionMessage = clrw.getUvfi();
       if (isUpdateVersionAvailable && (!Prefs.getLastUpdateVersionMsg().equals(updateVersionMessage)
               || Prefs.getDisplayUpdateVersionMsg() || isVersionCritical)
               && updateVeriosnLink != null
               && !updateVeriosnLink.equals("")) {

           Prefs.setDisplayUpdateVersionMsg(true);
           Prefs.setLastUpdateVersionMsg(updateVersionMessage);
           Prefs.setUpdateVeriosnLink(updateVeriosnLink);

           res = isVersionCritical ? UPCLoginActivity.LoginResult.CRITICAL_UPDATE_VERSION
                   : UPCLoginActivity.LoginResult.UPDATE_VERSION;
       }
       return res;
   }

/**
 * Fetches the number manipulation file for the stored domain, falling back to the default domain
 * name. It sends the version already loaded, or -1 when nothing is loaded.
 */
private class RetrieveNumberManipulationLogicTask extends AsyncTask<Void, Void, Void>
    {
        private NumberManipulationResourceResultWrapper nmrrw;

        @Override
        protected Void doInBackground(Void... arg0)
        {
            String domain = Prefs.getDomain();
            if (domain == null)
            {
                domain = AndroidAdapter.getContext().getString(R.string.default_domain_name);
            }

            // Get the version of the current number manipulation file (-1 if none)
            int version = -1;
            if (NumberManipulationManager.getInstance().numberManipulationObject != null)
            {
                version = NumberManipulationManager.getInstance().numberManipulationObject.version;
            }

            nmrrw = CmsWrapper.getNumberManipulationResource(domain, String.valueOf(version),
                    XmlNumberManipulationParser.xmlfileName);
            Log.d(TAG, "nmrrw: " + nmrrw);
            return null;
        }

        @Override
        protected void onPostExecute(Void result)
        {
            super.onPostExecute(result);

            // Success needs a non-null wrapper with a true operation result. Only a NONE failure
            // reason triggers parsing, so a successful call with another reason reports SUCCESS
            // without reading a new file.
            if (nmrrw != null && nmrrw.isOperationResult())
            {
                // Parse the returned xml
                if(nmrrw.getFailureReason() == LanguageResourceFailureReason.NONE)
                {
                    XmlNumberManipulationParser xmlNumberManipulationParser = new XmlNumberManipulationParser();
                    Log.d(TAG, "New number manipulation file from server:   version: " + nmrrw.getLanguageVerion());
                    xmlNumberManipulationParser.parse();
                }

                loginGuiListener.onGetNumberManipulationResourcesResult(ResultState.SUCCESS, 0);
            }
            else
            {
                loginGuiListener.onGetNumberManipulationResourcesResult(ResultState.FAILURE, 0);
            }

            // Runs whatever the outcome, so a failed number manipulation fetch never stops the
            // push token step.
            runUpdatePushToken();
        }
    }
    
    /**
     * Fetches the language strings for the current language ID and resource version, with the
     * platform name "Android", using the same domain fallback. It ends the token branch, because
     * onPostExecute starts no further step.
     */
    private class RetrieveStringsTask extends AsyncTask<Void, Void, Void>
    {
        private ClientLanguageResourceResultWrapper clrrw;

        @Override
        protected Void doInBackground(Void... arg0)
        {
            String domain = Prefs.getDomain();
            if (domain == null)
                domain = AndroidAdapter.getContext().getString(R.string.default_domain_name);

            clrrw = CmsWrapper.getClientLanguageResource(domain, ResourceManager.getInstance().getLanguageID(),
                    "Android", String.valueOf(ResourceManager.getInstance().getVersion()),
                    XmlParser.xmlfileName);
            return null;
        }

        @Override
        protected void onPostExecute(Void result)
        {
            super.onPostExecute(result);

            // As with number manipulation, the XML is parsed only when the failure reason is NONE,
            // here under the returned language code.
            if (clrrw != null && clrrw.isOperationResult())
            {
                // Parse the returned xml
                if(clrrw.getFailureReason() == LanguageResourceFailureReason.NONE)
                {
                	XmlParser xmlParser = new XmlParser();
                    Log.d(TAG, "New language file from server, language: " + clrrw.getLanguageCode() + " version: " + clrrw.getLanguageVerion());
                	xmlParser.parse(clrrw.getLanguageCode());
                }
                
                loginGuiListener.onGetClientLanguageResourcesResult(ResultState.SUCCESS, 0);
            }
            else
            {
                loginGuiListener.onGetClientLanguageResourcesResult(ResultState.FAILURE, 0);
            }
        }
    
    }


    /**
     * Validates the stored access token with the CMS. A null or empty token skips the call, which
     * leaves vurw null so the failure branch reports the last CMS error.
     */
    private class ValidateUserTask extends AsyncTask<Void, Void, Void> {
       ValidateUserResultWrapper vurw = null;

       @Override
       protected void onPostExecute(Void result) {
           super.onPostExecute(result);

           // Null means no call was made or it returned nothing. Any exception while reading the
           // last CMS error is swallowed, leaving code 0 and a null reason. The last argument is
           // -1 wherever no wrapper gec value is available.
           if (vurw == null) {
               int cmsNum = 0;
               OperationFailureReasons failureReason = null;
               try {
                   failureReason = CmsWrapper.getLastErrorFromCMS().getFailureReason();
                   cmsNum = failureReason.getCode();
               } catch (Exception ex) {
               };
               loginGuiListener.onValidateResult(ResultState.FAILURE, cmsNum, null,
                       failureReason, -1);
           } else if (vurw.isOperationResult()) {
               loginGuiListener.onValidateResult(ResultState.SUCCESS, 0, vurw.getMobileNumbers(), OperationFailureReasons.NONE, -1);
           } else {
               loginGuiListener.onValidateResult(ResultState.FAILURE, vurw.getFailureReason().getCode(), null,
                       vurw.getFailureReason(), vurw.getGec());
           }
       }
       @Override
       protected Void doInBackground(Void... arg0) {
           String token = Prefs.getAccessToken();
           if(token != null && !token.equals("")) {
               // Clears the customer ID before validation. Activation sets it again from the login
               // phone number on success.
               Prefs.setCustomerId(null);
               vurw = CmsWrapper.validateUser(token);
           }
           return null;
       }
   }

   /**
    * Activates the login phone number stored in Prefs. On success it records activation keyed by
    * that number and continues with the combined login on the shared instance. Both failure paths
    * report without a next step, and the code is 0 when a wrapper came back.
    */
   private class ActivateUserTask extends AsyncTask<Void, Void, Void> {

       BActivateResultWrapperV3 arw = null;

       @Override
       protected void onPostExecute(Void result) {
           super.onPostExecute(result);

           if (arw == null) {
               int cmsNum = 0;
               try {
                   cmsNum = CmsWrapper.getLastErrorFromCMS().getFailureReason().getCode();
               } catch (Exception ex) {
               };
               loginGuiListener.onActivateResult(ResultState.FAILURE, cmsNum);
           } else if (arw.isOperationResult()) {

               // The customer ID must be stored first, because the next two calls read it back as
               // their key. The identifier saved with setSPUuid is what GetClrwTask hands to
               // CmsWrapper before the combined login.
               Prefs.setCustomerId(Prefs.getLoginPhoneNumber());
               Prefs.setActivated(Prefs.getCustomerId(), true);
               Prefs.setUUID(Prefs.getCustomerId(), arw.getUniqueUserIdentifier());
               Prefs.setSPUuid(arw.getUniqueUserIdentifier());

               loginGuiListener.onActivateResult(ResultState.SUCCESS, 0);

               getInstance().runGetClrw();
               return;
           } else {
               loginGuiListener.onActivateResult(ResultState.FAILURE, 0);
               return;
           }
       }

       @Override
       protected Void doInBackground(Void... arg0) {
           String phoneNum = Prefs.getLoginPhoneNumber();
           arw = CmsWrapper.activate(phoneNum);

           return null;
       }
   }

   /**
    * Runs the combined login and picks the next step from its result and the number manipulation
    * setting.
    */
   private class GetClrwTask extends AsyncTask<Void, Void, Void> {

       BCombinedLoginResultWrapper clrw = null;

       @Override
       protected void onPostExecute(Void result) {
           super.onPostExecute(result);

           // A failed login reports null as the version status, which separates a plain error from
           // an update stop.
           if (clrw == null) {
               int cmsNum = 0;
               try {
                   cmsNum = CmsWrapper.getLastErrorFromCMS().getFailureReason().getCode();
               } catch (Exception ex) {
               };
               loginGuiListener.onGetClrwResult(ResultState.FAILURE, cmsNum, null);
           } else {
               UPCLoginActivity.LoginResult versionStatus = checkVersionUpdate(clrw);
               // A pending update ends the sequence. The registration state is removed, the app
               // state becomes CLOSED, and FAILURE carries UPDATE_VERSION or
               // CRITICAL_UPDATE_VERSION.
               if (versionStatus != null) {
                   NotificationUtils.getInstance().removeRegisterState();
                   LoginManager.setAppState(LoginManager.AppLoginState.CLOSED);
                   loginGuiListener.onGetClrwResult(ResultState.FAILURE, 0, versionStatus);
               } else {
					loginGuiListener.onGetClrwResult(ResultState.SUCCESS, 0, null);
					
					// Temporarily apply the new clrw to read the number manipulation setting from it
					BCombinedLoginResultWrapper oldClrw = LoginManager.getClrw();
					LoginManager.setClrw(clrw);
					// The setting is read while this task's clrw is the one held by LoginManager,
					// and the previous value is put back right after.
					Enums.UserControlledWithDefaults uc = Enums.UserControlledWithDefaults.findValue(CmsAttributeWrapper.getInstance().getNumberManipulationSetting());
					LoginManager.setClrw(oldClrw);
					
					// Any value other than DISABLED, including a null from findValue, fetches
					// number manipulation, which itself continues to the push token update.
					// DISABLED goes to the push token update directly.
					if (uc != Enums.UserControlledWithDefaults.DISABLED) {
						runRetrieveNumberManipulationLogicTask();
					} else {
						runUpdatePushToken();
					}
               }
           }
       }

       @Override
       protected Void doInBackground(Void... arg0) {

           // Hands CmsWrapper the identifier saved by the activation step before combinedLogin
           // runs.
           CmsWrapper.setUniqueUserIdentifier(Prefs.getSPUuid());
           clrw = CmsWrapper.combinedLogin();

           // Only a non-null result is saved for offline mode and sets the login method to
           // UPC_LOGIN. LoginManager's clrw is replaced even by null, so a failed login clears the
           // previous one.
           if (clrw != null) {
               OfflineMode offlineMode = new OfflineMode(null);
               offlineMode.saveClrw(clrw);
               LoginManager.loginMethod = LoginClassification.LoginMethod.UPC_LOGIN;
           }
           LoginManager.setClrw(clrw);
           return null;
       }
   }

    /**
     * When the device is registered, sends the current push registration ID and the package name
     * to the CMS, saving the ID in Prefs first.
     */
    private class UpdatePushTokenTask extends AsyncTask<Void, Void, Void> {

        BUpdatePushTokenResultWrapper uptrw = null;

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            // Registration is checked again after the background call. The last argument is false
            // only when the device is not registered at this point.
            if(!GCMWrapper.getInstance().isRegistered()){
                loginGuiListener.onUpdatePushTokenResult(ResultState.FAILURE, 0, false);
                return;
            }
            // Success depends only on getting a wrapper back, because its operation result is not
            // checked here, unlike in the other tasks.
            if (uptrw == null)
                loginGuiListener.onUpdatePushTokenResult(ResultState.FAILURE, 0, true);
            else
                loginGuiListener.onUpdatePushTokenResult(ResultState.SUCCESS, 0, true);
        }

        @Override
        protected Void doInBackground(Void... arg0) {
           if(GCMWrapper.getInstance().isRegistered()) {
               String gcmToken = GCMWrapper.getInstance().getRegistrationId();
               Prefs.setDeviceRegistrationID(gcmToken);
               uptrw = CmsWrapper.updatePushToken(gcmToken, AndroidAdapter.getContext().getPackageName());
           }
            return null;
        }
    }

    /**
     * Gets the access token through LoginManager in the background. The result is always reported,
     * and only a success moves on to the language strings.
     */
    private class GetTokenTask extends AsyncTask<Void, Void, Void> {

        private boolean success = false;

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);

            ResultState resultState = (success) ? ResultState.SUCCESS : ResultState.FAILURE;
            loginGuiListener.onGetTokenResult(resultState, 0);

            if(success)
            {
                runGetClientLanguageResources();
            }
        }

        @Override
        protected Void doInBackground(Void... arg0) {
            success = LoginManager.performGetToken();
            return null;
        }
    }
}
