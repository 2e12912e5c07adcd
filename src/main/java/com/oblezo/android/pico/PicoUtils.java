/*
 * Static helpers shared by the app's screens cover outgoing calls, SMS and callback requests, SIP
 * response toasts, dialogs, help pages, text fitting, clipboard, sound and bitmap loading. Many of
 * them read the combined login result held by LoginManager, so they fall back to defaults or fail
 * quietly when no login has completed. startCalling is the main path: it cleans the number, then
 * sends it to a GSM dial, a remote SIP client, a blind transfer or CallingActivity, and otherwise
 * shows an error. dialGsmNumber sets PhApp.addCurrentCallToDB, and addOutgoingCallToDB clears it
 * again, so each GSM dial logs exactly one call entry. Text shown in dialogs and help pages first
 * goes through replaceKeyPhrasesWithAppInfo, which fills the ${...} placeholders.
 */
package com.oblezo.android.pico;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ClipData;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Paint;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.text.Html;
import android.text.Spanned;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.oblezo.android.engine.MVPhoneCommands;
import com.oblezo.android.infra.AndroidAdapter;
import com.oblezo.android.infra.LockManager;
import com.oblezo.android.pico.NumberManipulation.NumberManipulationManager;
import com.oblezo.android.pico.addressbook.AddressBookUtils;
import com.oblezo.android.pico.data.Enums;
import com.oblezo.android.pico.data.SipContact;
import com.oblezo.android.pico.data.SipParams;
import com.oblezo.android.pico.keypad.CallEntry;
import com.oblezo.android.pico.keypad.CallsTable;
import com.oblezo.android.pico.keypad.SyncContact;
import com.oblezo.android.pico.keypad.SyncPhonesTable;
import com.oblezo.android.pico.login.ConnectionManager;
import com.oblezo.android.pico.login.LoginManager;
import com.oblezo.android.pico.login.PicoStartTab;
import com.oblezo.android.pico.policy.WhiteList;
import com.oblezo.android.pico.preferences.Prefs;
import com.oblezo.android.pico.preferences.Prefs2;
import com.oblezo.android.pico.remote.RemoteClientManager;
import com.oblezo.android.pico.ui.ErrorHandler;
import com.oblezo.android.pico.ui.TextWithHighlighting;
import com.oblezo.mvutil.Log;
import com.oblezo.mvutil.base64.Base64Utility;
import com.oblezo.mvutil.device.DeviceUtils;
import com.oblezo.mvutil.enums.TransportType;
import com.oblezo.mvutil.ui.GUIUtils;
import com.oblezo.sip.stack.message.SipResponse;
import com.oblezo.sip.stack.transport.Transport;
import com.oblezo.ws.hostlynx.services.commons.cos.DistributionUserCOS;
import com.oblezo.ws.hostlynx.services.distribution.DistributionEnums;
import com.oblezo.ws.hostlynx.services.distribution.client.ContentPageUpdate;
import com.oblezo.ws.hostlynx.services.distribution.client.base.BCombinedLoginResultWrapper;
import com.oblezo.ws.hostlynx.services.distribution.client.base.BSmsResultWrapper;
import com.oblezo.ws.hostlynx.services.distribution.client.base.BTriggerCallbackResultWrapper;
import com.oblezo.ws.hostlynx.services.distribution.client.base.BUiInfoUpdate;
import com.oblezo.ws.manager.CmsAttributeWrapper;
import com.oblezo.ws.manager.CmsWrapper;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.HashMap;
import java.util.List;

@SuppressLint("NewApi")
public abstract class PicoUtils {
	/**
	 * Placeholder tokens that replaceKeyPhrasesWithAppInfo replaces in text. The vendor, app name,
	 * site and version tokens come from resources, and the provider token comes from the login
	 * result.
	 */
	public static final String PROVIDER_SIGN = "${P}";
	public static final String VENDOR_SIGN = "${VENDOR}";
	public static final String VERSION_SIGN = "${V}";
	public static final String APP_NAME_SIGN = "${APP_NAME}";
	public static final String CLIENT_URL_SIGN = "${CLIENT_URL}";
	public static final String SIP_NUM_SIGN = "${SIP_NUM}";
	/**
	 * Time in milliseconds of the last notification sound that played. It starts at 0, so the
	 * first call to playNitificationSound always plays.
	 */
	private static long lastNotificationTime;
    
	public static boolean homePressed = true;

	
	/**
	 * The type is chosen by getPicoTypeByVendorName from the vendor string resource.
	 */
	public enum PicoType {
		PICO_STANDARD_TYPE,
		PICO_CSL_TYPE,
		PICO_BEZEQ_TYPE
	};
	 
    /**
     * These names are compared exactly, case included, against the vendor resource string. The
     * last two both map to the same PicoType.
     */
    private static final String CSL_VENDOR_NAME = "CSL";
    private static final String BEZEQ_VENDOR_NAME = "Bezeq";
    private static final String GALVELOR_VENDOR_NAME = "Galvelor";
    
    
    private static final String TAG = "PicoUtils";
    
    /**
     * Buffer size in bytes for the buffered streams in loadBitmapFromURL and for each chunk in
     * copy.
     */
    private static final int IO_BUFFER_SIZE = 4 * 1024;

    /**
     * 
     * @param typeToGet  the name of the content page type that is requested
     * @return a string containing a documentation that was loaded from the server
     * 			The string is HTML and Pico uses an HTML display for it so loading the dialog does not need then parsing the string content 
     */
    public static Spanned getHelpAbout(String typeToGet)
    {
    	// msg stays empty when no page matches typeToGet. Html.fromHtml then gets an empty string,
    	// so the result is an empty Spanned rather than null.
    	String msg = "";
    	Context context;
    	Spanned res = null;

    	// The result is null only when there is no login result, it holds no UI info, or the
    	// matched content is the literal "null".
    	BCombinedLoginResultWrapper clrw = LoginManager.getClrw();
    	if(clrw != null)
    	{
    		BUiInfoUpdate uiInfoUpdate = clrw.getUiu();
    		if(uiInfoUpdate != null)
    		{
    			List<ContentPageUpdate> contentPageUpdates = uiInfoUpdate.getCp();
    			for(int i = 0; i < contentPageUpdates.size(); i++)
    			{
    				String type;
    				String content;

    				// An entry may arrive as a raw map (content string plus a nested type map with
    				// a name) instead of a ContentPageUpdate, so both shapes are read into the
    				// same type/content pair.
    				if(contentPageUpdates.toArray()[i] instanceof HashMap<?, ?>)
    				{
    					@SuppressWarnings("unchecked")
						HashMap<String, ?> map = (HashMap<String, ?>) contentPageUpdates.toArray()[i];
    					content = (String) map.get("content");
    					@SuppressWarnings("unchecked")
						HashMap<String, ?> typeMap = (HashMap<String, ?>) map.get("type");
    					type = (String) typeMap.get("name");
    				}
    				else
    				{
    					ContentPageUpdate update = contentPageUpdates.get(i);
    					content = update.getContent();
    					DistributionEnums.ContentPageType pageType = update.getType();
    					type = pageType.name(); 
    				}
    				try
					{
    					// the content is delivered Base64 encoded
    					byte[] bytes = Base64Utility.decode(content.getBytes());
    					// If decoding fails, the exception is logged and content keeps its
    					// still-encoded value, which can still be matched and shown.
    					content = new String(bytes, "UTF-8");
					}
					catch (IOException e)   						
					{
						Log.e(TAG, "Oops", e);
					}
    				// The loop does not stop at a match, so when several pages share a type, the
    				// last one in the list wins.
    				if(typeToGet.equals(type))
    					msg = content;
    			}
    			
    			// the content may be the literal string "null"
    			if(! msg.equals("null"))
    			{
    				context = AndroidAdapter.getContext(); 		
    				// Placeholders are replaced before HTML parsing, so tokens inside the markup
    				// get real values.
    				res = Html.fromHtml(replaceKeyPhrasesWithAppInfo(msg));    				
    			} 
    		}
    	}
    	return res;
    }
    
    
    /**
	 * send an SMS
	 * 
	 * @param to
	 * @param message
	 * @return True only if the sms was sent successfully
	 */
	public static boolean doSendSms(String to, String message) {
		boolean result = false;

		if (to != null && !to.equals("")) {
			try {

				// Sending is allowed only in stand-alone mode or when the login configuration
				// enables SMS (isEsms). Otherwise the method logs and returns false.
				if (isStandAlone()
						|| (LoginManager.getClrw() != null
								&& LoginManager.getClrw().getCc() != null && LoginManager
								.getClrw().getCc().isEsms())) {

					DistributionEnums.FeatureTransportTypes sendSmsType;
					// Stand-alone mode always uses SIP MESSAGE. Otherwise the transport comes from
					// the login configuration's getSmst.
					if (isStandAlone())
						sendSmsType = DistributionEnums.FeatureTransportTypes.SIP;
					else
						sendSmsType = LoginManager.getClrw().getCc().getSmst();

					if (sendSmsType == DistributionEnums.FeatureTransportTypes.WEBSERVICES) {

						BSmsResultWrapper smsResult = CmsWrapper.sendSms(message, to);
						if (smsResult != null) {
							Log.d(TAG, "Sent an SMS OK: with WS API");
							result = true;
						} else {
							Log.e(TAG, "Could not send the SMS!: with WS API");
						}
					} else if (sendSmsType == DistributionEnums.FeatureTransportTypes.SIP) 
					{
						// The body is sent as text/plain bytes in the platform default charset.
						boolean smsState = MVPhoneCommands.sendMessage(to,message.getBytes(),"text/plain");
						if (smsState) {
							Log.d(TAG, "Sent an SMS OK: with SIP Message");
							result = true;
						} else {
							Log.e(TAG, "Could not send the SMS!: with SIP Message");
						}
					} else {
						Log.e(TAG,
								"Could not send the SMS!: send sms type is not recognized");
					}
				} else {
					Log.e(TAG,
							"Could not send the SMS!: send sms type is not recognized");
				}
			} catch (Exception e) {
				// Any exception, such as a login result cleared between checks, is caught here,
				// and the method returns false.
				Log.e(TAG, "Error in sendSms API", e);
			}
		}
		return result;
	}
    
    
    /**
     * This uses MVWS and allows a call back to the requester
     * @param to the party that need to be called
     * @return true/false if the callback request was a success
     */
    public static boolean doCallBackCall(String to)
    {
    	boolean result = false;
    	// A null or empty target returns false without contacting the web service. Success means
    	// only that the service returned a non-null result.
    	if( to != null && ! to.equals(""))
    	{
    		try
    		{
    			BTriggerCallbackResultWrapper callbackResult = CmsWrapper.triggerCallback(to);
    			if(callbackResult != null)
    			{
    				Log.d(TAG, "Sent a callback request OK");
    				result = true;
    			}
    			else
    				Log.e(TAG, "Could not send the callback request!");
    		}
    		catch(Exception e)
    		{
    			Log.e(TAG, "Error in triggerCallback WS API", e);
    		}
    	}
    	return result;
    }
    
    public static boolean checkAllSettingsVisibilitiesAre(DistributionUserCOS.FieldVisibilityStatus visibility)
    {
    	// Only the user name, user id and password visibilities are compared. When there are no
    	// SIP params, the result is true.
    	boolean result = true;
    	
    	SipParams sipParams = LoginManager.getSipParams();
    	if(sipParams != null)
    	{
    		if(sipParams.getSipUserNameVisibility() != visibility)
    			result = false;
    		else if(sipParams.getSipUserIdVisibility() != visibility)
    			result = false;
    		else if(sipParams.getSipUserPasswordVisibility() != visibility)
    			result = false;
    	}
    	return result;
    }
    
    
    public static boolean checkAtLeastOneVisibilityIs(DistributionUserCOS.FieldVisibilityStatus visibility)
    {
    	// Seven fields are checked: the three user fields plus proxy domain, IP, transport and
    	// port. When there are no SIP params, the result is false.
    	boolean result = false;
    	
    	SipParams sipParams = LoginManager.getSipParams();
    	if(sipParams != null)
    	{
    		if(sipParams.getSipUserNameVisibility() == visibility)
    			result = true;
    		else if(sipParams.getSipUserIdVisibility() == visibility)
    			result = true;
    		else if(sipParams.getSipUserPasswordVisibility() == visibility)
    			result = true;
    		else if(sipParams.getSipProxyDomainVisibility() == visibility)
    			result = true;
    		else if(sipParams.getSipProxyIpVisibility() == visibility)
    			result = true;
    		else if(sipParams.getSipProxyTransportVisibility() == visibility)
    			result = true;
    		else if(sipParams.getSipProxyPortVisibility() == visibility)
    			result = true;			
    	}
    	return result;
    }
    
    
    /**
     * @return the current phone type that is determined by the preference vendor  
     */
    public static PicoType getPicoTypeByVendorName()
    {
    	PicoType result;
    	
    	// The vendor comes from a string resource, not from user preferences. Any value that is
    	// not listed gives PICO_STANDARD_TYPE.
    	String vendor = AndroidAdapter.getContext().getString(R.string.vendor);
    	if(vendor.equals(CSL_VENDOR_NAME))
    		result = PicoType.PICO_CSL_TYPE;
    	else if(vendor.equals(BEZEQ_VENDOR_NAME) || vendor.equals(GALVELOR_VENDOR_NAME))
    		result = PicoType.PICO_BEZEQ_TYPE;
    	else
    		result = PicoType.PICO_STANDARD_TYPE;
    	
    	return result;
    }
    
    
    
    public static void displayToastWithSipStatusCode(SipResponse sipResponse)
    {
    	// Nothing is shown unless the CMS attributes enable SIP toasts and a response is present.
    	boolean showSipToast = CmsAttributeWrapper.getInstance().isShowSipToast();
    	
    	if(showSipToast)
    	{
	    	if(sipResponse != null)
	    	{
	    		Context context = AndroidAdapter.getContext();
	    	    
	    	    int message;
				// Each listed SIP status code maps to its own error string. Any other code, such
				// as 500, shows the generic call_rejected text and logs the reason phrase.
				switch (sipResponse.getStatusCode()) 
				{
				case 400:
					message = R.string.call_error_400;
					Log.d(TAG, "BAD REQUEST");
					break;
				case 401:
					message = R.string.call_error_401;
					Log.d(TAG, "UNAUTHORIZED");
					break;
				case 403:
					message = R.string.call_error_403;
					Log.d(TAG, "FORBIDDEN");
					break;
				case 404:
					message = R.string.call_error_404;
					Log.d(TAG, "Not found");
					break;
				case 407:
					message = R.string.call_error_407;
					Log.d(TAG, "PROXY AUTHENTICATION REQUIRED");
					break;
				case 408:
					message = R.string.call_error_408;
					Log.d(TAG, "REQUEST TIMEOUT");
					break;
				case 480:
					message = R.string.call_error_480;
					Log.d(TAG, "TEMP NOT AVAILABLE");
					break;
				case 486:
					message = R.string.call_error_486;
					Log.d(TAG, "remote side is busy");
					break;
				case 402:
					message = R.string.call_error_402;
					Log.d(TAG, "PAYMENT REQUIRED");
					break;
				default:
					message = R.string.call_rejected;
					Log.d(TAG, "sip terminate reason :" + sipResponse.getReasonPhrase());				
				}
				
				GUIUtils.createToast(context, context.getResources().getString(message));
	    	}
    	}
    }
    
    public static boolean isStandAlone() {
    	// Stand-alone mode is on only when the resource string is exactly "1".
    	return getStringBoolean(R.string.stand_alone_enable);
    }
    
    
    public static Transport getTransportType(TransportType tt)
    {
		Transport transport;
		    	
    	// Any TransportType other than UDP, TCP or TLS falls back to UDP.
    	switch (tt)
    	{
		case UDP:
			transport = Transport.UDP;
			break;
		case TCP:
			transport = Transport.TCP;
			break;
		case TLS:
			transport = Transport.TLS;
			break;
		default:
			transport = Transport.UDP;
	    }
    	return transport;
    }
    
    
    public static String cleanPhoneNumber(String phoneNumber)
	{
    	// Dashes, parentheses and spaces are removed, so "(03) 555-1234" becomes "035551234".
    	// Other characters, such as "+", are kept.
    	String[] phrases = {"-" , ")" , "(" , " "};
		for (String phrase : phrases)
		{
			phoneNumber = phoneNumber.replace(phrase, "");
		}
		return phoneNumber;
	}
    
    /**
	 * Replace phrases of the form ${xxx} with the appropriate fields from PicoUtils
	 */
    public static String replaceKeyPhrasesWithAppInfo(String msg)
    {
    	TelephonyManager telephonyManager = (TelephonyManager)AndroidAdapter.getContext().getSystemService(Context.TELEPHONY_SERVICE);
    	// The vendor, app name, client site and version name are read from resources and the
    	// installed package on each call.
    	String res = msg.replace(PicoUtils.VENDOR_SIGN, AndroidAdapter.getContext().getString(R.string.vendor)) 		
    			.replace(PicoUtils.APP_NAME_SIGN, AndroidAdapter.getContext().getString(R.string.app_name)) 		
    			.replace(PicoUtils.CLIENT_URL_SIGN, AndroidAdapter.getContext().getString(R.string.client_official_site)) 		
    			.replace(PicoUtils.VERSION_SIGN, DeviceUtils.getVersionName(AndroidAdapter.getContext())); 		
    	 // if not exists - replace with empty
		String serviceProvider = "";
		// Any failure along the login result chain, such as a missing login or account, leaves the
		// provider empty. A null service name is also treated as empty.
		try
		{
			serviceProvider = LoginManager.getClrw().getAcc().getSpn();
		}
		catch(Exception e)
		{	
		}
		if(serviceProvider == null)
			serviceProvider = "";    			 		
		msg = res.replace(PicoUtils.PROVIDER_SIGN, serviceProvider);
		
		return msg;
    }
    
   
    /**
	 * creates a modal alert dialog with listeners
	 * 
	 * @return the dialog, which is also shown
	 */
	public static Dialog createAlertDialog(Context context, String title, String msg,
							       DialogInterface.OnClickListener okButton,
							       DialogInterface.OnClickListener cancelButton)
	{
		// The OK and Cancel labels come from the resources of the given context.
		String okButtonLabel = context.getString(R.string.ok_button);
		String cancelButtonLabel = context.getString(R.string.cancel_button);
		return createAlertDialog(context, title, msg, okButton, okButtonLabel, cancelButton, cancelButtonLabel);
	}
    
	
	
    /**
	 * creates a modal alert dialog with listeners
	 * 
	 * @return the dialog, which is also shown
	 */
	public static Dialog createAlertDialog(Context context, String title, String msg,
							       DialogInterface.OnClickListener okButton,
							       String okButtonLabel,
							       DialogInterface.OnClickListener cancelButton,
							       String cancelButtonLabel)
	{
		// This overload has no middle button and passes -1 for the icon, which the full overload
		// treats as "no icon".
		return createAlertDialog(context, title, msg, okButton,  okButtonLabel, null, null, cancelButton, cancelButtonLabel, -1);
	}
      
    /**
	 * creates a modal alert dialog with listeners
	 * 
	 * @return an alertdialog - also is shown
	 */
    public static Dialog createAlertDialog(Context context, String title, String msg,
    									   DialogInterface.OnClickListener okButton, String okButtonLabel,
    									   DialogInterface.OnClickListener midButton, String midButtonLabel,
    									   DialogInterface.OnClickListener cancelButton, String cancelButtonLabel, int icon)
    {		
		AlertDialog.Builder alertDialog = new AlertDialog.Builder(context);	
		// Both title and message go through placeholder replacement. A null title leaves the
		// dialog without a title.
		if(title != null)
			alertDialog.setTitle(PicoUtils.replaceKeyPhrasesWithAppInfo(title));
		alertDialog.setMessage(PicoUtils.replaceKeyPhrasesWithAppInfo(msg));
		if(icon != -1)
			alertDialog.setIcon(icon);
		  
		// A button is added only when its listener is non-null. A null label falls back to a
		// resource string; the middle button falls back to the cancel label.
		if(okButton != null)
			alertDialog.setPositiveButton((okButtonLabel == null)? AndroidAdapter.getContext().getString(R.string.ok_button) : okButtonLabel, okButton);
		if(midButton != null)
			alertDialog.setNeutralButton((midButtonLabel == null)? AndroidAdapter.getContext().getString(R.string.cancel_button) : midButtonLabel, midButton);
		if(cancelButton != null)
			alertDialog.setNegativeButton((cancelButtonLabel == null)? AndroidAdapter.getContext().getString(R.string.cancel_button) : cancelButtonLabel, cancelButton);
		
		Dialog dialog = alertDialog.create(); 
		// The dialog is already shown when it is returned, so callers only need to keep it for
		// dismissal.
		dialog.show();
		
		return dialog;
    }   
      
        
	/**
	 * @return true only if this is a Samsung Galaxy S device
	 */
	public static boolean isSamsungGalaxyS()
	{
		// Matches one fixed model string from Build.MODEL, ignoring case.
		return Build.MODEL.equalsIgnoreCase("GT-I9000");
	}
	
	
	/**
	 * @return true only if this is a Samsung Galaxy S2 device
	 */
	public static boolean isSamsungGalaxyS2()
	{
		// Matches one fixed model string from Build.MODEL, ignoring case.
		return Build.MODEL.equalsIgnoreCase("GT-I9100");
	}
    
  
    /**
     * One quote is stripped from each end if present, so "\"abc\"" becomes abc. A lone "\""
     * becomes an empty string, because after the first strip nothing is left to end with a quote.
     */
    public static String stripLeadingAndTrailingQuotes(String str) {
		if (str.startsWith("\"")) {
			str = str.substring(1, str.length());
		}
		if (str.endsWith("\"")) {
			str = str.substring(0, str.length() - 1);
		}
		return str;
	}
    
    
    /**
     * @return the link to the client download source from the APKs market
     */
    public static String getAppMarketURL()
    {
    	String packageName = AndroidAdapter.getContext().getPackageName();
    	// The link is built from this app's own package name.
    	return "https://market.android.com/details?id=" + packageName;
    }
    
    
    /**
     * Accepts every number
     */
    public static boolean isPhoneNumberValid(String phoneNumber)
    {
    	return true;
    }
    
    
    public static void restartApplication()
    {
    	// Delegates with afterPushCall false.
    	restartApplication(false);
    }
	
    public static void restartApplication(boolean afterPushCall)
    {
    	Log.d(TAG, "Restarting the Application");
    	// Both flags are written before the process kills itself, so the next start can see why it
    	// restarted.
    	Prefs.setAfterPushCall(afterPushCall);
    	Prefs.setRestartMode(true);
    	android.os.Process.killProcess(android.os.Process.myPid()); 
    }
    
    
    /**
     * @param stringId the id of this string in the resources xml
     * @return what is the actual value of this value. if exception NFE - so 0 is returned
     */
    public static int getStringInteger(int stringId)
    {
    	int ret = 0;
    	try{
    		String value = AndroidAdapter.getContext().getString(stringId);
    		// Any failure, such as a non-numeric value like "abc" or a missing resource, is logged
    		// and gives 0.
    		ret = Integer.parseInt(value);	
    	}
    	catch(Exception e)
    	{
    		Log.w(TAG, "oops " + e);
    	}
    	return ret;
    }
    
    /**
     * @param stringId the id of this string in the resources xml
     * @return true only if the value of this string is "1"
     */
    public static boolean getStringBoolean(int stringId)
    {
    	try{
    		String value = AndroidAdapter.getContext().getString(stringId);
    		// Only the exact string "1" counts as true. "true", "01" or a missing resource all
    		// give false.
    		if("1".equals(value))
    			return true;
    	}
    	catch(Exception e)
    	{
    		Log.w(TAG, "oops " + e);
    	}
    	return false;
    }
    
    
    public static Class<?> getMainGuiClass()
    {
    	// Both branches return PicoStartTab. The flag only decides whether the tab-mode line is
    	// logged.
    	if(getStringBoolean(R.string.enable_tab_mode))
    	{
    		Log.d(TAG, "MainGuiClass in tab mode");
    		return PicoStartTab.class;
    	}
    	else
    		return PicoStartTab.class;
    }
    
    /**
     * @param name
     * @param phoneNumber
     * @return a dummy native contact for conversations to work with !
     */
    public static SyncContact getDummyNativeContact(String name, String phoneNumber)
    {
    	// The contact has only a display name and one phone number, enough for conversation
    	// screens to treat the number as a native contact.
    	SyncContact contact = new SyncContact();
    	contact.displayName = name;
    	SyncPhonesTable.SyncPhone phone = new SyncPhonesTable.SyncPhone();
    	phone.setNumber(phoneNumber);
    	contact.getPhones().add(phone);
    	return contact;
    }
    
    
    public static int getMaxNrOfSipSessions()
    {
    	// Unlike getStringInteger, this throws NumberFormatException when the resource is not a
    	// number.
    	return Integer.parseInt(AndroidAdapter.getContext().getString(R.string.nr_of_sip_sessions));
    }
    /**
	 * play a sound notification for incoming XMPP message
	 * at most once every 5 seconds
	 */
	public static void playNitificationSound()
	{
		long currentTime = System.currentTimeMillis();

		// Sounds are throttled to one per 5000 ms. Calls inside the window do nothing and do not
		// move the timestamp.
		if (currentTime - lastNotificationTime > 5000) {
			lastNotificationTime = currentTime;

			Uri notification = null;
			// A stored sound URI from preferences overrides the system default notification sound.
			String uriSound = Prefs2.getString(Prefs2.PF.XMPP_INCOMING_MESSAGE_SOUND);
			if (uriSound == null) {
				notification = RingtoneManager
						.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
			} else {
				notification = Uri.parse(uriSound);
			}

			Ringtone r = RingtoneManager.getRingtone(AndroidAdapter.getContext(),
					notification);
			r.play();
		}
	}
	
	
	@SuppressLint("NewApi")
    public static void copyToClipBoard(String text)
	{
		// Before Honeycomb only the older text ClipboardManager exists. Later versions store the
		// text as a labelled ClipData.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) 
		{
			android.text.ClipboardManager clipboard = (android.text.ClipboardManager) AndroidAdapter.getContext().getSystemService(Activity.CLIPBOARD_SERVICE);
			clipboard.setText(text);
		} 
		else
		{
			android.content.ClipboardManager clipboard = (android.content.ClipboardManager) AndroidAdapter.getContext().getSystemService(Context.CLIPBOARD_SERVICE);
			ClipData clip = ClipData.newPlainText("text label", text);
			clipboard.setPrimaryClip(clip);				
		}
	}
	
	
	public static void fixListViewRtl(ListView listView)
    {
       	// In RTL layouts, on SDK level 14 or later, the scrollbar moves to the left edge.
       	if(BasePicoActivity.checkIfRTLView())
    	{
           	String build = android.os.Build.VERSION.SDK;
           	if(Integer.parseInt(build) >= 14)
           	{
           		listView.setVerticalScrollbarPosition(ListView.SCROLLBAR_POSITION_LEFT);	
           	}
    	}
    }
	
	
    public static Bitmap loadBitmapFromURL(String strUrl) {
        URLConnection con = null;
        // This first connection only resolves the final address. When the connection follows a
        // redirect, getURL returns the redirected location, which is then used for the real
        // download.
        try {
            final URL url = new URL(strUrl);
            con = url.openConnection();
            con.connect();
            InputStream is = con.getInputStream();
            is.close();
        } catch (IOException e) {
            // keep the original URL
        }
        // If opening the URL failed, con can still be non-null, and its URL is then the one that
        // was requested.
        if (con != null) {
            strUrl = con.getURL().toExternalForm();
        }
        Bitmap bitmap = null;
        InputStream in = null;
        BufferedOutputStream out = null;

        try {
            in = new BufferedInputStream(new URL(strUrl).openStream(), IO_BUFFER_SIZE);

            // The whole body is buffered in memory before decoding. The result is null on an IO
            // error or when BitmapFactory cannot decode the bytes.
            final ByteArrayOutputStream dataStream = new ByteArrayOutputStream();
            out = new BufferedOutputStream(dataStream, IO_BUFFER_SIZE);
            copy(in, out);
            out.flush();

            final byte[] data = dataStream.toByteArray();
            bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
        } catch (IOException e) {
        	Log.e(TAG, "Could not load Bitmap from: " + strUrl);
        } finally {
            // Both streams are closed whether or not the download succeeded. A null stream is
            // skipped by closeStream.
            closeStream(in);
            closeStream(out);
        }
        return bitmap;
    } 
    
    



    private static void closeStream(Closeable stream) {
        // A null stream is ignored. A failed close is logged and not rethrown, so cleanup never
        // masks the outcome.
        if (stream != null) {
            try {
                stream.close();
            } catch (IOException e) {
                android.util.Log.e(TAG, "Could not close stream", e);
            }
        }
    }
    
    
    private static void copy(InputStream in, OutputStream out) throws IOException
    {
        byte[] b = new byte[IO_BUFFER_SIZE];
        int read;
        
        // Reads in chunks of up to IO_BUFFER_SIZE until read returns -1, writing only the bytes
        // actually read.
        while ((read = in.read(b)) != -1) {
            out.write(b, 0, read);
        }
    }
    
    
    /**
	 * greate textview that as long as you do not exceed the max with, use all the data you can and just add 3 dots to the end
	 */
	public static void fitTextView(TextView textView, String text, int limit)
	{
		// Fits the text without highlighting: no context, no filter, zero colors.
		fitTextView(textView, text, limit, null,null, false,0,0 );
	}
   
	/**
     * greate textview that as long as you do not exceed the max with, use all the data you can and just add 3 dots to the end
     */
	public static void fitTextView(final TextView textView, final String text, final int limit, final Context context, final String filter, final boolean highlightTextEnable, final int colorForgroung,final  int colorBackgroung)
    {
        // A null text or view is ignored. Any error later falls back to showing the full text.
        if (text == null || textView == null)
            return;
        try
        {
            textView.setMaxLines(1);
                       
            // Before Honeycomb there are no layout-change listeners, so GUIUtils truncates to the
            // fixed character limit instead of the measured width.
            if(Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB)
            {
            	String res = GUIUtils.fixStringFormat(text, limit); 
            	highLlightText( context,  res,  text,  textView,  filter,  highlightTextEnable,  colorForgroung,  colorBackgroung);
            }
            else
            {
      
	            // The view's tag holds the pending layout listener. The old one is removed so
	            // that, for example in a recycled list row, only the latest text is applied at the
	            // next layout.
	            if(textView.getTag() != null)
	            {
	            	View.OnLayoutChangeListener oldListener = (View.OnLayoutChangeListener) textView.getTag();
	            	if(oldListener != null)
	            	{
	            		textView.removeOnLayoutChangeListener(oldListener);
	            		textView.setTag(null);
	            	}
	            }
	            View.OnLayoutChangeListener listener =   new View.OnLayoutChangeListener() 
		            	{
				            @Override
				            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop,
				            		int oldRight, int oldBottom)            
				            {
							    int textViewWidth = (right-left);
							    String res ;
							try
							{
							    // search for the number of chars that fit into the width; an overflow restarts from half the guess
							    int numChars = 0;
							    Paint paint = textView.getPaint();					
							    int low=0,high=text.length(),guess;
								// Binary search on the prefix length. When the text is 10
								// characters and 6 fit, guesses run 5, 7, 3, 5, 6, then repeat 6
								// and stop. numChars becomes 7, and the output is the first 5
								// characters plus "...".
								while(numChars != (guess = (low+high)/2))
							    {
							    	numChars = guess;
							    	if(paint.measureText(text, 0, numChars) > textViewWidth)
							    	{
							            high = guess;
							            low = 0;
							    	}
							        else
							        	low = guess;
							    }
								numChars++;
								
							    // Cutting numChars-2 characters leaves room for the dots. If the
							    // whole text fits, it is shown unchanged.
							    if(numChars < text.length())
								     res = text.substring(0, numChars-2) + ("...");
							    else
							    	 res = text;
							    // The shortened text is displayed, while the full original text is
							    // what highlighting is compared against.
							    PicoUtils.highLlightText( context,  res,  text,  textView,  filter,  highlightTextEnable,  colorForgroung,  colorBackgroung);
								
							}
							catch(Throwable e)
							{
								Log.d(TAG, "fitTextView error: " + text);
								textView.setText(text);
								
							}
							// set the text only once
							textView.removeOnLayoutChangeListener(this);
							} 
		            };
		            textView.addOnLayoutChangeListener(listener);         
		            // The listener is stored in the tag so that the next call for this view can
		            // find and remove it.
		            textView.setTag(listener);
            }
           
        }
        catch (Throwable e)
        {
			Log.d(TAG, "fitTextView error: " + text);
			textView.setText(text);
		}
	}


	public static void highLlightText(final Context context, final String text, final String compateStr,final TextView textView,
			final String filter, final boolean highlightTextEnable,final int colorForgroung,final int colorBackgroung) {

		// Highlighting runs only when it is enabled and the filter is non-empty. Otherwise the
		// text is set as is.
		if(highlightTextEnable && 
				filter != null && ! filter.equals(""))
    	{
    		// do some HIGHLIGHTING
    		TextWithHighlighting highlightPoneNumber = new TextWithHighlighting(text,compateStr.toLowerCase());
    		highlightPoneNumber.setForeColor(context.getResources().getColor(colorForgroung));
    		highlightPoneNumber.setBackColor(context.getResources().getColor(colorBackgroung));
    		highlightPoneNumber.setSearchText(filter.toLowerCase());
    		highlightPoneNumber.setHighlightType(TextWithHighlighting.HighlightType.FOREGROUND_AND_BACKGROUND);
    		highlightPoneNumber.highlightText();
    		textView.setText(highlightPoneNumber.getSpanned());
    	}
    	else
    	{
    		textView.setText(text);
    	}
	}
	
	
	
	
	public static boolean startCalling(final Activity context, String number) 
	{
		// Each overload fills in defaults: prefix null, showGUIError true, isParentTab false,
		// videoEnabled false.
		return startCalling(context, number, null);
	}
	public static boolean startCalling(final Activity context, String number, final boolean isParentTab) {
		return startCalling(context, number, null, true, isParentTab);
	}
	
	
	public static boolean startCalling(final Activity context, String number, String prefix) {
		return startCalling(context, number, prefix, true, false);		
	}
	
	/**
	 * @return true only if the user has put the call on the calling activity and so is on a call 
	 */
	public static boolean startCalling(final Activity context, String number, String prefix, boolean showGUIError, boolean isParentTab) {
		return startCalling(context, number, prefix, showGUIError, isParentTab, false);
	}
		
	/**
	 * @return true only if the user has put the call on the calling activity and so is on a call 
	 */
	public static boolean startCalling(final Activity context, String number, String prefix, boolean showGUIError, boolean isParentTab, boolean videoEnabled) 
	{
		// The number is trimmed and cleaned first. A blank result returns false before any state
		// is checked.
		String phoneNumber = PicoUtils.cleanPhoneNumber(number.trim());

		if (phoneNumber.equals("")) {
			return false;
		} else {
			// check that this number is in the whitelist
			WhiteList whiteList = new WhiteList(LoginManager.getClrw().getCc().getOml());
			// Whitelisted numbers skip VoIP completely and are dialed as GSM calls.
			if (whiteList.isNumberInList(number)) 
			{
				dialGsmNumber(context, phoneNumber);
				return true;
			} 						
			else 
			{
				String remoteSipAccountServer = CmsAttributeWrapper.getInstance().getRemoteSipAccountServer();
				// When a remote SIP account server is configured, the call is delegated to the
				// remote client with the raw number and reported as started.
				if (remoteSipAccountServer == null || remoteSipAccountServer.equals("")) 
				{
					// Placing the call is refused while an incoming call is ringing.
					if (MVPhoneCommands.isIncomingCall()) 
						return false;
					else if(MVPhoneCommands.transferModeNumber != null)
					{
				        Log.d(TAG, "bilnd transfer to: " + phoneNumber);
			        	if(PicoUtils.getStringBoolean(R.string.enable_transfer_popup))
			        		GUIUtils.createToast(context, context.getString(R.string.transfer_popup_message));
				        MVPhoneCommands.blindTransfer(MVPhoneCommands.transferModeNumber, phoneNumber);
				        MVPhoneCommands.transferModeNumber = null;
				        
		                Intent intent = new Intent(context,ConnectedActivity.class);
		                context.startActivity(intent);
				        return true;
					}
					else if(MVPhoneCommands.isReachedMaxSessions())
					{
						return false;	
					}					
					else if (MVPhoneCommands.isInGSMCall()) 
						return false;					
					else 
					{
						boolean isDialerCall = false;
						
						Activity parentActivity = context.getParent(); 
						// A call counts as a dialer call only when the hosting tab activity is
						// currently on the dial pad. Otherwise it counts as an address-book call.
						if( parentActivity != null && parentActivity instanceof PicoStartTab)
						{
							
							parentActivity = (PicoStartTab) parentActivity;
							if (((PicoStartTab) parentActivity).isCurrentTab(DialPadActivity.class))
								isDialerCall = true;							
						}

						// check whether number manipulation is enabled for this user
						Enums.UserControlledWithDefaults numberManipulationSetting = Enums.UserControlledWithDefaults.findValue(CmsAttributeWrapper.getInstance().getNumberManipulationSetting());
						boolean numberManipulationEnabled = 		Prefs2.getBoolean(Prefs2.PF.NUMBER_MANIPULATION_SELECTED);						
						// ENABLED always applies manipulation and DISABLED never does. Any other
						// value, including an unknown one, follows the user's preference.
						if(numberManipulationSetting == Enums.UserControlledWithDefaults.ENABLED  || 
								(numberManipulationSetting != Enums.UserControlledWithDefaults.DISABLED && numberManipulationEnabled ))
						{
							Log.d(TAG, "phone number before number manipulation: " + phoneNumber);
							// make number manipulations
							NumberManipulationManager.OutgoingCallType type = isDialerCall? NumberManipulationManager.OutgoingCallType.DIALER : NumberManipulationManager.OutgoingCallType.ADDRESS_BOOK;  
							String phoneNumberManipulated = NumberManipulationManager.getInstance().claculateOutgoingCallNumber(phoneNumber	, type); 	
							Log.d(TAG, "phone number after number manipulation: " + phoneNumber);
							// A null or empty manipulation result keeps the cleaned number.
							if(phoneNumberManipulated != null && ! phoneNumberManipulated.equals(""))
								phoneNumber = phoneNumberManipulated;		
							
						}
										
						

						// The calling screen opens only when SIP registration is active. It gets
						// the number, an optional prefix and the video flag as extras.
						if (MVPhoneCommands.isRegistered()) 
						{
							Intent intent = new Intent(context,CallingActivity.class);
							intent.putExtra("phone_number", phoneNumber);

							if(prefix != null)
								intent.putExtra("call_prefix", prefix);	
							intent.putExtra("video_enabled", videoEnabled);
							context.startActivity(intent);
							// An activity hosted inside the tab container is kept. A standalone
							// caller is finished so that back does not return to it.
							if(! isParentTab && 
									! (context.getParent() instanceof PicoStartTab))
							{
								context.finish();
							}
							return true;
						} 
						else
						{
							// Errors are checked in order: VoIP policy (country) first, then
							// missing internet, then a disabled client, and otherwise a generic
							// connection error.
							if(! ConnectionManager.checkVoipPolicy())
								handleCountryCallError(context);
							else if(! ErrorHandler.handleNoInternetError(context))
							{
						    	if(ConnectionManager.getClientActivateState() == ConnectionManager.ClientActivateState.DISABLED)
								{
									ErrorHandler.handleAppDisabled(context);
								}
								else
								{
									ErrorHandler.handleCallConnectionError(context, null);
								}
							}
									
							return false;
						}
					}
				} 
				else 
				{
					RemoteClientManager.sendCallingRemoteSipMessageAction(number);
					return true;
				}
			}
		}
	}
	
	
	private static void handleCountryCallError(Activity context) 
	{
		DialogInterface.OnClickListener okButton = new DialogInterface.OnClickListener() 
		{
			@Override
			public void onClick(DialogInterface dialog, int which) 
			{
				// OK only closes the dialog.
				dialog.cancel();							
			}							
		};
		GUIUtils.createAlertDialog(	context,
									context.getString(R.string.call_country_error_title),
									context.getString(R.string.call_country_error_message),
									okButton,
									context.getString(R.string.ok_button),
									null,
									null,
									android.R.drawable.ic_dialog_alert); 
	}

		
	private static void dialGsmNumber(Activity context, String phoneNumber) 
	{
		try 
		{
			// The proximity lock is released before the system dialer takes over the screen.
			LockManager.releaseProximitySensorScreenLock();
			Intent it = new Intent(Intent.ACTION_CALL, Uri.parse("tel:"+ phoneNumber));
			// The preference marks the next call as GSM before the dial intent is sent.
			Prefs.setSPNextCallToGsm(true);
			context.startActivity(it);
		} 
		catch (Throwable e)
		{
			Log.e(TAG, "call gsm error", e);
		}
		// The call is logged even if starting the dialer threw. The flag is set just before, so
		// addOutgoingCallToDB records it.
		PhApp.addCurrentCallToDB = true;
		PicoUtils.addOutgoingCallToDB(phoneNumber);
	}
	
	
	public static void addOutgoingCallToDB(String phoneNumber) 
	{
		// The flag is consumed on entry, so each time it is set exactly one entry is written.
		if (PhApp.addCurrentCallToDB) {
			PhApp.addCurrentCallToDB = false;

			// get user name
			SipContact userName = MVPhoneCommands.getUserName(MVPhoneCommands.getSession(MVPhoneCommands.getOutgoingSessionId()));
			String number;
			// The number comes from the outgoing SIP session's contact when there is one, and
			// otherwise from the argument.
			if (userName == null) {
				number = phoneNumber;
			} else {
				number = userName.getPhoneNumber();
			}
			AddressBookUtils.getNameByPhoneNumber(number);
			long time = System.currentTimeMillis();
			// Start and end time are the same moment; CALLTYPEOUTGOING is the call kind passed to CallEntry.
			CallsTable.getInstance().addCall(new CallEntry(number, time, time, PhApp.CALLTYPEOUTGOING));

		}
	}

	public static String getIMEI(Context context) {
		TelephonyManager telephonyManager = (TelephonyManager) context
				.getSystemService(Context.TELEPHONY_SERVICE);
		// The system TelephonyManager provides the device id.
		return telephonyManager.getDeviceId();
	}
}
