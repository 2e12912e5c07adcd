/*
 * Fetches the popup text for the stored Pelephone username and shows it as plain text. onCreate
 * registers as the handler's GUI listener, shows a progress dialog and calls runGetPopup.
 * onGetPopupResult then hides the dialog and either fills the screen or offers a retry through the
 * connection error handler. The other listener callbacks are empty.
 */
package com.oblezo.android.pico;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.ixlator.android.cmmsclient.api.CmmsApiGetPopupResponse;
import com.oblezo.android.pico.paltel.PaltelErrorAndMessageHandler;
import com.oblezo.android.pico.pelephone.PelephoneLoginGuiListener;
import com.oblezo.android.pico.pelephone.PelephoneLoginHandler;
import com.oblezo.android.pico.preferences.Prefs2;

public class PelephoneTCActivity extends BasePicoActivity implements PelephoneLoginGuiListener
{
	private ProgressDialog progressDialog;
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.pelephone_tc);
		
		PelephoneLoginHandler.getInstance().setLoginGuiListener(this);
		showProgressDialog();
		PelephoneLoginHandler.getInstance().runGetPopup(Prefs2.getString(Prefs2.PF.PELEPHONE_USERNAME));
	}
	
	/**
	 * The text is set as given on a TextView, and the button is hidden in every case.
	 */
	private void TCScreen(String webViewText){
		
		TextView tcText = (TextView) findViewById(R.id.pelephone_tc_text);
		tcText.setText(webViewText);
		
		if(BasePicoActivity.isRTLProblematicDevice()){
			tcText.setGravity(Gravity.START);
		}
		
		((Button) findViewById(R.id.pelephone_tc_btn)).setVisibility(View.GONE);
	}

	@Override
	public void onGetPopupResult(CmmsApiGetPopupResponse popupResponse, int errorCode)
	{
		hideProgressDialog();
		// A null response is the only failure test; errorCode is not examined.
		if (popupResponse!=null)
			TCScreen(popupResponse.popupText);
		else
		{
			PaltelErrorAndMessageHandler.handleConnectionError(this, new PaltelErrorAndMessageHandler.ErrorButtonCallBack()
			{
				@Override
				public void onRetryClick()
				{
					// The dialog reopens before the request is resent so the next result closes
					// it.
					showProgressDialog();
					PelephoneLoginHandler.getInstance().runGetPopup(Prefs2.getString(Prefs2.PF.PELEPHONE_USERNAME));
				}
				
				@Override
				public void onOkClick() {
					// finish is posted only when handler is non-null; otherwise the activity stays
					// open.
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
	public void onUpdateClientStatusResult(PelephoneResultState resultState, int errorCode)
	{
	}

	@Override
	public void onGetClientStatusResult(int result, int errorCode)
	{
	}

	@Override
	public void onSignPopupResult(PelephoneResultState resultState, int errorCode)
	{
	}
	
	/**
	 * Shows at most one non-cancellable dialog, which stays up until hideProgressDialog cancels it
	 * and clears the field.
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
}
