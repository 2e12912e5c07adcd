/*
 * Sends an SMS and records the result in SmsTable under the message id. When the cmms_enable flag
 * is set, the message goes through the CMMS API with the user's SIP number as sender; otherwise it
 * goes through PicoUtils.
 */
package com.oblezo.android.pico.paltel;

import com.ixlator.android.cmmsclient.data.CmmsApi;
import com.ixlator.android.cmmsclient.data.JsonManagerException;
import com.oblezo.android.pico.PicoUtils;
import com.oblezo.android.pico.R;
import com.oblezo.android.pico.data.SipParams;
import com.oblezo.android.pico.keypad.SmsTable;
import com.oblezo.android.pico.login.LoginManager;
import com.oblezo.mvutil.Log;
import com.oblezo.ws.manager.CmsAttributeWrapper;

public class CmmsCmsUtils {
	private static final String TAG = "CmmsCmsWrapper";

	/**
	 * 
	 * @param to sms number to send to
	 * @param message The message to send
	 * @param id Used to update SMS db on status
	 * @return True if SMS was sent
	 */
	public static boolean sendSms(String to, String message, long id){
		boolean res = false;
		try{
			if (PicoUtils.getStringBoolean(R.string.cmms_enable)) {
				try {
	            	String from = getFrom();
	            	res = CmmsApi.sendSms(from, to, message);
	            } catch (JsonManagerException e) {
	            	Log.e(TAG, "Could not send the SMS!", e);
	            }
			}
			else {
				res = PicoUtils.doSendSms(to, message);
			}
			// Status is recorded after either path, and a JsonManagerException counts as a
			// failure. Any other exception goes to the outer catch, is logged and skips the status
			// update.
			SmsTable.SmsStatus smsStatus = null;
			if(res){
				smsStatus = SmsTable.SmsStatus.success;
			}
			else {
				smsStatus = SmsTable.SmsStatus.fail;
			}
			SmsTable.getInstance().setSmsStatus(to, smsStatus, id);
		}
		catch (Throwable e){
			Log.e(TAG, "Could not send the SMS!", e);
		}
		return res;
	}


	/**
	 * Prefers the CMS SIP phone number; if it is null or empty, uses the login SIP user name, and
	 * returns an empty string when no SIP params exist.
	 */
	private static String getFrom() {
		String res = "";
		String username = CmsAttributeWrapper.getInstance().getSipPhoneNumber();
		if (username == null || username.equals("")){
			SipParams sipParams = LoginManager.getSipParams();
			if (sipParams != null){
				username = sipParams.getSipUserName();
			}
			else {
				username = res;
			}
		}
		return username;
	} 
	
}
