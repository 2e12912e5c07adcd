/*
 * Shows an error popup whose message is picked by the POPUP_ERROR intent extra. Each PopupError
 * value has a method that fills the shared popup layout through exacute with its own image, title,
 * text and buttons. When NO_BACK_BTN is true, the back key does nothing, and the popup is closed
 * through its buttons.
 */
package com.oblezo.android.pico.upc;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.oblezo.android.pico.R;
import com.oblezo.android.pico.login.UPCEmbeddedBrowserActivity;

public class UpcErrorDialog extends Activity {
	public static final String NO_BACK_BTN = "NO_BACK_BTN";
	public static final String POPUP_ERROR = "POPUP_ERROR";

	public enum PopupError {
		WRONG_CREDENTIALS, CONNECTION_ERROR, NO_INTERNET , RELOGIN
	}

	private boolean isNoBack;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.popup);
		
		Intent intent = getIntent();
		// Defaults to false, so the back key works unless the caller asks otherwise.
		isNoBack = intent.getBooleanExtra(NO_BACK_BTN, false);
		PopupError result = (PopupError) intent.getSerializableExtra(POPUP_ERROR);
		// Without an error value, the layout stays as inflated, with no texts or listeners set.
		if (result == null) {
			return;
		}
		switch (result) {
		case WRONG_CREDENTIALS:
			wrongCradentialErrorDialog();
			break;
		case CONNECTION_ERROR:
			connectionErrorDialog();
			break;
		case NO_INTERNET:
			noInternetErrorDialog();
			break;
		case RELOGIN:
			reloginErrorDialog();
			break;
		default:
			finish();
			break;
		}

	}

	/**
	 * Each button is shown only when its listener is non-null, so callers pass 0 as the text of a
	 * hidden button. The image, title and middle text are always set.
	 */
	public void exacute(int imageTitle, int textTitle, int textMiddle, int textBtn1 , View.OnClickListener onClickListener1 ,  int textBtn2 , View.OnClickListener onClickListener2  ) {
		Button btn1 = (Button) findViewById(R.id.signup_btn);
		if(onClickListener1 != null){
			btn1.setText(textBtn1);
			btn1.setOnClickListener(onClickListener1);
		}else{
			btn1.setVisibility(View.GONE);
		}
		Button btn2 = (Button) findViewById(R.id.button2);
		if(onClickListener2 != null){
			btn2.setText(textBtn2);
			btn2.setOnClickListener(onClickListener2);
		}else{
			btn2.setVisibility(View.GONE);
		}
		
		ImageView iv = (ImageView) findViewById(R.id.title_image);
		iv.setBackgroundResource(imageTitle);
		TextView titleTv = (TextView) findViewById(R.id.title_text);
		titleTv.setText(textTitle);
		TextView middleTv = (TextView) findViewById(R.id.text_tv);
		middleTv.setText(textMiddle);
	}
	
	public void connectionErrorDialog(){
		
		View.OnClickListener helpListener = new View.OnClickListener() {
			@Override
			public void onClick(View view) {  
				// Help opens the embedded login browser and finishes the popup; the second
				// listener only finishes the popup.
				Intent browserIntent = new Intent(UpcErrorDialog.this, UPCEmbeddedBrowserActivity.class);
				startActivity(browserIntent);
				finish();
			}
		};
		
		View.OnClickListener retryListener = new View.OnClickListener() {
			@Override
			public void onClick(View view) {  
				UpcErrorDialog.this.finish();
			}
		};
		exacute(R.drawable.alert_icon, R.string.connection_error_title, R.string.connection_error_message, R.string.upc_login_help, helpListener, R.string.upc_ok, retryListener);
	}
	
	public void reloginErrorDialog(){
		View.OnClickListener okListener = new View.OnClickListener() {
			@Override
			public void onClick(View view) {  
				UpcErrorDialog.this.finish();
			}
		};
		// Relogin, wrong credentials and no internet each show a single OK button that finishes
		// the popup, and the second button is hidden.
		exacute(R.drawable.alert_icon, R.string.re_login_title, R.string.re_login_message, R.string.ok_button, okListener, 0, null);
	}
	public void wrongCradentialErrorDialog(){
		View.OnClickListener okListener = new View.OnClickListener() {
			@Override
			public void onClick(View view) {  
				UpcErrorDialog.this.finish();
			}
		};
		exacute(R.drawable.alert_icon, R.string.wrong_credentials_title, R.string.wrong_credentials_message, R.string.ok_button, okListener, 0, null);
	}
	public void noInternetErrorDialog(){
		View.OnClickListener okListener = new View.OnClickListener() {
			@Override
			public void onClick(View view) {  
				UpcErrorDialog.this.finish();
			}
		};
		exacute(R.drawable.alert_icon, R.string.no_internet_title, R.string.no_internet_message, R.string.ok_button, okListener, 0, null);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Returning true consumes the back key, so the default handling, which would finish the
		// activity, does not run.
		if (keyCode == KeyEvent.KEYCODE_BACK && isNoBack) {
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
}
