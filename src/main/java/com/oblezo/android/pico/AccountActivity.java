/*
 * Shows the stored SIP account in five edit boxes, lets the user change it, and applies the
 * change. onCreate fills the boxes from the SipParams held by LoginManager, strips line breaks as
 * text is typed, and shows, locks or hides each row by its visibility status. Save, or a true
 * "StartSip" intent extra, goes to setSipLogin, which parses the proxy, pushes the account to
 * MVPhoneCommands, reinitialises the network, logs in, writes the values back to SipParams and its
 * shared preferences, then finishes. If every editable field is empty, Save instead offers to
 * delete the local account and end the process.
 */
package com.oblezo.android.pico;

import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.oblezo.android.engine.MVPhoneCommands;
import com.oblezo.android.infra.AndroidAdapter;
import com.oblezo.android.pico.data.SipParams;
import com.oblezo.android.pico.login.LoginManager;
import com.oblezo.mvutil.Log;
import com.oblezo.mvutil.enums.TransportType;
import com.oblezo.mvutil.ui.GUIUtils;
import com.oblezo.sip.stack.SipException;
import com.oblezo.sip.stack.message.SipURL;
import com.oblezo.sip.stack.transport.Transport;
import com.oblezo.ws.hostlynx.services.commons.cos.DistributionUserCOS;

/**
 * Provide SIP user selection to user
 */

public class AccountActivity extends BasePicoActivity {
	private static final String TAG = "Account";

	EditText userName_textview;
	EditText authorizationName_textview;
	EditText userPass_textview;
	EditText domain_textview;
	EditText proxyAddress_textview;

	private SipParams sipParams;
	/**
	 * The first entry is a backslash followed by the letter r, as two characters; the second is a
	 * real newline character.
	 */
	private String[] carriageReturnList = {"\\r", "\n"};

	/**
	 * Initialize account activity
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.account);

		sipParams = LoginManager.getSipParams();

		LinearLayout userName_LinearLayout = (LinearLayout)findViewById(R.id.LinearLayout_userName);
		userName_textview = (EditText) findViewById(R.id.settingsUserNameET);
		String sipUserName = sipParams.getSipUserName().trim();
		userName_textview.setText(sipUserName);

		LinearLayout autoName_LinearLayout = (LinearLayout)findViewById(R.id.LinearLayout_autoName);
		authorizationName_textview = (EditText) findViewById(R.id.settingsAutoNameET);
		String sipAuthorizationName = sipParams.getSipUserId().trim();
		authorizationName_textview.setText(sipAuthorizationName);
		
		LinearLayout userPass_LinearLayout = (LinearLayout)findViewById(R.id.LinearLayout_userPass);
		userPass_textview = (EditText) findViewById(R.id.settingsUserPassET);
		String sipUserPassword = sipParams.getSipUserPassword().trim();
		userPass_textview.setText(sipUserPassword);
		
		LinearLayout domain_LinearLayout = (LinearLayout)findViewById(R.id.LinearLayout_domain);
		domain_textview = (EditText) findViewById(R.id.settingsDomainET);
		String sipProxyDomain = sipParams.getSipProxyDomain().trim();
		domain_textview.setText(sipProxyDomain);
		
		LinearLayout proxyAdress_LinearLayout = (LinearLayout)findViewById(R.id.LinearLayout_proxyAdd);
		proxyAddress_textview = (EditText) findViewById(R.id.settingsProxyAddresET);
		String sipProxyIp = sipParams.getSipProxyIp().trim();
		int sipProxyPort = sipParams.getSipProxyPort();
		// The port is appended only when it is positive and not the usual SIP port; for example,
		// port 5080 shows "host:5080", while 5060 or 0 shows just "host".
		if(sipProxyPort > 0 && sipProxyPort != 5060) {
			sipProxyIp += ":" + sipProxyPort;
		}
		proxyAddress_textview.setText(sipProxyIp);
		
		final TextWatcher textWatcher = new TextWatcher() {
			public void onTextChanged(CharSequence s, int start,
					int before, int count) {}
			public void beforeTextChanged(CharSequence s, int start,
					int count, int after) {}
			// Each filter rereads the current text and removes all its occurrences by replacing
			// the whole Editable. That replace calls this method again, but the second pass finds
			// nothing to remove, so the repeat stops there.
			public void afterTextChanged(Editable s) {
				String str;
				for(String filter:carriageReturnList){
					String filtered_str = s.toString();
					if(filtered_str.contains(filter)){
						str = filtered_str.replace(filter, "");
						s.replace(0, s.toString().length(), str);
					}
				}		
			}
		};
		// One watcher serves all five fields; it keeps no state and edits only the Editable it is
		// given.
		userName_textview.addTextChangedListener(textWatcher);
		authorizationName_textview.addTextChangedListener(textWatcher);
		userPass_textview.addTextChangedListener(textWatcher);
		domain_textview.addTextChangedListener(textWatcher);
		proxyAddress_textview.addTextChangedListener(textWatcher);
		
		// Rows are shown or hidden only after they are filled, so a hidden row still holds its
		// stored value. setSipLogin later reads values only from its own arguments and from
		// SipParams.
		setReadWritePermission(sipParams.getSipUserNameVisibility(), userName_textview, userName_LinearLayout);
		setReadWritePermission(sipParams.getSipUserIdVisibility(), authorizationName_textview, autoName_LinearLayout);
		setReadWritePermission(sipParams.getSipUserPasswordVisibility(), userPass_textview, userPass_LinearLayout);
		setReadWritePermission(sipParams.getSipProxyDomainVisibility(), domain_textview, domain_LinearLayout);
		setReadWritePermission(sipParams.getSipProxyIpVisibility(), proxyAddress_textview, proxyAdress_LinearLayout);
		
		Button save = (Button)findViewById(R.id.settingsSendSip);
		
		// Save is hidden when no field is READ_WRITE, but stand-alone mode below shows it in every
		// case.
		if(!PicoUtils.checkAtLeastOneVisibilityIs(DistributionUserCOS.FieldVisibilityStatus.READ_WRITE)){
			save.setVisibility(View.INVISIBLE);
		}
		else
		{
			save.setVisibility(View.VISIBLE);
		}
		
		if(PicoUtils.isStandAlone()){
			save.setVisibility(View.VISIBLE);
		}
		
		// With this extra, the trimmed stored values are applied at once, and setSipLogin ends the
		// activity on success.
		boolean startSip = getIntent().getBooleanExtra("StartSip", false);
		if (startSip) {
			setSipLogin(sipUserName ,sipAuthorizationName,sipUserPassword,sipProxyDomain,sipProxyIp);
		}

		save.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				String userName = userName_textview.getText().toString();
				String authorizationName = authorizationName_textview.getText().toString();
				String userPass = userPass_textview.getText().toString();
				String domain = domain_textview.getText().toString();
				String proxyAddress = proxyAddress_textview.getText().toString();
				// The all-empty test runs first, so a form with no writable content leads to the
				// delete prompt rather than the error toast. Otherwise, user name and password
				// must both be non-empty.
				if (isAllSipConfigurationEmpty()) {
					displayDeleteAccountPopUp();
				} else if (userName.equals("") || userPass.equals("")) {			
					GUIUtils.createToast(AccountActivity.this,getString(R.string.sip_change_error));			
				} else {
					setSipLogin(userName, authorizationName, userPass, domain,
							proxyAddress);
				}
			}
		});
		
		displayInformationBar();
	}

	private void setSipLogin(String userName,String authorizationName, String userPass,
			String domain, String proxy) {

		TransportType transportType;
		// SipParams is re-read here because this method also runs from onCreate and writes its
		// result back into this object.
		sipParams = LoginManager.getSipParams();
		// With no LoginManager.clrw, the stored transport name is used, or UDP when that name is
		// null or empty. Otherwise, the transport comes from the current clrw account.
		if (LoginManager.clrw == null){
			if(sipParams.getSipProxyTransport() == null || sipParams.getSipProxyTransport().equals("")){
				transportType = TransportType.valueOf("UDP");
			}else{
				transportType = TransportType.valueOf(sipParams.getSipProxyTransport());
			}
		}else{
			transportType = LoginManager.clrw.getAcc().getSc().getSst();
		}
		
		userName = userName.trim();
		
		// The authorization name falls back to the user name when it is empty. In stand-alone mode
		// it is also replaced whenever the user-id field is not READ_WRITE. The null check must
		// come before the trim below.
		if (authorizationName == null || authorizationName.equals("")) {
			authorizationName = userName;
		} else if (! PicoUtils.isStandAlone() || sipParams.getSipUserIdVisibility() == DistributionUserCOS.FieldVisibilityStatus.READ_WRITE){
			
		} else {
			authorizationName = userName;
		}
		
		authorizationName = authorizationName.trim();
		userPass = userPass.trim();
		domain = domain.trim();
		
		String _proxy = proxy.trim();
		String proxyAddress;
		int proxyPort;

		// The host comes from SipURL, and the port is -1 when the input gives none. On a parse
		// failure, the stored proxy IP and port are kept.
		try {
			SipURL url = new SipURL(_proxy);
			proxyAddress = url.getHost();
			if (url.hasPort()) {
				proxyPort = url.getPort();
			} else {
				proxyPort = -1;	
			}
		}
		catch (SipException e) {
			Log.w(TAG,"Invalid proxy input "+proxy);
			proxyAddress = sipParams.getSipProxyIp();
			proxyPort = sipParams.getSipProxyPort();
		}
				
		String displayUserName = sipParams.getSipDisplayName().trim();
		
		Transport transport = PicoUtils.getTransportType(transportType);
			
		try {
			if (proxyAddress.equals("")) {
				proxyAddress = "0.0.0.0";
			} else if (proxyAddress.startsWith("/")) {
				proxyAddress = proxyAddress.substring(1);
			}
			
			// If this throws, the method returns after the toast: the network is not
			// reinitialised, no login happens, nothing is saved, and the activity stays open.
			MVPhoneCommands.updateAccount(userName, authorizationName, userPass, displayUserName, domain, transport, proxyAddress, proxyPort);
		} catch (Exception e) {
			GUIUtils.createToast(this, getString(R.string.sip_change_error));
			Log.e(TAG, "update account error",e);
			return;
		}

		// Preferences are saved only after the login call. The values saved are the trimmed and
		// derived ones, including the parsed host and a port of -1 when none was given.
		PhApp.reinitNetwork(AndroidAdapter.getContext().getApplicationContext());
		MVPhoneCommands.login();
		
		sipParams.setSipUserName(userName);
		sipParams.setSipUserId(authorizationName);
		sipParams.setSipUserPassword(userPass);
		sipParams.setSipDisplayName(displayUserName);
		sipParams.setSipProxyDomain(domain);
		sipParams.setSipProxyTransport(transport.toString());
		sipParams.setSipProxyIp(proxyAddress);
		sipParams.setSipProxyPort(proxyPort);
	   
		sipParams.updateSharedPreferences();
		finish();
	}
	
	/*
	 * Validate sip account Min configurations
	 */
	private boolean isAllSipConfigurationEmpty(){
		// A field that is not READ_WRITE counts as empty whatever it holds, so this returns true
		// when no field is writable.
		return isSipConfigurationEmpty(sipParams.getSipUserNameVisibility(),userName_textview) &&
				isSipConfigurationEmpty(sipParams.getSipUserIdVisibility(),authorizationName_textview) &&
				isSipConfigurationEmpty(sipParams.getSipUserPasswordVisibility(),userPass_textview) &&
				isSipConfigurationEmpty(sipParams.getSipProxyDomainVisibility(),domain_textview) &&
				isSipConfigurationEmpty(sipParams.getSipProxyIpVisibility(),proxyAddress_textview);
	}
	
	private boolean isSipConfigurationEmpty(DistributionUserCOS.FieldVisibilityStatus visable, EditText view){
		return (visable != DistributionUserCOS.FieldVisibilityStatus.READ_WRITE || view.getText().toString().trim().equals(""));
	}
	
	/**
	 * A status other than these three leaves the row and the field as they are.
	 */
	private void setReadWritePermission(DistributionUserCOS.FieldVisibilityStatus visable, EditText view, LinearLayout layout){
		if(visable == DistributionUserCOS.FieldVisibilityStatus.READ_ONLY_HIDDEN){
			layout.setVisibility(View.GONE);
			view.setEnabled(false);
			view.setFocusable(false);
		}
		else if (visable == DistributionUserCOS.FieldVisibilityStatus.READ_WRITE){
			layout.setVisibility(View.VISIBLE);
			view.setEnabled(true);
			view.setFocusable(true);
		}
		else if (visable == DistributionUserCOS.FieldVisibilityStatus.READ_ONLY){
			layout.setVisibility(View.VISIBLE);
			view.setEnabled(false);
			view.setFocusable(false);
		}
	}
	
	/*
	 * Display Message to confirm Sip all configuration is empty
	 */
	private void displayDeleteAccountPopUp() {
		// Confirming logs out, waits one second with interruptions ignored, deletes the local SIP
		// settings, then kills this app's own process. Cancel does nothing.
		final DialogInterface.OnClickListener okButton =  new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// log out, then delete sip settings
				MVPhoneCommands.logout();
				try {
					Thread.sleep(1000);
				} catch (InterruptedException e) {
					// do nothing
				}
				sipParams.deleteLocalSipSettings();

				// exit the application
				android.os.Process.killProcess(android.os.Process.myPid());										
			}
		};
		
		final DialogInterface.OnClickListener cancelAccountButton = new DialogInterface.OnClickListener() {
					
			public void onClick(DialogInterface dialog, int which) {							
			}
		};
				
		PicoUtils.createAlertDialog(AccountActivity.this, null, getString(R.string.delete_local_sip_account), okButton, cancelAccountButton);
	}

	/**
	 * Called when the activity is finishing.
	 */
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

}
