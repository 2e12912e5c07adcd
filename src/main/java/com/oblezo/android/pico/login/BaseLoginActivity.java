package com.oblezo.android.pico.login;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.oblezo.android.pico.BasePicoActivity;
import com.oblezo.android.pico.R;
import com.oblezo.android.pico.ui.ProgressDialogExtended;

public class BaseLoginActivity extends BasePicoActivity {

	private ProgressDialog progressDialog;
	boolean webpageConnected = false;
	
	@Override
	public void showProgressDialog() {
		// Only one dialog exists at a time. Repeated calls while it is shown do nothing until
		// hideProgressDialog clears the field.
		if (progressDialog == null) {
			progressDialog = new ProgressDialog(this);
			progressDialog.setMessage(getResources().getString(R.string.progress_dialog_connection_msg));
			progressDialog.setTitle(getResources().getString(R.string.progress_dialog_connection_title));
			progressDialog.setCancelable(false);
			progressDialog.show();
		}

	}

	@Override
	public void hideProgressDialog() {
		if (progressDialog != null) {
			progressDialog.cancel();
			progressDialog = null;
		}
	}
	
	/**
	 * Start T&amp;C Dialog
	 * 
	 * @param title Dialog title, if null the title layout will be hidden
	 * @param webViewText The URL to load in the WebView if isUrl is true, otherwise the text to show
	 * @param button1 The text of the button1 to show, if null or empty button will be hidden
	 * @param button1Listener Button1 Listener, may be null
	 * @param bg1 Background resource of button 1, or -1 for none
	 * @param button2 The text of the button2 to show, if null or empty button will be hidden
	 * @param button2Listener Button2 Listener, may be null
	 * @param bg2 Background resource of button 2, or -1 for none
	 * @param button3 The text of the button3 to show, if null or empty button will be hidden
	 * @param button3Listener Button3 Listener, may be null
	 * @param bg3 Background resource of button 3, or -1 for none
	 * @param cancleDialog Called when the loading dialog is cancelled before the page has loaded
	 * @param isUrl True if webViewText is a URL to load in the WebView
	 * @param redirectAction WebView url redirect actions
	 * @param useJavaScript True to enable JavaScript execution in the WebView, otherwise false
	 */
	public void startTC(String title, String webViewText, 
						String button1, View.OnClickListener button1Listener, int bg1,
						String button2, View.OnClickListener button2Listener, int bg2,
						String button3, View.OnClickListener button3Listener,int bg3,
						final CancleProgressDialog cancleDialog, boolean isUrl, final RedirectAction redirectAction, boolean useJavaScript) {

		setContentView(R.layout.upcwebdialog);
		
		if (title == null) {
			findViewById(R.id.linearLayout_title).setVisibility(View.GONE);
		}

		setTitle(title);

		TextView titleTV = (TextView) findViewById(R.id.upcdialog_title);
		final WebView webView = (WebView) findViewById(R.id.upcdialog_webView);
		
		if(useJavaScript) {
			webView.getSettings().setJavaScriptEnabled(true);
		}
		
		webView.requestFocus(View.FOCUS_DOWN);
		TextView messageTV = (TextView) findViewById(R.id.upcdialog_message);

		if (isUrl) {
			webView.loadUrl(webViewText);
			final ProgressDialogExtended pd = new ProgressDialogExtended(this);
			pd.setMessage(getString(R.string.progress_dialog_connection_msg));
			pd.setTitle(getString(R.string.progress_dialog_connection_title));
			pd.setOnKeyListener(new DialogInterface.OnKeyListener(){
				@Override
				public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
					boolean response=false;
					// Back while loading closes both the progress dialog and the activity.
					// Returning true consumes the key.
					if(keyCode == KeyEvent.KEYCODE_BACK){ 
						pd.cancel();
						finish();
						response = true;
					} 
					return response;
				}
			});
			pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					// Cancelling after the page finished loading also lands here. webpageConnected
					// separates that case from a user cancel, so cancleDialog fires only when
					// loading had not finished.
					if (!webpageConnected){
						cancleDialog.onCancle();
					}
				}
			});
			
			pd.show();
			webView.setWebViewClient(new WebViewClient() {

				@Override
				public void onPageStarted(WebView view, String url, Bitmap favicon) {
					
					if (redirectAction != null) {
						redirectAction.onRedirect(url);
					}
					
					super.onPageStarted(view, url, favicon);
				}
				
				@Override
				public void onPageFinished(WebView view, String url) {
					
					super.onPageFinished(view, url);
					
					// Set before pd.cancel() so the cancel listener sees the page as loaded and
					// does not report a cancellation.
					webpageConnected = true;
					pd.cancel();
					
					// Showing and dismissing an empty AlertDialog, then refocusing the WebView,
					// only happens when isRTLProblematicDevice() is true.
					if (isRTLProblematicDevice()) {
						AlertDialog.Builder alertDialog = new AlertDialog.Builder(BaseLoginActivity.this);
						Dialog dialog = alertDialog.create();
						dialog.show();
						dialog.dismiss();
						webView.requestFocus();
					}
				}

				@Override
				public boolean shouldOverrideUrlLoading(WebView view, String url) {
										
					// onRedirect returning true means the handler took the URL, so the WebView
					// does not load it. Otherwise default loading goes ahead.
					if(redirectAction != null && redirectAction.onRedirect(url)) {
						return true;
					}
					
					return super.shouldOverrideUrlLoading(view, url);
					
				}
				
			});
			webView.setVisibility(View.VISIBLE);
			messageTV.setVisibility(View.GONE);

		} else {
			messageTV.setText(webViewText);
			messageTV.setVisibility(View.VISIBLE);
			webView.setVisibility(View.GONE);
		}
		titleTV.setText(title);

		Button btn1 = (Button) findViewById(R.id.upcdialog_btn1);
		if(button1 != null && !button1.equals("")){
			setBtnTextColor(btn1, bg1);	
			if (bg1 != -1)
				btn1.setBackgroundResource(bg1);
			btn1.setVisibility(View.VISIBLE);
			btn1.setText(button1);
			if(button1Listener != null){
				btn1.setOnClickListener(button1Listener);
			}
		}else{
			btn1.setVisibility(View.GONE);
		}

		Button btn2 = (Button) findViewById(R.id.upcdialog_btn2);
		if(button2 != null && !button2.equals("")){
			setBtnTextColor(btn2, bg2);	
			if (bg2 != -1)
				btn2.setBackgroundResource(bg2);
			btn2.setVisibility(View.VISIBLE);
			btn2.setText(button2);
			if(button2Listener != null){
				btn2.setOnClickListener(button2Listener);
			}
		}else{
			btn2.setVisibility(View.GONE);
		}
		
		Button btn3 = (Button) findViewById(R.id.upcdialog_btn3);
		if(button3 != null && !button3.equals("")){
			// With no background for button 3, the text colour comes from a colour resource rather
			// than the black that setBtnTextColor would use.
			if (bg3 != -1){
				setBtnTextColor(btn3, bg3);
			}
			else{
				btn3.setTextColor(Color.parseColor(getString(R.color.text_color_full_tc)));
			}
			if (bg3 !=-1)
				btn3.setBackgroundResource(bg3);
			btn3.setVisibility(View.VISIBLE);
			btn3.setText(button3);
			if(button3Listener != null){
				btn3.setOnClickListener(button3Listener);
			}
		}else{
			btn3.setVisibility(View.GONE);
		}

		
		LinearLayout ll = (LinearLayout)findViewById(R.id.upcdialog_btn_separator);
		// The separator checks only for null, so an empty-string label still shows it even though
		// that button is hidden.
		if ((button1 != null) && (button2 != null)){
			ll.setVisibility(View.VISIBLE);
		} else {
			ll.setVisibility(View.GONE);
		}
		
		// When buttons 1 and 3 are null, the button row gets fixed horizontal margins of 150
		// pixels.
		if((button1 == null) && (button3 == null)){
			LinearLayout layout = ((LinearLayout)findViewById(R.id.button_layout));
			LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) layout.getLayoutParams();
			params.setMargins(150, 5, 150,10);
			layout.setLayoutParams(params);
		}
	}
	
	public interface CancleProgressDialog {
		public void onCancle();
	}
	
	public interface RedirectAction {
		public boolean onRedirect(String url);
	}
	
	/**
	 * -1 (no background) gives black text and any real background gives white. Both values are
	 * non-zero, so the colour is always applied.
	 */
	protected void setBtnTextColor(Button btn, int btnColor){
		int textColor;
		switch(btnColor){
		case -1:
     		textColor = Color.BLACK;
			break;
		default:
			textColor = Color.WHITE;
			break;
		}
		
		if(textColor != 0){
			btn.setTextColor(textColor);
		}
	}
	
}
