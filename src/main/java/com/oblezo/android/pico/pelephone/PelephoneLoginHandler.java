/*
 * Singleton that runs four CMMS calls for a user name off the main thread and reports each outcome
 * to one registered listener. Each run method stores the user name (and, for a status update, the
 * requested status) in fields, then starts an AsyncTask whose doInBackground reads those fields
 * and calls CmmsApi. Its onPostExecute then runs on the main thread, turns the result into success
 * or failure and notifies the listener. Error codes come from JsonManagerException; otherwise
 * errorCode stays -1. A successful status update and every status fetch also write the
 * PELEPHONE_IN_ENABLED preference.
 */
package com.oblezo.android.pico.pelephone;

import android.os.AsyncTask;

import com.ixlator.android.cmmsclient.api.CmmsApiGetPopupResponse;
import com.ixlator.android.cmmsclient.data.CmmsApi;
import com.ixlator.android.cmmsclient.data.JsonManagerException;
import com.oblezo.android.pico.preferences.Prefs2;
import com.oblezo.mvutil.Log;

public class PelephoneLoginHandler {

	private static final String TAG = "PelephoneLoginHandler";

	/**
	 * Created lazily by getInstance; this one instance holds the listener and the last user name
	 * for all tasks.
	 */
	private static PelephoneLoginHandler instance;

	private PelephoneLoginGuiListener loginGuiListener;
	private String userName;
	/**
	 * Status to send in the next update; the update's onPostExecute also compares it to
	 * IN_STATUS_TRUE before saving it.
	 */
	private int inStatus;

	/**
	 * Synchronized so two threads calling at once cannot each build their own instance.
	 */
	public static synchronized PelephoneLoginHandler getInstance() {
		if (instance == null) {
			instance = new PelephoneLoginHandler();
		}
		return instance;
	}

	/**
	 * Seeds userName from the PELEPHONE_USERNAME preference; every run method overwrites it before
	 * starting its task.
	 */
	private PelephoneLoginHandler() {
		// restore the last stored user name

		this.userName = Prefs2.getString(Prefs2.PF.PELEPHONE_USERNAME);
	}

	/**
	 * set a listener for Login activity
	 * 
	 * @param phoneListener
	 */
	public void setLoginGuiListener(PelephoneLoginGuiListener phoneListener) {
		// Only one listener is held, so setting a new one replaces the old; with null, results are
		// computed but not delivered.
		this.loginGuiListener = phoneListener;
	}

	public void runGetPopup(String userName) {
		this.userName = userName;
		// The task reads userName when doInBackground runs, not when the task is created.
		new GetPopupTask().execute();
	}

	public void runSignPopup(String userName) {
		this.userName = userName;
		new SignPopupTask().execute();
	}

	public void runUpdateClientStatus(String userName, int inStatus) {
		this.userName = userName;
		this.inStatus = inStatus;
		new UpdateClientStatusTask().execute();
	}

	public void runGetClientStatus(String userName) {
		this.userName = userName;
		new GetClientStatusTask().execute();
	}

	/**
	 * Reports FAILURE unless signPopup returns true; errorCode stays -1 unless a
	 * JsonManagerException supplies one.
	 */
	private class SignPopupTask extends AsyncTask<Void, Void, Void> {
		private boolean res;
		private int errorCode = -1;

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			PelephoneLoginGuiListener.PelephoneResultState resultState = (!res) ? PelephoneLoginGuiListener.PelephoneResultState.FAILURE : PelephoneLoginGuiListener.PelephoneResultState.SUCCESS;
			Log.d(TAG, "SignPopupTask: " + resultState);

			if (loginGuiListener != null) {
				loginGuiListener.onSignPopupResult(resultState, errorCode);
			}
		}

		@Override
		protected Void doInBackground(Void... arg0) {
			// Any other throwable is caught silently, leaving res false and errorCode -1, so the
			// listener sees FAILURE with -1.
			try {
				res = CmmsApi.signPopup(userName);
			} catch (JsonManagerException ex) {
				errorCode = ex.getErrorCode();
				Log.e(TAG, "SignPopupTask", ex);
			} catch (Throwable t) {
			}
			return null;
		}
	}

	private class UpdateClientStatusTask extends AsyncTask<Void, Void, Void> {
		private boolean res;
		private int errorCode = -1;

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			PelephoneLoginGuiListener.PelephoneResultState resultState = (!res) ? PelephoneLoginGuiListener.PelephoneResultState.FAILURE : PelephoneLoginGuiListener.PelephoneResultState.SUCCESS;
			// The preference is written only on success, so a failed update keeps the earlier
			// value; an inStatus equal to IN_STATUS_TRUE stores true, any other value false.
			if (resultState == PelephoneLoginGuiListener.PelephoneResultState.SUCCESS) {
				// success in cmms, set state in preferences
				Prefs2.setBoolean(Prefs2.PF.PELEPHONE_IN_ENABLED, (inStatus == PelephoneLoginActivity.IN_STATUS_TRUE));
			}
			Log.d(TAG, "UpdateClientStatusTask: " + resultState);
			if (loginGuiListener != null) {
				loginGuiListener.onUpdateClientStatusResult(resultState, errorCode);
			}
		}

		@Override
		protected Void doInBackground(Void... arg0) {
			try {
				Log.d(TAG, "UpdateClientStatusTask with status: "+inStatus);
				res = CmmsApi.updateClientStatus(userName, inStatus);
			} catch (JsonManagerException ex) {
				errorCode = ex.getErrorCode();
				Log.e(TAG, "UpdateClientStatusTask", ex);
			} catch (Throwable t) {
			}
			return null;
		}
	}

	private class GetPopupTask extends AsyncTask<Void, Void, Void> {
		private CmmsApiGetPopupResponse cagp;
		private int errorCode = -1;

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			PelephoneLoginGuiListener.PelephoneResultState resultState = (cagp == null) ? PelephoneLoginGuiListener.PelephoneResultState.FAILURE : PelephoneLoginGuiListener.PelephoneResultState.SUCCESS;

			if (loginGuiListener != null) {
				// The listener gets the raw response, null on failure, rather than a result state.
				loginGuiListener.onGetPopupResult(cagp, errorCode);
			}
		}

		@Override
		protected Void doInBackground(Void... arg0) {
			try {
				cagp = CmmsApi.getPopup(userName);
			} catch (JsonManagerException ex) {
				errorCode = ex.getErrorCode();
				Log.e(TAG, "GetPopupTask", ex);
			} catch (Throwable t) {
			}
			return null;
		}
	}

	private class GetClientStatusTask extends AsyncTask<Void, Void, Void> {
		/**
		 * Stays -1 if getClientStatus throws, and onPostExecute treats -1 as FAILURE.
		 */
		private int status = -1;
		private int errorCode = -1;

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			PelephoneLoginGuiListener.PelephoneResultState resultState = (status == -1) ? PelephoneLoginGuiListener.PelephoneResultState.FAILURE : PelephoneLoginGuiListener.PelephoneResultState.SUCCESS;
			Log.d(TAG, "GetClientStatusTask: " + resultState);
			// Written on failure too, in which case the stored value is computed from status -1.
			Prefs2.setBoolean(Prefs2.PF.PELEPHONE_IN_ENABLED, (status == PelephoneLoginActivity.IN_STATUS_TRUE));
			if (loginGuiListener != null) {
				// The listener gets the raw status, -1 on failure, together with the error code.
				loginGuiListener.onGetClientStatusResult(status, errorCode);
			}
		}

		@Override
		protected Void doInBackground(Void... arg0) {
			try {
				status = CmmsApi.getClientStatus(userName);
			} catch (JsonManagerException ex) {
				errorCode = ex.getErrorCode();
				Log.e(TAG, "GetClientStatusTask", ex);
			} catch (Throwable t) {
			}
			return null;
		}
	}

}
