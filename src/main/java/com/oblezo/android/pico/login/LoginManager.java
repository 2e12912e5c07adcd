/*
 * Drives login and account setup for the phone client by keeping one shared combined login result
 * and one set of SIP parameters in static fields. initCmsWrapper configures the distribution
 * client, and performGetToken then may fetch a CMS token. initClrwSettings loads the login result
 * (from the local offline copy if none is held), copies it into SipParams and preferences, and
 * ends by calling updateAccount, which registers the SIP account and logs in. setAppState and
 * getAppState keep an in-memory flag and a persisted flag together so that a restart after an
 * unclean exit can be told apart from a normal close or a logout.
 */
package com.oblezo.android.pico.login;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.oblezo.android.engine.MVPhoneCommands;
import com.oblezo.android.infra.AndroidAdapter;
import com.oblezo.android.infra.codec.CodecUtils;
import com.oblezo.android.pico.NumberManipulation.NumberManipulationManager;
import com.oblezo.android.pico.PhApp;
import com.oblezo.android.pico.PicoUtils;
import com.oblezo.android.pico.R;
import com.oblezo.android.pico.c2dm.C2dmCallParams;
import com.oblezo.android.pico.c2dm.C2dmUtils;
import com.oblezo.android.pico.cms.CmsKeepAlive;
import com.oblezo.android.pico.cms.CmsKeepAliveManager;
import com.oblezo.android.pico.data.Enums;
import com.oblezo.android.pico.data.OfflineMode;
import com.oblezo.android.pico.data.SipParams;
import com.oblezo.android.pico.genericlogin.LoginClassification;
import com.oblezo.android.pico.policy.CallPolicy;
import com.oblezo.android.pico.policy.ConnPolicy;
import com.oblezo.android.pico.policy.WhiteList;
import com.oblezo.android.pico.preferences.Prefs;
import com.oblezo.android.pico.preferences.Prefs2;
import com.oblezo.android.pico.preferences.PrefsEnum;
import com.oblezo.android.pico.receivers.OutCallReceiver;
import com.oblezo.mvutil.Log;
import com.oblezo.sip.stack.SipException;
import com.oblezo.ws.hostlynx.services.distribution.DistributionEnums;
import com.oblezo.ws.hostlynx.services.distribution.client.base.BCombinedLoginResultWrapper;
import com.oblezo.ws.hostlynx.services.distribution.client.v4.token.base.BTokenResultWrapper;
import com.oblezo.ws.manager.CmsAttributeWrapper;
import com.oblezo.ws.manager.CmsWrapper;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class LoginManager {
	static final String TAG = "LoginActivity";

	/**
	 * Filled by initClrwSettings, getSipParams (stand-alone only) or reset, and read by
	 * updateAccount, updatePushDomainParams and reset, which dereference it without a null check.
	 */
	private static SipParams sipParams; 
	public static BCombinedLoginResultWrapper clrw = null;
	/**
	 * Set by performGetToken: the fetched CMS token, or null in push mode.
	 */
	private static BTokenResultWrapper trw = null;
	/**
	 * Static default false means a fresh process starts as not open; comparing it with the
	 * persisted Prefs flag is how getAppState detects a crash.
	 */
	private static boolean isAppOpen = false; 
	public static LoginClassification.LoginMethod loginMethod = LoginClassification.LoginMethod.PICO_LOGIN;
	public static CallPolicy callPolicy;
	public static WhiteList whiteList;
	public static void setConnPolicy(ConnPolicy connPolicy) {
		return;
	}
	
	public enum AppLoginState {
		CLOSED,
		CRUSHED,
		LOGOUT,
		ACTIVE,
		
	}
	
	/**
	 * Only fetches a token when the cmms_enable resource is false and the login method is not UPC;
	 * otherwise it returns true and leaves trw untouched. It returns false in push mode, where trw
	 * is cleared, and when CmsWrapper.getToken returns null.
	 */
	public static boolean performGetToken(){
		
		boolean returnValue = true;
		if (!PicoUtils.getStringBoolean(R.string.cmms_enable) && loginMethod != LoginClassification.LoginMethod.UPC_LOGIN){
		
		initCmsWrapper();
		
		Log.d(TAG, "push mode state " + Prefs.getPushMode());
		
		if (Prefs.getPushMode()){
			trw = null;
			returnValue = false;
			Log.d(TAG, "push mode don't need cms token");
		}
		else{
				trw = CmsWrapper.getToken();
				if (trw != null){
					Log.d(TAG, "Got the token from the CMS");
				}
			else{
				Log.e(TAG, "Couldn't get the CMS token!");
				returnValue = false;
			}
		}
		}
		
		return returnValue;
	}
	
	public static void initCmsWrapper(){
		String cmsURL = AndroidAdapter.getContext().getString(R.string.cms);
		
		Log.d(TAG, "Distribution Service Base URL:" + cmsURL);

		//A separate authentication URL may be given in the "token_service" string resource;
		//otherwise the distribution URL is used for both.
		String tokenServiceURL = AndroidAdapter.getContext().getString(R.string.token_service);
		if (tokenServiceURL == null || tokenServiceURL.length() == 0){
			tokenServiceURL = cmsURL;
		}
		Log.d(TAG, "Token Service Base URL:" + tokenServiceURL);
		
		Context context = AndroidAdapter.getContext().getApplicationContext();
		
		String appName = context.getString(R.string.branch_name);
		// Integer.parseInt throws NumberFormatException if the cms_version resource is not
		// numeric.
		int cms_version = Integer.parseInt(context.getString(R.string.cms_version));
		CmsWrapper.CMSVersion version = CmsWrapper.CMSVersion.version4;
		// Maps the resource number to a CMS protocol version: 9 selects version5JSON. Any unlisted
		// value, such as 3, keeps the version4 default.
		switch (cms_version) {
		case 4:
			version = CmsWrapper.CMSVersion.version4;
			break;

		case 6:
            version = CmsWrapper.CMSVersion.version6;
            break;
		case 7:
            version = CmsWrapper.CMSVersion.version7;
            break;
		case 8:
            version = CmsWrapper.CMSVersion.version8;
            break;
		case 5:
            version = CmsWrapper.CMSVersion.version5;
            break;
		case 9:
            version = CmsWrapper.CMSVersion.version5JSON;
            break;

		default:
			break;
		}
		
		String certsArray[] = AndroidAdapter.getContext().getResources().getStringArray(R.array.ssl_certificate_issuer_filter_list);
		List<String> ssl_certificate_issuer_filter_list = new ArrayList<String>();
		for (String certificate : certsArray){
			ssl_certificate_issuer_filter_list.add(certificate);
		}
		Log.d(TAG, version.toString());
		// The version is set on CmsWrapper before init runs with the URLs, app name and
		// certificate issuer filters.
		CmsWrapper.setCMSVersion(version);
		boolean use_native_trust_manager = PicoUtils.getStringBoolean( R.string.use_native_trust_manager);
		CmsWrapper.init( cmsURL, tokenServiceURL, context, appName, ssl_certificate_issuer_filter_list, use_native_trust_manager);
		
		boolean use_base64_headers = PicoUtils.getStringBoolean( R.string.use_base64_headers);
		CmsWrapper.setUseBase64Headers(use_base64_headers);
		
	}
	
	/**
	 * Order matters: clrw must be non-null before saveCLRWSettings dereferences it. Push overrides
	 * run after setSipConfiguration so that configuration does not overwrite them. updateAccount
	 * comes last because it registers with the resulting sipParams.
	 */
	public static void initClrwSettings(){
		if (clrw == null){
			//fall back to the locally saved login result
		OfflineMode offlineMode = new OfflineMode(null);
		clrw = offlineMode.readClrw();
		}
		
		if (sipParams == null){
			sipParams = new SipParams();
		}
		sipParams.setSipConfiguration(clrw);
		saveCLRWSettings();
		
		handleUPCAttributes();
		
		if (Prefs.getPushMode()){
			Log.d(TAG, "push mode read the clrw from the local file ");
			// Push mode is cleared here, so the push proxy override applies to one load only.
			Prefs.setPushMode(false);
			updatePushDomainParams();
		}
		
		updateAccount();
	}
	/**
	 * Each value falls back in turn. Transport comes from the push call params when they carry
	 * one. The domain is the CMS push domain, else the push host, else the current proxy IP when
	 * the result is null or "0". The port is the CMS push port unless it is -1, in which case the
	 * push port string is parsed; Integer.valueOf throws on a non-numeric string.
	 */
	private static void updatePushDomainParams(){
		String transport =  sipParams.getSipProxyTransport();
		String pushDomain = CmsAttributeWrapper.getInstance().getPushSipDomain();
		int pushPort = CmsAttributeWrapper.getInstance().getPushSipPort(); 
		C2dmCallParams callParams = Prefs.getPushModeCallParams();
		if (callParams.getSswTransportType() != null){
			transport  = callParams.getSswTransportType();
		}
		if (pushDomain == null){
			pushDomain = callParams.getMvpnsSipHost();
		}
		Log.d("BBB", "Sip port = " + pushPort);
		if (pushPort == -1){
			pushPort = Integer.valueOf(callParams.getMvpnsSipPort());
			
		}
		if (pushDomain == null || pushDomain.equals("0")){ //if push domain Ip wasn't set
			pushDomain = sipParams.getSipProxyIp();
		}
		
		sipParams.setSipProxyIp(pushDomain);
		sipParams.setSipProxyPort(pushPort);
		sipParams.setSipProxyTransport(transport);
		
	}
	
	/**
	 * Copies CMS-driven settings from clrw and CmsAttributeWrapper into Prefs/Prefs2. It requires
	 * clrw to be non-null.
	 */
	private static void saveCLRWSettings(){
		
		int oldValue = CmsAttributeWrapper.getInstance().
				getAppRatingInitialMessageInterval();
		int oldSecondaryValue = CmsAttributeWrapper.getInstance().
				getAppRatingSecondaryMessageInterval();
		
		// -1 marks an absent interval, so the rating intervals are stored only when both are
		// present.
		if (oldValue != -1 && oldSecondaryValue != -1){
			Prefs.setAppRatingInitialMessageInterval(Prefs.getCustomerId(), oldValue);
			Prefs.setAppRatingSecondaryMessageInterval(Prefs.getCustomerId(), oldSecondaryValue);
		}
		
		// ENABLED or DISABLED forces the auto-start preference to true or false and locks it.
		// USER_CONTROLLED keeps the user's current value and allows the user to change it.
		if ( clrw.getCc() != null && clrw.getCc().getAsm() != null) {
		if (clrw.getCc().getAsm() != DistributionEnums.AutoStartupMode.USER_CONTROLLED)
		    Prefs.setAutoStartupMode(clrw.getCc().getAsm() == DistributionEnums.AutoStartupMode.ENABLED);
		Prefs.setEnableAutoStartupModeChange(clrw.getCc().getAsm() == DistributionEnums.AutoStartupMode.USER_CONTROLLED);
		}
		
		Enums.UserControlled stunSetting = Enums.UserControlled.findValue(CmsAttributeWrapper.getInstance().getStunSetting()); 
		// STUN and video follow the same rule: a fixed CMS setting overwrites the user flag, while
		// USER_CONTROLLED leaves it alone. The setting itself is always stored.
		if (stunSetting != Enums.UserControlled.USER_CONTROLLED)
			Prefs2.setBoolean(Prefs2.PF.STUN_ENABLED, (stunSetting == Enums.UserControlled.ENABLED));
		Prefs2.setEnum(Prefs2.PEF.STUN_SETTING, stunSetting);
		
		Enums.UserControlled videoSetting = Enums.UserControlled.findValue(CmsAttributeWrapper.getInstance().getVideoSetting()); 
		if (videoSetting != Enums.UserControlled.USER_CONTROLLED)
			Prefs2.setBoolean(Prefs2.PF.VIDEO_ENABLED, (videoSetting == Enums.UserControlled.ENABLED));
		Prefs2.setEnum(Prefs2.PEF.VIDEO_SETTING, videoSetting);
		
		boolean enableCallInterception = false;
		if (clrw.getCc() != null) {
			enableCallInterception = clrw.getCc().isEci();
		}
		// Interception is on if either the login result's cc flag or the CMS attribute enables it.
		if (!enableCallInterception) {
			enableCallInterception = CmsAttributeWrapper.getInstance().isCallInterceptionEnabled();
		}
		
		Prefs.setCallInterceptionEnabledChange(enableCallInterception);
			if (enableCallInterception){
			    // The intent filter is updated only when the user has also enabled interception,
			    // and it is passed the current registration state.
			    if (Prefs.isCallInterceptionEnabled() == PrefsEnum.CallInterceptionState.ENABLED_BY_USER)
			    	OutCallReceiver.setCallInterceptionIntentFilter(MVPhoneCommands.isRegistered());
		    }
	
	
		// When keep-alive is enabled, a CmsKeepAlive is built with the kasi interval in seconds
		// and its timer is stopped before being started.
		if (clrw.isEka()){
			int kaSec = clrw.getKasi();
			new CmsKeepAlive(kaSec, CmsKeepAliveManager.keepAliveResult);
			CmsKeepAlive.getInstance().stopTimer();
			CmsKeepAlive.getInstance().startTimer();
			
		}
		
		Enums.UserControlledWithDefaults numberManipulationSetting = Enums.UserControlledWithDefaults.findValue(CmsAttributeWrapper.getInstance().getNumberManipulationSetting()); 
		// CMS-fixed modes (DISABLED, ENABLED) hide the number manipulation option, and both
		// user-controlled modes show it.
		switch (numberManipulationSetting) {
			case DISABLED:
			case ENABLED:
				Prefs2.setBoolean(Prefs2.PF.NUMBER_MANIPULATION_VISIBLE, false);
				break;
			case USER_CONTROLLED_DEFAULT_DISABLED:
			case USER_CONTROLLED_DEFAULT_ENABLED:
				Prefs2.setBoolean(Prefs2.PF.NUMBER_MANIPULATION_VISIBLE, true);
				break;
			default:
				break;
		}
		
		if (numberManipulationSetting != Enums.UserControlledWithDefaults.DISABLED) {
			NumberManipulationManager.getInstance().init();
			//Set the N_M selected preference to its default only while it is not yet initialized.
			Boolean isNumManInit = Prefs2.getBoolean(Prefs2.PF.NUMBER_MANIPULATION_INIT);
			Boolean defaultSelection = numberManipulationSetting == Enums.UserControlledWithDefaults.USER_CONTROLLED_DEFAULT_ENABLED;
			// The default selection is written only while NUMBER_MANIPULATION_INIT is false and a
			// manipulation object exists. For example, USER_CONTROLLED_DEFAULT_ENABLED stores
			// true, which keeps a later user choice from being overwritten.
			if (!isNumManInit && NumberManipulationManager.numberManipulationObject != null) {	
				Prefs2.setBoolean(Prefs2.PF.NUMBER_MANIPULATION_SELECTED, defaultSelection);
			}
		}
		
		int connPolicy = Prefs2.getInt(Prefs2.PF.LOCAL_CONNECTION_POLICY);
		Log.d("BBB", "localConnPolicy = " + connPolicy);
		// The CMS default is written once, so a policy the user chose later survives a re-login.
		// Home-and-go and the home MCC below are overwritten on every call.
		if (connPolicy == -1) {    // only set default value if there is none in shared preferences
			connPolicy = CmsAttributeWrapper.getInstance().getConnPolicyDefaultSetting();
			Log.d("BBB", "new localConnPolicy = " + connPolicy);
			Prefs2.setInt(Prefs2.PF.LOCAL_CONNECTION_POLICY, connPolicy);
		}
		boolean homeAndGoEnabled = CmsAttributeWrapper.getInstance().getHomeAndGoEnabled();
		Log.d("BBB", "homeAndGo = " + homeAndGoEnabled);
		Prefs2.setBoolean(Prefs2.PF.HOME_AND_GO_ENABLED, homeAndGoEnabled);
		String mcc = CmsAttributeWrapper.getInstance().getHomeCountryMcc();
		Log.d("BBB", "home country mcc = " + mcc);
		Prefs2.setString(Prefs2.PF.HOME_COUNTRY_MCC, mcc);
	}
	
	private static void handleUPCAttributes(){
		int offlineModeSavedCounter = 
				CmsAttributeWrapper.getInstance().getOfflineModeCounterLimit();
		
		// -1 marks an absent counter. 0 and above are stored as the offline mode limit.
		if (offlineModeSavedCounter > -1){
			Prefs.setOfflineModeMaxCounter(offlineModeSavedCounter);
		}
	}
	
	
	/**
	 * Steps run in order: deactivate the customer, disable and stop push with a sign-out header,
	 * log out of the phone engine, and mark the app closed before restarting. doFirstAuthenticate
	 * clears remember-me so the restarted app goes to first authentication.
	 */
	public static void signOffClient(boolean doFirstAuthenticate){
		//signOFF push registration
		Prefs.setActivated(Prefs.getCustomerId(), false);
		Prefs.setPushServiceEnabled(false);
		
		closePushService();
		
		MVPhoneCommands.logout();
		if (doFirstAuthenticate){ //go to first authentication
			Prefs.setRememberMe(false);
		}
		Prefs.setAppOpen(false); 
		PicoUtils.restartApplication(); 
			}
			
	public static void closePushService(){
		C2dmUtils.stopService();
		C2dmUtils.addPushSignoutHeader();
	}
	/**
	 * Update account.
	 */
	public static boolean updateAccount() {
		// sipParams must already be set, because it is dereferenced below even when clrw was just
		// read from the offline copy.
		if (clrw == null){
			OfflineMode offlineMode = new OfflineMode(clrw);
			clrw = offlineMode.readClrw();
		}
		
		// A SipException returns false before any network reinit or login is tried.
		if (sipParams.isSipParamsValid()) {
			try {
				MVPhoneCommands.updateAccount(sipParams.getSipUserName(), sipParams.getSipUserId(),
						sipParams.getSipUserPassword(), sipParams.getSipDisplayName(), sipParams.getSipProxyDomain(),
						sipParams.getSipProxyTransportObject(), sipParams.getSipProxyIp(), sipParams.getSipProxyPort() );
			} catch (SipException e1) {
				Log.e(TAG, "update account error", e1);
				
				return false;
			}
		}

		try {
			PhApp.reinitNetwork(AndroidAdapter.getContext().getApplicationContext());
			// Login is skipped while a push call is in progress. Login errors are only logged, so
			// the method still returns true.
			if (Prefs.getPushModeCallState() == false){ //Don't login to the phone (do the login business only in a normal call sate) 
				MVPhoneCommands.login();
			}
		} catch (Throwable e) {
			Log.e(TAG,"login error", e);

		}
		// Codecs are set when an account exists or the app is stand-alone.
		if (MVPhoneCommands.isAccountSet()
				|| (PicoUtils.isStandAlone())) {
			try {
				MVPhoneCommands.setCodecsForCms(false);
				// The call policy is built in its own try so that its failure is logged without
				// triggering the codec fallback below.
				try {
					callPolicy = new CallPolicy(getClrw());
				}
				 catch (Throwable e) {
					 Log.e(TAG, "ConnPolicy: callPolicy error", e);
				 }
			} catch (Throwable e) {
				Log.e(TAG, "setCodecsFinal() failed. Running setCodecs().", e);
				// if it is a problem with cms, at least get the codecs set.
				  CodecUtils.setCodecsForStandAlone(R.array.supported_codec_list, false, CmsAttributeWrapper.getInstance().getEnablePTimeForSDP());
			}
		}
	
		
		return true;
	}

	//TODO change the method name
	 /*
	* Checks the sms inbox for messages matching the configured patterns
	* and returns the UUID that follows the pattern's ": " separator.
	*/
   public static String  parseSMSMessages() {
	   
   	// Each configured regex is run against every inbox body. A match stops scanning for that
   	// pattern only, so a later pattern's match replaces an earlier UUID. When nothing matches, the
   	// empty string is returned.
   	String uuid = "";
	Uri smsUri = Uri.parse("content://sms/inbox");
	String filters[] = AndroidAdapter.getContext().getResources().getStringArray(R.array.sms_patterns_array);
	Pattern pattern;
    for (int i =0; i< filters.length; i++) {
    	Cursor c = AndroidAdapter.getContext().getContentResolver().query(smsUri, null, null, null, null);

		pattern = Pattern.compile(filters[i]); 	// Create a Pattern object
		if (c.moveToFirst()) {
			do {
				try {

					int index = c.getColumnIndexOrThrow("body");
					String line = c.getString(index).toString();

					Matcher m = pattern.matcher(line);

					if (m.find()) {
						// The filter's text before ": " is searched as a literal in the body, then
						// the ": " after it is located. For example, filter "Code: [0-9a-f]+" on
						// "Your Code: ab12. Bye" gives a prefix at 5 and ": " at 9. rest becomes
						// ": ab12. Bye", which splits on space or dot into [":", "ab12", "",
						// "Bye"], so uuid is "ab12". A filter without ": " throws in substring and
						// is swallowed by the catch below.
						int index2 = line.indexOf(filters[i].substring(0,filters[i].indexOf(": ")));
						index2 += line.substring(index2,line.length()).indexOf(": ");
						String rest = line.substring(index2,line.length());
						uuid = rest.split("[ \\.]")[1];
						Log.d(TAG, "Found UUID = " + uuid + " in SMS message = " + line);
						break;
					}
				} catch (IllegalArgumentException e) {
					// if no SMS body found don't do anything
				} catch (Exception e) {
				}
			} while (c.moveToNext());
		}
		c.close();
    }

	if (uuid.equals(""))
		Log.d(TAG, "UUID not found in SMS messages");
	   
	   	   
	   return uuid;
   }

   /**
    * Only in stand-alone mode is sipParams built lazily from the offline copy. Otherwise this
    * returns null until initClrwSettings or reset has run.
    */
   public static SipParams getSipParams(){
	   if (PicoUtils.getStringBoolean(R.string.stand_alone_enable)){
		   if (sipParams == null){
			   	sipParams = new SipParams();
				OfflineMode offlineMode = new OfflineMode(null);
				sipParams.setSipConfiguration(offlineMode.readClrw());
		   }
	   }
	   return sipParams;
   }
   
   public static void setClrw(BCombinedLoginResultWrapper rw){
	   clrw = rw;
   }
   public static void setCLRW(){
	   if (clrw == null){
			OfflineMode offlineMode = new OfflineMode(null);
			clrw = offlineMode.readClrw();
	   }
   }
   
   /**
    * As with getSipParams, the offline fallback applies only in stand-alone mode, so this can
    * return null.
    */
   public static BCombinedLoginResultWrapper getClrw(){
		if (PicoUtils.getStringBoolean(R.string.stand_alone_enable)){
		    if (clrw == null){
		    	OfflineMode offlineMode = new OfflineMode(null);
		    	clrw = offlineMode.readClrw();
		    }
		}
		return clrw;
	}

   /**
    * Each state writes a distinct (in-memory, persisted) pair. ACTIVE is (true, true), CLOSED is
    * (false, false), CRUSHED is (false, true) and LOGOUT is (true, false), so getAppState in the
    * same process reads back the state that was set.
    */
   public static void setAppState(AppLoginState state){
	    switch (state) {
	    case CLOSED:
	    	isAppOpen = false;
			Prefs.setAppOpen(false);
	    	break;
    	case ACTIVE:
    		isAppOpen = true;
    		Prefs.setAppOpen(true);
    		break;
		case CRUSHED:
			isAppOpen = false;
			Prefs.setAppOpen(true);
			break;
		case LOGOUT:
			isAppOpen = true;
			Prefs.setAppOpen(false);
	    	break;
	    	
		default:
			break;
		}
	}

	/**
	 * Decodes the pair written by setAppState. After a process restart isAppOpen is false, so a
	 * persisted "open" flag left by a session that never closed yields CRUSHED.
	 */
	public static AppLoginState getAppState(){
		AppLoginState state = AppLoginState.ACTIVE;
		if (!Prefs.isAppOpen() && !isAppOpen){
			state = AppLoginState.CLOSED;
		}
		if (Prefs.isAppOpen() && !isAppOpen){
			state = AppLoginState.CRUSHED;
		}
		if (!Prefs.isAppOpen() && isAppOpen){
			state = AppLoginState.LOGOUT;
		}
		Log.d(LoginManager.TAG, "App state: " + state);
		return state;
	}
	
	/**
	 * The old session is signed out of push, logged out and its accounts cleared before clrw and
	 * sipParams are replaced, so updateAccount registers only the new credentials. sipParams must
	 * already exist.
	 */
	public static void reset(BCombinedLoginResultWrapper newClrw) {
		C2dmUtils.addPushSignoutHeader();
		MVPhoneCommands.logout();
		MVPhoneCommands.clearAccounts();
		clrw = newClrw;
		sipParams.setSipConfiguration(clrw);
		updateAccount();
	}

}
