/*
 * Singleton REST client that signs and sends device and user requests to a server's distribution,
 * integration and token endpoints. init gathers device identity (IMSI, IMEI, MSISDN, network
 * codes, build data) into the shared params object, which most calls then post as their body. Each
 * call computes a client token into params, posts, and wraps the JSON reply. On
 * AUTHORIZATION_REQUIRED it stores the returned token, re-signs and retries once. It then throws
 * on any other failure reason, stores the token and clears lastErrorFromCMS. Failures return null
 * and leave the cause in lastErrorFromCMS. SharedPreferences keep the activation key, UUID and
 * credential digest so that later calls and later processes can sign requests.
 */
package com.rest.android.cmsclient.api.V7;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.telephony.TelephonyManager;

import com.oblezo.mvutil.GeneralUtils;
import com.oblezo.mvutil.Log;
import com.oblezo.mvutil.device.DeviceUtils;
import com.oblezo.ws.hostlynx.services.distribution.DistributionEnums;
import com.oblezo.ws.hostlynx.services.distribution.client.ContentPageDescription;
import com.oblezo.ws.hostlynx.services.distribution.client.base.BApplicationUsersQueryRequest;
import com.oblezo.ws.hostlynx.services.distribution.client.base.BApplicationUsersQueryResultWrapper;
import com.oblezo.ws.hostlynx.services.distribution.client.base.BCmsError;
import com.oblezo.ws.hostlynx.services.distribution.client.base.BCombinedLoginResultWrapper;
import com.oblezo.ws.hostlynx.services.distribution.client.base.BKeepAliveResultWrapper;
import com.oblezo.ws.hostlynx.services.distribution.client.base.BNativeAddressBookEntry;
import com.oblezo.ws.hostlynx.services.distribution.client.base.BQueryApplicationUsersRequestParams;
import com.oblezo.ws.hostlynx.services.distribution.client.base.BSendSmsRequest;
import com.oblezo.ws.hostlynx.services.distribution.client.base.BSmsResultWrapper;
import com.oblezo.ws.hostlynx.services.distribution.client.base.BTriggerCallbackResultWrapper;
import com.oblezo.ws.hostlynx.services.distribution.client.base.BUiInfo;
import com.oblezo.ws.hostlynx.services.distribution.client.base.OperationFailureReasons;
import com.oblezo.ws.hostlynx.services.distribution.client.v4.token.base.BTokenResultWrapper;
import com.oblezo.ws.hostlynx.services.distribution.client.v6.MobileDeviceInfo;
import com.oblezo.ws.hostlynx.services.distribution.client.v6.MobileDeviceRequestParams;
import com.oblezo.ws.hostlynx.services.distribution.client.v6.MobileDeviceRequestParamsWithUiInfo;
import com.oblezo.ws.hostlynx.services.distribution.client.v6.Random;
import com.oblezo.ws.hostlynx.services.distribution.client.v7.ActivateResultWrapperV2;
import com.oblezo.ws.hostlynx.services.distribution.client.v7.AuthenticateResultWrapper;
import com.oblezo.ws.hostlynx.services.distribution.client.v7.CallInfoRequestParams;
import com.oblezo.ws.hostlynx.services.distribution.client.v7.LogoutResultWrapper;
import com.oblezo.ws.hostlynx.services.distribution.client.v7.StaticRegistrarResultWrapper;
import com.oblezo.ws.hostlynx.services.distribution.client.v7.UpdatePushTokenResultWrapper;
import com.oblezo.ws.hostlynx.services.integration.client.v2.AvailableDomainsResultWrapperV2;
import com.oblezo.ws.hostlynx.services.integration.client.v2.CallInfoResultWrapper;
import com.oblezo.ws.hostlynx.services.integration.client.v2.ClientLanguageResourceResultWrapper;
import com.oblezo.ws.hostlynx.services.integration.client.v2.DeactivateServiceResultWrapper;
import com.oblezo.ws.hostlynx.services.integration.client.v2.LanguageResourceFailureReason;
import com.oblezo.ws.hostlynx.services.integration.client.v2.ReactivateServiceResultWrapper;
import com.oblezo.ws.hostlynx.services.integration.client.v2.UninstallServiceResultWrapper;
import com.oblezo.ws.manager.BaseSRW;
import com.oblezo.ws.manager.DeviceIdGenerator;
import com.oblezo.ws.manager.DistributionServerUtils;
import com.oblezo.ws.manager.WsException;
import com.oblezo.ws.manager.v6.Base64;
import com.rest.android.cmsclient.data.BaseJsonManager;
import com.rest.android.cmsclient.data.CustomSSLSocketFactory;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.UndeclaredThrowableException;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.json.JSONObject;

/**
 * All per-session state (params, af, credentials, lastErrorFromCMS) lives in instance fields that
 * every call reads and rewrites. Only getInstance is synchronized, so concurrent API calls share
 * and overwrite the same params and error field.
 */
public class CmsManagerV7 extends BaseJsonManager implements CmsRestIntegrationInterfaceV7 {

	private static final String TAG = "CmsApiRestv7";
	/**
	 * Only logged by the constructor; it does not enter any request.
	 */
	private static final String VERSION = "1.0.1";
	/**
	 * Fixed value that calculateToken feeds into every MD5 digest between the key-table entry and
	 * the authorization token. Changing it changes every client token that calculateClientToken
	 * produces.
	 */
	private static final String SHARED_SECRET = "vF+kyeFY6Skqg6tXQryfkjBW44MlGoGAO7dF6yPRCxOceduNjj2OdMOXD8LjWVraaukkB3ItGT/W";
	
	/**
	 * Used both as the SecretKeySpec algorithm and for Mac.getInstance, so the key and the MAC
	 * always agree.
	 */
	private static final String HASH_ALGORITHM = "HmacSHA256";
	
	/**
	 * Appended to baseUrl, then the operation name follows the trailing slash, e.g. baseUrl + this
	 * + "logout".
	 */
	private static final String DISTRIBUTION_ENDPOINT = "/rest/DistributionClientRESTServiceV7/";
	/**
	 * Integration calls (uninstall, deactivate, reactivate, reset, domains) are built on this path
	 * instead of the distribution one.
	 */
	private static final String INTEGRATION_ENDPOINT = "/rest/IntegrationClientRESTServiceV2/";
	
	/**
	 * Only getToken uses this path, and it sends a GET with no body.
	 */
	private static final String TOKEN_ENDPOINT = "/rest/DistributionClientTokenRESTServiceV7/";

	
	/** UUID login method. */
	public static final int UUID = 0;
	/** IMSI login method. */
	public static final int IMSI = 1;
	/** IMEI login method. */
	public static final int IMEI = 2;
	/** OS Identifier login method. */
	public static final int OS_IDENTIFIER = 3;
	
	/**
	 * Every preference helper below opens this same private SharedPreferences file.
	 */
	private static final String PREF_CMSCLIENT = "CmsClient";
	/**
	 * Written by activateV2 from the encryption key in its reply. secondAuthenticate sends it as
	 * the authKey header, and keepAlive uses its presence to choose keepAliveV2.
	 */
	private static final String PREF_KEY = "CmsClientKey";
	/**
	 * UUID returned by activateV2; calls that find no usable identifier copy it into
	 * uniqueUserIdentifier and params.
	 */
	private static final String PREF_UUID = "CmsClientUuid";
	/**
	 * Stores the SHA-256 digest of username+password so that getAuthValue can sign requests when
	 * no password is held in memory.
	 */
	private static final String PREF_FA = "CmsClientFa";

	
	/**
	 * Set lazily by getInstance or replaced through setInstance. init writes the base URL through
	 * this reference, so it must point at the manager being initialised.
	 */
	private static CmsRestIntegrationInterfaceV7 instance = null;

	/** Timeout, in miliseconds. */
	private static int shortTimeout = 15000;

	/**
	 * Request body for most calls. It carries at (authorization token), ct (client token), uid,
	 * mcc/mnc and the device info. Every sign step and every retry mutates this one object.
	 */
	protected MobileDeviceRequestParams params;
	/**
	 * Authorization field selector, taken from getToken's reply unless overrideLoginType is set.
	 * It decides which identifier calculateClientTokenOld/V3 sign with.
	 */
	protected int af = UUID;
	/**
	 * When true, the userName and password headers are sent as Base64 of their UTF-8 bytes, with
	 * an extra base64OriginalCharset header.
	 */
	private boolean useBase64Headers = false;
	/**
	 * The value "unknown", like null or "", is treated as missing: most calls then reload the UUID
	 * stored by activateV2.
	 */
	protected String uniqueUserIdentifier = "unknown";
	/**
	 * Only changed as a side effect of calculateClientTokenOld or calculateClientTokenV3, which
	 * record the identifier type they used.
	 */
	protected int loginMethod = UUID;
	/**
	 * -1 means no override. init sets it to UUID when the IMEI or telephony reads fail, and
	 * getToken then forces af to that value.
	 */
	protected int overrideLoginType = -1;
	/**
	 * Set to null after every successful call and replaced with a new BCmsError on failure, so it
	 * reflects only the most recent call.
	 */
	protected BCmsError lastErrorFromCMS = new BCmsError("?", null);
	
	/**
	 * File key under which syncCallInfoRequestParams saves and restores params together with the
	 * username.
	 */
	private static final String MOBILE_DEVICE_REQUEST_PARAMS_OBJECT = "mdrpo";

	/**
	 * Private so that instances come only from getInstance; it only logs the client version.
	 */
	private CmsManagerV7() {
		
		Log.i(TAG, "CMS Version: " + VERSION);
	}
	
	/**
	 * Creates the manager on first use. It returns whatever setInstance last stored, which may be
	 * another implementation.
	 */
	public synchronized static CmsRestIntegrationInterfaceV7 getInstance(){
		
		if (instance == null) {
			
			instance = new CmsManagerV7();
		}
		
		return instance;
	}
	/**
	 * Delegates with no issuer filter; the chain ends in the full overload with native trust off
	 * and the timeout unchanged.
	 */
	@Override
	public void init(String baseUrl, String tokenBaseUrl, Context context, String vbr) {
		this.init(baseUrl, tokenBaseUrl, context, vbr, null);
	}
	/**
	 * Delegates with the custom trust manager, which applies sslCertificateIssuerFilter.
	 */
	@Override
	public void init(String cmsUrl, String tokenBaseUrl, Context context,
			String vbr, List<String> sslCertificateIssuerFilter) {
		this.init(cmsUrl, tokenBaseUrl, context, vbr, sslCertificateIssuerFilter, false);
	}
	/**
	 * Passes -1 as the timeout, which the full overload reads as keep the current value.
	 */
	@Override
	public void init(String cmsUrl, String tokenBaseUrl, Context context, String vbr, List<String> sslCertificateIssuerFilter,
			boolean useNativeTrustManager) {
		this.init(cmsUrl, tokenBaseUrl, context, vbr, sslCertificateIssuerFilter, useNativeTrustManager, -1);
	}
	/**
	 * Builds params from scratch, which discards any at and ct from earlier calls, so call
	 * getToken or an authenticate method again after re-initialising.
	 */
	@Override
	public void init(String cmsUrl, String tokenBaseUrl, Context context, String vbr, List<String> sslCertificateIssuerFilter,
			boolean useNativeTrustManager, int timeOutIntervalSec) {
		
		// Context is needed for telephony, version lookup and preferences, so it is checked before
		// any state changes.
		if (context == null) {
			
			throw new IllegalArgumentException("Invalid null context argument passed to init");
		}
		
		if (cmsUrl == null) {
			
			throw new IllegalArgumentException("Invalid null CMS url argument passed to init");
		}
		
		// getClientLanguageResource reads these two fields to choose its socket factory.
		this.useNativeTrustManager = useNativeTrustManager;
		this.sslCertificateIssuerFilter = sslCertificateIssuerFilter;
		
		// Goes through the static instance rather than this; with the default singleton both are
		// the same object.
		instance.setBaseUrl(cmsUrl);
		
		setCertificateList(sslCertificateIssuerFilter);

		this.context = context;
		
		// Seconds are converted to milliseconds, e.g. 30 gives 30000. The field is static, so the
		// value stays for every later call and later init until another positive value arrives.
		if (timeOutIntervalSec > 0) {
			shortTimeout = timeOutIntervalSec * 1000;
		}
		
		Log.d(TAG, "connection timeout to: " + shortTimeout);
		
		// Version parts come from DeviceUtils indexes 0, 1 and 2, and vbr is passed through as
		// given.
		MobileDeviceInfo mdi = new MobileDeviceInfo();
		mdi.setVmj(this.getVersionMajor());
		mdi.setVmn(this.getVersionMinor());
		mdi.setVpt(this.getVersionPatch());
		mdi.setVbr(vbr);
		mdi.setPi("Android");
		
		TelephonyManager telephonyManager =
		        (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		        String imsi, imei, msisdn;  
		 
		// Reading the telephony identifiers may throw; in that case login falls back to UUID
		try {
			imsi = telephonyManager.getSubscriberId();
			// A null IMSI is stored as an empty string, so the IMSI the token code later reads is
			// never null on this path.
			if (imsi == null)
				mdi.setImsi("");
			else
				mdi.setImsi(imsi);
			Log.d(TAG, "Current IMSI " + imsi);

			imei = telephonyManager.getDeviceId();
			// Without an IMEI, a generated device id takes its place and af is forced to UUID for
			// later getToken calls.
			if (imei == null) {
				Log.w(TAG, "No IMEI could be read from the device. Forcing login method to UUID.");
				overrideLoginType = UUID;
				// Generates an unique device id
				imei = DeviceIdGenerator.generateDeviceID();
				// The generator's null result becomes an empty string, so setImei and setUuid
				// never receive null here.
				if(imei == null){
					imei = "";
				}

			} 
			mdi.setImei(imei);
			mdi.setUuid(imei); // The IMEI is also used as UUID

			Log.d(TAG, "Current IMEI " + imei);

			msisdn = telephonyManager.getLine1Number();
			// A missing line number is stored as an empty string rather than null.
			if (msisdn == null) 
				mdi.setMsisdn("");
			else
				mdi.setMsisdn(msisdn);

			Log.d(TAG, "Current MSISDN " + msisdn);
		} catch (Exception e) {
			Log.w(TAG, "Oops IMSI/IMEI/MSISDN. Forcing login method to UUID.");
			overrideLoginType = UUID;
			mdi.setImsi("");
			mdi.setImei("");
		}
		
		// Device description is brand plus model, e.g. a brand of X and a model of Y give "X Y";
		// the OS identifier is the SDK string.
		mdi.setDi(Build.BRAND + " " + Build.MODEL);
		mdi.setOi(Build.VERSION.SDK);

		// params is built with the current uniqueUserIdentifier, which is "unknown" unless
		// setUniqueUserIdentifier ran before init.
		this.params = new MobileDeviceRequestParams(uniqueUserIdentifier);

		// The operator string is split into MCC (first three characters) and MNC (the rest), e.g.
		// "21407" gives "214" and "07". A string shorter than three characters makes substring
		// throw, and both codes then fall back to "0".
		String networkOperator = telephonyManager.getNetworkOperator();
		String mcc;
		String mnc;
		if(networkOperator != null){
		    try{
		    	mcc = networkOperator.substring(0,3);
	            params.setMcc(mcc);
		    	mnc = networkOperator.substring(3);
	            params.setMnc(mnc);
		    }catch (Exception e) {
		    	Log.e(TAG, "Error getting network operator: "+ networkOperator);
            	params.setMcc("0");
                params.setMnc("0");
			}
		}else{
			params.setMcc("0");
            params.setMnc("0");
		}

		// Position fields are always zero; no location is read.
		params.setGpsn(0.0F);
		params.setGpst(0.0F);
		params.setMdi(mdi);
		Log.i(TAG, "CMS Manager was initialized OK: " + params.toString());
		
		// With no username in memory, the username saved on disk is restored, and the new params
		// are written back to storage.
		if (this.username == null) syncCallInfoRequestParams(context);
	}
	
	/**
	 * Asks for a fresh authorization token and authorization field type. It must run before the
	 * V2-signed calls, because calculateClientTokenV2 signs only once params holds an at.
	 */
	@Override
	public BTokenResultWrapper getToken() {

		Log.d(TAG, "--->>> Performing getToken() CMS API");
		BTokenResultWrapper trw = null;
		String url = baseUrl + TOKEN_ENDPOINT + "getToken";
		OperationFailureReasons failureReason;
		
		try {
			// GET with no body and the short timeout; the reply is cast to JSONObject, so any
			// other type of reply is caught below.
			JSONObject json = (JSONObject)performHttpGet(url, null, shortTimeout);
			trw = new BTokenResultWrapper(json);
			
		} catch (Exception e) {
			Log.e(TAG, "Oops: ", e);
		}
		
		// No wrapper means the request or parsing failed; the error is recorded and null is
		// returned through trw.
		if (trw == null) {
		 
			Log.e(TAG, "Could not perform getToken. Maybe there's no network connection?");
			lastErrorFromCMS = new BCmsError("Could not perform getToken");
			
		} else {
			failureReason = trw.getFr();
			
			try {
				String authorizationToken = trw.getAt();
				// The server's af applies unless init forced UUID, e.g. af 1 from the server with
				// override 0 gives af 0.
				this.af = trw.getAf();
				if (overrideLoginType != -1) this.af = overrideLoginType;
				Log.e(TAG, "this.af = " + this.af);
				
				// One retry with the same GET. authorizationToken is not reassigned, so the token
				// stored below still comes from the first reply.
				if (failureReason == OperationFailureReasons.AUTHORIZATION_REQUIRED) {
					Log.w(TAG, "Got AUTHORIZATION_REQUIRED on getToken. This should not happen!");
					try {
						JSONObject json = (JSONObject)performHttpGet(url, null, shortTimeout);
						trw = new BTokenResultWrapper(json);
						
					} catch (Exception e) {
						Log.e(TAG, "Oops: ", e);
						trw = null;
					}
					
					if (trw == null) {
						
						Log.e(TAG, "Could not perform getToken (2). Maybe there's no network connection?");
						lastErrorFromCMS = new BCmsError("Could not perform getToken", failureReason);
						return null;
						
					} else {				
						failureReason = trw.getFr();
					}
				}
				
				printObject(trw);
				// Throws WsException for any reason other than NONE or
				// PASSWORD_CHANGED_NEED_ACTIVATE. The catch below then returns null without
				// storing the token.
				checkFailureReason(failureReason);
								
				// Signing waits for a later call; here only the at is recorded for later V2
				// signing.
				params.setAt(authorizationToken);
				lastErrorFromCMS = null;
				
			} catch (UndeclaredThrowableException ute) {
				
				// Logs the class of the wrapped cause, since the wrapper's own class carries no
				// detail.
				Log.e(TAG, ute.getUndeclaredThrowable().getClass().getName());
				lastErrorFromCMS = new BCmsError(ute.getMessage(), failureReason);
				return null;
				
			} catch (Exception e) {

				Log.e(TAG, "Error in getToken", e);
				lastErrorFromCMS = new BCmsError(e.getMessage(), failureReason);
				return null;
			}
		}
		
		return trw;
	}


	/**
	 * The first login, with a password. It stores the credentials in memory, derives and persists
	 * the fa digest through signing, and leaves params signed with the returned token.
	 */
	@Override
	public AuthenticateResultWrapper firstAuthenticate(String userName,	String password, String domainName) {

		Log.d(TAG, "--->>> Performing firstAuthenticate() CMS API");
		AuthenticateResultWrapper arw = null;
		String url = baseUrl + DISTRIBUTION_ENDPOINT + "firstAuthenticateV2";
		// domainName is appended as is, so callers must supply any URL escaping.
		url += "/?domainName=" + domainName;
		HttpResponse response;
		JSONObject json;
		OperationFailureReasons failureReason = null;
		
		try {
						
			HashMap<String, String> headers = new HashMap<String, String>();
			if (useBase64Headers) {
				headers = encodeHeaders(userName, password);
			} else {
				headers.put("userName", userName);
				headers.put("password", password);
			}
			// username and password must be set before signing, because getAuthValue derives fa
			// from them and saves it to preferences.
			this.username = userName;
			this.password = password;
			// Saves params and the new username, so a later process or getCallInfo can restore
			// them.
			syncCallInfoRequestParams(this.context);
			
			// Signs only if getToken already put an at in params; otherwise ct keeps its previous
			// value.
			calculateClientTokenV2();
			
			try {
				response = performHttpPost(params, url, shortTimeout, headers);
				json = getJsonObject(response);
				arw = new AuthenticateResultWrapper(json);
				
			} catch (Exception e) {
				Log.e(TAG, "Oops: ", e);
			}
			
			// A failed request returns null here without touching lastErrorFromCMS, which still
			// holds the previous call's state.
			if (arw == null) {
			 
				Log.e(TAG, "Could not perform firstAuthenticate. Maybe there's no network connection?");
				arw = null;
				
			} else {
				failureReason = arw.getFailureReason();
				String authorizationToken = arw.getAuthorizationToken();
				// The retry signs with the token from the first reply; the same token is stored
				// again after the check.
				if (failureReason == OperationFailureReasons.AUTHORIZATION_REQUIRED) {
					params.setAt(authorizationToken);
					calculateClientTokenV2();

					try {
						response = performHttpPost(params, url, shortTimeout, headers);
						json = getJsonObject(response);
						arw = new AuthenticateResultWrapper(json);

					} catch (Exception e) {
						Log.e(TAG, "Oops: ", e);
					}

					if (arw == null) {

						Log.e(TAG, "Could not perform firstAuthenticate. Maybe there's no network connection?");
						return null;
					
					} else
						failureReason = arw.getFailureReason();
				}
				
				printObject(arw);
				checkFailureReason(failureReason);
				
				// Stores the token and re-signs, so the next call carries a fresh ct without
				// another getToken.
				params.setAt(authorizationToken);
				calculateClientTokenV2();		
				lastErrorFromCMS = null;
				
			}
		} catch (Exception e) {

			Log.e(TAG, "Error in firstAuthenticate", e);
			lastErrorFromCMS = new BCmsError(e.getMessage(), failureReason);
			return null;
		}

		return arw;	
	}
	
	/**
	 * Base64-encodes both credentials. The server uses the charset header to decode them, e.g.
	 * "bob" is sent as "Ym9i".
	 */
	private HashMap<String, String> encodeHeaders(String userName, String password) {
		HashMap<String, String> headers = new HashMap<String, String>();
		headers.put("base64OriginalCharset", "utf8");
		Log.d("BBB","userName before encoding = "+userName);
		String encodedUserName = encodeHeader(userName);
		Log.d("BBB","userName encoded = "+encodedUserName);
		String encodedPassword = encodeHeader(password);
		headers.put("userName", encodedUserName);
		headers.put("password", encodedPassword);
		return headers;
	}

	/**
	 * The same encoding as encodeHeaders but for the username alone, used by calls that send no
	 * password.
	 */
	private HashMap<String, String> encodeUsername(String userName) {
		HashMap<String, String> headers = new HashMap<String, String>();
		headers.put("base64OriginalCharset", "utf8");
		Log.d("BBB","userName before encoding = "+userName);
		String encodedUserName = encodeHeader(userName);
		Log.d("BBB","userName encoded = "+encodedUserName);
		headers.put("userName", encodedUserName);
		return headers;
	}

	/**
	 * Returns the input unchanged if encoding fails. UTF-8 is a charset every Java platform must
	 * support, so the catch is not reached in practice. A null header throws outside the catch.
	 */
	private String encodeHeader(String header) {
		try {
		byte[] encodedValue = Base64.encode(header.getBytes("utf-8"), 0);
		header = new String(encodedValue);
		// Removes any line breaks from the Base64 text, since HTTP header values must stay on one
		// line.
		header = header.replaceAll("[\\n]", "");
		header = header.replaceAll("[\\r]", "");
		}catch (UnsupportedEncodingException e) {
			Log.d(TAG, "oops: " + e.getMessage());
		}
		return header;
	}

	/**
	 * Login with no password. It sends the key stored by activateV2 as authKey and the stored UUID
	 * as the identifier. Signing then relies on the fa digest saved by an earlier
	 * firstAuthenticate.
	 */
	@Override
	public AuthenticateResultWrapper secondAuthenticate(String userName, String domainName) {
		Log.d(TAG, "--->>> Performing secondAuthenticate() CMS API");
		AuthenticateResultWrapper arw = null;
		String url = baseUrl + DISTRIBUTION_ENDPOINT + "secondAuthenticateV2";
		HttpResponse response;
		JSONObject json;
		OperationFailureReasons failureReason = null;
		// Null if activateV2 never succeeded on this device; that null is then put in the headers
		// as the authKey value.
		String key = getKeyFromPreferences();
		HashMap<String, String> headers = new HashMap<String, String>();
		if (useBase64Headers) {
			headers = encodeUsername(userName);
		} else {
			headers.put("userName", userName);
		}
		this.username = userName;
		String uuid=getUUIDFromPreferences();
		// Loads the stored UUID into params before signing, so the server sees the identifier
		// issued at activation.
		this.setUniqueUserIdentifier(uuid);
		syncCallInfoRequestParams(this.context);
		
		// Signing errors are ignored here, so the request is still sent with whatever ct params
		// already held.
		try {calculateClientTokenV2();} catch(Exception e){}
		url += "/?domainName=" + domainName;
		try {
			headers.put("authKey", key);
			try {
				response = performHttpPost(params, url, shortTimeout, headers);
				json = getJsonObject(response);
				arw = new AuthenticateResultWrapper(json);
				
			} catch (Exception e) {
				Log.e(TAG, "Oops: ", e);
			}
			
			if (arw == null) {
			 
				Log.e(TAG, "Could not perform secondAuthenticate. Maybe there's no network connection?");
				return null;
				
			} else {
				failureReason = arw.getFailureReason();
				String authorizationToken = arw.getAuthorizationToken();
				
				if (failureReason == OperationFailureReasons.AUTHORIZATION_REQUIRED) { 
					params.setAt(authorizationToken);
					calculateClientTokenV2();
					try {
						response = performHttpPost(params, url, shortTimeout, headers);
						json = getJsonObject(response);
						arw = new AuthenticateResultWrapper(json);
						
					} catch (Exception e) {
						Log.e(TAG, "Oops: ", e);
					}
					
					if (arw == null) { 
						Log.e(TAG, "Could not perform secondAuthenticate. Maybe there's no network connection?");						
						return null;
						
					}
					else
						failureReason = arw.getFailureReason();
				}
				
				failureReason = arw.getFailureReason();
				printObject(arw);
				checkFailureReason(failureReason);
			
				params.setAt(authorizationToken);
				calculateClientTokenV2();		
				lastErrorFromCMS = null;
				
			}

		} catch (Exception e) {

			Log.e(TAG, "Error in secondAuthenticate", e);
			lastErrorFromCMS = new BCmsError(e.getMessage(), failureReason);
			return null;
		}
		return arw;
	}
	

	/**
	 * Registers the account and, on success, persists the encryption key and UUID that
	 * secondAuthenticate, keepAlive and the identifier reload in later calls depend on.
	 */
	@Override
	public ActivateResultWrapperV2 activateV2(String userName, String password, String domainName, String customerId) {
		Log.d(TAG, "--->>> Performing activateV2() CMS API");
		ActivateResultWrapperV2 arwV2 = null;
		String url = baseUrl + DISTRIBUTION_ENDPOINT + "activateV2";
		HttpResponse response;
		JSONObject json;
		OperationFailureReasons failureReason = null;
		
		// Both values are appended unescaped, e.g. domain "d" and customer "7" give
		// "?domainName=d&customerId=7".
		url += "?domainName=" + domainName + "&customerId=" + customerId;

		try {
			// Signing happens before the headers are built and only if params already holds an at.
			calculateClientTokenV2();
			HashMap<String, String> headers = new HashMap<String, String>();
			if (useBase64Headers) {
				headers = encodeHeaders(userName,password);
			} else {
				headers.put("userName",userName);
				headers.put("password",password);
			}
				try {
					response = performHttpPost(params, url, shortTimeout, headers);
					json = getJsonObject(response);
					arwV2 = new ActivateResultWrapperV2(json);

				} catch (Exception e) {
					Log.e(TAG, "Oops: ", e);
				}
				if (arwV2 == null) {
					Log.e(TAG, "Could not perform secondAuthenticate. Maybe there's no network connection?");
					arwV2 = null;
				} else {
					failureReason = arwV2.getFailureReason();
					String authorizationToken = arwV2.getAuthorizationToken();
					if (failureReason == OperationFailureReasons.AUTHORIZATION_REQUIRED) { 

						params.setAt(authorizationToken);
						calculateClientTokenV2();
						try {
							response = performHttpPost(params, url, shortTimeout, headers);
							json = getJsonObject(response);
							arwV2 = new ActivateResultWrapperV2(json);
						} catch (Exception e) {
							Log.e(TAG, "Oops: ", e);
						}
						if (arwV2 == null) {	
							Log.e(TAG, "Could not perform activateV2. Maybe there's no network connection?");
							return null;
						}
						else
							failureReason = arwV2.getFailureReason();
					}
					printObject(arwV2);
					checkFailureReason(failureReason);
					params.setAt(authorizationToken);
					calculateClientTokenV2();		
					// Preferences are written only after checkFailureReason passes, so a rejected
					// activation leaves the earlier key and UUID in place.
					setKeyToPreferences(arwV2.getEncryptionKey());
					// The UUID is stored, but uniqueUserIdentifier is not set; later calls pick it
					// up through their reload of a missing identifier.
					setUUIDToPreferences(arwV2.getUniqueUserIdentifier());
					lastErrorFromCMS = null;
				}
		} catch (Exception e) {
			Log.e(TAG, "Error in activateV2", e);
			lastErrorFromCMS = new BCmsError(e.getMessage(), failureReason);
			return null;
		}	
		return arwV2;
	}

	/**
	 * Posts the signed params to the integration uninstall operation with the same sign, retry,
	 * check and store sequence as the other calls.
	 */
	@Override
	public UninstallServiceResultWrapper uninstallServiceForDevice() {

		Log.d(TAG, "--->>> Performing uninstallServiceForDevice() CMS API");
		UninstallServiceResultWrapper usr = null;
		String url = baseUrl + INTEGRATION_ENDPOINT + "uninstallServiceForDevice";
		HttpResponse response;
		JSONObject json;
		OperationFailureReasons failureReason = null;


		try {

			// null, "" and "unknown" all count as no identifier. The UUID from activateV2 is then
			// loaded, which may itself be null if activation never ran.
			if(getUniqueUserIdentifier() == null || getUniqueUserIdentifier().equals("") || getUniqueUserIdentifier().equals("unknown")){
				String uuid=getUUIDFromPreferences();
				this.setUniqueUserIdentifier(uuid);
			}

			calculateClientTokenV2();
			try {
				response = performHttpPost(params, url, shortTimeout);
				json = getJsonObject(response);
				usr = new UninstallServiceResultWrapper(json);
				
			} catch (Exception e) {
				Log.e(TAG, "Oops: ", e);
			}
			
			// The request failed before any wrapper existed; null is returned and lastErrorFromCMS
			// is left as it was.
			if (usr == null) {
			 
				Log.e(TAG, "Could not perform uninstallServiceForDevice. Maybe there's no network connection?");
				usr = null;
				
			} else {
				failureReason = usr.getFailureReason();
				String authorizationToken = usr.getAuthorizationToken();
				// The reply's token is stored before re-signing, because calculateClientTokenV2
				// reads the at from params.
				if (failureReason == OperationFailureReasons.AUTHORIZATION_REQUIRED) {
					params.setAt(authorizationToken);
					calculateClientTokenV2();
					try {
						response = performHttpPost(params, url, shortTimeout);
						json = getJsonObject(response);
						usr = new UninstallServiceResultWrapper(json);
						
					} catch (Exception e) {
						Log.e(TAG, "Oops: ", e);
					}
					
					if (usr == null) {
					 
						Log.e(TAG, "Could not perform uninstallServiceForDevice. Maybe there's no network connection?");
						return null;
						
					} else
						failureReason = usr.getFailureReason();
				}
				
				printObject(usr);
				checkFailureReason(failureReason);
				
				params.setAt(authorizationToken);
				calculateClientTokenV2();				
				lastErrorFromCMS = null;
				
			}

		} catch (Exception e) {

			Log.e(TAG, "Error in uninstallServiceForDevice", e);
			lastErrorFromCMS = new BCmsError(e.getMessage(), failureReason);
			return null;
		}			
		return usr;
	}

	/**
	 * Deactivates the service for customerId through the integration endpoint and follows the same
	 * retry and token-refresh sequence as uninstallServiceForDevice.
	 */
	@Override
	public DeactivateServiceResultWrapper deactivateService(String customerId) {
		Log.d(TAG, "--->>> Performing deactivateService() CMS API");
		DeactivateServiceResultWrapper dsr = null;
		String url = baseUrl + INTEGRATION_ENDPOINT + "deactivateService";
		HttpResponse response;
		JSONObject json;
		OperationFailureReasons failureReason = null;


		// customerId goes into the query string as given.
		url += "/?customerId=" + customerId;


		try {

			if(getUniqueUserIdentifier() == null || getUniqueUserIdentifier().equals("") || getUniqueUserIdentifier().equals("unknown")){
				String uuid=getUUIDFromPreferences();
				this.setUniqueUserIdentifier(uuid);
			}

			calculateClientTokenV2();
			try {
				response = performHttpPost(params, url, shortTimeout);
				json = getJsonObject(response);
				dsr = new DeactivateServiceResultWrapper(json);
				
			} catch (Exception e) {
				Log.e(TAG, "Oops: ", e);
			}
			
			if (dsr == null) {
			 
				Log.e(TAG, "Could not perform deactivateService. Maybe there's no network connection?");
				dsr = null;
				
			} else {
				failureReason = dsr.getFailureReason();
				String authorizationToken = dsr.getAuthorizationToken();
				if (failureReason == OperationFailureReasons.AUTHORIZATION_REQUIRED) {
					params.setAt(authorizationToken);
					calculateClientTokenV2();
					try {
						response = performHttpPost(params, url, shortTimeout);
						json = getJsonObject(response);
						dsr = new DeactivateServiceResultWrapper(json);
						
					} catch (Exception e) {
						Log.e(TAG, "Oops: ", e);
					}
					
					if (dsr == null) {
					 
						Log.e(TAG, "Could not perform deactivateService. Maybe there's no network connection?");
						return null;
						
					} else
						failureReason = dsr.getFailureReason();
				}
				
				printObject(dsr);
				checkFailureReason(failureReason);
				
				params.setAt(authorizationToken);
				calculateClientTokenV2();				
				lastErrorFromCMS = null;
				
			}

		} catch (Exception e) {

			Log.e(TAG, "Error in deactivateService", e);
			lastErrorFromCMS = new BCmsError(e.getMessage(), failureReason);
			return null;
		}			
		return dsr;
	}
	

	/**
	 * Reactivates the service for customerId. Identifier reload, signing, one retry on
	 * AUTHORIZATION_REQUIRED and the token refresh match deactivateService.
	 */
	@Override
	public ReactivateServiceResultWrapper reactivateService(String customerId) {
		Log.d(TAG, "--->>> Performing reactivateService() CMS API");
		ReactivateServiceResultWrapper rsw = null;
		String url = baseUrl + INTEGRATION_ENDPOINT + "reactivateService";
		HttpResponse response;
		JSONObject json;
		OperationFailureReasons failureReason = null;


		url += "/?customerId=" + customerId;

		
		try {

			if(getUniqueUserIdentifier() == null || getUniqueUserIdentifier().equals("") || getUniqueUserIdentifier().equals("unknown")){
				String uuid=getUUIDFromPreferences();
				this.setUniqueUserIdentifier(uuid);
			}

			calculateClientTokenV2();
			try {
				response = performHttpPost(params, url, shortTimeout);
				json = getJsonObject(response);
				rsw = new ReactivateServiceResultWrapper(json);
				
			} catch (Exception e) {
				Log.e(TAG, "Oops: ", e);
			}
			
			if (rsw == null) {
			 
				Log.e(TAG, "Could not perform reactivateService. Maybe there's no network connection?");
				rsw = null;
				
			} else {
				failureReason = rsw.getFailureReason();
				String authorizationToken = rsw.getAuthorizationToken();
				if (failureReason == OperationFailureReasons.AUTHORIZATION_REQUIRED) {
					params.setAt(authorizationToken);
					calculateClientTokenV2();
					try {
						response = performHttpPost(params, url, shortTimeout);
						json = getJsonObject(response);
						rsw = new ReactivateServiceResultWrapper(json);
						
					} catch (Exception e) {
						Log.e(TAG, "Oops: ", e);
					}
					
					if (rsw == null) {
					 
						Log.e(TAG, "Could not perform reactivateService. Maybe there's no network connection?");
						return null;
						
					} else
						failureReason = rsw.getFailureReason();
				}
				
				printObject(rsw);
				checkFailureReason(failureReason);
				
				params.setAt(authorizationToken);
				calculateClientTokenV2();
				lastErrorFromCMS = null;
				
			}

		} catch (Exception e) {

			Log.e(TAG, "Error in reactivateService", e);
			lastErrorFromCMS = new BCmsError(e.getMessage(), failureReason);
			return null;
		}			
		return rsw;
	}
	

	/**
	 * Resets the service for customerId, posting to the resetService operation and parsing the
	 * reply with the reactivate wrapper type.
	 */
	@Override
	public ReactivateServiceResultWrapper resetService(String customerId) {
		Log.d(TAG, "--->>> Performing resetService() CMS API");
		ReactivateServiceResultWrapper rsw = null;

		String url = baseUrl + INTEGRATION_ENDPOINT + "resetService";
		HttpResponse response;
		JSONObject json;
		OperationFailureReasons failureReason = null;


		url += "/?customerId=" + customerId;


		try {

			if(getUniqueUserIdentifier() == null || getUniqueUserIdentifier().equals("") || getUniqueUserIdentifier().equals("unknown")){
				String uuid=getUUIDFromPreferences();
				this.setUniqueUserIdentifier(uuid);
			}

			calculateClientTokenV2();
			try {
				response = performHttpPost(params, url, shortTimeout);
				json = getJsonObject(response);
				rsw = new ReactivateServiceResultWrapper(json);
				
			} catch (Exception e) {
				Log.e(TAG, "Oops: ", e);
			}
			
			if (rsw == null) {
			 
				Log.e(TAG, "Could not perform reactivateService. Maybe there's no network connection?");
				rsw = null;
				
			} else {
				failureReason = rsw.getFailureReason();
				String authorizationToken = rsw.getAuthorizationToken();
				if (failureReason == OperationFailureReasons.AUTHORIZATION_REQUIRED) {
					params.setAt(authorizationToken);
					calculateClientTokenV2();
					try {
						response = performHttpPost(params, url, shortTimeout);
						json = getJsonObject(response);
						rsw = new ReactivateServiceResultWrapper(json);
					} catch (Exception e) {
						Log.e(TAG, "Oops: ", e);
					}
					
					if (rsw == null) {
					 
						Log.e(TAG, "Could not perform resetService. Maybe there's no network connection?");
						return null;
						
					} else
						failureReason = rsw.getFailureReason();
				}
				
				printObject(rsw);
				checkFailureReason(failureReason);
				
				params.setAt(authorizationToken);
				calculateClientTokenV2();
				lastErrorFromCMS = null;
				
			}

		} catch (Exception e) {

			Log.e(TAG, "Error in resetService", e);
			lastErrorFromCMS = new BCmsError(e.getMessage(), failureReason);
			return null;
		}			
		return rsw;
	}


	/**
	 * Unlike most calls, it signs with calculateClientToken, the MD5 over a key-table entry, so it
	 * needs a non-null at in params. A null at throws inside calculateTokenIndex and ends in the
	 * catch.
	 */
	@Override
	public AvailableDomainsResultWrapperV2 getAvailableDomains() {

		Log.d(TAG, "--->>> Performing getAvailableDomains() CMS API");
		AvailableDomainsResultWrapperV2 adrw = null;
		String url = baseUrl + INTEGRATION_ENDPOINT + "getAvailableDomainsV2";
		HttpResponse response;
		JSONObject json;
		OperationFailureReasons failureReason = null;
	
		try {
			
			calculateClientToken(params.getAt());
			printMobileDeviceRequestParams();

			try {
				response = performHttpPost(params, url, shortTimeout);
				json = getJsonObject(response);
				adrw = new AvailableDomainsResultWrapperV2(json);
				
			} catch (Throwable e) {
				Log.e(TAG, "Oops: ", e);
			}
			
			if (adrw == null) {
			 
				Log.e(TAG, "Could not perform getAvailableDomains. Maybe there's no network connection?");
				adrw = null;
				
			} else {
				failureReason = adrw.getFailureReason();
				String authorizationToken = adrw.getAuthorizationToken();
				if (failureReason == OperationFailureReasons.AUTHORIZATION_REQUIRED) {
					// Only ct is recomputed from the returned token; params.at keeps its earlier
					// value for the retry.
					calculateClientToken(authorizationToken);
					try {
						response = performHttpPost(params, url, shortTimeout);
						json = getJsonObject(response);
						adrw = new AvailableDomainsResultWrapperV2(json);
						
					} catch (Exception e) {
						Log.e(TAG, "Oops: ", e);
					}
					
					if (adrw == null) { // Still does not work? Then fail (no domains available)
					 
						Log.e(TAG, "Could not perform getAvailableDomains. Maybe there's no network connection?");
						return null;
						
					} else
						failureReason = adrw.getFailureReason();
				}
				
				printObject(adrw);
				// Re-signs before checking the failure reason, so ct reflects the latest token
				// even when the call then fails.
				calculateClientToken(authorizationToken);				
				checkFailureReason(failureReason);
				lastErrorFromCMS = null;
			}	
		} catch (Exception e) {

			Log.e(TAG, "Error in getAvailableDomains", e);
			lastErrorFromCMS = new BCmsError(e.getMessage(), failureReason);
			return null;
		}			
		return adrw;
	}
	/**
	 * Downloads a language resource to filePath over its own one-off HTTP client. The baseUrl
	 * parameter hides the field, so this call does not use the CMS base URL.
	 */
	@Override
	public ClientLanguageResourceResultWrapper getClientLanguageResource(String baseUrl,
			String domain, String languageCode, String platform, String version, String filePath) {
		String url=baseUrl+"/ClientLanguageResourceServlet?domain=" + domain+"&languageCode="+languageCode+"&platform="+platform+"&version="+version;
		Log.d("aaa",url);
		final HttpParams httpParams = new BasicHttpParams();
		// A fixed 10-second connection timeout, independent of shortTimeout.
		HttpConnectionParams.setConnectionTimeout(httpParams, 10 * 1000);
		ClientLanguageResourceResultWrapper result = new ClientLanguageResourceResultWrapper();
		try {
			// An empty default-type key store, loaded with null, is handed to the custom socket
			// factory together with the issuer filter.
			KeyStore trustStore = KeyStore.getInstance(KeyStore.getDefaultType());
			trustStore.load(null, null);
			SchemeRegistry registry = new SchemeRegistry();
			registry.register(new Scheme("http", PlainSocketFactory
					.getSocketFactory(), 80));
			SSLSocketFactory sf;
			// With the native trust manager, the platform socket factory runs with strict hostname
			// checking; otherwise the custom factory uses browser-compatible checking.
			if (useNativeTrustManager) {
				sf = SSLSocketFactory.getSocketFactory();
				sf.setHostnameVerifier(SSLSocketFactory.STRICT_HOSTNAME_VERIFIER);
				registry.register(new Scheme("https", sf, 443));
			} else {
				sf = new CustomSSLSocketFactory(trustStore,sslCertificateIssuerFilter);
				sf.setHostnameVerifier(SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER);
				registry.register(new Scheme("https", sf, 443));
			}

			ClientConnectionManager ccm = new ThreadSafeClientConnManager(
					httpParams, registry);
			HttpClient httpclient = new DefaultHttpClient(ccm, httpParams);
			HttpGet request = new HttpGet(url);
			HttpResponse httpResponse = httpclient.execute(request);
			// The file and the version and code headers are written only for a 200 reply that has
			// a body.
			if (httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
				HttpEntity entity = httpResponse.getEntity();
				if (entity != null) {
					InputStream inputStream = entity.getContent();
					saveInputStream(inputStream, filePath);

					result.setLanguageVerion(getHttpResponseHeader(
									httpResponse, "X-language-version"));
					result.setLanguageCode(getHttpResponseHeader(httpResponse,
							"X-language-code"));
				}
			}
			// The status code is mapped to a failure reason. NONE and NOT_MODIFIED both count as
			// success, even though NOT_MODIFIED writes no file.
			LanguageResourceFailureReason lrfr = LanguageResourceFailureReason
					.findValue(httpResponse.getStatusLine().getStatusCode());
			if (lrfr == LanguageResourceFailureReason.NONE
					|| lrfr == LanguageResourceFailureReason.NOT_MODIFIED) {
				result.setOperationResult(true);
			}
			result.setFailureReason(lrfr);
			// The connection manager is shut down only on the normal path; an exception skips this
			// line.
			httpclient.getConnectionManager().shutdown();
		} catch (Exception e) {
			// The result still goes back with its default values, so callers must check the
			// operation result rather than null.
			lastErrorFromCMS = new BCmsError(e.getMessage());		
		}
		return result;
	}
	
	/**
	 * Index 0 of the app version as read by DeviceUtils; minor and patch use indexes 1 and 2.
	 */
	protected int getVersionMajor() {
		return DeviceUtils.getVersion(context, 0);
	}
	protected int getVersionMinor() {
		return DeviceUtils.getVersion(context, 1);
	}
	protected int getVersionPatch() {
		return DeviceUtils.getVersion(context, 2);
	}
	
	/**
	 * Splits long text into two log lines. For a 4500-character string, part 1 holds characters 0
	 * to 3999 and part 2 holds 4000 to 4498, since the end index is length - 1.
	 */
	protected void printObject(Object obj) {
		if (obj != null) {
			String tmp = obj.toString();
			if (tmp != null && tmp.length() > 4000) {
				Log.d(TAG, "Object part 1: " + tmp.substring(0, 4000));
				Log.d(TAG, "Object part 2: " + tmp.substring(4000, tmp.length()-1));
			} else {
				Log.d(TAG, tmp);
			}
		}
	}
	
	/**
	 * null, NONE and PASSWORD_CHANGED_NEED_ACTIVATE pass. Any other reason throws a WsException
	 * with that reason's message, which every API method catches and turns into a null result.
	 */
	protected void checkFailureReason(OperationFailureReasons failureReason) throws WsException {

		if ((failureReason != null && failureReason != OperationFailureReasons.NONE) &&
							failureReason != OperationFailureReasons.PASSWORD_CHANGED_NEED_ACTIVATE) {

			String msg = failureReason.getMessage();
			throw new WsException(msg);
		}
	}
		
	/**
	 * Sets ct from getAuthValue of the current at, so the at must be stored in params before this
	 * call for a new token to take effect.
	 */
	protected void calculateClientTokenV2() throws WsException {
		Log.d(TAG, "CalculateClientToken CmsRestAPIV7");

		// SOLO LO HACEMOS SI VIENE EL AT
		if (params != null && params.getAt() != null) {
			String clientToken = getAuthValue(params.getAt());
			params.setCt(clientToken);
		}
	}

	/**
	  * Calculates the Base64 encoded HMAC-SHA256 of the key followed by the data,
	  * using the key as the HMAC secret.
	  * 
	  * @param textKey: The secret
	  * @param textData: The data to sign
	 * @return the Base64 encoded HMAC, or null on error
	  */
	 public static String calculateHMACToken(String textKey, String textData){
		 String result;
		 // The key bytes use the platform default charset, and a null textKey throws here, outside
		 // the try, so it reaches the caller.
		 SecretKeySpec signingKey= new SecretKeySpec(textKey.getBytes(),HASH_ALGORITHM);
		 try {
			Mac mac = Mac.getInstance(HASH_ALGORITHM);
			mac.init(signingKey);
			// The MAC covers the key followed by the data, not the data alone, e.g. key "k" and
			// data "d" sign "kd" with secret "k".
			byte[] encodedValue = Base64.encode(mac.doFinal((textKey+textData).getBytes()),0);
			result = new String(encodedValue);
			result = result.replaceAll("[\\n]", "");
			result = result.replaceAll("[\\r]", "");
		} catch (Exception e) {
			Log.d("BBB", "An error has occured", e);
			result = null;
		}
		 return result;
	 }

	 /**
	  * This method calculates the Base64 encoded SHA-256 value for the two input parameters concatenated in their order.
	  * @param value1: first value
	  * @param value2: Second value
	 * @return the Base64 encoded digest, or null on error
	  */
	 protected static String encryptTwoStrings(String value1,String value2){
		 
			// Produces Base64(SHA-256(value1 + value2)) with line breaks removed.
			String result;
			MessageDigest messageDigest;
			String data = null;
			// String concatenation turns a null argument into the text null, so data is never null
			// here.
			data=value1+value2;
			try {
				messageDigest = MessageDigest.getInstance("SHA-256");
				if (data == null) {
					messageDigest.update("".getBytes());
				} else {
					messageDigest.update(data.getBytes());
				}
				byte[] encodedValue = Base64.encode(messageDigest.digest(),0);				
				result = new String(encodedValue);

				result = result.replaceAll("[\\n]", "");
				result = result.replaceAll("[\\r]", "");
		
				
			} catch (NoSuchAlgorithmException e) { 
				Log.d("BBB", "An error has occured", e);
				result = null;
			}
			return result;
	 }
	 
	 /**
	 * Calculates the client token as an HMAC of the stored credentials and
	 * the authorization token.
	 * 
	 * @param token: Authorization value received from the server as Authorization token.
	 * @return the client token
	 */
	public String getAuthValue(String token){
		// Builds ct = HMAC(fa, fa + fb), with fa = SHA-256(username + password) and fb =
		// SHA-256(token + username). When a password is held, fa is recomputed and saved. Without
		// one, the saved fa is used; if none was saved, calculateHMACToken receives null and
		// throws.
		String fa;
		if (password != null && !password.equals("")) {
			fa = encryptTwoStrings(username, password);
			setFaToPreferences(fa);
		}
		else
			fa = getFaFromPreferences();
		String fb = encryptTwoStrings(token, username);
		return calculateHMACToken(fa, fb);
	}
		
	
	/**
	 * Returns null until activateV2 has stored a key.
	 */
	private String getKeyFromPreferences() {
		SharedPreferences preferences =context.getSharedPreferences(PREF_CMSCLIENT, Context.MODE_PRIVATE);
		return preferences.getString(PREF_KEY, null);
	}

	/**
	 * commit writes synchronously, so the value is on disk before the caller continues.
	 */
	private void setKeyToPreferences(String key) {
		SharedPreferences preferences =context.getSharedPreferences(PREF_CMSCLIENT, Context.MODE_PRIVATE);

		SharedPreferences.Editor editor = preferences.edit();
		editor.putString(PREF_KEY, key);
		editor.commit();
	}

	
	/**
	 * Returns null until activateV2 has stored a UUID; callers pass that null on to
	 * setUniqueUserIdentifier.
	 */
	private String getUUIDFromPreferences() {
		SharedPreferences preferences =context.getSharedPreferences(PREF_CMSCLIENT, Context.MODE_PRIVATE);
		return preferences.getString(PREF_UUID, null);
	}
	private void setUUIDToPreferences(String uuid) {
		SharedPreferences preferences =context.getSharedPreferences(PREF_CMSCLIENT, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = preferences.edit();
		editor.putString(PREF_UUID, uuid);
		editor.commit();
	}
	
	
	/**
	 * Returns null until getAuthValue has run once with a password.
	 */
	private String getFaFromPreferences() {
		SharedPreferences preferences =context.getSharedPreferences(PREF_CMSCLIENT, Context.MODE_PRIVATE);
		return preferences.getString(PREF_FA, null);
	}
	private void setFaToPreferences(String fa) {
		SharedPreferences preferences =context.getSharedPreferences(PREF_CMSCLIENT, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = preferences.edit();
		editor.putString(PREF_FA, fa);
		editor.commit();
	}


	/**
	 * Chooses a key-table entry from the token's characters, hashes it with the shared secret and
	 * the token, and stores the result as ct. The token is not copied into params.at here.
	 */
	protected void calculateClientToken(String authorizationToken) throws WsException {
		
		//Calculate the seed number to obtain the appropiate key from the list
		//and store the resulting client token in the params
		
		int index = calculateTokenIndex(authorizationToken);
		String key = getKeyFromIndex(index);

		String clientToken = calculateToken(key, authorizationToken);

		this.params.setCt(clientToken);
	}
	
	/**
	 * MD5 over three inputs in order: the table key, SHARED_SECRET, then the token. A null token
	 * adds nothing. Only \n is removed from the Base64 output.
	 */
	protected static String calculateToken(String timeRandomToken, String authenticationToken) {

		String result;
		MessageDigest messageDigest;

		try {

			messageDigest = MessageDigest.getInstance("MD5");
			messageDigest.update(timeRandomToken.getBytes());
			messageDigest.update(SHARED_SECRET.getBytes());

			if (authenticationToken == null) {
				messageDigest.update("".getBytes());
			} else {
				messageDigest.update(authenticationToken.getBytes());
			}

			result = Base64.encodeToString(messageDigest.digest(), 0).replaceAll("[\\n]", "");

		} catch (NoSuchAlgorithmException e) {

			Log.e(TAG,e.toString());
			result = null;
		}

		return result;
	}

	/**
	 * Returns the position of the key claimed for the generation of the token.
	 * @param authTokenKey 
	 * @return 
	 */
	public int calculateTokenIndex(String authTokenKey){
	
		// Sums the character codes, then scales by 11/7 with integer division and reduces mod 50.
		// For "AB": 65 + 66 = 131, 131 × 11 = 1441, 1441 / 7 = 205, and 205 % 50 = 5. A null token
		// throws, and non-negative sums give 0 to 49.
		int sum=0;
		for(char token : authTokenKey.toCharArray()){
		
			sum=sum+ (int)token;

		}

		return (((sum*11)/7) % 50);
		
	}

	/**
	 * Returns the key at the given position in the key list.
	 * @param index
	 * @return 
	 */
	private String getKeyFromIndex(int index) {

		// The index from calculateTokenIndex reaches 49, so KEY_LIST needs at least 50 entries.
		return Random.KEY_LIST[index];
	}
	
	@Override
	public void setUniqueUserIdentifier(String uuid) {

		// Before init there are no params, so only the field changes; init then builds params with
		// it.
		this.uniqueUserIdentifier = uuid;
		
		if (this.params != null)
			this.params.setUid(this.uniqueUserIdentifier);
	}
	
	@Override
	public BCombinedLoginResultWrapper combinedLogin() {

		// Passes a new BUiInfo, so the UI-info variant of the endpoint is always used from this
		// overload.
		return this.combinedLogin(new BUiInfo());
	}
	
	@Override
	public BCombinedLoginResultWrapper combinedLogin(BUiInfo uiInfo) {

		BCombinedLoginResultWrapper clrw = null;		
		// With a non-null uiInfo, the request goes to combinedLoginWithUiInfo, and the help and
		// about page requests are filled in below.
		Log.d(TAG, "--->>> Performing combinedLogin() CMSManagerV7 API" + (uiInfo == null? "" : " with uiInfo requests"));
		String url = baseUrl + DISTRIBUTION_ENDPOINT + "combinedLogin";
		OperationFailureReasons failureReason = null;
		String authZperator;
		if (af == UUID)
		{
			authZperator = params.getUid();
		}
		else
		{
			authZperator = params.getMdi().getImsi();
		}

		try {

			if(getUniqueUserIdentifier() == null || getUniqueUserIdentifier().equals("") || getUniqueUserIdentifier().equals("unknown")){
				String uuid=getUUIDFromPreferences();
				this.setUniqueUserIdentifier(uuid);
			}

			calculateClientTokenV2();

			if (uiInfo != null) {
				
				try {		
					
					// Overwrites the caller's language with "en" and asks for the HELP and ABOUT
					// pages at version -1.
					uiInfo.setL("en");
					List<ContentPageDescription> cpdList = new ArrayList<ContentPageDescription>();
					ContentPageDescription help = new ContentPageDescription();
					help.setType(DistributionEnums.ContentPageType.HELP);
					help.setVersion(-1L);
					cpdList.add(help);
					ContentPageDescription about = new ContentPageDescription();
					about.setType(DistributionEnums.ContentPageType.ABOUT);
					about.setVersion(-1L);
					cpdList.add(about);
					uiInfo.setCp(cpdList);
					
				} catch (UndeclaredThrowableException ute) {
					
					Log.e(TAG, "Error in combinedLogin (uiInfo)", ute);
				}
			}
			
			printMobileDeviceRequestParams();
			HttpResponse response;
			JSONObject json;
			// The HTTP calls here sit outside any inner try, so a network error goes straight to
			// the outer catch and the method returns null.
			if (uiInfo == null) {
				
				response = performHttpPost(params, url, shortTimeout);
				json = getJsonObject(response);
				clrw = new BCombinedLoginResultWrapper(json);
				
			} else {

				MobileDeviceRequestParamsWithUiInfo wrapper = new MobileDeviceRequestParamsWithUiInfo();
				wrapper.setMdrp(params);
				wrapper.setUi(uiInfo);
				// The wrapper carries its own at copied from params, so it must be rebuilt after
				// params.at changes, as the retry does.
				wrapper.setAt(params.getAt());
				
				Log.d(TAG, "Calling Distribution Service combinedLoginWithUiInfo now (1)");
				
				
				Log.d(TAG, "MobileDeviceRequestParamsWithUiInfo JSON" + wrapper.toJsonString());
				Log.d(TAG, "MobileDeviceRequestParamsWithUiInfo" + wrapper.toString());
				
				String tmpUrl = baseUrl + DISTRIBUTION_ENDPOINT + "combinedLoginWithUiInfo";
		        response = performHttpPost(wrapper, tmpUrl, shortTimeout);
		        json = getJsonObject(response);
		        clrw = new BCombinedLoginResultWrapper(json);
			}
			
			if (clrw == null) {
			 
				Log.e(TAG, "CMS error in combinedLogin");
				this.lastErrorFromCMS = new BCmsError("CMS combinedLogin returned null");			
				clrw = null;
				
			} else {
				Log.d(TAG, "Got the clrw. Proceeding (1)");		
				String authorizationToken = clrw.getAt();
				failureReason = clrw.getFr();				
				// The retry re-signs and resends to the same endpoint variant as the first
				// attempt.
				if (failureReason == OperationFailureReasons.AUTHORIZATION_REQUIRED) { 
					params.setAt(authorizationToken);
					calculateClientTokenV2();	
					
					if (uiInfo == null) {
						
						response = performHttpPost(params, url, shortTimeout);
						json = getJsonObject(response);
						clrw = new BCombinedLoginResultWrapper(json);
						
					} else {

						printMobileDeviceRequestParams();
						MobileDeviceRequestParamsWithUiInfo wrapper = new MobileDeviceRequestParamsWithUiInfo();
						wrapper.setMdrp(params);
						wrapper.setUi(uiInfo);
						wrapper.setAt(params.getAt());
						
						Log.d(TAG, "Calling Distribution Service combinedLoginWithUiInfo now (2)");
						
						String tmpUrl = baseUrl + DISTRIBUTION_ENDPOINT + "combinedLoginWithUiInfo";
				        response = performHttpPost(wrapper, tmpUrl, shortTimeout);
				        json = getJsonObject(response);
				        clrw = new BCombinedLoginResultWrapper(json);
					}
				}
				
				Log.d(TAG, "Got the clrw. Proceeding (2)");
				failureReason = clrw.getFr();
				printObject(clrw);
				checkFailureReason(failureReason);
				
				// Stores the first reply's token, which the check above did not reject, and
				// re-signs for the next call.
				params.setAt(authorizationToken);
				calculateClientTokenV2();			
				lastErrorFromCMS = null;
			}
		} catch (UndeclaredThrowableException ex) {

			Log.e(TAG, ex.getUndeclaredThrowable().getClass().getName());
			lastErrorFromCMS = new BCmsError(ex.getMessage(), failureReason);
			clrw = null;

		} catch (Exception e) {

			Log.e(TAG, "Error in combinedLogin", e);
			lastErrorFromCMS = new BCmsError(e.getMessage(), failureReason);
			clrw = null;
		}
		
		return clrw;
	}
	
	

	
	/**
	 * Pings the distribution service. Once activateV2 has stored a key, it calls keepAliveV2 with
	 * that key as the passwordDecryptKey header; otherwise it calls plain keepAlive with no
	 * headers.
	 */
	@Override
	public BKeepAliveResultWrapper keepAlive() {

		BKeepAliveResultWrapper wrapper = null;										
		Log.d(TAG, "--->>> Performing keepAlive() CMS API");
		String url = baseUrl + DISTRIBUTION_ENDPOINT + "";
		String key = this.getKeyFromPreferences();
		HashMap<String, String> headers = null;
		if (key == null) {
			url += "keepAlive";							
		} else {
			url += "keepAliveV2";
			headers = new HashMap<String, String>();
			headers.put("passwordDecryptKey", key);
		}
		HttpResponse response;
		JSONObject json;
		OperationFailureReasons failureReason = null;

		try {

			if(getUniqueUserIdentifier() == null || getUniqueUserIdentifier().equals("") || getUniqueUserIdentifier().equals("unknown")){
				String uuid = getUUIDFromPreferences();
				this.setUniqueUserIdentifier(uuid);
			}

			calculateClientTokenV2();
			response = performHttpPost(params, url, shortTimeout, headers);
			json = getJsonObject(response);
			// The reply is not null-checked; any failure in the request or the parsing is handled
			// by the catch, which returns null.
			wrapper = new BKeepAliveResultWrapper(json);
			// Datos que devuelve el WS en el Keep Alive
			failureReason = wrapper.getFr();
			String authorizationToken = wrapper.getAt();
			if (failureReason == OperationFailureReasons.AUTHORIZATION_REQUIRED) {

				params.setAt(authorizationToken);
				calculateClientTokenV2();
				response = performHttpPost(params, url, shortTimeout, headers);
				json = getJsonObject(response);
				wrapper = new BKeepAliveResultWrapper(json);

				failureReason = wrapper.getFr();

			}

			// The failure reason is not passed to checkFailureReason, so callers must inspect the
			// wrapper's fr themselves; lastErrorFromCMS is cleared either way.
			printObject(wrapper);
			params.setAt(authorizationToken);
			calculateClientTokenV2();
			lastErrorFromCMS = null;
		} catch (Exception e) {

			Log.e(TAG, "Error in keepAlive", e);
			lastErrorFromCMS = new BCmsError(e.getMessage(), failureReason);
			wrapper = null;
		}

		return wrapper;
	}

	@Override
	public String getUniqueUserIdentifier() {

		return this.uniqueUserIdentifier;
	}

	@Override
	public int getKeepAliveSecondsInterval() {

		// Always -1; the manager reports no keep-alive interval.
		return -1;
	}

	@Override
	public int getLoginMethod() {

		// Reflects the identifier type picked by the last calculateClientTokenOld or
		// calculateClientTokenV3 call, and UUID before either has run.
		return this.loginMethod;
	}

	@Override
	public BCmsError getLastErrorFromCMS() {

		return lastErrorFromCMS;
	}
	
	protected void printMobileDeviceRequestParams() {
		
		if (params != null)
			Log.d(TAG, params.toString());
	}

	/**
	 * Replaces the singleton for later getInstance calls. init sends setBaseUrl to the stored
	 * object, so this affects where base URLs land.
	 */
	public static void setInstance(CmsRestIntegrationInterfaceV7 managerInterface) {
		instance = managerInterface;
	}
	
	/**
	 * Header names are compared exactly and case-sensitively. The first match wins, and "" is
	 * returned when none matches.
	 */
	private String getHttpResponseHeader(HttpResponse httpResponse,
			String headerName) {
		Header[] headers = httpResponse.getAllHeaders();
		for (Header header : headers) {
			if (headerName.equals(header.getName())) {
				return header.getValue();
			}
		}
		return "";
	}

	/**
	 * If the file is missing, mkdirs creates the whole path as directories and delete removes the
	 * last one, leaving the parent directories. Any IOException is rethrown unchecked, and
	 * getClientLanguageResource catches it.
	 */
	private void saveInputStream(InputStream inputStream, String filePath) {

		try {
			File dbFile = new File(filePath);
			if (!dbFile.exists()) {
				dbFile.mkdirs();
				dbFile.delete();
			}
			OutputStream out = new FileOutputStream(new File(filePath));
			int read = 0;
			byte[] bytes = new byte[1024];

			while ((read = inputStream.read(bytes)) != -1) {
				out.write(bytes, 0, read);
			}

			inputStream.close();
			out.flush();
			out.close();

			Log.d(TAG, "file saved successfully");

		} catch (IOException e) {
			e.printStackTrace();
			throw new RuntimeException(e);
		}
	}
	
	@Override
	public BTriggerCallbackResultWrapper triggerCallback(String destinationNumber) {
		
		// Always returns null; no callback request is sent.
		return null;
	}
	
	/**
	 * Posts the address-book entries wrapped around params, signed by calculateClientTokenOld from
	 * the identifier af selects. After the call, params is re-signed with the V2 scheme for later
	 * requests.
	 */
	@Override
	public BApplicationUsersQueryResultWrapper queryApplicationUsers(String countryIsoCode, List<BNativeAddressBookEntry> addressBookEntries, boolean executeViralDistributionProcess) {
		BApplicationUsersQueryResultWrapper wrapper = null;
		Log.d(TAG, "--->>> Performing queryApplicationUsers() CMS API");

		String url = baseUrl + DISTRIBUTION_ENDPOINT + "queryApplicationUsers";
		HttpResponse response;
		JSONObject json;
		OperationFailureReasons failureReason = null;

		try {
			if(getUniqueUserIdentifier() == null || getUniqueUserIdentifier().equals("") || getUniqueUserIdentifier().equals("unknown")){
				String uuid=getUUIDFromPreferences();
				this.setUniqueUserIdentifier(uuid);
			}


			// Copies params.at back into params and signs it with the identifier selected by af.
			this.calculateClientTokenOld(params.getAt());

			BApplicationUsersQueryRequest applicationUsersQueryRequest = new BApplicationUsersQueryRequest(countryIsoCode, addressBookEntries);

			BQueryApplicationUsersRequestParams p = new BQueryApplicationUsersRequestParams(params, applicationUsersQueryRequest, executeViralDistributionProcess);

			printObject(p);

			response = performHttpPost(p, url, shortTimeout, null);
			json = getJsonObject(response);
			wrapper = new BApplicationUsersQueryResultWrapper(json);

			failureReason = wrapper.getFailureReason();
			String authorizationToken = wrapper.getAuthorizationToken();
			if (failureReason == OperationFailureReasons.AUTHORIZATION_REQUIRED) {
				params.setAt(authorizationToken);
				calculateClientTokenOld(params.getAt());

				// The request wrapper is rebuilt after re-signing, so the retry carries the new at
				// and ct.
				BQueryApplicationUsersRequestParams p1 = new BQueryApplicationUsersRequestParams(params, applicationUsersQueryRequest, executeViralDistributionProcess);

				response = performHttpPost(p1, url, shortTimeout, null);
				json = getJsonObject(response);
				wrapper = new BApplicationUsersQueryResultWrapper(json);
				failureReason = wrapper.getFailureReason();
			}
			// No checkFailureReason call here; a failure reason other than AUTHORIZATION_REQUIRED
			// still returns the wrapper with lastErrorFromCMS cleared.
			printObject(wrapper);
			params.setAt(authorizationToken);
			calculateClientTokenV2();		
			lastErrorFromCMS = null;
		} catch (Exception e) {
			Log.e(TAG, "Error in keepAlive", e);
			lastErrorFromCMS = new BCmsError(e.getMessage(), failureReason);
			wrapper = null;
		}

		return wrapper;
	}

	/**
	 * Stores the token in params, picks an identifier by af and records it in loginMethod, then
	 * sets ct from DistributionServerUtils.getAuthValue of the token and that value.
	 */
	protected void calculateClientTokenOld(String authorizationToken) throws WsException {

		this.params.setAt(authorizationToken);

		String v; // Value to be sent to the server is primarily the UUID
		
		switch (this.af)
		{
			case UUID:
			{
				// Use unique user identifier
				v = this.params.getUid();
				this.loginMethod = UUID;
				
				Log.d(TAG, "Client token calculated using Unique User Identifier \"" + v + "\"");
				break;
			}
			// With af IMSI and a null IMSI, the uid is signed instead, but loginMethod still
			// records IMSI.
			case IMSI:
			{
				// Use IMSI. Fallback onto the unique identifier is IMSI is not available
				v = this.params.getMdi().getImsi();
				if (v != null) {
					
					Log.d(TAG, "Client token calculated using IMSI \"" + v + "\"");
					
				} else {
				
					v = this.params.getUid();
					Log.d(TAG, "IMSI is null! Client token calculated using Unique User Identifier \"" + v + "\"");
				}
				this.loginMethod = IMSI;
			
				break;
			}
			case IMEI:
			{
				// Use IMEI
				v = this.params.getMdi().getImei();
				Log.d(TAG, "Client token calculated using IMEI \"" + v + "\"");
				this.loginMethod = IMEI;
				
				break;
			}
			case OS_IDENTIFIER:
			{
				// Use OS identifier
				v = this.params.getMdi().getOi();
				Log.d(TAG, "Client token calculated using OS Identifier \"" + v + "\"");
				this.loginMethod = OS_IDENTIFIER;
				
				break;
			}
			default:
			{
				// Unique user identifier is a default option
				
				Log.e(TAG, "Invalid Authorization Field value " + this.af + ". Using unique identifier.");
				v = this.params.getUid();
				Log.d(TAG, "Client token calculated using Unique User Identifier \"" + v + "\"");
				this.loginMethod = UUID;
				
				break;				
			}
		}		

		// A null value is fatal only for non-UUID types. For UUID with a null uid, nothing is
		// signed and ct keeps its previous value.
		if (v == null && this.af != UUID)
			throw new WsException("The value of the parameter to be used for Authorization is null and the authorization field type is " + this.af);

		if (authorizationToken != null && v != null) {
			
			String clientToken = DistributionServerUtils.getAuthValue(authorizationToken, v);
			this.params.setCt(clientToken);
		}
	}
	
	/**
	 * Sends an SMS to the desired destination through the CMS.
	 * Returns the BSmsResultWrapper object with the corresponding failure reason, according to what was performed by the CMS. 
	 */
	@Override
   	public BSmsResultWrapper sendSms(String message, String to){
		// Sends the message and destination wrapped around params, signed by
		// calculateClientTokenV3. It re-signs with V2 at the end, like the other calls.
		Log.d(TAG, "--->>> Performing sendSms() CMS API");
		BSmsResultWrapper rsw = null;
		String url = baseUrl + DISTRIBUTION_ENDPOINT + "sendSms";
		HttpResponse response;
		JSONObject json;
		OperationFailureReasons failureReason = null;


		try {

			if(getUniqueUserIdentifier() == null || getUniqueUserIdentifier().equals("") || getUniqueUserIdentifier().equals("unknown")){
				String uuid=getUUIDFromPreferences();
				this.setUniqueUserIdentifier(uuid);
			}

			calculateClientTokenV3(params.getAt());

			BSendSmsRequest sendRequest = new BSendSmsRequest();
			sendRequest.setRequestParameters(params);
			sendRequest.setMessage(message);
			sendRequest.setTo(to);
			
			
			try {
				response = performHttpPost(sendRequest, url, shortTimeout);
				json = getJsonObject(response);
				rsw = new BSmsResultWrapper(json);
				
			} catch (Exception e) {
				Log.e(TAG, "Oops: ", e);
			}
			
			if (rsw == null) {
			 
				Log.e(TAG, "Could not perform reactivateService. Maybe there's no network connection?");
				rsw = null;
				
			} else {
				failureReason = rsw.getFr();
				String authorizationToken = rsw.getAt();
				if (failureReason == OperationFailureReasons.AUTHORIZATION_REQUIRED) {
					params.setAt(authorizationToken);
					
					calculateClientTokenV3(params.getAt());

					// The request holds params again after the re-sign, so the retry sends the
					// updated at and ct.
					sendRequest.setRequestParameters(params);
					try {
						response = performHttpPost(sendRequest, url, shortTimeout);
						json = getJsonObject(response);
						rsw = new BSmsResultWrapper(json);
						
					} catch (Exception e) {
						Log.e(TAG, "Oops: ", e);
					}
					
					if (rsw == null) {
					 
						Log.e(TAG, "Could not perform resetService. Maybe there's no network connection?");
						return null;
						
					} else
						failureReason = rsw.getFr();
				}
				
				printObject(rsw);
				checkFailureReason(failureReason);
				
				params.setAt(authorizationToken);
				calculateClientTokenV2();
				lastErrorFromCMS = null;
				
			}

		} catch (Exception e) {

			Log.e(TAG, "Error in sendSms", e);
			lastErrorFromCMS = new BCmsError(e.getMessage(), failureReason);
			return null;
		}			
		return rsw;
	}


	@Override
	public BaseSRW signup(String uniqueUserIdentifier) {

		// Always returns null; no signup request is sent.
		return null;
	}
	
	/**
	 * Ends the server session with the usual sign, retry, check and store sequence.
	 */
	@Override
	public LogoutResultWrapper logout() {
		Log.d(TAG, "--->>> Performing logout() CMS API");
		LogoutResultWrapper lrw = null;
		String url = baseUrl + DISTRIBUTION_ENDPOINT + "logout";
		HttpResponse response;
		JSONObject json;
		OperationFailureReasons failureReason = null;


		try {

			if(getUniqueUserIdentifier() == null || getUniqueUserIdentifier().equals("") || getUniqueUserIdentifier().equals("unknown")){
				String uuid=getUUIDFromPreferences();
				this.setUniqueUserIdentifier(uuid);
			}

			calculateClientTokenV2();
			try {
				response = performHttpPost(params, url, shortTimeout);
				json = getJsonObject(response);
				lrw = new LogoutResultWrapper(json);
				
			} catch (Exception e) {
				Log.e(TAG, "Oops: ", e);
			}
			
			
			// If the POST failed, lrw is still null and this line throws; the outer catch then
			// returns null and records the exception message.
			failureReason = lrw.getFailureReason();
			String authorizationToken = lrw.getAuthorizationToken();
			if (failureReason == OperationFailureReasons.AUTHORIZATION_REQUIRED) {
				params.setAt(authorizationToken);
				calculateClientTokenV2();
				try {
					response = performHttpPost(params, url, shortTimeout);
					json = getJsonObject(response);
					lrw = new LogoutResultWrapper(json);
					
				} catch (Exception e) {
					Log.e(TAG, "Oops: ", e);
				}
				
				
				failureReason = lrw.getFailureReason();
					
			}
			
			printObject(lrw);
			checkFailureReason(failureReason);
			
			params.setAt(authorizationToken);
			calculateClientTokenV2();
			lastErrorFromCMS = null;
			

		} catch (Exception e) {

			Log.e(TAG, "Error in logout", e);
			lastErrorFromCMS = new BCmsError(e.getMessage(), failureReason);
			return null;
		}			
		return lrw;
	}
	/**
	 * Registers the push token under appName. Both values travel in the query string as given, and
	 * the signed params form the body.
	 */
	@Override
	public UpdatePushTokenResultWrapper updatePushToken(String newPushToken, String appName) {
		Log.d(TAG, "--->>> Performing updatePushToken() CMS API");
		UpdatePushTokenResultWrapper uptr = null;
		String url = baseUrl + DISTRIBUTION_ENDPOINT + "updatePushToken";
		HttpResponse response;
		JSONObject json;
		OperationFailureReasons failureReason = null;

		url += "/?pushToken=" + newPushToken + "&appName=" + appName;

		try {

			if(getUniqueUserIdentifier() == null || getUniqueUserIdentifier().equals("") || getUniqueUserIdentifier().equals("unknown")){ // Si no tenemos el UUID correcto
				String uuid=getUUIDFromPreferences();
				this.setUniqueUserIdentifier(uuid);
			}

			calculateClientTokenV2();
			try {
				response = performHttpPost(params, url, shortTimeout);
				json = getJsonObject(response);
				uptr = new UpdatePushTokenResultWrapper(json);
				
			} catch (Exception e) {
				Log.e(TAG, "Oops: ", e);
			}
			
			
			failureReason = uptr.getFailureReason();
			String authorizationToken = uptr.getAuthorizationToken();
			if (failureReason == OperationFailureReasons.AUTHORIZATION_REQUIRED) {
				params.setAt(authorizationToken);
				calculateClientTokenV2();
				try {
					response = performHttpPost(params, url, shortTimeout);
					json = getJsonObject(response);
					uptr = new UpdatePushTokenResultWrapper(json);
					
				} catch (Exception e) {
					Log.e(TAG, "Oops: ", e);
				}
				
				
				failureReason = uptr.getFailureReason();
					
			}
			
			printObject(uptr);
			checkFailureReason(failureReason);
			
			params.setAt(authorizationToken);
			calculateClientTokenV2();
			lastErrorFromCMS = null;
			

		} catch (Exception e) {

			Log.e(TAG, "Error in updatePushToken", e);
			lastErrorFromCMS = new BCmsError(e.getMessage(), failureReason);
			return null;
		}			
		return uptr;
	}
	/**
	 * Adds userName to the static registrar for domainName. The name goes in a header,
	 * Base64-encoded when useBase64Headers is set, and the retry reuses the same headers.
	 */
	@Override
	public StaticRegistrarResultWrapper addUserToStaticRegistrar(String userName,String domainName) {
		Log.d(TAG, "--->>> Performing updatePushToken() CMS API");
		StaticRegistrarResultWrapper srrw = null;
		String url = baseUrl + DISTRIBUTION_ENDPOINT + "addUserToStaticRegistrar";
		HttpResponse response;
		JSONObject json;
		OperationFailureReasons failureReason = null;
		
		url += "/?domainName=" + domainName;

		try {

			if(getUniqueUserIdentifier() == null || getUniqueUserIdentifier().equals("") || getUniqueUserIdentifier().equals("unknown")){ // Si no tenemos el UUID correcto
				String uuid=getUUIDFromPreferences();
				this.setUniqueUserIdentifier(uuid);
			}

			calculateClientTokenV2();


			HashMap<String, String> headers = new HashMap<String, String>();
			if (useBase64Headers) {
				headers = encodeUsername(userName);
			} else {
				headers.put("userName", userName);
			}


			try {
				response = performHttpPost(params, url, shortTimeout, headers);
				json = getJsonObject(response);
				srrw = new StaticRegistrarResultWrapper(json);
				
			} catch (Exception e) {
				Log.e(TAG, "Oops: ", e);
			}
			
			
			failureReason = srrw.getFailureReason();
			String authorizationToken = srrw.getAuthorizationToken();
			if (failureReason == OperationFailureReasons.AUTHORIZATION_REQUIRED) {
				params.setAt(authorizationToken);
				calculateClientTokenV2();
				try {
					response = performHttpPost(params, url, shortTimeout, headers);
					json = getJsonObject(response);
					srrw = new StaticRegistrarResultWrapper(json);
					
				} catch (Exception e) {
					Log.e(TAG, "Oops: ", e);
				}
				
				
				failureReason = srrw.getFailureReason();
					
			}
			
			printObject(srrw);
			checkFailureReason(failureReason);
			
			params.setAt(authorizationToken);
			calculateClientTokenV2();
			lastErrorFromCMS = null;
			

		} catch (Exception e) {

			Log.e(TAG, "Error in addUserToStaticRegistrar", e);
			lastErrorFromCMS = new BCmsError(e.getMessage(), failureReason);
			return null;
		}			
		return srrw;
	}
	/**
	 * Removes userName from the static registrar for domainName; headers, signing and retry are
	 * built exactly as in addUserToStaticRegistrar.
	 */
	@Override
	public StaticRegistrarResultWrapper deleteUserFromStaticRegistrar(String userName,String domainName) {
		Log.d(TAG, "--->>> Performing updatePushToken() CMS API");
		StaticRegistrarResultWrapper srrw = null;
		String url = baseUrl + DISTRIBUTION_ENDPOINT + "deleteUserFromStaticRegistrar";
		HttpResponse response;
		JSONObject json;
		OperationFailureReasons failureReason = null;

		
		url += "/?domainName=" + domainName;

		try {

			if(getUniqueUserIdentifier() == null || getUniqueUserIdentifier().equals("") || getUniqueUserIdentifier().equals("unknown")){ // Si no tenemos el UUID correcto
				String uuid=getUUIDFromPreferences();
				this.setUniqueUserIdentifier(uuid);
			}
			calculateClientTokenV2();
			HashMap<String, String> headers = new HashMap<String, String>();
			if (useBase64Headers) {
				headers = encodeUsername(userName);
			} else {
				headers.put("userName", userName);
			}
			try {
				response = performHttpPost(params, url, shortTimeout, headers);
				json = getJsonObject(response);
				srrw = new StaticRegistrarResultWrapper(json);
				
			} catch (Exception e) {
				Log.e(TAG, "Oops: ", e);
			}
			failureReason = srrw.getFailureReason();
			String authorizationToken = srrw.getAuthorizationToken();
			if (failureReason == OperationFailureReasons.AUTHORIZATION_REQUIRED) {
				params.setAt(authorizationToken);
				calculateClientTokenV2();
				try {
					response = performHttpPost(params, url, shortTimeout, headers);
					json = getJsonObject(response);
					srrw = new StaticRegistrarResultWrapper(json);
					
				} catch (Exception e) {
					Log.e(TAG, "Oops: ", e);
				}
				
				
				failureReason = srrw.getFailureReason();
					
			}
			
			printObject(srrw);
			checkFailureReason(failureReason);
			
			params.setAt(authorizationToken);
			calculateClientTokenV2();
			lastErrorFromCMS = null;
			

		} catch (Exception e) {

			Log.e(TAG, "Error in addUserToStaticRegistrar", e);
			lastErrorFromCMS = new BCmsError(e.getMessage(), failureReason);
			return null;
		}			
		return srrw;
	}

	/**
	 * Fetches call details for a push token. It first restores params and username from storage,
	 * so it can sign even when called on a manager with those fields unset. Unlike the other
	 * calls, it does not store the returned token.
	 */
	@Override
	public CallInfoResultWrapper getCallInfo(Context context,String pushToken,
			String userName) {
		Log.d(TAG, "--->>> Performing getCallInfo() CMS API");
		CallInfoResultWrapper adrw = null;
		String url = baseUrl + DISTRIBUTION_ENDPOINT + "getCallInfo";
		HttpResponse response;
		JSONObject json;
		OperationFailureReasons failureReason = null;
		// The argument replaces the manager's context, so later preference reads go through it.
		this.context = context;
		url += "/?token=" + pushToken;
		try {
			syncCallInfoRequestParams(context);
			calculateClientTokenV2();
			printMobileDeviceRequestParams();

			HashMap<String, String> headers = new HashMap<String, String>();
			if (useBase64Headers) {
				headers = encodeUsername(userName);
			} else {
				headers.put("userName", userName);
			}
			try {
				response = performHttpPost(params, url, shortTimeout, headers);
				json = getJsonObject(response);
				adrw = new CallInfoResultWrapper(json);
				
			} catch (Throwable e) {
				Log.e(TAG, "Oops: ", e);
			}
			
			if (adrw == null) {
			 
				Log.e(TAG, "Could not perform getCallInfo. Maybe there's no network connection?");
				adrw = null;
				
			} else {
				failureReason = adrw.getFailureReason();
				String authorizationToken = adrw.getAuthorizationToken();
				if (failureReason == OperationFailureReasons.AUTHORIZATION_REQUIRED) {
					params.setAt(authorizationToken);
					calculateClientTokenV2();
					try {
						response = performHttpPost(params, url, shortTimeout, headers);
						json = getJsonObject(response);
						adrw = new CallInfoResultWrapper(json);
						
					} catch (Exception e) {
						Log.e(TAG, "Oops: ", e);
					}
					
					if (adrw == null) {
					 
						Log.e(TAG, "Could not perform getCallInfo. Maybe there's no network connection?");
						return null;
						
					} else
						failureReason = adrw.getFailureReason();
				}
				
				printObject(adrw);
				checkFailureReason(failureReason);
				lastErrorFromCMS = null;
			}	
		} catch (Exception e) {

			Log.e(TAG, "Error in getCallInfo", e);
			lastErrorFromCMS = new BCmsError(e.getMessage(), failureReason);
			return null;
		}			
		return adrw;
	}
	/**
	 * Keeps params and username in step with the stored copy. With both in memory, the stored copy
	 * is overwritten. Otherwise the stored copy, or a new one, is read, each missing side is
	 * filled from the other, and the result is saved again.
	 */
	public void syncCallInfoRequestParams(Context context){
		if(params!=null && username!=null){
			GeneralUtils.saveSerializableObject(context, new CallInfoRequestParams(params,username),MOBILE_DEVICE_REQUEST_PARAMS_OBJECT);
		}else {
			CallInfoRequestParams callInfoRequestParams = null;
			if (params == null || username == null) {
				try {
					// A read failure is only printed; the code then continues with a new
					// CallInfoRequestParams.
					callInfoRequestParams = (CallInfoRequestParams) GeneralUtils.readSerializableObject(context, MOBILE_DEVICE_REQUEST_PARAMS_OBJECT);
				} catch (Exception e) {
					e.printStackTrace();

				}
			}
			if (callInfoRequestParams == null) {
				callInfoRequestParams = new CallInfoRequestParams();
			}
			if (params != null) {
				callInfoRequestParams.setMobileDeviceRequestParams(params);
			}else {
				params = callInfoRequestParams.getMobileDeviceRequestParams();

			}
			if (this.username != null) {
				callInfoRequestParams.setUserName(this.username);
			}else {
				this.username = callInfoRequestParams.getUserName();

			}
			GeneralUtils.saveSerializableObject(context, callInfoRequestParams,MOBILE_DEVICE_REQUEST_PARAMS_OBJECT);
		}
	}

	@Override
	public void setUseBase64Headers(boolean useBase64Header) {
		// Read when each authenticate, registrar and call-info request builds its headers, so it
		// affects only calls made after it is set.
		this.useBase64Headers = useBase64Header;
	}


	/**
	 * Computes ct exactly as calculateClientTokenOld does, selecting by af, updating loginMethod
	 * and storing the token in params first; sendSms uses it before re-signing with V2.
	 */
	protected void calculateClientTokenV3(String authorizationToken) throws WsException {
		Log.d(TAG, "calculateClientToken CmsManagerBase");

		this.params.setAt(authorizationToken);

		String v; // Value to be sent to the server is primarily the UUID

		switch (this.af)
		{
			case UUID:
			{
				// Use unique user identifier
				v = this.params.getUid();
				this.loginMethod = UUID;

				Log.d(TAG, "Client token calculated using Unique User Identifier \"" + v + "\"");
				break;
			}
			case IMSI:
			{
				// Use IMSI. Fallback onto the unique identifier is IMSI is not available
				v = this.params.getMdi().getImsi();
				if (v != null) {

					Log.d(TAG, "Client token calculated using IMSI \"" + v + "\"");

				} else {

					v = this.params.getUid();
					Log.d(TAG, "IMSI is null! Client token calculated using Unique User Identifier \"" + v + "\"");
				}
				this.loginMethod = IMSI;

				break;
			}
			case IMEI:
			{
				// Use IMEI
				v = this.params.getMdi().getImei();
				Log.d(TAG, "Client token calculated using IMEI \"" + v + "\"");
				this.loginMethod = IMEI;

				break;
			}
			case OS_IDENTIFIER:
			{
				// Use OS identifier
				v = this.params.getMdi().getOi();
				Log.d(TAG, "Client token calculated using OS Identifier \"" + v + "\"");
				this.loginMethod = OS_IDENTIFIER;

				break;
			}
			default:
			{
				// Unique user identifier is a default option

				Log.e(TAG, "Invalid Authorization Field value " + this.af + ". Using unique identifier.");
				v = this.params.getUid();
				Log.d(TAG, "Client token calculated using Unique User Identifier \"" + v + "\"");
				this.loginMethod = UUID;

				break;
			}
		}

		if (v == null && this.af != UUID)
			throw new WsException("The value of the parameter to be used for Authorization is null and the authorization field type is " + this.af);

		if (authorizationToken != null && v != null) {

			String clientToken = DistributionServerUtils.getAuthValue(authorizationToken, v);
			this.params.setCt(clientToken);
		}
	}

}
