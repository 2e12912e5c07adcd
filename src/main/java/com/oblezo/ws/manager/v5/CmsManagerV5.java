/*
 * Android client for a REST distribution service, kept as one shared instance. init gathers device
 * and network identifiers into one MobileDeviceRequestParams object. getToken then fetches an
 * authorization token and the identifier type (af) that the server wants. Each later operation
 * derives a client token from that token and the chosen identifier, posts the shared params and
 * retries once when the reply says AUTHORIZATION_REQUIRED. The outcome goes into lastErrorFromCMS.
 * Call getInstance first, since init writes the base URL through the static instance, and call
 * init before any request, since params is only created there.
 */
package com.oblezo.ws.manager.v5;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.telephony.TelephonyManager;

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
import com.oblezo.ws.hostlynx.services.distribution.client.base.BSmsResultWrapper;
import com.oblezo.ws.hostlynx.services.distribution.client.base.BTriggerCallbackResultWrapper;
import com.oblezo.ws.hostlynx.services.distribution.client.base.BUiInfo;
import com.oblezo.ws.hostlynx.services.distribution.client.base.OperationFailureReasons;
import com.oblezo.ws.hostlynx.services.distribution.client.v4.token.base.BTokenResultWrapper;
import com.oblezo.ws.hostlynx.services.distribution.client.v6.MobileDeviceInfo;
import com.oblezo.ws.hostlynx.services.distribution.client.v6.MobileDeviceRequestParams;
import com.oblezo.ws.hostlynx.services.distribution.client.v6.MobileDeviceRequestParamsWithUiInfo;
import com.oblezo.ws.hostlynx.services.distribution.client.v7.ActivateResultWrapperV2;
import com.oblezo.ws.hostlynx.services.distribution.client.v7.AuthenticateResultWrapper;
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
import com.rest.android.cmsclient.api.V7.CmsRestIntegrationInterfaceV7;
import com.rest.android.cmsclient.data.BaseJsonManager;
import com.rest.android.cmsclient.data.CustomSSLSocketFactory;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.UndeclaredThrowableException;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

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
 * The request state lives in instance fields that every operation reads and rewrites in turn:
 * params (token, client token, identifiers), af, loginMethod and lastErrorFromCMS. A later call
 * therefore sees whatever the previous call left in them.
 */
public class CmsManagerV5 extends BaseJsonManager  implements CmsRestIntegrationInterfaceV7
{
	//default timeout; init overrides it when a positive interval is given.
	private static int shortTimeout = 15*1000;
	/**
	 * Both paths are appended to baseUrl, which init sets from the distribution URL. The token
	 * service URL passed to init is not used to build either one.
	 */
	private static final String DISTRIBUTION_ENDPOINT = "/rest/DistributionClientRESTServiceV5/";	
	private static final String TOKEN_ENDPOINT = "/rest/DistributionClientTokenRESTServiceV5/";
	
	/**
	 * Name of the app-private preference file. It holds the stored unique user identifier and the
	 * Fa value.
	 */
	private static final String PREF_CMSCLIENT = "CmsClient";
	/**
	 * Key read by each operation when the in-memory unique user identifier is null, empty or
	 * "unknown".
	 */
	private static final String PREF_UUID = "CmsClientUuid";
	private static final String PREF_FA = "CmsClientFa";
	
	private static final String TAG = "CmsApiRestv5";
	private static final String VERSION = "1.0.1";

	/**
	 * Lazily created by getInstance. setInstance can replace it with any other implementation of
	 * the interface.
	 */
	private static CmsRestIntegrationInterfaceV7 instance = null;
	
	/**
	 * Identifier types that af can take. calculateClientToken switches on them to pick which
	 * device value is combined with the authorization token.
	 */
	public static final int IMSI = 1;
	public static final int IMEI = 2;
	public static final int OS_IDENTIFIER = 3;
	public static final int UUID = 0;
	
	/**
	 * Authorization field type. It is UUID until getToken copies the server's value, or
	 * overrideLoginType when that is set.
	 */
	protected int af = UUID;
	/**
	 * The string "unknown" is treated like null or empty: operations then try to load an
	 * identifier from preferences.
	 */
	protected String uniqueUserIdentifier = "unknown";
	/**
	 * Created only in init. It is the JSON body of most posts and carries the authorization token
	 * (at), the client token (ct), the uid and the device info (mdi).
	 */
	protected MobileDeviceRequestParams params;	
	/**
	 * Records which identifier the last token calculation used. The fallthrough to the default
	 * case makes it UUID.
	 */
	protected int loginMethod = UUID;
	/**
	 * -1 means the server's af is used. init sets it to UUID when the device id is null or the
	 * telephony reads throw, and getToken then forces af to that value.
	 */
	protected int overrideLoginType = -1;
	/**
	 * Holds a placeholder error until some call succeeds. Successful calls set it to null; failing
	 * ones replace it with a new BCmsError.
	 */
	protected BCmsError lastErrorFromCMS = new BCmsError("?", null);
		
	/**
	 * Private so that getInstance is the only way to create this class.
	 */
	private CmsManagerV5()
	{
		Log.i(TAG, "CMS Version: " + VERSION);
	}
	/**
	 * Synchronized so that two threads calling it at the same moment cannot both see null and
	 * create two instances.
	 */
	public static synchronized CmsRestIntegrationInterfaceV7 getInstance()
	{		
		if(instance==null){
			instance = new CmsManagerV5();
			
		}
		return instance;
	}

	/**
	 * Shorthand overload: no certificate issuer filter, the custom trust manager, and the timeout
	 * left unchanged (see the -1 passed further down).
	 */
	public void init(String distributionServiceBaseUrl, String tokenServiceBaseUrl, Context context, String branchName) {
		init(distributionServiceBaseUrl, tokenServiceBaseUrl, context, branchName, null);
	}

	public void init(String distributionServiceBaseUrl, String tokenServiceBaseUrl, Context context, String branchName, List<String> sslCertificateIssuerFilter) {
		init(distributionServiceBaseUrl, tokenServiceBaseUrl, context, branchName, sslCertificateIssuerFilter, false);
	}
	
	/**
	 * Passes -1 as the timeout, which the main init ignores because only positive values change
	 * shortTimeout.
	 */
	public void init(String distributionServiceBaseUrl, String tokenServiceBaseUrl, Context context, String branchName, List<String> sslCertificateIssuerFilter, boolean useNativeTrustManager) {
		init(distributionServiceBaseUrl, tokenServiceBaseUrl, context, branchName, sslCertificateIssuerFilter, useNativeTrustManager, -1);
	}

	/**
	 * Fills the shared params from the device. Reads from the telephony service that fail or come
	 * back null are replaced by empty strings, "0" or a generated id, so the request body keeps
	 * all its fields.
	 */
	public void init(String distributionServiceBaseUrl, String tokenServiceBaseUrl, Context context, String branchName, List<String> sslCertificateIssuerFilter, boolean useNativeTrustManager, int timeOutIntervalSec)
	{
		// Both checks run before any field is set, so an invalid call leaves a previous
		// initialization in place.
		if (context==null)
		{
			throw new IllegalArgumentException("Invalid null context argument passed to init");
		}
		if (distributionServiceBaseUrl==null)
		{
			throw new IllegalArgumentException("Invalid null CMS url argument passed to init");
		}
		
		// Kept in fields because getClientLanguageResource builds its own HTTP client from them
		// and does not use the base class client.
		this.useNativeTrustManager = useNativeTrustManager;
		this.sslCertificateIssuerFilter = sslCertificateIssuerFilter;
		//base url
		instance.setBaseUrl(distributionServiceBaseUrl);
		// The issuer filter is also handed to the base class, which uses it for the regular JSON
		// requests.
		setCertificateList(sslCertificateIssuerFilter);
		
		this.context = context;
		// The value is in seconds. For example, 30 gives shortTimeout = 30000 ms. The field is
		// static, so the new value applies to every later request, and zero or negative values
		// keep the current one.
		if(timeOutIntervalSec > 0){
			Log.d(TAG, "update connection timeout to: " + timeOutIntervalSec);
			shortTimeout = timeOutIntervalSec * 1000;
		}
		
		// Version numbers come from the application's version split into major, minor and patch
		// (indexes 0, 1 and 2).
		MobileDeviceInfo mdi = new MobileDeviceInfo();
		mdi.setVmj(getVersionMajor());
		mdi.setVmn(getVersionMinor());
		mdi.setVpt(getVersionPatch());
		mdi.setVbr(branchName);
		mdi.setPi("Android");
		// This manager is also used for the network operator after the try block, outside its
		// exception handling.
		TelephonyManager manager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		try
		{	
			// A null subscriber id is stored as an empty string. As a result,
			// calculateClientToken's IMSI branch sees "" rather than null after init.
			String imsi = manager.getSubscriberId();
			if (imsi==null)
			{
				mdi.setImsi("");
			}
			else
			{
				mdi.setImsi(imsi);
			}
			Log.d(TAG, "Current IMSI " + imsi);
			
			// When the device id is null, login is forced to UUID and a generated id replaces it.
			// The same value then fills both the IMEI and the UUID fields.
			String imei = manager.getDeviceId();
			if (imei==null)
			{
				Log.w(TAG, "No IMEI could be read from the device. Forcing login method to UUID.");
				overrideLoginType = UUID;
				imei = DeviceIdGenerator.generateDeviceID();
				if(imei == null){
					imei = "";
				}
			}
			//set mdi.imei and uid to the value from IMEI
			mdi.setImei(imei);
			mdi.setUuid(imei);
			Log.d(TAG, "Current IMEI " + imei);
			
			// A null line number is stored as "" so the field is never null in the request.
			String msisdn = manager.getLine1Number();
			if (msisdn==null)
			{
				mdi.setMsisdn("");
			}
			else
			{
				mdi.setMsisdn(msisdn);
			}
			Log.d(TAG, "Current MSISDN " + msisdn);
		}		
		catch(Exception excp)
		{
			// Any exception from the three reads lands here. IMSI and IMEI are reset to empty and
			// UUID login is forced, and the MSISDN setter is not reached.
			Log.w(TAG,"Oops IMSI/IMEI/MSISDN. Forcing login method to UUID.");
			overrideLoginType = UUID;
			mdi.setImsi("");
			mdi.setImei("");
		}
		
		// Device description, for example BRAND "Acme" and MODEL "X1" give "Acme X1". The legacy
		// SDK string is used as the OS identifier for the OS_IDENTIFIER login method.
		mdi.setDi(Build.BRAND + " " + Build.MODEL);
		mdi.setOi(Build.VERSION.SDK);
		
		// Uses the identifier current at this moment. A later setUniqueUserIdentifier updates
		// params directly.
		params = new MobileDeviceRequestParams(uniqueUserIdentifier);		
		
		// The operator string starts with the 3-digit MCC and is followed by the MNC. For example,
		// "310260" gives mcc "310" and mnc "260". An empty or shorter string makes substring
		// throw, and both codes fall back to "0".
		String networkOperator = manager.getNetworkOperator();
		if(networkOperator!=null){
			try{
				String mcc = networkOperator.substring(0, 3);
				params.setMcc(mcc);
				String mnc = networkOperator.substring(3);
				params.setMnc(mnc);
			}
			catch(Exception e)
			{
				Log.e(TAG, "Error getting network operator: " + networkOperator);
				params.setMcc("0");
				params.setMnc("0");
			}
		}else{
			params.setMcc("0");
			params.setMnc("0");
		}
		// Location is not collected, so both GPS fields are sent as zero.
		params.setGpsn(0.0f);
		params.setGpst(0.0f);
		
		params.setMdi(mdi);
		
		Log.i(TAG, "CMS Manager was initialized OK: " + params.toString());
	}
	
	
	/////////////////// HttpClient implementation ////////////////////////
	
	public BTokenResultWrapper getToken() 
	{		
		// Fetches a token with a GET. It sets af from the reply, retries once on
		// AUTHORIZATION_REQUIRED, checks the final failure reason and stores the token in params.
		// It returns the wrapper on success and null on failure, with lastErrorFromCMS describing
		// the error.
		BTokenResultWrapper trw = null;
		String url = baseUrl + TOKEN_ENDPOINT + "getToken";
		Log.d(TAG, "--->>> Performing getToken() CMS API: " + url);		
		try
		{
			// A failed request or a parse error leaves trw null. That case is reported below, not
			// thrown.
			JSONObject json = (JSONObject)performHttpGet(url, null, shortTimeout);
			trw = new BTokenResultWrapper(json);
		}
		catch(Exception e)
		{
			Log.e(TAG, "Oops: ", e);
		}
		// A null here means the first request failed. The error is recorded, but the method still
		// reaches return trw and returns null.
		if(trw==null)
		{			
    		Log.e(TAG, "Could not perform getToken. Maybe there's no network connection?");
    		lastErrorFromCMS = new BCmsError("Could not perform getToken");
		}
		else
		{
			OperationFailureReasons failureReason = trw.getFr();
			try
        	{
				// The token is taken from the first reply only and is the value stored in params
				// below, even when a retry happens.
				String authorizationToken = trw.getAt();				
				af = trw.getAf();
				// The override wins over the server's choice. For example, the server sends af =
				// IMEI (2) but init found no device id, so af becomes UUID (0).
				if(overrideLoginType != -1)	af = overrideLoginType;
				Log.e(TAG, "this.af = " + af);
				// Only one retry is made. If it also returns AUTHORIZATION_REQUIRED, that reason
				// reaches checkFailureReason and the call fails.
				if(failureReason == OperationFailureReasons.AUTHORIZATION_REQUIRED)
				{
					//in case this happens, we try again the getToken
					Log.w(TAG, "Got AUTHORIZATION_REQUIRED on getToken. This should not happen!");
					try
		    		{
		    			JSONObject json = (JSONObject)performHttpGet(url, null, shortTimeout);
		    			trw = new BTokenResultWrapper(json);
		    		}
		    		catch(Exception e){
		    			Log.e(TAG, "Oops: ", e);
		    			trw = null;
		    		}				
				}
				if(trw==null)
				{
		    		Log.e(TAG, "Could not perform getToken (2). Maybe there's no network connection?");
		    		lastErrorFromCMS = new BCmsError("Could not perform getToken", failureReason);
		    		return null;
				}
				else
				{
					// After a retry, the retried reply's failure reason is what gets checked.
					failureReason = trw.getFr();					
				}
				printObject(trw);
				// Throws a WsException for any reason other than null, NONE or
				// PASSWORD_CHANGED_NEED_ACTIVATE. The catch below turns it into lastErrorFromCMS
				// and a null return.
				checkFailureReason(failureReason);			
				// Only reached after the check passes, so a rejected token is never stored.
				params.setAt(authorizationToken);
				lastErrorFromCMS = null;
        	}		
        	catch(UndeclaredThrowableException ute)
        	{
    			// Logs just the class name of the wrapped cause. The message of the wrapper goes
    			// into the error.
    			Log.e(TAG, ute.getUndeclaredThrowable().getClass().getName());
    			lastErrorFromCMS = new BCmsError(ute.getMessage(), failureReason);
    			return null;    			
        	}
        	catch(Exception e)
        	{
        		Log.e(TAG, "Error in getToken", e);
        		lastErrorFromCMS = new BCmsError(e.getMessage(), failureReason);
        		return null;     			
        	}		
		}
		return trw;
	}

	/**
	 * Downloads a language resource file over its own HTTP client, with a 10 s connect timeout and
	 * the same trust settings as init. It returns a result with whatever fields were set; a
	 * failure records lastErrorFromCMS but still returns the result object.
	 */
	public ClientLanguageResourceResultWrapper getClientLanguageResource(String baseUrl, String domain,
                                                                         String languageCode, String platform, String version, String filePath)
	{
		// Query values are appended exactly as passed, and baseUrl here is the parameter, not the
		// field.
		String url = baseUrl + "/ClientLanguageResourceServlet?domain="+domain + "&languageCode="+languageCode + "&platform="+platform + "&version="+ version;

		HttpParams httpParams = new BasicHttpParams();
		HttpConnectionParams.setConnectionTimeout(httpParams, 10000);

		HttpClient httpclient;
		HttpGet request = null;
		ClientLanguageResourceResultWrapper result = new ClientLanguageResourceResultWrapper();
		try
		{
			// An empty key store. It is loaded with null arguments so it is initialised, and only
			// the custom socket factory branch uses it.
			KeyStore trustStore = KeyStore.getInstance(KeyStore.getDefaultType());
			trustStore.load(null, null);

			SchemeRegistry registry = new SchemeRegistry();
			registry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));

			// Native mode uses the platform SSL factory with strict host name checks. Otherwise
			// the custom factory applies the issuer filter with browser-compatible host name
			// checks.
			if(useNativeTrustManager){
				SSLSocketFactory sf  = SSLSocketFactory.getSocketFactory();
				sf.setHostnameVerifier(SSLSocketFactory.STRICT_HOSTNAME_VERIFIER);
				registry.register(new Scheme("https", sf, 443));
			}else{
				SSLSocketFactory sf  = new CustomSSLSocketFactory(trustStore, sslCertificateIssuerFilter);
				sf.setHostnameVerifier(SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER);
				registry.register(new Scheme("https", sf, 443));
			}

			ClientConnectionManager ccm = new ThreadSafeClientConnManager(httpParams, registry);
			httpclient = new DefaultHttpClient(ccm, httpParams);


			request = new HttpGet(url);
			HttpResponse httpResponse = httpclient.execute(request);

			// The file is written only for status 200 with a body. The version and code headers
			// are read only in that case, so on other statuses they stay unset.
			if(httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK){
				HttpEntity entity = httpResponse.getEntity();
				if (entity != null) {
					InputStream inputStream = entity.getContent();
					//write the stream to the given file
					saveInputStream(inputStream, filePath);
					// The setter name is spelled as declared on the result class.
					result.setLanguageVerion(getHttpResponseHeader(httpResponse, "X-language-version"));
					result.setLanguageCode(getHttpResponseHeader(httpResponse, "X-language-code"));
				}
			}

			// The status code is mapped to a failure reason. Only NONE or NOT_MODIFIED mark the
			// operation as successful, so an unchanged resource counts as success without writing
			// the file.
			LanguageResourceFailureReason lrfr = LanguageResourceFailureReason.findValue(httpResponse.getStatusLine().getStatusCode());
			if(lrfr == LanguageResourceFailureReason.NONE || lrfr == LanguageResourceFailureReason.NOT_MODIFIED){
				result.setOperationResult(true);
			}
			result.setFailureReason(lrfr);

			// This shutdown is reached only when no exception was thrown.
			httpclient.getConnectionManager().shutdown();
		}catch (Exception e){
			// Every failure, from the key store to the file write, is recorded here rather than
			// thrown.
			lastErrorFromCMS = new BCmsError(e.getMessage());
		}
		return result;
	}

	protected int getVersionMajor()
	{
		return DeviceUtils.getVersion(context, 0);
	}		

	protected int getVersionMinor()
	{
		return DeviceUtils.getVersion(context, 1);
	}
	
	protected int getVersionPatch()
	{
		return DeviceUtils.getVersion(context, 2);
	}
	
	/**
	 * Splits long strings into at most two log lines. For example, a 5000-character string logs
	 * 4000 characters and then the remaining 1000; the second part holds everything past 4000,
	 * whatever its length.
	 */
	protected void printObject(Object obj)
	{
        if (obj != null)
        {
            String tmp = obj.toString();
            if(tmp != null && tmp.length() > 4000){
                Log.d(TAG, "Object part 1: " + tmp.substring(0, 4000));
                Log.d(TAG, "Object part 2: " + tmp.substring(4000));
            }else{
                Log.d(TAG, tmp);
            }
        }
	}
	
	
	/**
	 * A null reason counts as success, the same as NONE. PASSWORD_CHANGED_NEED_ACTIVATE is let
	 * through so the caller can handle it from the result.
	 */
	protected void checkFailureReason(OperationFailureReasons failureReason) throws WsException
	{
		if(failureReason != null && failureReason!=OperationFailureReasons.NONE &&
				failureReason != OperationFailureReasons.PASSWORD_CHANGED_NEED_ACTIVATE)
		{
			String msg = failureReason.getMessage();
			throw new WsException(msg);
		}
	}
	
	/**
	 * Returns null when nothing is stored. Callers pass that straight to setUniqueUserIdentifier.
	 */
	private String getUUIDFromPreferences()
	{
		SharedPreferences sharedPreferences = context.getSharedPreferences(PREF_CMSCLIENT, Context.MODE_PRIVATE);
	    return sharedPreferences.getString(PREF_UUID, null);	
	}	
	
	/**
	 * commit writes synchronously, so the value is on disk before this returns.
	 */
	private void setUUIDToPreferences(String uuid)
	{
		SharedPreferences sharedPreferences = context.getSharedPreferences(PREF_CMSCLIENT, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sharedPreferences.edit();
		editor.putString(PREF_UUID, uuid);
		editor.commit();
	}	
	
	private String getFaFromPreferences()
	{
		SharedPreferences sharedPreferences = context.getSharedPreferences(PREF_CMSCLIENT, Context.MODE_PRIVATE);
	    return sharedPreferences.getString(PREF_FA, null);
	}
	
	private void setFaToPreferences(String fa)
	{
		SharedPreferences sharedPreferences = context.getSharedPreferences(PREF_CMSCLIENT, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sharedPreferences.edit();
		editor.putString(PREF_FA, fa);
		editor.commit();
	}
	
	///////////////////////////////////////////////////////////////////////////
	
	protected void calculateClientToken(String authorizationToken) throws WsException
	{
		// Stores the token and selects the identifier based on af. When both the token and the
		// identifier are non-null, it replaces params' client token with
		// DistributionServerUtils.getAuthValue(token, identifier). Otherwise the previous client
		// token stays.
		Log.d(TAG, "calculateClientToken CmsManagerBase");
		String v=null;
		params.setAt(authorizationToken);
		
		// The default case has no break and falls into UUID. For example, af = 7 logs an error and
		// then uses the uid.
		switch (af)
		{
			case OS_IDENTIFIER:
			{
				v = params.getMdi().getOi();
				Log.d(TAG, "Client token calculated using OS Identifier \"" + v + "\"");	
				loginMethod = OS_IDENTIFIER;
				break;
			}
			case IMEI:
			{
				v = params.getMdi().getImei();
				Log.d(TAG, "Client token calculated using IMEI \"" + v + "\"");
				loginMethod = IMEI;
				break;
			}
			case IMSI:
			{
				// Falls back to the uid only on null. An empty IMSI set by init is used as it is.
				v = params.getMdi().getImsi();
				if (v!=null)
				{
					Log.d(TAG, "Client token calculated using IMSI \"" + v + "\"");
				}
				else
				{
					v = params.getUid();
					Log.d(TAG, "IMSI is null! Client token calculated using Unique User Identifier \"" + v + "\"");					
				}
				loginMethod = IMSI;
				break;
			}
			default:
			{
				Log.e(TAG, "Invalid Authorization Field value " + af + ". Using unique identifier.");
			}
			case UUID:
			{
				v = params.getUid();
				Log.d(TAG, "Client token calculated using Unique User Identifier \"" + v + "\"");
				loginMethod = UUID;
				break;
			}
		}

		// Throws only for a non-UUID af whose identifier is null, which includes an unknown af
		// whose uid is null. With af = UUID and a null uid, nothing is thrown and the client token
		// is left unchanged.
		if (v==null && af!=UUID)
		{
			throw new WsException("The value of the parameter to be used for Authorization is null and the authorization field type is " + af);
		}
		else if (authorizationToken!=null && v!=null)
		{
			String clientToken = DistributionServerUtils.getAuthValue(authorizationToken, v);
			params.setCt(clientToken);				
		}
	}
	
	/**
	 * Updates params immediately when init has already run. Before init, the value is picked up
	 * when init creates params.
	 */
	public void setUniqueUserIdentifier(String uuid)
	{
		uniqueUserIdentifier = uuid;
		if(params!=null)
		{
			params.setUid(uniqueUserIdentifier);
		}
	}
	
	////////////////////////////// SRW API implementation ////////////////////////////
	

	
	
	
	@Override
	public BCombinedLoginResultWrapper combinedLogin() {
		// Passes an empty BUiInfo, so this form also takes the combinedLoginWithUiInfo path.
		return combinedLogin(new BUiInfo());
		
	}
	

	@Override
	public BCombinedLoginResultWrapper combinedLogin(BUiInfo uiInfo) {
		// Runs the login flow. It loads the identifier, computes the client token, posts either
		// the plain params or the params wrapped with UI info, retries once on
		// AUTHORIZATION_REQUIRED, checks the final reason and recomputes the client token from the
		// first reply's token.
		Log.d(TAG, "--->>> Performing combinedLogin() CMSManagerV7 API" + ((uiInfo==null)?"":" with uiInfo requests")); 

		HttpResponse response = null;
		JSONObject json = null;
		BCombinedLoginResultWrapper clrw = null;
		String url = baseUrl + DISTRIBUTION_ENDPOINT + "combinedLogin";


		String userKey;
		
		if(af == UUID){
			userKey = params.getUid();
		}else{
			userKey = params.getMdi().getImsi();
		}


		
		
		OperationFailureReasons failureReason = null;
		
		try
		{
			// Only a missing or "unknown" identifier is replaced. If preferences hold nothing, it
			// becomes null, and with af = UUID the client token is simply not recomputed.
			if(getUniqueUserIdentifier()==null||getUniqueUserIdentifier().equals("")||getUniqueUserIdentifier().equals("unknown")){
				//if the unique user identifier is missing, try to get uuid from preferences
				String uuid = getUUIDFromPreferences();
				setUniqueUserIdentifier(uuid);
			}

			// Uses the token already in params, usually the one from getToken, to refresh the
			// client token before the request.
			calculateClientToken(params.getAt());

			if(uiInfo!=null){
				try
				{
					// Any language or content pages the caller set are overwritten. HELP and ABOUT
					// are requested with version -1 and language "en".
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
				}
				catch (UndeclaredThrowableException ute)
				{
					Log.e(TAG, "Error in combinedLogin (uiInfo)", ute);
				}
			}
			
			printMobileDeviceRequestParams();
			
			// A null uiInfo posts the plain params to combinedLogin. Otherwise the wrapper carries
			// params, UI info and the token, and goes to combinedLoginWithUiInfo.
			if(uiInfo == null){
				response = performHttpPost(params, url, shortTimeout);
				json = getJsonObject(response);
				clrw = new BCombinedLoginResultWrapper(json);
			}else{
				MobileDeviceRequestParamsWithUiInfo wrapper = new MobileDeviceRequestParamsWithUiInfo();
				wrapper.setMdrp(params);
				wrapper.setUi(uiInfo);
				wrapper.setAt(params.getAt());
				Log.d(TAG, "Calling Distribution Service combinedLoginWithUiInfo now (1)");
				Log.d(TAG, "MobileDeviceRequestParamsWithUiInfo JSON" + wrapper.toJsonString());
				Log.d(TAG, "MobileDeviceRequestParamsWithUiInfo" + wrapper.toString());
				url = baseUrl + DISTRIBUTION_ENDPOINT + "combinedLoginWithUiInfo";
				response = performHttpPost(wrapper, url, shortTimeout);
				json = getJsonObject(response);
				clrw = new BCombinedLoginResultWrapper(json);
			}
		
			if(clrw==null)
			{
				Log.e(TAG, "CMS error in combinedLogin");
				lastErrorFromCMS = new BCmsError("CMS combinedLogin returned null");
				return null;
			}
			else
			{
				Log.d(TAG, "Got the clrw. Proceeding (1)");
				// This token is captured before any retry and is the one restored into params at
				// the end.
				String authorizationToken = clrw.getAt();				
				failureReason = clrw.getFr();
			
				
				///////////////////////////////////
				
				if(failureReason == OperationFailureReasons.AUTHORIZATION_REQUIRED)
				{
					params.setAt(authorizationToken);
					calculateClientToken(params.getAt());
					//we have a new token by now!
					
					if(uiInfo==null){
						response = performHttpPost(params, url, shortTimeout);
						json = getJsonObject(response);
						clrw = new BCombinedLoginResultWrapper(json);
					}else{
						printMobileDeviceRequestParams();
						MobileDeviceRequestParamsWithUiInfo wrapper = new MobileDeviceRequestParamsWithUiInfo();					
						wrapper.setMdrp(params);
						wrapper.setUi(uiInfo);
						wrapper.setAt(params.getAt());
						Log.d(TAG, "Calling Distribution Service combinedLoginWithUiInfo now (2)");
						url = baseUrl + DISTRIBUTION_ENDPOINT + "combinedLoginWithUiInfo";
						response = performHttpPost(wrapper, url, shortTimeout);
						json = getJsonObject(response);
						clrw = new BCombinedLoginResultWrapper(json);
					}
				}
				
				/////////////////////////////////////
				
				Log.d(TAG, "Got the clrw. Proceeding (2)");				
				failureReason = clrw.getFr();
				printObject(clrw);
				// Rejects any final reason other than NONE or PASSWORD_CHANGED_NEED_ACTIVATE. The
				// exception leads to a null return with the error recorded.
				checkFailureReason(failureReason);			
				
				// params ends up holding the first reply's token, with a client token derived from
				// it for the next call.
				params.setAt(authorizationToken);
				calculateClientToken(params.getAt());
				
				lastErrorFromCMS = null;
			}
		}
		catch(UndeclaredThrowableException ute)
    	{
			Log.e(TAG, ute.getUndeclaredThrowable().getClass().getName());
			lastErrorFromCMS = new BCmsError(ute.getMessage(), failureReason);
			return null;
    	}
    	catch(Exception e)
    	{
    		Log.e(TAG, "Error in combinedLogin", e);
    		lastErrorFromCMS = new BCmsError(e.getMessage(), failureReason);
    		return null;     			
    	}		
		return clrw;
		
	}	
	
	public BKeepAliveResultWrapper keepAlive()
	{
		// Posts the params to the bare distribution endpoint path, with null as the extra fourth
		// argument. It retries once on AUTHORIZATION_REQUIRED.
		BKeepAliveResultWrapper wrapper = null;		
		Log.d(TAG, "--->>> Performing keepAlive() CMS API");
		
		OperationFailureReasons failureReason = null;
		
		try
		{
		
			if(getUniqueUserIdentifier()==null||getUniqueUserIdentifier().equals("")||getUniqueUserIdentifier().equals("unknown")){
				//if the unique user identifier is missing, try to get uuid from preferences
				String uuid = getUUIDFromPreferences();
				setUniqueUserIdentifier(uuid);
			}
			

			calculateClientToken(params.getAt());

			
			String url = baseUrl + DISTRIBUTION_ENDPOINT;
			HttpResponse response = performHttpPost(params, url, shortTimeout, null);
			JSONObject json = getJsonObject(response);
			wrapper = new BKeepAliveResultWrapper(json);

			failureReason = wrapper.getFr();
			String authorizationToken = wrapper.getAt();
			// The retry uses the token from the first reply, and the same token is stored again
			// after the exchange.
			if(failureReason == OperationFailureReasons.AUTHORIZATION_REQUIRED)
			{							
				params.setAt(authorizationToken);
				calculateClientToken(params.getAt());
				//we have a new token by now!
				response = performHttpPost(params, url, shortTimeout, null);
				json = getJsonObject(response);
				wrapper = new BKeepAliveResultWrapper(json);
				failureReason = wrapper.getFr();
			}
			// There is no checkFailureReason call, so any reply that parses returns the wrapper
			// and clears lastErrorFromCMS, whatever its failure reason.
			printObject(wrapper);
			
			params.setAt(authorizationToken);
			calculateClientToken(params.getAt());
			lastErrorFromCMS = null;
		}		
    	catch(Exception e)
    	{
    		Log.e(TAG, "Error in keepAlive", e);
    		lastErrorFromCMS = new BCmsError(e.getMessage(), failureReason);
    		return null;     			
    	}
		return wrapper;
	}
	
	public String getUniqueUserIdentifier() {return uniqueUserIdentifier;}	
	
	/**
	 * Returns -1 for every call.
	 */
	public int getKeepAliveSecondsInterval() {return -1;}	
	
	public int getLoginMethod() {return loginMethod;}
	
	public BCmsError getLastErrorFromCMS() {return lastErrorFromCMS;}

	protected void printMobileDeviceRequestParams(){
		if(params!=null){
			Log.d(TAG, params.toString());
		}
	}

	/**
	 * Replaces the shared instance that getInstance returns.
	 */
	public static void setInstance(CmsRestIntegrationInterfaceV7 managerInterface){
		instance = managerInterface;
	}
	
	//--------------------------------------------------------------------------------------------
	private String getHttpResponseHeader(HttpResponse httpResponse, String headerName){
		// Takes the first header whose name equals headerName exactly, case-sensitive. It returns
		// "" when no header matches.
		String value ="";
		Header[] headers = httpResponse.getAllHeaders();
		Header header;
		for(int i = 0; i < headers.length; i++){
			header = headers[i];
			if(headerName.equals(header.getName())){
				value= header.getValue();
				break;
			}
		}
		return value;
	}
	
	private void saveInputStream(InputStream inputStream, String filePath){
        try {
            // For a path that does not exist yet, mkdirs creates every folder including the last
            // segment, and delete then removes that empty last folder. This leaves the parent
            // folders in place so FileOutputStream can create the file.
            File dbFile = new File(filePath);
            if(!dbFile.exists()){
                dbFile.mkdirs();
                dbFile.delete();
            }
            OutputStream out = new FileOutputStream(new File(filePath));
            int read = 0;
            byte[] bytes = new byte[1024];
            // Copies in 1024-byte chunks until read returns -1. An IOException is printed and
            // rethrown unchecked, so the caller records the error.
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
		return null;
	}
	
	@Override
	public BApplicationUsersQueryResultWrapper queryApplicationUsers(String country, List<BNativeAddressBookEntry> entries, boolean triggerViralDistribution)
	{
		
		// Posts the params together with the country and address book entries. On
		// AUTHORIZATION_REQUIRED it rebuilds the request around the updated params and retries
		// once. It then stores the first reply's token and recomputes the client token.
		Log.d(TAG, "--->>> Performing queryApplicationUsers() CMS API");
		
		BApplicationUsersQueryResultWrapper wrapper= null;
		
		String url = baseUrl + DISTRIBUTION_ENDPOINT + "queryApplicationUsers";
		OperationFailureReasons failureReason = null;
		
		try
		{
			
			if(getUniqueUserIdentifier()==null||getUniqueUserIdentifier().equals("")||getUniqueUserIdentifier().equals("unknown")){
				//if the unique user identifier is missing, try to get uuid from preferences
				String uuid = getUUIDFromPreferences();
				setUniqueUserIdentifier(uuid);
			}
			
			// Uses calculateClientTokenOld for the request tokens. calculateClientToken is applied
			// only after the exchange.
			calculateClientTokenOld(params.getAt());
			
			
			BApplicationUsersQueryRequest applicationUsersQueryRequest = new BApplicationUsersQueryRequest(country,entries);
			
			// The request object is built from params after the client token was set. The retry
			// builds a new one (p1) around the updated params.
			BQueryApplicationUsersRequestParams p = new BQueryApplicationUsersRequestParams(params,applicationUsersQueryRequest, triggerViralDistribution);
			
			printObject(p);
			HttpResponse response = performHttpPost(p, url, shortTimeout, null);
			JSONObject json = getJsonObject(response);
			wrapper = new BApplicationUsersQueryResultWrapper(json);

			failureReason = wrapper.getFailureReason();
			String authorizationToken = wrapper.getAuthorizationToken();
			if(failureReason == OperationFailureReasons.AUTHORIZATION_REQUIRED)
			{
				params.setAt(authorizationToken);
				calculateClientTokenOld(params.getAt());	
				//we have a new token by now!	
				BQueryApplicationUsersRequestParams p1 = new BQueryApplicationUsersRequestParams(params,applicationUsersQueryRequest, triggerViralDistribution);
				response = performHttpPost(p1, url, shortTimeout, null);
				json = getJsonObject(response);
				wrapper = new BApplicationUsersQueryResultWrapper(json);
				failureReason = wrapper.getFailureReason();
			}
			printObject(wrapper);
			
			params.setAt(authorizationToken);
			calculateClientToken(params.getAt());
			lastErrorFromCMS = null;
		}
    	catch(Exception e)
    	{
    		Log.e(TAG, "Error in keepAlive", e);
    		lastErrorFromCMS = new BCmsError(e.getMessage(), failureReason);
    		return null;     			
    	}
		return wrapper;
	}
	/**
	 * Picks the identifier and builds the client token with the same rules as
	 * calculateClientToken, including the default-to-UUID fallthrough and the null check. It only
	 * leaves out the entry log line.
	 */
	protected void calculateClientTokenOld(String authorizationToken) throws WsException
	{
		String v=null;
		params.setAt(authorizationToken);
		
		switch (af)
		{
			case OS_IDENTIFIER:
			{
				v = params.getMdi().getOi();
				Log.d(TAG, "Client token calculated using OS Identifier \"" + v + "\"");	
				loginMethod = OS_IDENTIFIER;
				break;
			}
			case IMEI:
			{
				v = params.getMdi().getImei();
				Log.d(TAG, "Client token calculated using IMEI \"" + v + "\"");
				loginMethod = IMEI;
				break;
			}
			case IMSI:
			{
				v = params.getMdi().getImsi();
				if (v!=null)
				{
					Log.d(TAG, "Client token calculated using IMSI \"" + v + "\"");
				}
				else
				{
					v = params.getUid();
					Log.d(TAG, "IMSI is null! Client token calculated using Unique User Identifier \"" + v + "\"");					
				}
				loginMethod = IMSI;
				break;
			}
			default:
			{
				Log.e(TAG, "Invalid Authorization Field value " + af + ". Using unique identifier.");
			}
			case UUID:
			{
				v = params.getUid();
				Log.d(TAG, "Client token calculated using Unique User Identifier \"" + v + "\"");
				loginMethod = UUID;
				break;
			}
		}

		if (v==null && af!=UUID)
		{
			throw new WsException("The value of the parameter to be used for Authorization is null and the authorization field type is " + af);
		}
		else if (authorizationToken!=null && v!=null)
		{
			String clientToken = DistributionServerUtils.getAuthValue(authorizationToken, v);
			params.setCt(clientToken);				
		}
	}

	@Override
	public BSmsResultWrapper sendSms(String message, String to) {
		return null;
	}
	@Override
	public BaseSRW signup(String uniqueUserIdentifier) {
		return null;
	}

	/**
	 * Posts the params to logout, retries once on AUTHORIZATION_REQUIRED and checks the final
	 * reason. It returns the wrapper on success and null with lastErrorFromCMS set otherwise.
	 */
	@Override
	public LogoutResultWrapper logout() {
		Log.d(TAG, "--->>> Performing logout() CMS API");
		
		LogoutResultWrapper lrw = null;		
		String url = baseUrl + DISTRIBUTION_ENDPOINT + "logout";
		OperationFailureReasons failureReason = null;
		
		try{
			
			if(getUniqueUserIdentifier()==null||getUniqueUserIdentifier().equals("")||getUniqueUserIdentifier().equals("unknown")){
				//if the unique user identifier is missing, try to get uuid from preferences
				String uuid = getUUIDFromPreferences();
				setUniqueUserIdentifier(uuid);
			}

			calculateClientToken(params.getAt());

			try
			{
				// A failed request is only logged here. If lrw is still null, the next line throws
				// and the outer catch records the error and returns null.
				HttpResponse response = performHttpPost(params, url, shortTimeout);
				JSONObject json = getJsonObject(response);
				lrw = new LogoutResultWrapper(json);
			}
			catch(Exception e){
				Log.e(TAG, "Oops: ", e);
			}
			
			failureReason = lrw.getFailureReason();
			String authorizationToken = lrw.getAuthorizationToken();
			if(failureReason == OperationFailureReasons.AUTHORIZATION_REQUIRED)
			{
				params.setAt(authorizationToken);
				calculateClientToken(params.getAt());	
				//we have a new token by now!
				try
	    		{
					HttpResponse response = performHttpPost(params, url, shortTimeout);
					JSONObject json = getJsonObject(response);
					lrw = new LogoutResultWrapper(json);
	    		}
	    		catch(Exception e){
	    			Log.e(TAG, "Oops: ", e);
	    		}	
				failureReason = lrw.getFailureReason();
			}
			printObject(lrw);
			
			// The reason is checked before the token is restored. On failure, params keeps the
			// token set for the retry, if one was made.
			checkFailureReason(failureReason);
			params.setAt(authorizationToken);
			calculateClientToken(params.getAt());
			lastErrorFromCMS = null;
				
		}catch(Exception e){
			Log.e(TAG, "Error in logout", e);
    		lastErrorFromCMS = new BCmsError(e.getMessage(), failureReason);
    		return null; 
		}
		return lrw;
	}

	@Override
	public UpdatePushTokenResultWrapper updatePushToken(String pushToken, String appName) {
		Log.d(TAG, "--->>> Performing updatePushToken() CMS API");
		
		UpdatePushTokenResultWrapper uptr = null;
		
		String url = baseUrl + DISTRIBUTION_ENDPOINT + "updatePushToken";
		// Values go into the query string as passed. For example, pushToken "abc" and appName
		// "app" give .../updatePushToken/?pushToken=abc&appName=app.
		url = url + "/?pushToken="+pushToken+"&appName="+appName;
		OperationFailureReasons failureReason = null;
		try{
			if(getUniqueUserIdentifier()==null||getUniqueUserIdentifier().equals("")||getUniqueUserIdentifier().equals("unknown")){
				//if the unique user identifier is missing, try to get uuid from preferences
				String uuid = getUUIDFromPreferences();
				setUniqueUserIdentifier(uuid);
			}

			calculateClientToken(params.getAt());
				
			try
			{
				HttpResponse response = performHttpPost(params, url, shortTimeout);
				JSONObject json = getJsonObject(response);
				uptr = new UpdatePushTokenResultWrapper(json);
			}
			catch(Exception e){
				Log.e(TAG, "Oops: ", e);
			}
			
			// A null uptr from a failed post makes this throw. The outer catch then records the
			// error and returns null.
			failureReason = uptr.getFailureReason();
			String authorizationToken = uptr.getAuthorizationToken();
			if(failureReason == OperationFailureReasons.AUTHORIZATION_REQUIRED)
			{
				params.setAt(authorizationToken);
				calculateClientToken(params.getAt());	
				//we have a new token by now!
				try
	    		{
					HttpResponse response = performHttpPost(params, url, shortTimeout);
					JSONObject json = getJsonObject(response);
					uptr = new UpdatePushTokenResultWrapper(json);
	    		}
	    		catch(Exception e){
	    			Log.e(TAG, "Oops: ", e);
	    		}	
				failureReason = uptr.getFailureReason();
			}
			printObject(uptr);
			
			checkFailureReason(failureReason);
			params.setAt(authorizationToken);
			calculateClientToken(params.getAt());
			lastErrorFromCMS = null;
				
		}catch(Exception e){
			Log.e(TAG, "Error in updatePushToken", e);
    		lastErrorFromCMS = new BCmsError(e.getMessage(), failureReason);
    		return null; 
		}
		return uptr;
	}
	
	@Override
	public StaticRegistrarResultWrapper addUserToStaticRegistrar(
			String username, String domainName) {
		Log.d(TAG, "--->>> Performing updatePushToken() CMS API");
		// The domain goes in the query string and the user name in a request header. The body is
		// the shared params.
		String url = baseUrl + DISTRIBUTION_ENDPOINT + "addUserToStaticRegistrar";
		url = url + "/?domainName="+domainName;
		OperationFailureReasons failureReason = null;
		try{
			if(getUniqueUserIdentifier()==null||getUniqueUserIdentifier().equals("")||getUniqueUserIdentifier().equals("unknown")){
				//if the unique user identifier is missing, try to get uuid from preferences
				String uuid = getUUIDFromPreferences();
				setUniqueUserIdentifier(uuid);
			}

			calculateClientToken(params.getAt());
				
			StaticRegistrarResultWrapper srrw = null;
			HashMap<String, String> headers = new HashMap<String, String>();
			// The same header map is sent again on the retry.
			headers.put("userName", username);
			try
			{
				HttpResponse response = performHttpPost(params, url, shortTimeout, headers);
				JSONObject json = getJsonObject(response);
				srrw = new StaticRegistrarResultWrapper(json);
			}
			catch(Exception e){
				Log.e(TAG, "Oops: ", e);
			}
			
			failureReason = srrw.getFailureReason();
			String authorizationToken = srrw.getAuthorizationToken();
			if(failureReason == OperationFailureReasons.AUTHORIZATION_REQUIRED)
			{
				params.setAt(authorizationToken);
				calculateClientToken(params.getAt());	
				//we have a new token by now!
				try
	    		{
					HttpResponse response = performHttpPost(params, url, shortTimeout, headers);
					JSONObject json = getJsonObject(response);
					srrw = new StaticRegistrarResultWrapper(json);
	    		}
	    		catch(Exception e){
	    			Log.e(TAG, "Oops: ", e);
	    		}	
				failureReason = srrw.getFailureReason();
			}
			printObject(srrw);
			
			checkFailureReason(failureReason);
			params.setAt(authorizationToken);
			calculateClientToken(params.getAt());
			lastErrorFromCMS = null;
			// Returns from inside the try after the reason check, so only a passing reply reaches
			// the caller.
			return srrw;
				
		}catch(Exception e){
			Log.e(TAG, "Error in addUserToStaticRegistrar", e);
    		lastErrorFromCMS = new BCmsError(e.getMessage(), failureReason);
    		return null; 
		}
	}
	@Override
	public StaticRegistrarResultWrapper deleteUserFromStaticRegistrar(
			String username, String domainName) {
		
		Log.d(TAG, "--->>> Performing updatePushToken() CMS API");
		// Same flow as addUserToStaticRegistrar, posted to the delete endpoint with the user name
		// header.
		String url = baseUrl + DISTRIBUTION_ENDPOINT + "deleteUserFromStaticRegistrar";
		url = url + "/?domainName="+domainName;
		OperationFailureReasons failureReason = null;
		try{
			if(getUniqueUserIdentifier()==null||getUniqueUserIdentifier().equals("")||getUniqueUserIdentifier().equals("unknown")){
				//if the unique user identifier is missing, try to get uuid from preferences
				String uuid = getUUIDFromPreferences();
				setUniqueUserIdentifier(uuid);
			}

			calculateClientToken(params.getAt());
				
			StaticRegistrarResultWrapper srrw = null;
			HashMap<String, String> headers = new HashMap<String, String>();
			// Reused unchanged for the retry after AUTHORIZATION_REQUIRED.
			headers.put("userName", username);
			try
			{
				HttpResponse response = performHttpPost(params, url, shortTimeout, headers);
				JSONObject json = getJsonObject(response);
				srrw = new StaticRegistrarResultWrapper(json);
			}
			catch(Exception e){
				Log.e(TAG, "Oops: ", e);
			}
			
			failureReason = srrw.getFailureReason();
			String authorizationToken = srrw.getAuthorizationToken();
			if(failureReason == OperationFailureReasons.AUTHORIZATION_REQUIRED)
			{
				params.setAt(authorizationToken);
				calculateClientToken(params.getAt());	
				//we have a new token by now!
				try
	    		{
					HttpResponse response = performHttpPost(params, url, shortTimeout, headers);
					JSONObject json = getJsonObject(response);
					srrw = new StaticRegistrarResultWrapper(json);
	    		}
	    		catch(Exception e){
	    			Log.e(TAG, "Oops: ", e);
	    		}	
				failureReason = srrw.getFailureReason();
			}
			printObject(srrw);
			
			checkFailureReason(failureReason);
			params.setAt(authorizationToken);
			calculateClientToken(params.getAt());
			lastErrorFromCMS = null;
			// Reached only after checkFailureReason passes and the client token has been
			// recomputed from the first reply's token.
			return srrw;
				
		}catch(Exception e){
			Log.e(TAG, "Error in addUserToStaticRegistrar", e);
    		lastErrorFromCMS = new BCmsError(e.getMessage(), failureReason);
    		return null; 
		}
	}
	@Override
	public AvailableDomainsResultWrapperV2 getAvailableDomains() {
		return null;
	}

	@Override
	public ReactivateServiceResultWrapper resetService(String customerId) {
		return null;
	}

	@Override
	public ReactivateServiceResultWrapper reactivateService(String customerId) {
		return null;
	}

	@Override
	public DeactivateServiceResultWrapper deactivateService(String customerId) {
		return null;
	}

	@Override
	public UninstallServiceResultWrapper uninstallServiceForDevice() {
		return null;
	}

	@Override
	public AuthenticateResultWrapper firstAuthenticate(String userName,
			String password, String domainName) {
		return null;
	}

	@Override
	public AuthenticateResultWrapper secondAuthenticate(String userName,
			String domainName) {
		return null;
	}

	@Override
	public ActivateResultWrapperV2 activateV2(String userName, String password,
			String domainName, String customerId) {
		return null;
	}

	@Override
	public void setUseBase64Headers(boolean useBase64Headers) {
	}

	@Override
	public CallInfoResultWrapper getCallInfo(Context context, String pushToken, String userName) {
		return null;
	}
}
