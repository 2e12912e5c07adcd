/*
 * Serves a fixed SIP account and client configuration from the app's string resources in place of
 * a remote distribution service. combinedLogin does the real work: it reads the visibility flags
 * and the SIP proxy and user values, packs them into a login result, sets start-up and SMS flags
 * on the app-wide preferences and app class, and writes the account to the phone engine when none
 * is stored yet. The no-argument overload funnels into it with an empty UiInfo. The other members
 * return empty or fixed results, and every init overload keeps nothing, so no call order is
 * needed.
 */
package com.oblezo.ws.v4;

import android.content.Context;

import com.oblezo.android.engine.MVPhoneCommands;
import com.oblezo.android.infra.AndroidAdapter;
import com.oblezo.android.pico.PhApp;
import com.oblezo.android.pico.PicoUtils;
import com.oblezo.android.pico.R;
import com.oblezo.android.pico.preferences.Prefs;
import com.oblezo.mvutil.Log;
import com.oblezo.mvutil.enums.TransportType;
import com.oblezo.ws.hostlynx.services.commons.cos.DistributionUserCOS;
import com.oblezo.ws.hostlynx.services.distribution.client.base.BCmsError;
import com.oblezo.ws.hostlynx.services.distribution.client.base.BNativeAddressBookEntry;
import com.oblezo.ws.hostlynx.services.distribution.client.base.BUiInfo;
import com.oblezo.ws.hostlynx.services.distribution.client.v4.AdditionalClientConfiguration;
import com.oblezo.ws.hostlynx.services.distribution.client.v4.ApplicationUsersQueryResultWrapper;
import com.oblezo.ws.hostlynx.services.distribution.client.v4.CombinedLoginResultWrapper;
import com.oblezo.ws.hostlynx.services.distribution.client.v4.ConfigurationVisibility;
import com.oblezo.ws.hostlynx.services.distribution.client.v4.KeepAliveResultWrapper;
import com.oblezo.ws.hostlynx.services.distribution.client.v4.SipConfiguration;
import com.oblezo.ws.hostlynx.services.distribution.client.v4.SmsResultWrapper;
import com.oblezo.ws.hostlynx.services.distribution.client.v4.TriggerCallbackResultWrapper;
import com.oblezo.ws.hostlynx.services.distribution.client.v4.UiInfo;
import com.oblezo.ws.hostlynx.services.distribution.client.v4.token.TokenResultWrapper;
import com.oblezo.ws.manager.v4.WsManagerInterface;
import com.oblezo.ws.manager.v5.SRW;

import java.util.List;

public class StandaloneWsManager implements WsManagerInterface {

	/**
	 * Login method codes; getToken and the loginMethod default both use IMSI (1).
	 */
	public static final int UUID = 0;
	public static final int IMSI = 1;
	public static final int IMEI = 2;
	public static final int OS_IDENTIFIER = 3;
	
	/**
	 * Public and mutable, so any caller can change what getLoginMethod reports; it starts at IMSI.
	 */
	public int loginMethod = IMSI;

	private static final String TAG = "SA_WS";

	public StandaloneWsManager() {
		
	}
	
	@Override
	public String getUniqueUserIdentifier() {
		// Always empty, since setUniqueUserIdentifier keeps nothing.
		return "";
	}

	@Override
	public void setUniqueUserIdentifier(String uniqueUserIdentifier) {
	}

	@Override
	public void init(String distributionServiceBaseUrl, String tokenServiceBaseUrl, Context amContext, String osIdentifier) {		
	}

	@Override
	public CombinedLoginResultWrapper combinedLogin(BUiInfo bUiInfo) {
		CombinedLoginResultWrapper clrw = new CombinedLoginResultWrapper();
		
		// Resources come from the app-wide context held by AndroidAdapter, not from a context
		// passed to init, which is ignored.
		Context context = AndroidAdapter.getContext();

		// All the configuration values are read from the string resources (R class)
		AdditionalClientConfiguration acc = new AdditionalClientConfiguration();
		ConfigurationVisibility cv = new ConfigurationVisibility();
		// Each valueOf needs the resource text to match a FieldVisibilityStatus constant name
		// exactly, or it throws IllegalArgumentException; these calls sit outside the try below,
		// so that exception reaches the caller.
		cv.setUv( DistributionUserCOS.FieldVisibilityStatus.valueOf(context.getString(R.string.usernameVisibility)) );
		cv.setAnv( DistributionUserCOS.FieldVisibilityStatus.valueOf(context.getString(R.string.authorizationNameVisibility)) );
		cv.setApv( DistributionUserCOS.FieldVisibilityStatus.valueOf(context.getString(R.string.authorizationPasswordVisibility)) );
		cv.setDnv( DistributionUserCOS.FieldVisibilityStatus.valueOf(context.getString(R.string.domainNameVisibility)) );
		cv.setSsav( DistributionUserCOS.FieldVisibilityStatus.valueOf(context.getString(R.string.softSwitchAddressVisibility)) );
		cv.setSspv( DistributionUserCOS.FieldVisibilityStatus.valueOf(context.getString(R.string.softSwitchPortVisibility)) );
		cv.setSstv( DistributionUserCOS.FieldVisibilityStatus.valueOf(context.getString(R.string.softSwitchTransportVisibility)) );
		acc.setFv(cv);
		
		String sip_proxy_domain = context.getString(R.string.sip_proxy_domain);
		String sip_proxy_ip = context.getString(R.string.sip_proxy_ip);
		String sip_proxy_transport = context.getString(R.string.sip_proxy_transport);
		// A non-numeric port string throws NumberFormatException here, also outside the try;
		// resource text 5060 gives 5060.
		Integer sip_proxy_port = Integer.valueOf(context.getString(R.string.sip_proxy_port));
		// The transport text must spell a TransportType constant exactly, case included, because
		// no case conversion is done here.
		TransportType transportType = TransportType.valueOf(sip_proxy_transport);

		String sip_user_name = context.getString(R.string.sip_user_name);
		String sip_user_id = context.getString(R.string.sip_user_id);
		String sip_password = context.getString(R.string.sip_password);
		String sipDisplayName = context.getString(R.string.sip_display_Name);
		
		SipConfiguration sc = new SipConfiguration();
		sc.setSsa(sip_proxy_ip);
		sc.setSsp(sip_proxy_port);
		sc.setSst(transportType);
		sc.setDn(sip_proxy_domain);
		sc.setUn(sip_user_name);
		sc.setAn(sip_user_id);
		sc.setAp(sip_password);
		acc.setSc(sc);
		clrw.setAcc(acc);			

		// Global side effects: auto start follows the resource flag, and changing that mode is
		// always enabled.
		Prefs.setAutoStartupMode(PicoUtils.getStringBoolean(R.string.auto_start));
		Prefs.setEnableAutoStartupModeChange(true);
		
		// Sets the static SMS flag on PhApp from the resource boolean.
		PhApp.enableDisableSMS = PicoUtils.getStringBoolean(R.string.enable_sms_button);

		try {
			// A blank user name, such as three spaces, trims to empty and skips the account write,
			// so the result still carries the configuration but the engine is not updated.
			if (!sip_user_name.trim().equals("")) {
				// Only write the account when no SIP user name is stored in the shared preferences yet
				if (!Prefs.readSipUserNameFromSharedPreferences()) {
					// The transport is passed through PicoUtils.getTransportType before reaching
					// the engine, and the port is unboxed to int.
					MVPhoneCommands.updateAccount(sip_user_name,
											  sip_user_id,
											  sip_password,
											  sipDisplayName,
											  sip_proxy_domain,
											  PicoUtils.getTransportType(transportType),
											  sip_proxy_ip,
											  sip_proxy_port.intValue());
				}
			}
		} catch (Exception e) {
			// Failures of the preference read or the account update are logged and swallowed; the
			// result is still returned as built.
			Log.e(TAG, "Oops", e);
		} 
		
		return clrw;
	}

	@Override
	public CombinedLoginResultWrapper combinedLogin() {
        // An empty UiInfo is enough, since the overload above never reads its argument.
        BUiInfo bUiInfo = new UiInfo();
        return combinedLogin(bUiInfo);
	}

	@Override
	public KeepAliveResultWrapper keepAlive() {
		// This and the calls below do no network work and return fresh wrappers with no fields set
		// from their arguments.
		return new KeepAliveResultWrapper();
	}

	@Override
	public int getKeepAliveSecondsInterval() {
		// Zero interval, matching a keepAlive that does nothing.
		return 0;
	}

	@Override
	public SmsResultWrapper sendSms(String smsContent, String destinationNumber) {
		return new SmsResultWrapper();
	}

	@Override
	public TriggerCallbackResultWrapper triggerCallback(String destinationNumber) {
		return new TriggerCallbackResultWrapper(); 
	}

	@Override
	public TokenResultWrapper getToken() {
		TokenResultWrapper trw = new TokenResultWrapper();
		// The token's af field is always IMSI, whatever loginMethod currently holds.
		trw.setAf(IMSI);
		return trw;
	}

    @Override
    public ApplicationUsersQueryResultWrapper queryApplicationUsers(String nativeCountryIsoCode, List<BNativeAddressBookEntry> bNativeAddressBookEntryList, boolean sendNative) {
        return new ApplicationUsersQueryResultWrapper();
    }

    @Override
	public BCmsError getLastErrorFromCMS() {
		// Fixed placeholder error text, as no method here records errors.
		return new BCmsError("None");
	}

	@Override
	public int getLoginMethod() {
		return loginMethod;
	}

	@Override
	public SRW signup(String uniqueUserIdentifier) {
		// No signup is done here; callers get null and must check for it.
		return null;
	}

    /**
     * Each extended init overload ignores every argument, like the four-argument one.
     */
    @Override
    public void init(String distributionServiceBaseUrl, String tokenServiceBaseUrl, Context context, String branchName, List<String> sslCertificateIssuerFilter, boolean useNativeTrustManager, int timeOutIntervalSec) {
    }

    @Override
    public void init(String distributionServiceBaseUrl, String tokenServiceBaseUrl, Context context, String branchName, List<String> sslCertificateIssuerFilter, boolean useNativeTrustManager) {
    }

    @Override
    public void init(String distributionServiceBaseUrl, String tokenServiceBaseUrl, Context context, String branchName, List<String> sslCertificateIssuerFilter) {
    }
}
