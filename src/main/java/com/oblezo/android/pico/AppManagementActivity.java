/*
 * Confirms and runs two account operations through CmsWrapper: uninstalling the service for this
 * device, or deactivating the service for the stored customer id. Each button opens a confirmation
 * popup whose proceed listener starts a new AsyncTask. The task shows a progress dialog that
 * cannot be dismissed, then gets a token and runs the operation off the UI thread. On the UI
 * thread, success closes the app's activities, clears remember-me and opens UPCDialogActivity with
 * the matching result. Any failure goes to handelLoginCMSResult, which shows a no-internet message
 * or an action-specific error popup.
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

import com.oblezo.android.pico.login.BasePicoStart;
import com.oblezo.android.pico.login.UPCDialogActivity;
import com.oblezo.android.pico.login.UPCEmbeddedBrowserActivity;
import com.oblezo.android.pico.login.UPCLoginActivity;
import com.oblezo.android.pico.preferences.Prefs;
import com.oblezo.android.pico.ui.ErrorHandler;
import com.oblezo.mvutil.ui.GUIUtils;
import com.oblezo.ws.hostlynx.services.distribution.client.base.OperationFailureReasons;
import com.oblezo.ws.hostlynx.services.integration.client.v2.DeactivateServiceResultWrapper;
import com.oblezo.ws.hostlynx.services.integration.client.v2.UninstallServiceResultWrapper;
import com.oblezo.ws.manager.CmsWrapper;

public class AppManagementActivity extends BasePicoActivity{
	
	private EditText usernameET;
	private EditText passwordET;
	
	/**
	 * A fresh task is created on each click because an AsyncTask instance can execute only once.
	 */
	private DialogInterface.OnClickListener deleteButtonclick = new DialogInterface.OnClickListener() {
		
		@Override
		public void onClick(DialogInterface dialog, int which) {
			new DeleteDeviceTask().execute();
		}
	};
	
	private DialogInterface.OnClickListener deactivateButtonclick = new DialogInterface.OnClickListener() {
		
		@Override
		public void onClick(DialogInterface dialog, int which) {
			new DeactivateServiceTask().execute();
		}
	};
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.app_management);
		initGUI();
		
		displayInformationBar();
	}

	private void initGUI(){
		Button deactivateServiceButton = (Button)findViewById(R.id.Button_deactivate_service);
		deactivateServiceButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				createValidationPopup(deactivateButtonclick, R.string.deactivate_confirm_popup_title, R.string.deactivate_confirm_popup_msg , R.string.deactivate_confirm_popup_proceed, R.string.deactivate_confirm_popup_cancel );
			}
		});
		Button deleteDeviceButton = (Button)findViewById(R.id.Button_delete_device);
		deleteDeviceButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				createValidationPopup( deleteButtonclick, R.string.delete_confirm_popup_title, R.string.delete_confirm_popup_msg , R.string.delete_confirm_popup_proceed, R.string.delete_confirm_popup_cancel );
			}
		});
	}
	
	/**
	 * usr is set in doInBackground and read in onPostExecute; AsyncTask makes the background write
	 * visible to the UI-thread callback.
	 */
	private class DeleteDeviceTask extends AsyncTask<Void, Void, Void> {
		private ProgressDialog pd;
		UninstallServiceResultWrapper usr = null;

		public DeleteDeviceTask() {

		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);

			// Errors from closing the dialog are swallowed so that result handling still runs.
			if (pd != null) {
				try {
					pd.cancel();
				} catch (Exception e) {
				}
			}

			// A null wrapper means no answer. The code then comes from the last CMS error, staying
			// 0 if any part of that chain throws; a reported failure passes -1 instead.
			if (usr == null) {

				int cmsResult = 0;
				try {
					cmsResult = CmsWrapper.getLastErrorFromCMS().getFailureReason().getCode();
				} catch (Exception e) {

				}

				handelLoginCMSResult(cmsResult, AppManAction.DELETE_DEVICE);							

			} else if (usr.getFailureReason() == OperationFailureReasons.NONE) {
								
				// The activity stack is cleared and remember-me is turned off before the result
				// screen is started from this activity.
				killAllActivities();
				Prefs.setRememberMe(false);
				
	            BasePicoStart.closeApplicationWithoutCloseCurrentActivity(true, false);								

				Intent intent = new Intent(AppManagementActivity.this, UPCDialogActivity.class);
				intent.putExtra("LOGIN_RESULT", UPCLoginActivity.LoginResult.DEVICE_DELETED);
				AppManagementActivity.this.startActivity(intent);								

			} else {											
				handelLoginCMSResult(-1, AppManAction.DELETE_DEVICE);							
			}
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			pd = new ProgressDialog(AppManagementActivity.this);
			pd.setMessage(getResources().getString(R.string.progress_dialog_connection_msg));
			pd.setTitle(getResources().getString(R.string.progress_dialog_connection_title));
			pd.setCancelable(false); 
			pd.show();      

		}

		@Override
		protected Void doInBackground(Void... params) {

			// The token is fetched first, and its return value is ignored.
			CmsWrapper.getToken();
	            usr = CmsWrapper.uninstallServiceForDevice();
			return null;
		}
	}
	
	/**
	 * Follows the same steps as DeleteDeviceTask, but deactivates the service for the customer id
	 * in Prefs and reports SERVICE_DEACTIVATED.
	 */
	private class DeactivateServiceTask extends AsyncTask<Void, Void, Void> {
		private ProgressDialog pd;
		DeactivateServiceResultWrapper dsr = null;

		public DeactivateServiceTask() {

		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);

			if (pd != null) {
				try {
					pd.cancel();
				} catch (Exception e) {
				}
			}

			if (dsr == null) {

				int cmsResult = 0;
				try {
					cmsResult = CmsWrapper.getLastErrorFromCMS().getFailureReason().getCode();
				} catch (Exception e) {

				}

				handelLoginCMSResult(cmsResult, AppManAction.DEACTIVATE_SERVICE);							

			} else if (dsr.getFailureReason() == OperationFailureReasons.NONE) {
								
				killAllActivities();
				Prefs.setRememberMe(false);
				
                BasePicoStart.closeApplicationWithoutCloseCurrentActivity(true, false);								

				Intent intent = new Intent(AppManagementActivity.this, UPCDialogActivity.class);
				intent.putExtra("LOGIN_RESULT", UPCLoginActivity.LoginResult.SERVICE_DEACTIVATED);
				AppManagementActivity.this.startActivity(intent);								

			} else {											
				handelLoginCMSResult(-1, AppManAction.DEACTIVATE_SERVICE);							
			}
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			pd = new ProgressDialog(AppManagementActivity.this);
			pd.setMessage(getResources().getString(R.string.progress_dialog_connection_msg));
			pd.setTitle(getResources().getString(R.string.progress_dialog_connection_title));
			pd.setCancelable(false); 
			pd.show();      

		}

		@Override
		protected Void doInBackground(Void... params) {
			
			CmsWrapper.getToken();
			dsr = CmsWrapper.deactivateService(Prefs.getCustomerId());
			
			return null;
		}
	}
	
	private void handelLoginCMSResult(int result, AppManAction action) {
		UPCLoginActivity.LoginCMSResult loginCMSResult = UPCLoginActivity.LoginCMSResult.findValue(result);
		switch(loginCMSResult){
		default:
			break;
		}
		
		// The no-internet handler is tried first; only when it returns false is the
		// action-specific popup shown, with its help page type.
		if(!ErrorHandler.handleNoInternetError(this)){
			
			switch(action){
			case DELETE_DEVICE: ErrorHandler.handleAppManagementError(this, R.string.delete_error_popup_title, R.string.delete_error_popup_msg , R.string.delete_error_popup_help, R.string.delete_error_popup_retry, UPCEmbeddedBrowserActivity.EmbeddedType.HELP_DELETE_DEVICE_ERROR);
								break;
			case DEACTIVATE_SERVICE: ErrorHandler.handleAppManagementError(this, R.string.deactivate_error_popup_title, R.string.deactivate_error_popup_msg , R.string.deactivate_error_popup_help, R.string.deactivate_error_popup_retry, UPCEmbeddedBrowserActivity.EmbeddedType.HELP_DEACTIVATE_SERVICE_ERROR);
								break;
			default:ErrorHandler.handleConnectionError(this);
			
			}
		}	
	}
	
	/**
	 * Builds a two-button popup with the base activity's error icon: cancel only closes it, while
	 * proceed runs the listener passed in.
	 */
	private void createValidationPopup(DialogInterface.OnClickListener proceedAction, int titleRef, int messageRef, int proceedRef, int cancelRef ){
		DialogInterface.OnClickListener cancelAction = new DialogInterface.OnClickListener(){
			public void onClick(DialogInterface dialog, int which){}};
							
		String title = getString(titleRef);
		String msg = getString(messageRef);
			
		String proceedActionButton = getString(proceedRef);

		String cancelActionButton = getString(cancelRef);

		GUIUtils.createAlertDialog(this, title, msg,
            	   					cancelAction, cancelActionButton,
            	   					proceedAction, proceedActionButton,
            	   					getPopUpErrorIcon());

	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();	
	}

	/**
	 * Back finishes the activity and still passes the key on to the base class.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// handle back button
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			finish();
		}
		
		return (super.onKeyDown(keyCode, event));
	}
	
	/**
	 * Chooses which error strings and help page handelLoginCMSResult uses.
	 */
	private enum AppManAction {
		DELETE_DEVICE,
		DEACTIVATE_SERVICE
	}

}
