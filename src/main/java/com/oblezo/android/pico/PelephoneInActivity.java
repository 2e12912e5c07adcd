/*
 * Reads and changes the Pelephone IN status for the stored username through the
 * PelephoneLoginHandler singleton. onCreate registers this activity as the handler's GUI listener,
 * shows a progress dialog and asks for the client status. onGetClientStatusResult then builds the
 * screen through inScreen, and a checkbox click sends an update whose answer arrives in
 * onUpdateClientStatusResult. INEnabled and status are shared by these callbacks and by their
 * retry handlers. The static callback hears of each successful status change, and onDestroy clears
 * it along with the handler's listener.
 */
package com.oblezo.android.pico;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import com.ixlator.android.cmmsclient.api.CmmsApiGetPopupResponse;
import com.oblezo.android.pico.gcm.GCMWrapper;
import com.oblezo.android.pico.login.ConnectionManager;
import com.oblezo.android.pico.paltel.PaltelErrorAndMessageHandler;
import com.oblezo.android.pico.pelephone.PelephoneLoginGuiListener;
import com.oblezo.android.pico.pelephone.PelephoneLoginActivity;
import com.oblezo.android.pico.pelephone.PelephoneLoginHandler;
import com.oblezo.android.pico.preferences.Prefs2;

public class PelephoneInActivity extends BasePicoActivity implements PelephoneLoginGuiListener
{	
	/**
	 * Last known IN state, set from the status result, from the checkbox, or from the
	 * PELEPHONE_IN_ENABLED preference after a successful update.
	 */
	private boolean INEnabled = false;
	/**
	 * Value of the most recent update request, kept so the retry in onUpdateClientStatusResult
	 * resends the same status.
	 */
	private int status;
	private boolean showOkButton = false;
	public static final String SHOW_OK_BUTTON = "show_ok_button";
	/**
	 * Set from outside this class and cleared in onDestroy; when non-null it receives INEnabled
	 * after each successful get or update.
	 */
	public static PelephoneInCallback callback;
	/**
	 * Non-null only while a dialog is showing, so repeated show and hide calls never stack or
	 * double-cancel dialogs.
	 */
	private ProgressDialog progressDialog; 
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.pelephone_in_screen);
		
		showOkButton = getIntent().getBooleanExtra(SHOW_OK_BUTTON, false);
		Button okButton = (Button) findViewById(R.id.in_ok_button);
		if (!showOkButton)
			okButton.setVisibility(View.GONE);
		else
			okButton.setVisibility(View.VISIBLE);
		
		PelephoneLoginHandler.getInstance().setLoginGuiListener(this);
		// The dialog opens before the request so that the result callback's hideProgressDialog
		// closes it.
		showProgressDialog();
		PelephoneLoginHandler.getInstance().runGetClientStatus(Prefs2.getString(Prefs2.PF.PELEPHONE_USERNAME));
	}
		
	/**
	 * When off is true the checkbox becomes unclickable, the dialpad button preference is cleared,
	 * and a click would send IN_STATUS_PUSH instead of the checkbox state; both result callbacks
	 * call this again, so listeners and texts are rebuilt on each result.
	 */
	private void inScreen(final boolean off){
		
		final CheckBox cb = (CheckBox) findViewById(R.id.pelephone_in_cb);
		TextView info1 = (TextView) findViewById(R.id.info_1_tv);
		TextView info2 = (TextView) findViewById(R.id.info_2_tv);
		TextView info0 = (TextView) findViewById(R.id.info_0_tv);
		TextView text = (TextView) findViewById(R.id.in_screen_color_text);
		TextView titleCb = (TextView) findViewById(R.id.pelephone_in_cb_tv);
		TextView title = (TextView) findViewById(R.id.textView1);

		// On devices flagged as RTL-problematic, all six text views are aligned to START.
		if(BasePicoActivity.isRTLProblematicDevice()){
			info1.setGravity(Gravity.START);
			info2.setGravity(Gravity.START);
			info0.setGravity(Gravity.START);
			text.setGravity(Gravity.START);
			titleCb.setGravity(Gravity.START);
			title.setGravity(Gravity.START);
		}
		
		info1.setText("\u2022 " + getString(R.string.pelephone_in_text_info_1));
		info2.setText("\u2022 " + getString(R.string.pelephone_in_text_info_2));
		
		cb.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// The VoIP policy is checked again on each click; if it fails, the dialpad button
				// preference is cleared and an error is shown with no request sent.
				if (ConnectionManager.checkVoipPolicy())
				{
					showProgressDialog();
					// This local hides the status field, so the value sent here is copied to the
					// field for the retry in onUpdateClientStatusResult.
					int status;
					if (off)
					{
						status = PelephoneLoginActivity.IN_STATUS_PUSH;
						INEnabled = false;
					}
					else
					{
						INEnabled = cb.isChecked();
						status = INEnabled ? PelephoneLoginActivity.IN_STATUS_TRUE : PelephoneLoginActivity.IN_STATUS_FALSE;
					}
					PelephoneInActivity.this.status = status;
					PelephoneLoginHandler.getInstance().runUpdateClientStatus(Prefs2.getString(Prefs2.PF.PELEPHONE_USERNAME), status);
				}
				else
				{
					Prefs2.setBoolean(Prefs2.PF.PELEPHONE_IN_DIALPAD_BUTTON_ENABLED, false);
					PaltelErrorAndMessageHandler.handleConnectionError(PelephoneInActivity.this, null, getString(R.string.pelephone_in_home_error), "");
				}
			}
		});
		
		// The dialpad button preference follows the screen state, so it stays enabled only while
		// off is false.
		Prefs2.setBoolean(Prefs2.PF.PELEPHONE_IN_DIALPAD_BUTTON_ENABLED, !off);
		if (off)
			cb.setClickable(false);
		// The checkbox is driven from INEnabled, not from its own earlier state.
		cb.setChecked(INEnabled);
		Button okButton = (Button) findViewById(R.id.in_ok_button);
		okButton.setOnClickListener(new View.OnClickListener(){
			
			@Override
			public void onClick(View v){
				// OK opens the popup only when the PELEPHONE_IN_ENABLED preference is true, and
				// closes this screen either way.
				if(Prefs2.getBoolean(Prefs2.PF.PELEPHONE_IN_ENABLED)) {
					startActivity(new Intent(PelephoneInActivity.this, PelephonePopupActivity.class));
				}
				finish();
			}
		});

		if (!showOkButton)
			okButton.setVisibility(View.GONE);
		else
			okButton.setVisibility(View.VISIBLE);
		
		setText(INEnabled);
	}

	@Override
	public void onGetClientStatusResult(int result, int errorCode)
	{
		hideProgressDialog();
		// -1 marks a failed request; 1 means on and any other value means off, so a result of 0
		// gives INEnabled false.
		if (result != -1)
		{
			INEnabled = (result == 1);
			if(null != callback)
				callback.onChange(INEnabled);
			String token = GCMWrapper.getInstance().getRegistrationId();
			final boolean isTokenNull = token == null;
			// With no GCM registration token, status is set to IN_STATUS_PUSH and sent on a new
			// thread; its answer comes back through onUpdateClientStatusResult, which redraws the
			// screen.
			if (isTokenNull)
			{
				status = PelephoneLoginActivity.IN_STATUS_PUSH;
				new Thread(new Runnable()
				{
					@Override
					public void run()
					{
						PelephoneLoginHandler.getInstance().runUpdateClientStatus(Prefs2.getString(Prefs2.PF.PELEPHONE_USERNAME), PelephoneLoginActivity.IN_STATUS_PUSH);
					}
				}).start();
			}
			// off is forced true when the VoIP policy fails, and otherwise follows the missing
			// token.
			inScreen(!ConnectionManager.checkVoipPolicy() ? true : isTokenNull);
		}
		else
		{
			PaltelErrorAndMessageHandler.handleConnectionError(this, new PaltelErrorAndMessageHandler.ErrorButtonCallBack()
			{
				@Override
				public void onRetryClick()
				{
					showProgressDialog();
					PelephoneLoginHandler.getInstance().runGetClientStatus(Prefs2.getString(Prefs2.PF.PELEPHONE_USERNAME));
				}
				
				@Override
				public void onOkClick() {
					// If handler is null, OK leaves the activity open.
					if (handler != null){
						handler.post(new Runnable() {
							
							@Override
							public void run() {
								finish();
							}
						});
					}	
				}
			}, getString(R.string.connection_error_message), "");
		}
	}

	@Override
	public void onSignPopupResult(PelephoneResultState resultState, int errorCode)
	{
	}

	@Override
	public void onGetPopupResult(CmmsApiGetPopupResponse popupResponse, int errorCode)
	{
	}

	@Override
	public void onUpdateClientStatusResult(PelephoneResultState resultState, int errorCode)
	{
		hideProgressDialog();
		if (resultState == PelephoneResultState.SUCCESS)
		{
			String token = GCMWrapper.getInstance().getRegistrationId();
			final boolean isTokenNull = token == null;
			// The new state is taken from the preference rather than from the status that was
			// sent.
			INEnabled = Prefs2.getBoolean(Prefs2.PF.PELEPHONE_IN_ENABLED);
			// Here off depends only on the token, unlike the status result, which also checks the
			// VoIP policy.
			inScreen(isTokenNull);
			if(null != callback)
				callback.onChange(INEnabled);
		}
		else
		{
			PaltelErrorAndMessageHandler.handleConnectionError(this, new PaltelErrorAndMessageHandler.ErrorButtonCallBack()
			{
				@Override
				public void onRetryClick()
				{
					showProgressDialog();
					// Retries with the status field, which holds the value that was last sent.
					PelephoneLoginHandler.getInstance().runUpdateClientStatus(Prefs2.getString(Prefs2.PF.PELEPHONE_USERNAME), status);
				}
				
				// OK leaves the screen open with its previous state.
				@Override
				public void onOkClick()
				{

				}
			}, getString(R.string.connection_error_message), "");
		}
	}
	
	@Override
	protected void onDestroy(){
		super.onDestroy();
		callback = null;
		PelephoneLoginHandler.getInstance().setLoginGuiListener(null);
	}
	
	public interface PelephoneInCallback{
		public void onChange(boolean toggle);
	}
	
/**
 * The dialog cannot be cancelled, so the user waits until a result callback hides it.
 */
public void showProgressDialog(){
		
		if(progressDialog == null){
			progressDialog = new ProgressDialog(this);
			progressDialog.setMessage(getResources().getString(R.string.progress_dialog_connection_msg));
			progressDialog.setTitle(getResources().getString(R.string.progress_dialog_connection_title));
			progressDialog.setCancelable(false);
			progressDialog.show();
		}
	}
	
	public void hideProgressDialog(){
		
		if(progressDialog != null){
			progressDialog.cancel();
			progressDialog = null;
		}
	}
	
	/**
	 * Chooses the title, colour and body text for on or off; the colours are read as strings and
	 * parsed with Color.parseColor.
	 */
	private void setText(boolean isOn){
		TextView tvcb = (TextView) findViewById(R.id.pelephone_in_cb_tv);
		TextView tv = (TextView) findViewById(R.id.in_screen_color_text);
		if(isOn){
			tvcb.setText(getString(R.string.pelephone_in_text_on_title));
			tv.setTextColor(Color.parseColor(getString(R.color.pelephone_on_color_text)));
			tv.setText(getString(R.string.pelephone_in_text_on));			
		}
		else{
			tvcb.setText(getString(R.string.pelephone_in_text_off_title));
			tv.setTextColor(Color.parseColor(getString(R.color.pelephone_off_color)));
			tv.setText(getString(R.string.pelephone_in_text_off));
		}
	}
}
