/*
 * Singleton that runs each login step against CmmsApi off the main thread and reports to one
 * registered PeerlessLoginGuiListener. A run method stores its input in a shared field (imei,
 * pushToken) and starts an AsyncTask; the task's doInBackground reads that field and calls the
 * API, and onPostExecute saves the results and notifies the listener on the UI thread if one is
 * set. The caller chains the steps: language resources, then credentials, then login.
 * SilentLoginTask does all three in one background pass, sets the silent flag while it runs, and
 * on failure with a real error code either notifies the listener or launches PeerlessLoginActivity
 * with that code.
 */
package com.oblezo.android.pico.peerless;

import android.content.Intent;
import android.os.AsyncTask;

import com.ixlator.android.cmmsclient.api.ClientLanguageResourceResultWrapper;
import com.ixlator.android.cmmsclient.api.CmmsApiLoginResponse;
import com.ixlator.android.cmmsclient.api.LanguageResourceFailureReason;
import com.ixlator.android.cmmsclient.data.CmmsApi;
import com.ixlator.android.cmmsclient.data.JsonManagerException;
import com.oblezo.android.infra.AndroidAdapter;
import com.oblezo.android.pico.PhApp;
import com.oblezo.android.pico.R;
import com.oblezo.android.pico.data.OfflineMode;
import com.oblezo.android.pico.genericlogin.LoginClassification;
import com.oblezo.android.pico.login.LoginManager;
import com.oblezo.android.pico.paltel.CMMSAdderessBookRecords;
import com.oblezo.android.pico.paltel.CMMSClrwParser;
import com.oblezo.android.pico.peerless.PeerlessLoginGuiListener.ResultState;
import com.oblezo.android.pico.preferences.Prefs;
import com.oblezo.android.pico.preferences.Prefs2;
import com.oblezo.android.pico.resource.ResourceManager;
import com.oblezo.android.pico.resource.XmlParser;
import com.oblezo.mvutil.Log;
import com.oblezo.ws.hostlynx.services.distribution.client.base.BCombinedLoginResultWrapper;

import org.json.JSONException;

public class PeerlessLoginHandler
{

	private static final String TAG = "PeerlessLoginHandler";
	/**
	 * Created lazily by getInstance and kept for the life of the process.
	 */
	private static PeerlessLoginHandler instance;
	/**
	 * Holds at most one listener; setting a new one replaces the old, and while it is null task
	 * results are dropped, except a silent-login failure, which starts the activity.
	 */
	private PeerlessLoginGuiListener loginGuiListener;
	/**
	 * The step most recently started, written and logged by each run method except runSilentLogin.
	 */
	private LoginPhase lastLoginPhase;
	public enum LoginPhase
	{
		RETRIEVE_STRINGS, GET_USER_CREDANTIALS, LOGIN, UPDATE_PUSH_TOKEN , CHECK_ADDRESS_BOOK_RECORDS
	}

	/**
	 * Kept so the no-argument runUpdatePushToken can resend the last token; null until a token has
	 * been given.
	 */
	private String pushToken;
	/**
	 * Set before its task starts and read on the background thread by the credential and
	 * silent-login tasks.
	 */
	private String imei;
	/**
	 * True while SilentLoginTask is running, from the start of its background work until
	 * onPostExecute; PeerlessLoginActivity then shows only a progress dialog.
	 */
	private boolean silent;

	private PeerlessLoginHandler()
	{
	}

	/**
	 * Synchronized so that two threads calling it for the first time at once still share one
	 * instance.
	 */
	public static synchronized PeerlessLoginHandler getInstance()
	{
		if (instance == null)
		{
			instance = new PeerlessLoginHandler();
		}
		return instance;
	}

	public void setLoginGuiListener(PeerlessLoginGuiListener phoneListener)
	{
		this.loginGuiListener = phoneListener;
	}

	public boolean isSilent() {
		return silent;
	}

	private void setSilent(boolean silent) {
		this.silent = silent;
	}

	public void runGetClientLanguageResources()
	{
		lastLoginPhase = LoginPhase.RETRIEVE_STRINGS;
		Log.d(TAG, "LoginPhase: "+lastLoginPhase);
		new RetrieveStringsTask().execute();
	}

	public void runUpdatePushToken()
	{
		runUpdatePushToken(pushToken);
	}

	public void runUpdatePushToken(String pushToken)
	{
		lastLoginPhase = LoginPhase.UPDATE_PUSH_TOKEN;
		Log.d(TAG, "LoginPhase: "+lastLoginPhase);
		this.pushToken = pushToken;
		new UpdatePushTokenTask().execute();
	}

	public void runGetUserCredentials(String imei)
	{
		lastLoginPhase = LoginPhase.GET_USER_CREDANTIALS;
		Log.d(TAG, "LoginPhase: "+lastLoginPhase);
		this.imei = imei;
		new GetUserCredentialsTask().execute();
	}

	public void runLogin()
	{
		lastLoginPhase = LoginPhase.LOGIN;
		Log.d(TAG, "LoginPhase: "+lastLoginPhase);
		new LoginTask().execute();
	}

	public void runSilentLogin(String imei)
	{

		Log.d(TAG, "LoginPhase: silent login");
		this.imei = imei;
		new SilentLoginTask().execute();
	}

	/**
	 * The sync runs on its own thread, while the listener is told SUCCESS with -1 at once on the
	 * calling thread, before the sync finishes and whatever its outcome; a JsonManagerException
	 * from the sync has no further effect.
	 */
	public void runCheckAddressBookRecords()
	{
		lastLoginPhase = LoginPhase.CHECK_ADDRESS_BOOK_RECORDS;
		Log.d(TAG, "LoginPhase: "+lastLoginPhase);
		new Thread( new Runnable() {

			@Override
			public void run()
			{	
				try
				{
					CMMSAdderessBookRecords.getInstance().syncAddressBookRecords();
				}
				catch (JsonManagerException e)
				{
				}
			}
		}) .start();
		if(loginGuiListener != null){
			loginGuiListener.onAddressBookRecordsResult(ResultState.SUCCESS, -1);
		}
	}

	private class RetrieveStringsTask extends AsyncTask<Void, Void, Void>
	{

		private ClientLanguageResourceResultWrapper clrrw;
		private int errorCode = -1;

		@Override
		protected void onPostExecute(Void result)
		{
			super.onPostExecute(result);

			ResultState resultState;
			// A null wrapper or a false operation result is a failure; otherwise a new language
			// file is parsed only when the failure reason is NONE, and any other reason still
			// counts as SUCCESS without parsing.
			if (this.clrrw == null || !this.clrrw.isOperationResult())
			{
				resultState = ResultState.FAILURE;
			}
			else
			{
				if (this.clrrw.getFailureReason() == LanguageResourceFailureReason.NONE)
				{
					XmlParser xmlParser = new XmlParser();
					Log.d(TAG, "New language file from server, language: " + this.clrrw.getLanguageCode()
							+ " version: " + this.clrrw.getLanguageVerion());
					xmlParser.parse(this.clrrw.getLanguageCode());
				}
				resultState = ResultState.SUCCESS;
			}

			Log.d(TAG, "ClientLanguageResourceResultWrapper: "+resultState);
			if(loginGuiListener != null)
			{
				loginGuiListener.onGetClientLanguageResourcesResult(resultState);
			}
		}

		@Override
		protected Void doInBackground(Void... params)
		{
			// Falls back to the default_domain_name string resource when no domain is stored.
			String dominName = Prefs.getDomain();
			if(dominName == null){
				dominName = AndroidAdapter.getContext().getString(R.string.default_domain_name);
			}
			this.clrrw = CmmsApi.getClientLanguageResource(dominName,
					ResourceManager.getInstance().getLanguageID(), "Android",
					String.valueOf(ResourceManager.getInstance().getVersion()), XmlParser.xmlfileName, true);
			return null;
		}
	}

	private class GetUserCredentialsTask extends AsyncTask<Void, Void, Void>
	{

		private boolean res;
		private int errorCode = -1;

		@Override
		protected void onPostExecute(Void result)
		{
			super.onPostExecute(result);
			ResultState resultState;
			// res stays false when the call throws; errorCode is set only by a
			// JsonManagerException, so a JSONException reports FAILURE with -1.
			if(!this.res)
			{
				resultState = ResultState.FAILURE;
			}else{
				resultState = ResultState.SUCCESS;
			}	
			if(loginGuiListener != null){
				loginGuiListener.onGetUserCredantials(resultState, this.errorCode);
			}
		}

		@Override
		protected Void doInBackground(Void... params)
		{
			try
			{
				this.res = CmmsApi.getUserCredentials(imei);
			}
			catch (JsonManagerException e)
			{
				this.errorCode = e.getErrorCode();
				Log.e(TAG, "GetUserCredentialsTask", e);
			}catch (JSONException e){

			}
			return null;

		}
	}

	private class LoginTask extends AsyncTask<Void, Void, Void>
	{

		private CmmsApiLoginResponse calr;
		private int errorCode = -1;

		@Override
		protected void onPostExecute(Void result)
		{
			super.onPostExecute(result);
			ResultState resultState;
			// calr is null when login threw or returned nothing, so both give FAILURE with
			// errorCode -1 or the exception's code.
			if(this.calr == null)
			{
				resultState = ResultState.FAILURE;
			}else{
				BCombinedLoginResultWrapper clrw = CMMSClrwParser.parse(this.calr);
				Prefs.setSPUuid("3");
				// The parsed result is saved offline and the login method set only when parsing
				// gave a result, but setClrw is called even with null.
				if (clrw != null)
				{
					OfflineMode offlineMode = new OfflineMode(null);
					offlineMode.saveClrw(clrw);
					LoginManager.loginMethod = LoginClassification.LoginMethod.UPC_LOGIN;
				}
				LoginManager.setClrw(clrw);
				// Resetting the stored error to -1 makes PeerlessLoginActivity.start open the main
				// activity next time instead of the error screen.
				Prefs2.setInt(Prefs2.PF.PEERLESS_LAST_ERROR_CODE, -1);
				Prefs2.setLong(Prefs2.PF.PEERLESS_LAST_TIME_LOGIN, System.currentTimeMillis());
				resultState = ResultState.SUCCESS;
			}	
			Log.d(TAG, "LoginTask: "+resultState);
			if(loginGuiListener != null){
				loginGuiListener.onLoginResult(resultState, this.errorCode);
			}
		}

		@Override
		protected Void doInBackground(Void... params)
		{
			try
			{
				calr = CmmsApi.login();
			}
			catch (JsonManagerException e)
			{
				this.errorCode = e.getErrorCode();
				Log.e(TAG, "LoginTask", e);
			}

			return null;

		}
	}


	private class UpdatePushTokenTask extends AsyncTask<Void, Void, Void>
	{

		private boolean res;
		private int errorCode = -1;

		@Override
		protected void onPostExecute(Void result)
		{
			super.onPostExecute(result);
			ResultState resultState;
			if(!res)
			{
				resultState = ResultState.FAILURE;
			}else{
				resultState = ResultState.SUCCESS;
			}	
			Log.d(TAG, "UpdatePushTokenTask: "+resultState);

			if(loginGuiListener != null){
				loginGuiListener.onUpdatePushTokenResult(resultState, this.errorCode);
			}
		}

		@Override
		protected Void doInBackground(Void... params)
		{
			try
			{
				CmmsApi.updatePushToken(pushToken);
				// Reached only when updatePushToken returns without throwing.
				res = true;
			}
			catch (JsonManagerException e)
			{
				this.errorCode = e.getErrorCode();
				Log.e(TAG, "CmmsApi - updatePushToken", e);
				res = false;
			}
			return null;

		}
	}

	private class SilentLoginTask extends AsyncTask<Void, Void, Void>
	{

		private ResultState resultState;
		private int errorCode = -1;

		@Override
		protected void onPostExecute(Void result)
		{
			super.onPostExecute(result);
			Log.d(TAG, "SilentLoginTask: "+resultState);
			// Cleared first, so the listener or activity sees isSilent() false from here on.
			setSilent(false);
			// Failures with error codes 2, -1 and 9999 do not lead to the error screen
			if(resultState == ResultState.FAILURE &&
					errorCode != 2 &&
					errorCode != -1 &&
					errorCode != 9999)
			{
				Prefs2.setInt(Prefs2.PF.PEERLESS_LAST_ERROR_CODE, errorCode);
				if(loginGuiListener != null){
					loginGuiListener.onSilentLoginResult(resultState, this.errorCode);
				}else{
					Intent intent = new Intent(AndroidAdapter.getContext(), PeerlessLoginActivity.class);
					intent.putExtra(PeerlessLoginActivity.ERROR, errorCode);
					// NEW_TASK is needed because the activity is started from the application
					// context rather than from an activity.
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					AndroidAdapter.getContext().startActivity(intent);
				}
			}else{
				if(!PhApp.appInit){
					PhApp.init();
				}
			}	
		}

		@Override
		protected Void doInBackground(Void... params)
		{
			try
			{
				CmmsApiLoginResponse calr;
				// Starts as SUCCESS and becomes FAILURE at any failed step; silent is set here on
				// the background thread.
				resultState = ResultState.SUCCESS;
				setSilent(true);
				Log.d(TAG, "languaeg file");
				String dominName = Prefs.getDomain();
				if(dominName == null){
					dominName = AndroidAdapter.getContext().getString(R.string.default_domain_name);
				}
				ClientLanguageResourceResultWrapper clrrw = CmmsApi.getClientLanguageResource(dominName,ResourceManager.getInstance().getLanguageID(), "Android",
						String.valueOf(ResourceManager.getInstance().getVersion()), XmlParser.xmlfileName, true);

				if(clrrw == null || !clrrw.isOperationResult()){
					resultState = ResultState.FAILURE;
				}else
				{

					if (clrrw.getFailureReason() == LanguageResourceFailureReason.NONE)
					{
						XmlParser xmlParser = new XmlParser();
						Log.d(TAG, "New language file from server, language: " + clrrw.getLanguageCode()
								+ " version: " + clrrw.getLanguageVerion());
						xmlParser.parse(clrrw.getLanguageCode());
					}

					Log.d(TAG, "get user credentials");
					// The boolean result is ignored, so only an exception stops the sequence
					// before login.
					CmmsApi.getUserCredentials(imei);
					Log.d(TAG, "login");
					calr = CmmsApi.login();
					if(calr == null)
					{
						resultState = ResultState.FAILURE;
					}else{
						// Saves the login result in the same way as LoginTask.onPostExecute, but
						// on the background thread.
						BCombinedLoginResultWrapper clrw = CMMSClrwParser.parse(calr);
						Prefs.setSPUuid("3");
						if (clrw != null)
						{
							OfflineMode offlineMode = new OfflineMode(null);
							offlineMode.saveClrw(clrw);
							LoginManager.loginMethod = LoginClassification.LoginMethod.UPC_LOGIN;
						}
						LoginManager.setClrw(clrw);
						Prefs2.setInt(Prefs2.PF.PEERLESS_LAST_ERROR_CODE, -1);
						Prefs2.setLong(Prefs2.PF.PEERLESS_LAST_TIME_LOGIN, System.currentTimeMillis());
					}
				}
			}
			catch (JsonManagerException e)
			{
				this.errorCode = e.getErrorCode();
				resultState = ResultState.FAILURE;
				Log.e(TAG, "LoginTask", e);
			}catch(JSONException e){
				resultState = ResultState.FAILURE;
			}
			return null;

		}
	}
}
