/*
 * Support form that takes an optional reply address and a required description, prefixes device
 * details and optional account data, and sends the text through DebugInstructions.readAndSendLog
 * before closing. The target address and subject come from intent extras when given, otherwise
 * from CmsAttributeWrapper or string resources. A resource flag can force the account-info
 * checkbox to a fixed value and hide its row. getDeviceInfo builds the header that precedes the
 * user's description.
 */
package com.oblezo.android.pico;

import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.Checkable;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.oblezo.android.infra.AndroidAdapter;
import com.oblezo.android.pico.data.SipParams;
import com.oblezo.android.pico.login.LoginManager;
import com.oblezo.android.pico.policy.DebugInstructions;
import com.oblezo.android.pico.preferences.Prefs;
import com.oblezo.mvutil.GeneralUtils;
import com.oblezo.mvutil.Log;
import com.oblezo.mvutil.device.DeviceUtils;
import com.oblezo.mvutil.ui.GUIUtils;
import com.oblezo.ws.manager.CmsAttributeWrapper;

public class SupportActivity extends BasePicoActivity{
	static String TAG = "MVSupport";
	/**
	 * Intent extra that overrides the support address; an empty value counts as absent.
	 */
	public final static String REMOTE_EMAIL = "remote_email";
	/**
	 * Intent extra that overrides the mail subject; an empty value falls back to the
	 * send_email_subject string.
	 */
	public final static String EMAIL_SUBJECT = "email_subject";
	/**
	 * Descriptions shorter than this are rejected with a toast: four characters fail and five
	 * pass. Spaces count toward the length because the text is not trimmed.
	 */
	static final int MINIMUM_DESCRIPTION_CHARACTERS = 5;
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		//check if a receiver email and subject were passed in; if not, fall back to the default values
		String remoteEmail = getIntent().getStringExtra(REMOTE_EMAIL);
		
		String support_email = null;
		// The address found here is not used later. The send handler uses the REMOTE_EMAIL extra
		// when given; otherwise it looks up the CMS address again and falls back to the resource
		// address.
		if ((remoteEmail == null) || remoteEmail.equals(""))
		{
			
			// look to see if the address came from the CMS service
			if (CmsAttributeWrapper.getInstance().getSupportEmail() != null && !CmsAttributeWrapper.getInstance().getSupportEmail().equals(""))
			{
				support_email = CmsAttributeWrapper.getInstance().getSupportEmail();
			}
			
			if (support_email == null || support_email.equals(""))
				support_email = getString(R.string.support_email);
		}
		
		String emailSubject= getIntent().getStringExtra(EMAIL_SUBJECT);
		if ((emailSubject == null) || emailSubject.equals(""))
			emailSubject = AndroidAdapter.getContext().getString(R.string.send_email_subject);
		
		// Final copies let the click listener below read the chosen subject and the raw address
		// extra.
		final String finalSubject = emailSubject;
		final String finalRemoteEmail = remoteEmail;
		
		setContentView(R.layout.support);
		
		TextView supportHeader = (TextView) findViewById(R.id.TextView_header);
		// Key phrases in the layout's header text are replaced with app details before display.
		String header = PicoUtils.replaceKeyPhrasesWithAppInfo(supportHeader.getText().toString());
		supportHeader.setText(header);		
		
		Button supportSendEmailButton = (Button) findViewById(R.id.support_send_email);
		
		final EditText supportEmailField = (EditText) findViewById(R.id.support_email);
		final EditText supportDescription = (EditText) findViewById(R.id.support_description);
		final Checkable supportAddUserInfo = (CheckBox) findViewById(R.id.support_add_user_info_cb);
		
		
		// Applied once at creation; when the value is forced, that forced value is what the click
		// handler later passes to getDeviceInfo.
		setSendAccountInfoState(supportAddUserInfo);
		
		supportSendEmailButton.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v) {
				String email = supportEmailField.getText().toString();				
				
				// An empty address is accepted, but a non-empty one must pass validateEmail.
				if(!GeneralUtils.validateEmail(email) && !email.equals(""))	{
					//email is optional, but must be valid when given
					GUIUtils.createToast(SupportActivity.this, getString(R.string.label_support_invalid_email));
				}
				else if (supportDescription.getText().toString().length() < MINIMUM_DESCRIPTION_CHARACTERS) {
					//description is mandatory
					GUIUtils.createToast(SupportActivity.this, getString(R.string.support_mandatory_description_error));
				}
				else {					
					// Device info comes first and the user's description follows after two blank
					// lines. With an empty contact address the text starts at the Platform line.
					StringBuilder fullDescription = new StringBuilder(getDeviceInfo(supportAddUserInfo.isChecked(), supportEmailField.getText().toString()));
					fullDescription.append(supportDescription.getText().toString());
					
					// after getting all needed info, we use the passed address, or check if email address to send was already set by CMS
					String supportEmail = ((finalRemoteEmail != null) && !finalRemoteEmail.equals("")) ? finalRemoteEmail : CmsAttributeWrapper.getInstance().getSupportEmail();
					if ((supportEmail == null) || supportEmail.equals(""))
						supportEmail = getString(R.string.support_email);
					
					//send email
					DebugInstructions.getInstance().readAndSendLog(supportEmail, fullDescription.toString(), finalSubject);
					
					//close this screen
					SupportActivity.this.finish();
				}
			}
		});
		
		
		displayInformationBar();
	}
		
	/**
	 * A resource value of 1 forces the box on and 2 forces it off. In both cases the row is made
	 * INVISIBLE, hidden but still taking its space, so the user cannot change the box. Any other
	 * value returns early and leaves the box and row as the layout defines them.
	 */
	private void setSendAccountInfoState(Checkable supportAddUserInfo) {
		LinearLayout userInfoLinearLayout = (LinearLayout) findViewById(R.id.LinearLayout_user_info);
		
		boolean state;
		String alwaysSendAcountInfo = getString(R.string.support_always_send_acount_info);
		if ("1".equals(alwaysSendAcountInfo)) {
			state = true;
		}
		else if ("2".equals(alwaysSendAcountInfo)) {
			state = false;
		}
		else {
			return;
		}
		supportAddUserInfo.setChecked(state);
		userInfoLinearLayout.setVisibility(View.INVISIBLE);		
	}

	/**
	 * Builds the header in this order: an optional contact line, then platform, OS release,
	 * version with build suffix, optional customer id, brand, model, resolution and root flag,
	 * then account data if requested, and finally two trailing newlines.
	 */
	private String getDeviceInfo(boolean addUserInfo, String contactEmail){
		StringBuilder deviceInfo = new StringBuilder();
		if (!contactEmail.equals(""))
		{
			deviceInfo.append("Email for Contact: ").append(contactEmail);
			deviceInfo.append("\n");
		}
		String build = getString(R.string.build_number);
		// A non-empty build string becomes a dotted suffix, so version name V with build B is
		// shown as V.B; otherwise the version name appears alone.
		if ((build != null) && (! build.equals("")))
				build = "." + build;
		else
			build = "";
		//the following block collects information about the current device's state which might be helpful to focus the support response
		deviceInfo.append("Platform: Android");
		deviceInfo.append("\nOS: ").append(Build.VERSION.RELEASE);
		deviceInfo.append("\nApplication Version: ").append(DeviceUtils.getVersionName(this)+build);
		String customerId = Prefs.getCustomerId();
		if (customerId!=null){
			deviceInfo.append("\nCustomer Id: ").append(customerId);
		}
		deviceInfo.append("\nBrand: ").append(Build.BRAND);
		deviceInfo.append("\nModel: ").append(Build.MODEL);
		deviceInfo.append("\nDevice Resolution: ").append(DeviceUtils.getDeviceResolution(this));
		deviceInfo.append("\nrooted: ").append(DeviceUtils.isDeviceRooted());
		
		// If sipParams is null, toString throws and the catch only logs it, so the text simply
		// lacks the account data.
		SipParams sipParams = LoginManager.getSipParams();	
		if (addUserInfo){
			deviceInfo.append("\n");
			deviceInfo.append("\n");
			try {
				deviceInfo.append(sipParams.toString());				
			} catch (Exception e) {
				Log.d(TAG, "the sip Params are null");
			}
		}
		deviceInfo.append("\n");
		deviceInfo.append("\n");
		return deviceInfo.toString();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();		
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back finishes the screen explicitly and then still passes the event on to the
		// superclass.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			finish();
		}
		return super.onKeyDown(keyCode, event);
	}
		
}
