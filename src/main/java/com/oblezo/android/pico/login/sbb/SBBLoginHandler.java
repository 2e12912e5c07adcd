/*
 * Runs the SBB sign-in steps against the CMMS API, each as an AsyncTask whose outcome is reported
 * on the UI thread to the one registered SBBLoginGuiListener. Every task keeps its server response
 * in a field during doInBackground. onPostExecute then maps a null response to FAILURE and
 * anything else to SUCCESS, and calls the matching listener method if a listener is set. The
 * single shared instance keeps the inputs of the last validate, signup and push-token calls. The
 * no-argument overloads and runResendCode reuse those stored values, so they rely on an earlier
 * full call having set them. Some steps also write preferences, clear local address book tables or
 * store the login result in LoginManager.
 */
package com.oblezo.android.pico.login.sbb;

import android.os.AsyncTask;

import com.ixlator.android.cmmsclient.api.ClientLanguageResourceResultWrapper;
import com.ixlator.android.cmmsclient.api.CmmsApiLoginResponse;
import com.ixlator.android.cmmsclient.api.CmmsApiPhoneValidationResponse;
import com.ixlator.android.cmmsclient.api.CmmsApiSignupResponse;
import com.ixlator.android.cmmsclient.api.LanguageResourceFailureReason;
import com.ixlator.android.cmmsclient.data.CmmsApi;
import com.ixlator.android.cmmsclient.data.DomainListObject;
import com.ixlator.android.cmmsclient.data.DomainListResponse;
import com.ixlator.android.cmmsclient.data.JsonManagerException;
import com.oblezo.android.infra.AndroidAdapter;
import com.oblezo.android.pico.PicoUtils;
import com.oblezo.android.pico.R;
import com.oblezo.android.pico.data.OfflineMode;
import com.oblezo.android.pico.genericlogin.LoginClassification;
import com.oblezo.android.pico.genericlogin.LoginGuiListener;
import com.oblezo.android.pico.genericlogin.LoginGuiListener.ResultState;
import com.oblezo.android.pico.keypad.SyncAddressesTable;
import com.oblezo.android.pico.keypad.SyncContactsTable;
import com.oblezo.android.pico.keypad.SyncEmailsTable;
import com.oblezo.android.pico.keypad.SyncPhonesTable;
import com.oblezo.android.pico.login.LoginManager;
import com.oblezo.android.pico.paltel.CMMSAdderessBookRecords;
import com.oblezo.android.pico.paltel.CMMSClrwParser;
import com.oblezo.android.pico.preferences.Prefs;
import com.oblezo.android.pico.preferences.Prefs2;
import com.oblezo.android.pico.resource.ResourceManager;
import com.oblezo.android.pico.resource.XmlParser;
import com.oblezo.mvutil.Log;
import com.oblezo.ws.hostlynx.services.distribution.client.base.BCombinedLoginResultWrapper;

import java.util.List;

/**
 * Holds the state of one sign-in sequence: numbers, pass key, validation code and push token,
 * shared between the run* entry points and the background tasks.
 */
public class SBBLoginHandler {
  /**
   * Attribute key read from the validation response to learn which validation method the server
   * chose; the value goes to onValidateResult, or null if absent.
   */
  private static final String VALIDATION_TYPE = "com.ixlator.cmms.application.validation.type";
  private static final String TAG = "SBBLoginHandler";

  /**
   * Created lazily by getInstance; sharing it lets values saved by one run* call be read by later
   * calls and tasks.
   */
  private static SBBLoginHandler instance = null;
  /**
   * Replaced by each setLoginGuiListener call, so only the last listener receives results; when
   * null, results are only logged.
   */
  private SBBLoginGuiListener loginGuiListener;

  /**
   * These six fields are set together by the full runValidate and read by ValidateTask and
   * ResendCodeTask on their background threads.
   */
  private String sbbNumber;
  private String mobileNumber;
  private String passKey;
  private String country;
  private String language;
  /**
   * Set by runUpdatePushToken(String); the no-argument overload sends this stored value again.
   */
  private String pushToken;
  /**
   * Set by runSignup(String) and reused by runSignup() and SignupTask.
   */
  private String validationCode;
  private int inStatus;
  private String userName = Prefs2.getString(Prefs2.PF.PELEPHONE_USERNAME);
  /**
   * Read once from a string resource when the singleton is built; sent with every validate and
   * resend request.
   */
  private boolean PASSIVE_VALIDATION = PicoUtils.getStringBoolean(R.string.passive_validation);
  private String validateMethod;

  /**
   * Values taken by lastLoginPhase, which each run* method except runResendCode sets and logs
   * before starting its work.
   */
  public static enum LoginPhase {
    RETRIEVE_DOMAINS,
    RETRIEVE_STRINGS,
    VALIDATE,
    RESEND,
    SIGNUP,
    LOGIN,
    UPDATE_PUSH_TOKEN,
    CHECK_ADDRESS_BOOK_RECORDS
  }
  private LoginPhase lastLoginPhase;

  /**
   * Synchronized so two threads calling this first at the same time still get one shared instance.
   */
  public static synchronized SBBLoginHandler getInstance() {
    if (instance == null)
      instance = new SBBLoginHandler();
    return instance;
  }

  private SBBLoginHandler() {
  }

  public void setLoginGuiListener(SBBLoginGuiListener phoneListener) {
    loginGuiListener = phoneListener;
  }

  public void runGetDomains() {
    lastLoginPhase = LoginPhase.RETRIEVE_DOMAINS;
    Log.d(TAG, "LoginPhase: " + lastLoginPhase);
    new RetrieveDomainsTask().execute();
  }

  public void runGetClientLanguageResources() {
    lastLoginPhase = LoginPhase.RETRIEVE_STRINGS;
    Log.d(TAG, "LoginPhase: " + lastLoginPhase);
    new RetrieveStringsTask().execute();
  }

  /**
   * Reuses the numbers, pass key, country and language from the previous full call and changes
   * only the method; before any full call they are all null.
   */
  public void runValidate(String validateMethod) {
    runValidate(sbbNumber, mobileNumber, passKey, country, language, validateMethod);
  }

  public void runValidate(final String sbbNumber,
                          final String mobileNumber, final String passKey,
                          final String country, final String language,
                          final String validationMethod) {
    lastLoginPhase = LoginPhase.VALIDATE;
    Log.d(TAG, "LoginPhase: " + lastLoginPhase);
    this.sbbNumber = sbbNumber;
    this.mobileNumber = mobileNumber;
    this.passKey = passKey;
    this.country = country;
    this.language = language;
    this.validateMethod = validationMethod;
    // Saves the landline, mobile, current UPC_DOMAIN and pass key in preferences before the
    // request starts, so they stay stored even if validation fails.
    Prefs2.setString(Prefs2.PF.PALTEL_VALIDATE_LANDLINE, sbbNumber);
    Prefs2.setString(Prefs2.PF.PALTEL_VALIDATE_MOBILE, mobileNumber);
    Prefs2.setString(Prefs2.PF.PALTEL_VALIDATE_DOMAIN, Prefs2.getString(Prefs2.PF.UPC_DOMAIN));
    Prefs2.setString(Prefs2.PF.PALTEL_VALIDATE_PASSKEY, passKey);

    // The fields are assigned before execute, so doInBackground sends the new values.
    new ValidateTask().execute();
  }

  /**
   * Repeats the validation request with the stored fields but a fixed "IVR" method; lastLoginPhase
   * keeps its previous value.
   */
  public void runResendCode() {
    new ResendCodeTask().execute();
  }

  public void runSignup() {
    runSignup(validationCode);
  }

  public void runSignup(String validationCode) {
    lastLoginPhase = LoginPhase.SIGNUP;
    Log.d(TAG, "LoginPhase: " + lastLoginPhase);
    this.validationCode = validationCode;
    new SignupTask().execute();
  }

  public void runLogin() {
    lastLoginPhase = LoginPhase.LOGIN;
    Log.d(TAG, "LoginPhase: " + lastLoginPhase);
    new LoginTask().execute();
  }

  /**
   * The sync runs on a plain thread, and a JsonManagerException from it is swallowed, so sync
   * failures never reach the listener.
   */
  public void runCheckAddressBookRecords() {
    lastLoginPhase = LoginPhase.CHECK_ADDRESS_BOOK_RECORDS;
    Log.d(TAG, "LoginPhase: " + lastLoginPhase);
    new Thread(new Runnable() {
      @Override
      public void run() {
        try {
          CMMSAdderessBookRecords.getInstance().syncAddressBookRecords();
        } catch (JsonManagerException ignored) {
        }
      }
    }).start();

    if(loginGuiListener != null) {
      // Reports success right away, without waiting for the sync thread
      loginGuiListener.onAddressBookRecordsResult(LoginGuiListener.ResultState.SUCCESS, -1);
    }
  }


  public void runUpdatePushToken() {
    runUpdatePushToken(pushToken);
  }

  public void runUpdatePushToken(String pushToken) {
    lastLoginPhase = LoginPhase.UPDATE_PUSH_TOKEN;
    Log.d(TAG, "LoginPhase: " + lastLoginPhase);
    this.pushToken = pushToken;
    new UpdatePushTokenTask().execute();
  }

  /**
   * Succeeds exactly when getDomainList returns a response; errorCode stays -1 because it is never
   * assigned.
   */
  private class RetrieveDomainsTask extends AsyncTask<Void, Void, Void> {
    private DomainListResponse dlr;
    private int errorCode = -1;

    @Override
    protected Void doInBackground(Void... params) {
      try {
        // A JsonManagerException leaves dlr null, which onPostExecute reports as FAILURE with a
        // null list.
        dlr = CmmsApi.getDomainList();
      } catch (JsonManagerException e) {
        Log.e(TAG, "getDomainList error: " + e);
      }

      return null;
    }

    @Override
    protected void onPostExecute(Void result) {
      super.onPostExecute(result);

      List<DomainListObject> domainList = null;
      ResultState resultState;
      if (dlr == null)
        resultState = ResultState.FAILURE;
      else {
        resultState = ResultState.SUCCESS;
        domainList = dlr.getDomainListObjects();
      }
      Log.d(TAG, "RetrieveDomainsTask: " + resultState);
      if (loginGuiListener != null)
        loginGuiListener.onGetDomainList(resultState, domainList);
    }
  }

  /**
   * Fetches the client language file for the current domain and parses it when the server sends a
   * new one.
   */
  private class RetrieveStringsTask extends AsyncTask<Void, Void, Void> {
    private ClientLanguageResourceResultWrapper clrrw;
    private int errorCode = -1;

    @Override
    protected Void doInBackground(Void... params) {

      // If UPC_DOMAIN is not set yet, fall back to R.string.default_domain_name
      // for getting the language file from the server

      String dominName = Prefs2.getString(Prefs2.PF.UPC_DOMAIN);
      if (dominName == null) {
        dominName = AndroidAdapter.getContext().getString(R.string.default_domain_name);
      }

      // Requests the file using the current language ID, the platform name "Android", the
      // installed resource version as text and the parser's file name.
      clrrw = CmmsApi.getClientLanguageResource(dominName,
          ResourceManager.getInstance().getLanguageID(),
          "Android",
          String.valueOf(ResourceManager.getInstance().getVersion()),
          XmlParser.xmlfileName,
          true);

      return null;
    }

    @Override
    protected void onPostExecute(Void result) {
      super.onPostExecute(result);
      ResultState resultState;
      // FAILURE covers both no wrapper and a wrapper whose operation result is false.
      if (clrrw == null || !clrrw.isOperationResult())
        resultState = ResultState.FAILURE;
      else {
        // Only a NONE failure reason triggers parsing of the new file; any other reason still
        // reports SUCCESS and keeps the current strings.
        if (clrrw.getFailureReason() == LanguageResourceFailureReason.NONE) {
          XmlParser xmlParser = new XmlParser();
          Log.d(TAG, "New language file from server, language: " + clrrw.getLanguageCode() + " version: " + clrrw.getLanguageVerion());
          xmlParser.parse(clrrw.getLanguageCode());
        }
        resultState = ResultState.SUCCESS;
      }
      Log.d(TAG, "ClientLanguageResourceResultWrapper: " + resultState);
      if (loginGuiListener != null)
        loginGuiListener.onGetClientLanguageResourcesResult(resultState);
    }
  }

  private class ValidateTask extends AsyncTask<Void, Void, Void> {
    private CmmsApiPhoneValidationResponse capvr;
    private int errorCode = -1;

    @Override
    protected Void doInBackground(Void... params) {
      try {
        // Both catches leave capvr null, so any error gives FAILURE; only a JsonManagerException
        // also sets errorCode, otherwise it stays -1.
        capvr = CmmsApi.validateMobileNumberSBB(sbbNumber, mobileNumber, country, language, PASSIVE_VALIDATION, validateMethod, passKey);
      } catch (JsonManagerException e) {
        errorCode = e.getErrorCode();
        Log.e(TAG, "ValidateTask", e);
      } catch (Throwable throwable) {
        Log.e(TAG, "ValidateTask" + " Throwable", throwable);
      }

      return null;
    }

    @Override
    protected void onPostExecute(Void result) {
      super.onPostExecute(result);
      // Defaults that the listener receives on FAILURE: not installed and no method.
      boolean isInstalled = false;
      String validationMethod = null;
      ResultState resultState;
      if (capvr == null)
        resultState = ResultState.FAILURE;
      else {
        // Reports whether the server says the app is already installed for these numbers.
        isInstalled = capvr.isAlreadyInstalled();
        // The lookup yields null when the server sends
        // no validation type.
        validationMethod = capvr.getAttributes().get(VALIDATION_TYPE);
        resultState = ResultState.SUCCESS;
      }

      Log.d(TAG, "ValidateTask: " + resultState);
      if (loginGuiListener != null) {
        loginGuiListener.onValidateResult(resultState, errorCode, isInstalled, validationMethod);
      }
    }
  }

  private class ResendCodeTask extends AsyncTask<Void, Void, Void> {
    private CmmsApiPhoneValidationResponse capvr;
    private int errorCode = -1;

    @Override
    protected Void doInBackground(Void... params) {
      try {
        // Only JsonManagerException is caught here, unlike ValidateTask, which also catches any
        // Throwable.
        capvr = CmmsApi.validateMobileNumberSBB(sbbNumber, mobileNumber, country, language,
            PASSIVE_VALIDATION, "IVR", passKey);
      } catch (JsonManagerException e) {
        errorCode = e.getErrorCode();
        Log.e(TAG, "ResendCodeTask", e);
      }

      return null;
    }

    @Override
    protected void onPostExecute(Void result) {
      super.onPostExecute(result);
      ResultState resultState;
      if (capvr == null)
        resultState = ResultState.FAILURE;
      else {
        resultState = ResultState.SUCCESS;
      }

      Log.d(TAG, "ResendCodeTask: " + resultState);
      if (loginGuiListener != null)
        loginGuiListener.onReSendResult(resultState, errorCode);
    }
  }

  private class SignupTask extends AsyncTask<Void, Void, Void> {
    private CmmsApiSignupResponse casr;
    private int errorCode = -1;

    @Override
    protected Void doInBackground(Void... params) {

      // The flag is set and the local tables are cleared before the signup call, so they are
      // already reset even when signup then fails.
      try {

        // Request to clear address book accounts on the first synchronization, which is on sign up
        Prefs2.setBoolean(Prefs2.PF.PALTEL_CLEAR_ADDRESSBOOK, true);

        // Clear previous remains of address book contacts in local tables
        SyncContactsTable.getInstance().clearAll();
        SyncPhonesTable.getInstance().clearAll();
        SyncEmailsTable.getInstance().clearAll();
        SyncAddressesTable.getInstance().clearAll();

        // The code comes from the validationCode field, set by runSignup before execute.
        casr = CmmsApi.signup(validationCode);
      } catch (JsonManagerException e) {
        errorCode = e.getErrorCode();
        Log.e(TAG, "SignupTask", e);
      } catch (Throwable ignored) {
      }

      return null;
    }

    @Override
    protected void onPostExecute(Void result) {
      super.onPostExecute(result);
      ResultState resultState;
      String obtainedPhoneNumber = null;
      if (casr == null)
        resultState = ResultState.FAILURE;
      else {
        // A successful signup clears the stored push token preference.
        Prefs2.setString(Prefs2.PF.PALTEL_PUSH_TOKEN, null);
        Log.d(TAG, "casr.getPhoneNumber(): " + casr.getPhoneNumber());

        // The phone number from the signup response is passed to onSignupResult; on FAILURE the
        // listener gets null.
        obtainedPhoneNumber = casr.getPhoneNumber();
        resultState = ResultState.SUCCESS;
      }

      Log.d(TAG, "SignupTask: " + resultState);
      if (loginGuiListener != null)
        loginGuiListener.onSignupResult(obtainedPhoneNumber, resultState, errorCode);
    }
  }

  /**
   * Logs in with CmmsApi, turns the response into a combined login result and stores it for the
   * rest of the app.
   */
  private class LoginTask extends AsyncTask<Void, Void, Void> {
    private CmmsApiLoginResponse calr;
    private int errorCode = -1;

    @Override
    protected Void doInBackground(Void... params) {
      try {
        calr = CmmsApi.login();
      } catch (JsonManagerException e) {
        errorCode = e.getErrorCode();
        Log.e(TAG, "LoginTask", e);
      }

      return null;
    }

    @Override
    protected void onPostExecute(Void result) {
      super.onPostExecute(result);
      ResultState resultState;
      if (calr == null)
        resultState = ResultState.FAILURE;
      else {
        // The parser may return null; the login is still reported as SUCCESS in that case.
        BCombinedLoginResultWrapper clrw = CMMSClrwParser.parse(calr);
        Prefs.setSPUuid("3");
        // Only a non-null result is saved for offline mode and switches the login method to
        // UPC_LOGIN, while setClrw below receives the value even when null.
        if (clrw != null) {
          OfflineMode offlineMode = new OfflineMode(null);
          offlineMode.saveClrw(clrw);
          LoginManager.loginMethod = LoginClassification.LoginMethod.UPC_LOGIN;
        }
        LoginManager.setClrw(clrw);
        // Save last login time
        Prefs2.setLong(Prefs2.PF.PEERLESS_LAST_TIME_LOGIN, System.currentTimeMillis());
        resultState = ResultState.SUCCESS;
      }

      Log.d(TAG, "LoginTask: " + resultState);
      if (loginGuiListener != null)
        loginGuiListener.onLoginResult(resultState, errorCode);
    }
  }

  /**
   * Reports SUCCESS only when updatePushToken returns without a JsonManagerException.
   */
  private class UpdatePushTokenTask extends AsyncTask<Void, Void, Void> {
    /**
     * Defaults to false, so the task reports FAILURE unless the update call returns normally.
     */
    private boolean res;
    private int errorCode = -1;

    @Override
    protected Void doInBackground(Void... params) {
      try {
        // Sends the token stored by runUpdatePushToken, which may be null if none was ever given.
        CmmsApi.updatePushToken(pushToken);
        res = true;
      } catch (JsonManagerException e) {
        errorCode = e.getErrorCode();
        Log.e(TAG, "CmmsApi - updatePushToken", e);
        res = false;
      }

      return null;
    }

    @Override
    protected void onPostExecute(Void result) {
      super.onPostExecute(result);
      ResultState resultState;
      if (!res)
        resultState = ResultState.FAILURE;
      else
        resultState = ResultState.SUCCESS;

      Log.d(TAG, "UpdatePushTokenTask: " + resultState);
      if (loginGuiListener != null)
        loginGuiListener.onUpdatePushTokenResult(resultState, errorCode);
    }
  }
}
