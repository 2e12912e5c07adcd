/*
 * Shows a web help, terms or contact page inside the app, picked by the name of an EmbeddedType
 * constant passed in the launching intent. onCreate turns that name into a URL string resource and
 * loads it, or closes the activity when the name does not match any constant. The parsed type is
 * kept in a field so that onKeyDown can turn Back on the DELETE_DEVICE and SERVICE_DEACTIVATE
 * pages into opening UPCDialogActivity with the matching login result.
 */
package com.oblezo.android.pico.login;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.oblezo.android.pico.BasePicoActivity;
import com.oblezo.android.pico.R;
import com.oblezo.mvutil.Log;

public class UPCEmbeddedBrowserActivity extends BasePicoActivity {
	/**
	 * The intent extra must hold one of these names exactly, for example "FULLTC"; any other text
	 * makes onCreate finish the activity.
	 */
	public static enum EmbeddedType {HELP_EXCEED_SIP_CLIENTS, HELP_NON_SIP_MIGRATIONS, HELP_SETTINGS, HELP_UNSUPPORTED_VERSION, HELP_CONNECTION_ERROR,
		HELP_RESET_ERROR, HELP_DEACTIVATE_SERVICE_ERROR, HELP_DELETE_DEVICE_ERROR, HELP_SIPALG_ERROR, FULLTC, CONTACT_FORM, DELETE_DEVICE, SERVICE_DEACTIVATE};
		
	/**
	 * Intent extra key whose string value is the name of an EmbeddedType constant.
	 */
	public static final String EMBEDDED_TYPE = "Embedded-Type";
	private static final String TAG = "EmbeddedBrowser";
	/**
	 * Stays null when the extra could not be parsed, so onKeyDown then falls back to default
	 * handling.
	 */
	private EmbeddedType type;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.upclogin_embedded_browser);

		WebView myWebView = (WebView) findViewById(R.id.webView1);
		myWebView.getSettings().setJavaScriptEnabled(true);
		myWebView.getSettings().setSupportZoom(true);
		myWebView.getSettings().setBuiltInZoomControls(true);
		// Keeps every followed link inside this WebView instead of handing it to another app.
		myWebView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				view.loadUrl(url);
				return false;
			}
		});

		String tmp = getIntent().getStringExtra(EMBEDDED_TYPE);

		try {
			// valueOf throws NullPointerException when the extra is missing and
			// IllegalArgumentException for an unknown name; both reach the catch below.
			type = EmbeddedType.valueOf(tmp);
			switch (type) {
			case HELP_EXCEED_SIP_CLIENTS:
				myWebView.loadUrl(getString(R.string.url_help_exceed_sip_clients));
				break;
			case HELP_NON_SIP_MIGRATIONS:
				myWebView.loadUrl(getString(R.string.url_help_non_sip_migration));
				break;
			case HELP_SETTINGS:
				myWebView.loadUrl(getString(R.string.url_help_settings));
				break;
			case HELP_UNSUPPORTED_VERSION:
				myWebView.loadUrl(getString(R.string.url_help_unsupported_version));
				break;
			case HELP_CONNECTION_ERROR:
				myWebView.loadUrl(getString(R.string.url_help_connection_error));
				break;
			case HELP_RESET_ERROR:
				myWebView.loadUrl(getString(R.string.url_help_reset));
				break;
			case HELP_DEACTIVATE_SERVICE_ERROR:
				myWebView.loadUrl(getString(R.string.url_help_deactivate_service));
				break;
			case HELP_DELETE_DEVICE_ERROR:
				myWebView.loadUrl(getString(R.string.url_help_delete_device));
				break;
			case HELP_SIPALG_ERROR:
				myWebView.loadUrl(getString(R.string.url_sipalg_connection_error));
				break;
			case FULLTC:
				myWebView.loadUrl(getString(R.string.url_fulltc));
				break;
			case CONTACT_FORM:
				myWebView.loadUrl(getString(R.string.url_contact_form));
				break;
			// Loads the same page as HELP_DELETE_DEVICE_ERROR; the distinct type only changes what
			// Back does in onKeyDown.
			case DELETE_DEVICE:
				myWebView.loadUrl(getString(R.string.url_help_delete_device));
				break;
			// Loads the same page as HELP_DEACTIVATE_SERVICE_ERROR; Back on this type opens the
			// SERVICE_DEACTIVATED result dialog.
			case SERVICE_DEACTIVATE:
				myWebView.loadUrl(getString(R.string.url_help_deactivate_service));
				break;
			}

		} catch (Exception e) {
			Log.d(TAG, "Could not get type from extra: " + getIntent().getStringExtra(EMBEDDED_TYPE));
			finish();
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result = false;
		
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (type == EmbeddedType.DELETE_DEVICE) {
				// The result is sent as a serializable enum extra under "LOGIN_RESULT", and finish
				// removes this page from the back stack.
				startActivity(new Intent(this, UPCDialogActivity.class).putExtra("LOGIN_RESULT", UPCLoginActivity.LoginResult.DEVICE_DELETED));
				finish();
				result = true;
			} else if (type == EmbeddedType.SERVICE_DEACTIVATE) {
				startActivity(new Intent(this, UPCDialogActivity.class).putExtra("LOGIN_RESULT", UPCLoginActivity.LoginResult.SERVICE_DEACTIVATED));
				finish();
				result = true;
			}
		} 
		// Other keys, and Back on any other page type, go to the BasePicoActivity handling.
		if (!result) {
			result = super.onKeyDown(keyCode, event);
		}
		
		return result;
	}
}
