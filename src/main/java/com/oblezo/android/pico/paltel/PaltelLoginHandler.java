/*
 * Runs the app's sign-in flow against CmmsApi: fetching language strings, validating a number,
 * resending a code, signup, push-token update, login and address-book sync. Most public run
 * methods record a LoginPhase, copy their arguments into fields of the one shared instance, and
 * start an AsyncTask. Each task's doInBackground calls CmmsApi off the main thread, and its
 * onPostExecute turns the outcome into a ResultState for the registered PaltelLoginGuiListener.
 * The short overloads and ResendCodeTask read values cached by earlier full calls, so the
 * seven-argument runValidate must run before runValidate(String) or runResendCode.
 */
package com.oblezo.android.pico.paltel;

import android.os.AsyncTask;

import com.ixlator.android.cmmsclient.api.ClientLanguageResourceResultWrapper;
import com.ixlator.android.cmmsclient.api.CmmsApiLoginResponse;
import com.ixlator.android.cmmsclient.api.CmmsApiPhoneValidationResponse;
import com.ixlator.android.cmmsclient.api.CmmsApiSignupResponse;
import com.ixlator.android.cmmsclient.api.LanguageResourceFailureReason;
import com.ixlator.android.cmmsclient.data.CmmsApi;
import com.ixlator.android.cmmsclient.data.JsonManagerException;
import com.oblezo.android.infra.AndroidAdapter;
import com.oblezo.android.pico.PicoUtils;
import com.oblezo.android.pico.R;
import com.oblezo.android.pico.data.OfflineMode;
import com.oblezo.android.pico.genericlogin.LoginClassification.LoginMethod;
import com.oblezo.android.pico.keypad.SyncAddressesTable;
import com.oblezo.android.pico.keypad.SyncContactsTable;
import com.oblezo.android.pico.keypad.SyncEmailsTable;
import com.oblezo.android.pico.keypad.SyncPhonesTable;
import com.oblezo.android.pico.login.LoginManager;
import com.oblezo.android.pico.paltel.PaltelLoginGuiListener.ResultState;
import com.oblezo.android.pico.preferences.Prefs;
import com.oblezo.android.pico.preferences.Prefs2;
import com.oblezo.android.pico.preferences.Prefs2.PF;
import com.oblezo.android.pico.resource.ResourceManager;
import com.oblezo.android.pico.resource.XmlParser;
import com.oblezo.mvutil.Log;
import com.oblezo.ws.hostlynx.services.distribution.client.base.BCombinedLoginResultWrapper;

import java.io.BufferedReader;
import java.io.InputStreamReader;

import org.json.JSONObject;

/**
 * Handler methods are meant to be reached through getInstance, so cached validation and signup
 * values are shared by every caller.
 */
public class PaltelLoginHandler {
	
	private static final String TAG = "PaltelLoginHandler";
	/**
	 * Key looked up in the validation response's attribute map; its value, or null when absent, is
	 * passed to onValidateResult.
	 */
	private static final String VALIDATION_TYPE = "com.ixlator.cmms.application.validation.type";
	/**
	 * Created lazily by getInstance and then kept for the life of the process.
	 */
	private static PaltelLoginHandler instance = null;
	
	/**
	 * Holds one listener at a time; each callback checks it for null, so results arriving with no
	 * listener set are dropped.
	 */
	private PaltelLoginGuiListener loginGuiListener;
	
	/**
	 * Read once, when the instance is built, from a string resource, and sent with every validate
	 * and resend request.
	 */
	private final boolean PASSIVE_VALIDATION = PicoUtils.getStringBoolean(R.string.passive_validation);

	// validate parameters
	private String paltelNumber;
	/**
	 * These and paltelNumber stay null until the seven-argument runValidate stores them, and are
	 * reused by runValidate(String) and ResendCodeTask.
	 */
	private String mobileNumber;
	private String email;
	private String passKey;
	private String country;
	private String language;
	private String validateMethod;

	// push token parameter
	private String pushToken;
	
	// signup parameter
	private String validationCode;
	
	/**
	 * Names of the steps the run methods start; runResendCode sets none of them.
	 */
	public enum LoginPhase {
		RETRIEVE_STRINGS, VALIDATE, SIGNUP, LOGIN, UPDATE_PUSH_TOKEN, CHECK_ADDRESS_BOOK_RECORDS;
	}

	/**
	 * Set when a step is started, before its task finishes, so it shows the step requested and not
	 * whether it succeeded.
	 */
	private LoginPhase lastLoginPhase;
	

	// Singleton
	private PaltelLoginHandler() {
		
	}
	
	/**
	 * Synchronized so that two threads calling at once cannot each build an instance.
	 */
	public static synchronized PaltelLoginHandler getInstance() {
		if (instance == null) {
			instance = new PaltelLoginHandler();
		}

		return instance;
	}
	
	/**
	 * Replaces any earlier listener; passing null detaches the GUI without cancelling running
	 * tasks.
	 */
	public void setLoginGuiListener(PaltelLoginGuiListener phoneListener) {
		loginGuiListener = phoneListener;
	}
	
	public void runGetClientLanguageResources() {
		lastLoginPhase = LoginPhase.RETRIEVE_STRINGS;
		Log.d(TAG, "LoginPhase: " + lastLoginPhase);
		new RetrieveStringsTask().execute();
	}

	/**
	 * Leaves lastLoginPhase unchanged and uses the cached validation fields with the method forced
	 * to "IVR".
	 */
	public void runResendCode() {
		new ResendCodeTask().execute();
	}

	/**
	 * Example: after a full call with one method, calling this with another method resends the
	 * same landline, mobile, email and passKey with only the method changed.
	 */
	public void runValidate(String validateMethod) {
		runValidate(paltelNumber, mobileNumber, email, passKey, country, language, validateMethod);
	}

	public void runValidate(String paltelNumber, String mobileNumber, String email, String passKey, String country, String language,
			 		String validateMethod) {
		lastLoginPhase = LoginPhase.VALIDATE;
		Log.d(TAG, "LoginPhase: " + lastLoginPhase);
		this.paltelNumber = paltelNumber;
		this.mobileNumber = mobileNumber;
		this.email = email;
		this.passKey = passKey;
		this.country = country;
		this.language = language;
		this.validateMethod = validateMethod;

		// The validation inputs are also written to preferences; country, language and method are
		// kept only in fields.
		Prefs2.setString(Prefs2.PF.PALTEL_VALIDATE_LANDLINE, paltelNumber);
		Prefs2.setString(Prefs2.PF.PALTEL_VALIDATE_MOBILE, mobileNumber);
		Prefs2.setString(Prefs2.PF.PALTEL_VALIDATE_EMAIL, email);
		Prefs2.setString(Prefs2.PF.PALTEL_VALIDATE_PASSKEY, passKey);

		// The task reads the fields when it runs, so a second runValidate made before the first
		// finishes can change what the first sends.
		new ValidateTask().execute();
	}

	public void runSignup() {
		// Reuses the code from the last runSignup(String); it is null if none was given yet.
		runSignup(validationCode);
	}
	
	public void runSignup(String validationCode) {
		lastLoginPhase = LoginPhase.SIGNUP;
		Log.d(TAG, "LoginPhase: " + lastLoginPhase);
		this.validationCode = validationCode;
		new SignupTask().execute();
	}
	
	public void runUpdatePushToken() {
		// Reuses the token from the last runUpdatePushToken(String); null if none was given yet.
		runUpdatePushToken(pushToken);
	}
	
	public void runUpdatePushToken(String pushToken) {
		lastLoginPhase = LoginPhase.UPDATE_PUSH_TOKEN;
		Log.d(TAG, "LoginPhase: " + lastLoginPhase);
		this.pushToken = pushToken;
		new UpdatePushTokenTask().execute();
	}
	
	public void runLogin() {
		lastLoginPhase = LoginPhase.LOGIN;
		Log.d(TAG, "LoginPhase: " + lastLoginPhase);
 		new LoginTask().execute();
	}
	
	public void runCheckAddressBookRecords() {
		lastLoginPhase = LoginPhase.CHECK_ADDRESS_BOOK_RECORDS;
		Log.d(TAG, "LoginPhase: " + lastLoginPhase);
		
		// Sync in the background; the listener is told of success right away
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				try {
					CMMSAdderessBookRecords.getInstance().syncAddressBookRecords();
				} catch (JsonManagerException e) {
				}
				
			}
		}).start();
		
		// The listener gets SUCCESS with error code -1 at once, before the background sync ends,
		// and a JsonManagerException from the sync is caught without reaching the listener.
		if (loginGuiListener != null) {
			loginGuiListener.onAddressBookRecordsResult(PaltelLoginGuiListener.ResultState.SUCCESS, -1);
		}
	
	}
	
	private class RetrieveStringsTask extends AsyncTask<Void, Void, Void> {
		private ClientLanguageResourceResultWrapper clrrw;
		private int errorCode = -1;

		@Override
		protected Void doInBackground(Void... params) {
			
			// Falls back to the default domain resource when no domain is stored.
			String dName = Prefs.getDomain();
			if (dName == null) {
				dName = AndroidAdapter.getContext().getString(R.string.default_domain_name);
			}
			// Asks for resources for the local language and current resource version on the
			// "Android" platform; a null result is reported as FAILURE.
			clrrw = CmmsApi.getClientLanguageResource(dName,
					ResourceManager.getLocalLanguage(),
					"Android",
					String.valueOf(ResourceManager.getInstance().getVersion()),
					XmlParser.xmlfileName,
					true);
			
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);

			PaltelLoginGuiListener.ResultState resultState;
			if (clrrw == null || !clrrw.isOperationResult()) {
				resultState = PaltelLoginGuiListener.ResultState.FAILURE;
			} else {
				// Only reason NONE triggers parsing a new language file; any other reason with a
				// true operation result still gives SUCCESS without parsing.
				if (clrrw.getFailureReason() == LanguageResourceFailureReason.NONE)
				{
					XmlParser reader =new XmlParser();
					
					Log.d(TAG, "New language file from server, language: " + clrrw.getLanguageCode() + " version: " + clrrw.getLanguageVerion());
					// Parsing happens in onPostExecute, on the main thread.
					reader.parse(clrrw.getLanguageCode());
				}
				
				resultState = PaltelLoginGuiListener.ResultState.SUCCESS;
			}

			Log.d(TAG, "ClientLanguageResourceResultWrapper: " + resultState);
			
			if (loginGuiListener != null) {
				loginGuiListener
						.onGetClientLanguageResourcesResult(resultState);
			}
		}

	}
	
	private class ValidateTask extends AsyncTask<Void, Void, Void> {
		private CmmsApiPhoneValidationResponse capvr;
		private int errorCode = -1;

		@Override
		protected Void doInBackground(Void... params) {
			try {

					 // paltelNumber is sent as both of the first two arguments.
					 capvr = CmmsApi.validateMobileNumber(paltelNumber,
							paltelNumber,
							country,
							language,
							PASSIVE_VALIDATION,
							validateMethod,
							mobileNumber,
							email,
							passKey);
					
				
			} catch (JsonManagerException e) {
				// Only this exception sets errorCode; any other Throwable is caught below and
				// leaves capvr null, giving FAILURE with code -1.
				errorCode = e.getErrorCode();
				Log.e(TAG, "ValidateTask", e);
			} catch (Throwable e) {
				
			}

			
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			
			boolean isAlreadyInstalled = false;
			String validationType = null;
			ResultState resultState;
			if (capvr == null) {
				resultState = ResultState.FAILURE;
			} else {
				isAlreadyInstalled = capvr.isAlreadyInstalled();
				// isAlreadyInstalled and validationType are read only from a non-null response; on
				// failure they stay false and null.
				validationType = capvr.getAttributes().get(VALIDATION_TYPE);
				resultState = ResultState.SUCCESS;
			}

			Log.d(TAG, "ValidateTask: " + resultState);

			if (loginGuiListener != null) {
				loginGuiListener.onValidateResult(resultState, errorCode, isAlreadyInstalled, validationType);
			}
		}
	}
	
	private class ResendCodeTask extends AsyncTask<Void, Void, Void> {
		private CmmsApiPhoneValidationResponse capvr;
		private int errorCode = -1;

		@Override
		protected Void doInBackground(Void... params) {
			try {
				 // Same request as ValidateTask but with the method fixed to "IVR"; only
				 // JsonManagerException is caught here.
				 capvr = CmmsApi.validateMobileNumber(paltelNumber,
							paltelNumber,
							country,
							language,
							PASSIVE_VALIDATION,
							"IVR",
							mobileNumber,
							email,
							passKey);
					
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
			if (capvr == null) {
				resultState = ResultState.FAILURE;
			} else {
				resultState = ResultState.SUCCESS;
			}

			Log.d(TAG, "ResendCodeTask: " + resultState);

			if (loginGuiListener != null) {
				loginGuiListener.onReSendResult(resultState, errorCode);
			}			
		}
	}
	
	private class SignupTask extends AsyncTask<Void, Void, Void> {
		private CmmsApiSignupResponse casr;
		private int errorCode = -1;

		@Override
		protected Void doInBackground(Void... params) {
			try {
				// The clear flag is set and the four local sync tables are emptied before signup
				// is sent, so they stay cleared even if signup fails.
				Prefs2.setBoolean(PF.PALTEL_CLEAR_ADDRESSBOOK, true);
				SyncContactsTable.getInstance().clearAll();
				SyncPhonesTable.getInstance().clearAll();
				SyncEmailsTable.getInstance().clearAll();
				SyncAddressesTable.getInstance().clearAll();
				
				casr = CmmsApi.signup(validationCode);
			} catch (JsonManagerException e) {
				errorCode = e.getErrorCode();
				Log.e(TAG, "SignupTask", e);
			} catch (Throwable e) {
				
			}
			
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);

			ResultState resultState;
			String phoneNumber = null;
			if (casr == null) {
				resultState = ResultState.FAILURE;
			} else {
				// The stored push token is cleared only after a successful signup; on failure
				// phoneNumber stays null.
				Prefs2.setString(PF.PALTEL_PUSH_TOKEN, null);
				
				Log.d(TAG, "casr.getPhoneNumber(): " + casr.getPhoneNumber());
				phoneNumber = casr.getPhoneNumber();
				resultState = ResultState.SUCCESS;
			}

			Log.d(TAG, "SignupTask: " + resultState);

			if (loginGuiListener != null) {
				loginGuiListener.onSignupResult(phoneNumber, resultState, errorCode);
			}
		}
	}
	
	private class UpdatePushTokenTask extends AsyncTask<Void, Void, Void> {
		private boolean res;
		private int errorCode = -1;

		@Override
		protected Void doInBackground(Void... params) {
			try {
				// res becomes true only when the call returns without a JsonManagerException.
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
			if (!res) {
				resultState = ResultState.FAILURE;
			} else {
				resultState = ResultState.SUCCESS;
			}

			Log.d(TAG, "UpdatePushTokenTask: " + resultState);

			if (loginGuiListener != null) {
				loginGuiListener
						.onUpdatePushTokenResult(resultState, errorCode);
			}
		}

	}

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
			if (calr == null) {
				resultState = ResultState.FAILURE;
			} else {	
				
				// The parsed wrapper may be null; the login still counts as SUCCESS in that case.
				BCombinedLoginResultWrapper clrw = CMMSClrwParser.parse(calr);

				// This value is written on every non-null login response, whether or not parsing
				// produced a wrapper.
				Prefs.setSPUuid("3");
				
				// Only a non-null wrapper is saved for offline mode and switches the login method
				// to UPC_LOGIN; setClrw receives the wrapper even when it is null.
				if (clrw != null) {
					OfflineMode offlineMode = new OfflineMode(null);
					offlineMode.saveClrw(clrw);
					LoginManager.loginMethod = LoginMethod.UPC_LOGIN;
				}
				
				LoginManager.setClrw(clrw);
				resultState = ResultState.SUCCESS;
			}

			Log.d(TAG, "LoginTask: " + resultState);
			
			if (loginGuiListener != null) {
				loginGuiListener.onLoginResult(resultState, errorCode);
			}
		}
	}
	
	/**
	 * Syncs address-book records and, when the sync returns normally, clears the flag that
	 * SignupTask sets.
	 */
	private class checkAddressBookRecordsTask extends AsyncTask<Void, Void, Void> {
		private boolean res;
		private int errorCode = -1;

		@Override
		protected Void doInBackground(Void... params) {
			try {
				CMMSAdderessBookRecords.getInstance().syncAddressBookRecords();
				
				// Reached only if the sync did not throw, so the clear flag stays set after a
				// failed sync.
				Prefs2.setBoolean(PF.PALTEL_CLEAR_ADDRESSBOOK, false);
				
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
			if (!res) {
				resultState = ResultState.FAILURE;
			} else {	
				
				resultState = ResultState.SUCCESS;
			}

			Log.d(TAG, "checkAddressBookRecordsTask: " + resultState);

			if (loginGuiListener != null) {
				loginGuiListener.onAddressBookRecordsResult(resultState, errorCode);
			}
		}
	}
	
	/**
	 * Reads the raw clrw resource line by line into one string, parses it as JSON and builds a
	 * wrapper; line breaks are dropped by readLine.
	 */
	private BCombinedLoginResultWrapper standAlone() {
		BufferedReader bufferreader = new BufferedReader(new InputStreamReader(AndroidAdapter.getContext().getResources().openRawResource(R.raw.clrw)));
		StringBuilder tmp = new StringBuilder();
		String bufferLine;
		BCombinedLoginResultWrapper clrw = null;
		try {
		while ( (bufferLine = bufferreader.readLine()) != null  )
			tmp.append(bufferLine);
		
			JSONObject json = new JSONObject(tmp.toString());
		 clrw = new BCombinedLoginResultWrapper(json);
		}
		catch(Exception e) {
			// Any read or JSON error is logged and leaves clrw null, which is then returned.
			Log.d(TAG, "oops: " + e.toString());
		}
		
		return clrw;
	}
		
	
}
