/*
 * Drives the on-screen login against the GVT service. onCreate shows the splash layout and a
 * progress dialog, registers this activity as listener on the GVTLoginHandler singleton and starts
 * runGetToken. The handler reports each step back through the GVTLoginGuiListener callbacks. Some
 * successes start the next handler call (runGetClrw, runValidateUser, runActivateUser) or open
 * another activity. The single progressDialog field is shared across steps: steps that start work
 * show it, and failures and the final step hide it, with failure codes mapped through
 * LoginCMSResult to GVTErrorHandler.
 */
package com.oblezo.android.pico.genericlogin.gvt;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;

import com.oblezo.android.pico.BasePicoActivity;
import com.oblezo.android.pico.PicoUtils;
import com.oblezo.android.pico.R;
import com.oblezo.android.pico.data.PhoneNumberSelectionRow;
import com.oblezo.android.pico.listadapter.GVTPhoneNumberSelectionAdapter;
import com.oblezo.android.pico.login.BasePicoStart;
import com.oblezo.android.pico.login.LoginManager;
import com.oblezo.android.pico.login.UPCLoginActivity;
import com.oblezo.android.pico.preferences.Prefs;
import com.oblezo.mvutil.Log;
import com.oblezo.ws.hostlynx.services.distribution.client.base.OperationFailureReasons;

import java.util.List;

public class GVTLoginActivity extends BasePicoActivity implements GVTLoginGuiListener {
	
	private static final String TAG = "GenericLoginActivity";
	public static final int TC_RESULT = 1;
	public static final int UPDATE_RESULT = 2;
	public static final String LOGIN_RESULT = "LOGIN_RESULT";
	
	
	/**
	 * Row chosen on the number selection screen; it stays null until a row is tapped or only one
	 * number is offered, and the continue button does nothing while it is null.
	 */
	private PhoneNumberSelectionRow currentPhoneNumberSelectionRow;
	private ProgressDialog progressDialog;
	private boolean guiInitialized;
	
	/**
	 * Numeric result codes from the handler; for example findValue(423) gives USER_IS_LOCKED,
	 * while an unlisted code such as 500 gives OTHER, which handelLoginCMSResult treats as a
	 * connection error.
	 */
	public enum LoginCMSResult {

		//If Any different error
		OTHER(0), 
		
		//Fail to Validate
		FAIL_TO_VALIDATE(41), 
		
		//Error on portal WS server
		ERROR_ON_PORTAL_GVT(42), 
		
		//Error on system WS server
		BUSINESS_ERROR_ON_SYSTEM_GVT(43), 
		
		//Fatal error on system
		FATAL_ERROR_ON_SYSTEM_GVT(44), 
		
		//Phone number is not associated to account
		NOT_ASSOCIATED_PHONE_NUM(45), 
		
		//Concurrent error on portal WS server
		CONCURRENT_ERROR_ON_PORTAL_GVT(46), 
		
		//User is locked
		USER_IS_LOCKED(423), 
		
		//In case of not found user
		USER_DOES_NOT_EXIST(404), 
		
		AUTHORIZATON_REQUIRED(401);

		private final int value;

		LoginCMSResult(int val) {
			this.value = val;
		}

		public int getValue() {
			return value;
		}

		public static LoginCMSResult findValue(int val) {
			for (LoginCMSResult v : LoginCMSResult.values()) {
				if (v.value == val) {
					return v;
				}
			}
			return OTHER;
		}
	}
	
	public enum LocalLoginError {
		USERNAME_DOES_NOT_CONTAIN_DOMAIN,	
	}
	
	/**
	 * Builds a dialog only when none is held, so repeated calls across steps keep one dialog; it
	 * is not cancelable by the user, so it stays until hideProgressDialog runs.
	 */
	public void showProgressDialog() {
		if (null == progressDialog) {
			progressDialog = new ProgressDialog(this);
			progressDialog.setMessage(getResources().getString(
					R.string.progress_dialog_connection_msg));
			progressDialog.setTitle(getResources().getString(
					R.string.progress_dialog_connection_title));
			progressDialog.setCancelable(false);
			progressDialog.show();
		}
	}

	public void hideProgressDialog() {
		if (null != progressDialog) {
			// Clearing the field lets the next showProgressDialog build a fresh dialog.
			progressDialog.cancel();
			progressDialog = null;
		}
	}
	
	
	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		Log.d(TAG, "onCreate");
		
		// showTitleBar is off only while the splash layout is set and back on afterwards, so later
		// setContentView calls see it set.
		showTitleBar = false;
		setContentView(R.layout.splash);
		showTitleBar = true;
		
		showProgressDialog();
		// Clears the last customer id before the token request starts.
		Prefs.setLastCustomerId(null);
		
		// The listener is set before runGetToken so the token result can reach this activity.
		GVTLoginHandler.getInstance().setPhoneListener(this);
		GVTLoginHandler.getInstance().runGetToken();
		Log.d(TAG, "onCreate end");
	}

	@Override
	protected void onDestroy() {

		super.onDestroy();
	}

	@Override
	public void onPause() {

		super.onPause();
	}

	@Override
	public void onResume() {

		super.onResume();
	}
	
	@Override
	public void onGetTokenResult(ResultState state, int gvtResult) {
		Log.d(TAG, "LoginPhase onGetTokenResult state: " + state.toString());
		// Only failure is acted on here; a successful token leads to no call from this method.
		switch(state) {
		case FAILURE:
			handelLoginCMSResult(gvtResult);
		default:
			break;
		}
	}
	
	@Override
	public void onGetNumberManipulationResourcesResult(ResultState state, int gvtResult) {
		Log.d(TAG, "LoginPhase onGetNumberManipulationResourcesResult state: " + state.toString());
		// Both outcomes are only logged.
		switch(state){
		case FAILURE:
		default:
			break;
		}
	}

	@Override
	public void onGetClientLanguageResourcesResult(ResultState state, int gvtResult) {
		Log.d(TAG, "LoginPhase onGetClientLanguageResourcesResult state: " + state.toString());
		switch(state){
		case SUCCESS:
			
				// With no stored customer id, or one not yet activated, the user is sent to
				// GVTCheckUserActivity; otherwise the existing activation is reused and runGetClrw
				// continues the login.
				if(Prefs.getCustomerId() == null || !Prefs.isActivated(Prefs.getCustomerId())) {
					Intent browserIntent = new Intent(this, GVTCheckUserActivity.class);
					startActivity(browserIntent);
					
				}else {
					// Already activated
					showProgressDialog();
					GVTLoginHandler.getInstance().runGetClrw();
				}
			break;
		case FAILURE:
			handelLoginCMSResult(gvtResult);
		default:
			break;
		}

	}

	@Override
	public void onGetPortalWebpageResult(ResultState state, int gvtResult) {
		Log.d(TAG, "LoginPhase onGetPortalWebpageResult state: " + state.toString());
		switch(state){
		case SUCCESS:
			showProgressDialog();
			// A loaded portal page leads straight to user validation.
			GVTLoginHandler.getInstance().runValidateUser();
			break;
		case FAILURE:
			handelLoginCMSResult(gvtResult);
		default:
			break;
		}
	}

	@Override
	public void onValidateResult(ResultState state, int gvtResult,List<String> mobileNumbers, OperationFailureReasons reason, int detailedErrorCode) {
		Log.d(TAG, "LoginPhase onValidateResult state: " + state.toString());
		switch(state){
		case SUCCESS:
			// On success the returned numbers are offered for selection.
			showToPhonNumerSelectionScreen(mobileNumbers);		
			break;
		case FAILURE:
			handelLoginCMSResult(gvtResult, reason, detailedErrorCode);
		default:
			break;
		}
	}
	
	@Override
	public void onActivateResult(ResultState state, int gvtResult) {
		Log.d(TAG, "LoginPhase onActivateResult state: " + state.toString());
		switch(state){
		case SUCCESS:
			break;
		case FAILURE:
			// On failure the splash layout replaces the number selection screen before the error
			// is handled.
			showSplashScreen();
			handelLoginCMSResult(gvtResult);
		default:
			break;
		}
	}
	
	@Override
	public void onUpdatePushTokenResult(ResultState state, int gvtResult, boolean isRegistered) {
		Log.d(TAG, "LoginPhase onUpdatePushTokenResult state: " + state.toString() +  " isRegistered: " + isRegistered);
		switch(state){
		case SUCCESS:
			// Push token registration does not block login: success and failure both open the main
			// screen.
			startMainActivity();
			break;
		case FAILURE:
			startMainActivity();
		default:
			break;
		}
	}
	
	@Override
	public void onGetClrwResult(ResultState state, int gvtResult, UPCLoginActivity.LoginResult loginResult) {
		Log.d(TAG, "LoginPhase onGetClrwResult state: " + state.toString());
		switch(state){
		case FAILURE:
			// A LoginResult from the handler takes precedence over the numeric code.
			if (null != loginResult) {
				handelLoginCMSResult(loginResult);
			} else {
				handelLoginCMSResult(gvtResult);
			}
			break;
		
		default:
			break;
		}
	}

	/**
	 * Replaces the layout with the number list, turns on remember-me and wires the continue button
	 * and row clicks; guiInitialized records that this screen was built.
	 */
	private void showToPhonNumerSelectionScreen(List<String> mobileNumbers) {
		
		guiInitialized = true;
		setContentView(R.layout.gvt_phone_number_selection);
		
		hideProgressDialog();	
		
		Prefs.setRememberMe(true);	
		
		Button continueButton = (Button)  findViewById(R.id.gvt_phone_number_selection_continue_button);
		
		
		continueButton.setOnClickListener(new View.OnClickListener() {
	            public void onClick(View v) {
	            	// The number is stored only when a row is selected and holds a number;
	            	// activation then starts with the progress dialog shown.
	            	if (currentPhoneNumberSelectionRow != null) {	            		
	            		if (currentPhoneNumberSelectionRow.getPhoneNumber() != null) {
	            			Prefs.setLoginPhoneNumber(currentPhoneNumberSelectionRow.getPhoneNumber());
	            		}
	            		showProgressDialog();
	            		GVTLoginHandler.getInstance().runActivateUser();
	            	}
	            }
	    });
		
		final GVTPhoneNumberSelectionAdapter gvtPhoneNumberSelectionAdapter = new GVTPhoneNumberSelectionAdapter(this, R.id.gvt_phone_number_selection_listview, R.layout.gvt_phone_number_selection_row);
		for (String mobNum: mobileNumbers) {
			gvtPhoneNumberSelectionAdapter.addListRow(mobNum);		
		}
		// Tapping a row records it in currentPhoneNumberSelectionRow and as the adapter's
		// highlighted position.
		gvtPhoneNumberSelectionAdapter.listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

	        public void onItemClick(AdapterView<?> parent, final View view, int position, long arg3) {
                PhoneNumberSelectionRow selectedPhoneNum = (PhoneNumberSelectionRow) parent.getItemAtPosition(position);
                currentPhoneNumberSelectionRow = selectedPhoneNum;
                view.setSelected(true);
                gvtPhoneNumberSelectionAdapter.setSelectedPosition(position);
            }
        });
		
		// With exactly one number it is preselected, so continue works without a tap; with an
		// empty list nothing is selected and continue does nothing.
		if (mobileNumbers.size() == 1) {
			currentPhoneNumberSelectionRow = new PhoneNumberSelectionRow(mobileNumbers.get(0));
			gvtPhoneNumberSelectionAdapter.setSelectedPosition(0);
		}
		
	}
	
	private void showSplashScreen() {
		setContentView(R.layout.splash);
	}
	
	/**
	 * Sets the login state to ACTIVE, opens the main GUI class and finishes this activity, so back
	 * does not return here.
	 */
	private void startMainActivity() {
		hideProgressDialog();
		LoginManager.setAppState(LoginManager.AppLoginState.ACTIVE);
		
		Intent intent = new Intent(this,PicoUtils.getMainGuiClass());		
		startActivity(intent);
		this.finish();
	}
	
	private void handelLoginCMSResult(int gvtResult) {
		// Steps that report only a numeric code pass no failure reason and -1 as detailed code.
		handelLoginCMSResult(gvtResult, null,-1);
	}
	
	private void handelLoginCMSResult(int gvtResult,OperationFailureReasons reason, int detailedErrorCode) {
		LoginCMSResult loginResult = LoginCMSResult.findValue(gvtResult);
		hideProgressDialog();
		
		// ERROR_ON_PORTAL_GVT and CONCURRENT_ERROR_ON_PORTAL_GVT share one handler; OTHER,
		// AUTHORIZATON_REQUIRED and any unknown code fall to the connection error.
		switch (loginResult) {
		case FAIL_TO_VALIDATE: {
			GVTErrorHandler.handleFailToValidate(GVTLoginActivity.this, reason,detailedErrorCode);
			break;
		}
		case ERROR_ON_PORTAL_GVT: {
			GVTErrorHandler.handleServerErrorOnPortal(GVTLoginActivity.this,reason,detailedErrorCode);
			break;
		}
		case BUSINESS_ERROR_ON_SYSTEM_GVT: {
			GVTErrorHandler.handleBusinessErrorOnGVT(GVTLoginActivity.this);
			break;
		}
		case FATAL_ERROR_ON_SYSTEM_GVT: {
			GVTErrorHandler.handleFatalErrorOnSystemGVT(GVTLoginActivity.this);
			break;
		}
		case NOT_ASSOCIATED_PHONE_NUM: {
			GVTErrorHandler.handleNotAssociatedErrorPhone(GVTLoginActivity.this);
			break;
		}
		case CONCURRENT_ERROR_ON_PORTAL_GVT: {
			GVTErrorHandler.handleServerErrorOnPortal(GVTLoginActivity.this,reason,detailedErrorCode);
			break;
		}
		case USER_IS_LOCKED: {
			GVTErrorHandler.handleUserIsLocked(GVTLoginActivity.this);
			break;
		}
		case USER_DOES_NOT_EXIST: {
			GVTErrorHandler.handleUserNotFound(GVTLoginActivity.this);
			break;
		}
		default:
			GVTErrorHandler.handleConnectionError(GVTLoginActivity.this);
		}
	}
	
	private void handelLoginCMSResult(UPCLoginActivity.LoginResult result) {
		hideProgressDialog();
		// Only UPDATE_VERSION shows a message; other results just close the progress dialog.
		switch (result){
		case UPDATE_VERSION : {
			GVTErrorHandler.handleNonCriticalUpdateVersion(this);
		}
		default:
		}
		
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Handle the back button
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			BasePicoStart.closeApplication(true);
		} else {
			// If it wasn't the Back key, bubble up to the default
			// system behavior
			return super.onKeyDown(keyCode, event);
		}
		return true;
	}

	@Override
	public void onCloseActivity() {
		// Finishes this activity when asked through the listener interface.
		finish();
	}
}
