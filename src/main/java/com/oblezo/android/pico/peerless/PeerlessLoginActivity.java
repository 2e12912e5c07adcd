/*
 * Runs the login screens: a splash while language resources load, a welcome screen whose button
 * starts login, and an error screen built from a numeric error code. The activity registers itself
 * as the single GUI listener of the PeerlessLoginHandler singleton in onCreate and clears it in
 * onDestroy. It calls the handler's run methods in sequence: language resources, then user
 * credentials with the device IMEI, then login, each next step started from the previous step's
 * callback. start() chooses the first screen from the intent's ERROR extra, the stored signed-in
 * flag, the handler's silent state and the last stored error code.
 */
package com.oblezo.android.pico.peerless;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.oblezo.android.pico.PicoUtils;
import com.oblezo.android.pico.R;
import com.oblezo.android.pico.login.BaseCmmsLoginActivity;
import com.oblezo.android.pico.login.PicoStartTab;
import com.oblezo.android.pico.paltel.CMMSAdderessBookRecords;
import com.oblezo.android.pico.paltel.PaltelErrorAndMessageHandler;
import com.oblezo.android.pico.preferences.Prefs2;
import com.oblezo.android.pico.preferences.Prefs2.PF;

public class PeerlessLoginActivity extends BaseCmmsLoginActivity implements PeerlessLoginGuiListener
{
	private static final String TAG = "PeerlessLoginActivity" ;
	/**
	 * Intent extra key for an error code; the handler's silent login puts its failure code under
	 * this key when it has to launch this activity itself, and -1 means no error.
	 */
	public static final String ERROR   = "ERROR" ;
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		initCMMS(this, false);
		// Registered before start() so that results of tasks launched from start() reach this
		// activity.
		PeerlessLoginHandler.getInstance().setLoginGuiListener(this);
		start(getIntent());

	}

	@Override
	protected void onNewIntent(Intent intent)
	{
		super.onNewIntent(intent);
		// The activity is reused here, so a progress dialog left over from the previous state is
		// hidden before the new intent is evaluated.
		hideProgressDialog();
		start(intent);
	}

	private void start(Intent intent)
	{
		if(PicoUtils.getStringBoolean(R.string.cmms_phone_design)){
			Prefs2.setBoolean(Prefs2.PF.PALTEL_ALLOW_ADDRESSBOOK, true);
			CMMSAdderessBookRecords.firstTime = false;
			Prefs2.setBoolean(PF.PALTEL_CLEAR_ADDRESSBOOK, false);
		}

		// Checked in order: an explicit ERROR extra wins; not signed in runs the full login from
		// the language step; a silent login still running only shows progress and waits for
		// onSilentLoginResult; otherwise a stored error code other than -1 is shown, or the main
		// activity starts.
		int errorCode = intent.getIntExtra(ERROR, -1);
		if(errorCode != -1){
			errorScreen(errorCode);
		}else if(!Prefs2.getBoolean(PF.PEERLESS_SIGNED_IN)){
			setContentView(R.layout.splash);
			showProgressDialog();
			PeerlessLoginHandler.getInstance().runGetClientLanguageResources();
		}else if(PeerlessLoginHandler.getInstance().isSilent())
		{
			showProgressDialog();
		}
		else{
			// LoginTask and a successful silent login store -1 here, while a failed silent login
			// stores its error code, so a past silent failure is shown again on the next start.
			errorCode = Prefs2.getInt(PF.PEERLESS_LAST_ERROR_CODE);
			if(errorCode != -1){
				errorScreen(errorCode);
			}else{
				startMainActivity();
			}
		}

	}

	/**
	 * Reuses the welcome layout; the continue button is hidden when the user has never signed in,
	 * and otherwise lets the user go on to the main activity despite the error.
	 */
	private void errorScreen(int errorCode)
	{
		hideProgressDialog();
		setContentView(R.layout.peerless_welcom);

		Button login = (Button) findViewById(R.id.continue_btn);
		if(!Prefs2.getBoolean(PF.PEERLESS_SIGNED_IN)){
			login.setVisibility(View.GONE);
		}else{
			login.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					startMainActivity();
				}
			});
		}

		TextView titleTv = (TextView) findViewById(R.id.peerless_title_tv);
		TextView textTv = (TextView) findViewById(R.id.peerless_text_tv);
		// Only the text view is changed; the title keeps its text from the layout.
		handleError(titleTv, textTv, errorCode);
	}

	/**
	 * The continue button starts the credential step with the same IMEI that the device ID label
	 * shows.
	 */
	private void mainScreen(){
		hideProgressDialog();
		setContentView(R.layout.peerless_welcom);

		Button login = (Button) findViewById(R.id.continue_btn);
		login.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The dialog stays up through the credential step, because onGetUserCredantials
				// does not hide it, and is hidden by onLoginResult or errorScreen.
				showProgressDialog();
				PeerlessLoginHandler.getInstance().runGetUserCredentials(PicoUtils.getIMEI(PeerlessLoginActivity.this));
			}
		});


		TextView deviceIdTv = (TextView) findViewById(R.id.device_id_tv);
		deviceIdTv.setText("Device ID: "+PicoUtils.getIMEI(this));
	}



	@Override
	public void onGetClientLanguageResourcesResult(ResultState resultState)
	{
		Log.d(TAG, "onGetClientLanguageResourcesResult resultState: "+resultState);
		if(resultState == ResultState.SUCCESS){
			mainScreen();
		}else{
			hideProgressDialog();
			// The dialog offers retry, which re-runs the language request, or OK, which closes the
			// application; -1 is passed as the error code.
			handleErrors(ErrorType.CONNECTION_ERROR, new PaltelErrorAndMessageHandler.ErrorButtonCallBack() {

				@Override
				public void onRetryClick() {
					showProgressDialog();
					PeerlessLoginHandler.getInstance().runGetClientLanguageResources();
				}

				@Override
				public void onOkClick() {
					PicoStartTab.closeApplication(true);
				}
			}, -1);
		}
	}

	@Override
	public void onGetUserCredantials(ResultState resultState, int errorCode) {
		if(resultState == ResultState.SUCCESS){
			PeerlessLoginHandler.getInstance().runLogin();
		}else{
			errorScreen(errorCode);
		}

	}

	@Override
	public void onLoginResult(ResultState resultState, int errorCode)
	{
		hideProgressDialog();
		if(resultState == ResultState.SUCCESS){
			// Stored so that later starts skip the splash and the language and login steps.
			Prefs2.setBoolean(PF.PEERLESS_SIGNED_IN, true);
			startMainActivity();
		}else{
			errorScreen(errorCode);
		}
	}


	@Override
	public void onUpdatePushTokenResult(ResultState resultState, int errorCode)
	{
		// Only failures are acted on; a successful push-token update leaves the current screen
		// unchanged.
		if(resultState != ResultState.SUCCESS){
			errorScreen(errorCode);
		}
	}

	@Override
	public void onAddressBookRecordsResult(ResultState resultState, int errorCode)
	{
		// The handler always reports SUCCESS here, before its background sync ends, so this branch
		// runs only if another caller reports a failure.
		if(resultState != ResultState.SUCCESS){
			errorScreen(errorCode);
		}

	}
	@Override
	protected void onDestroy()
	{
		// Cleared so the handler never calls a destroyed activity; a failing silent login then
		// launches this activity with the ERROR extra instead.
		PeerlessLoginHandler.getInstance().setLoginGuiListener(null);
		super.onDestroy();
	}

	@Override
	public void onSilentLoginResult(ResultState resultState, int errorCode)
	{
		hideProgressDialog();
		if(resultState == ResultState.SUCCESS){
			startMainActivity();
		}else{
			errorScreen(errorCode);
		}
	}

	/**
	 * Maps server error codes to message strings, e.g. 34 shows the wrong-PIN text, and 25 and 30
	 * share one message; any code not listed, including -1, falls through to the generic
	 * connection error message.
	 */
	private void handleError(TextView title, TextView text,int errorCode){
		switch (errorCode) {
		case 2:
			text.setText(getString(R.string.paltel_error_some_unknown_error));
			break;
		case 3:
			text.setText(getString(R.string.paltel_error_reuest_was_denied));
			break;

		case 4:
			text.setText(getString(R.string.paltel_error_during_additional_entity));
			break;

		case 5:
			text.setText(getString(R.string.paltel_error_request_should_be_authenticated));
			break;

		case 6:
			text.setText(getString(R.string.paltel_error_validatuion_code_incorrect));
			break;

		case 7:
			text.setText(getString(R.string.paltel_error_request_id_is_invalid));
			break;

		case 8:
			text.setText(getString(R.string.paltel_error_failed_validating_mobile_number));
			break;

		case 9:
			text.setText(getString(R.string.paltel_error_validating_code_has_expired));
			break;

		case 10:
			text.setText(getString(R.string.paltel_error_non_mobile_number_is_being_used));
			break;

		case 11:
			text.setText(getString(R.string.paltel_error_validating_is_ok_but));
			break;

		case 12:
			text.setText(getString(R.string.paltel_error_login_from_unassigned_device));
			break;

		case 13:
			text.setText(getString(R.string.paltel_error_target_user_was_not_located));
			break;

		case 14:
			text.setText(getString(R.string.paltel_error_target_social_network_is_not_connected));
			break;

		case 15:
			text.setText(getString(R.string.paltel_error_user_is_not_active));
			break;

		case 23:
			text.setText(getString(R.string.paltel_error_check_tel_number_format));
			break;

		case 24:
			text.setText(getString(R.string.paltel_error_check_mobile_format));
			break;

		case 25:
			text.setText(getString(R.string.paltel_error_tel_number_not_valid_or_active));
			break;

		case 26:
			text.setText(getString(R.string.paltel_error_customer_already_have_the_service));
			break;

		case 27:
			text.setText(getString(R.string.paltel_error_the_customer_is_corporate));
			break;

		case 28:
			text.setText(getString(R.string.paltel_error_the_customer_is_isdn));
			break;

		case 29:
			text.setText(getString(R.string.paltel_error_the_customer_is_prepiad));
			break;

		case 30:
			text.setText(getString(R.string.paltel_error_tel_number_not_valid_or_active));
			break;

		case 31:
			text.setText(getString(R.string.paltel_error_invalid_email));
			break;

		case 32:
			text.setText(getString(R.string.paltel_error_invalid_passkey));
			break;

		case 33:
			text.setText(getString(R.string.paltel_error_internal_error));
			break;

		case 34:
			text.setText(getString(R.string.paltel_error_wrong_pin_code));
			break;

		case 35:
			text.setText(getString(R.string.paltel_error_pending_registration));
			break;

		case 37:
			text.setText(getString(R.string.pelephone_error_not_user_pelephone));
			break;
		case 39:
			text.setText(getString(R.string.pelephone_error_otp_validation));
			break;

		case 40:
			text.setText(getString(R.string.pelephone_error_token_validation));
			break;

		default:
			text.setText(getString(R.string.connection_error_message));
			break;
		}
	}
}
