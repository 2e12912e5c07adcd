/*
 * Wraps the CMS server's remote calls for an Android client behind the CmsManagerInterfaceV6
 * singleton: init builds Hessian proxies for the distribution, integration and token services and
 * fills a shared MobileDeviceRequestParams from the device. The expected order is init, then
 * getToken (which stores the at value in params and picks the login type af), then activation or
 * authentication, then combinedLogin and keepAlive. Almost every request first sets the ct value
 * derived from at, retries once on AUTHORIZATION_REQUIRED, and finally rewrites ct from the at of
 * the first response for the next call. A few integration operations go over REST and JSON instead
 * of Hessian. Failures never propagate: each method returns null and records the cause in
 * lastErrorFromCMS, which successful calls reset to null.
 */
package com.oblezo.ws.manager.v6;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.telephony.TelephonyManager;

import com.caucho.hessian.client.SSLHessianProxyFactory;
import com.oblezo.mvutil.Log;
import com.oblezo.mvutil.base64.Base64EncoderStream;
import com.oblezo.ws.hostlynx.services.distribution.DistributionEnums;
import com.oblezo.ws.hostlynx.services.distribution.client.ContentPageDescription;
import com.oblezo.ws.hostlynx.services.distribution.client.base.BApplicationUsersQueryResultWrapper;
import com.oblezo.ws.hostlynx.services.distribution.client.base.BCmsError;
import com.oblezo.ws.hostlynx.services.distribution.client.base.BCombinedLoginResultWrapper;
import com.oblezo.ws.hostlynx.services.distribution.client.base.BNativeAddressBookEntry;
import com.oblezo.ws.hostlynx.services.distribution.client.base.BSmsResultWrapper;
import com.oblezo.ws.hostlynx.services.distribution.client.base.BTriggerCallbackResultWrapper;
import com.oblezo.ws.hostlynx.services.distribution.client.base.BUiInfo;
import com.oblezo.ws.hostlynx.services.distribution.client.base.OperationFailureReasons;
import com.oblezo.ws.hostlynx.services.distribution.client.v4.token.base.BTokenResultWrapper;
import com.oblezo.ws.hostlynx.services.distribution.client.v6.DistributionHessianClientService;
import com.oblezo.ws.hostlynx.services.distribution.client.v6.KeepAliveResultWrapper;
import com.oblezo.ws.hostlynx.services.distribution.client.v6.MobileDeviceInfo;
import com.oblezo.ws.hostlynx.services.distribution.client.v6.MobileDeviceRequestParams;
import com.oblezo.ws.hostlynx.services.distribution.client.v6.MobileDeviceRequestParamsWithUiInfo;
import com.oblezo.ws.hostlynx.services.distribution.client.v6.Random;
import com.oblezo.ws.hostlynx.services.distribution.client.v6.UiInfo;
import com.oblezo.ws.hostlynx.services.distribution.client.v6.token.DistributionHessianClientTokenService;
import com.oblezo.ws.hostlynx.services.integration.client.v2.ActivateResultWrapperV2;
import com.oblezo.ws.hostlynx.services.integration.client.v2.AuthenticateResultWrapper;
import com.oblezo.ws.hostlynx.services.integration.client.v2.AvailableDomainsResultWrapperV2;
import com.oblezo.ws.hostlynx.services.integration.client.v2.ClientLanguageResourceResultWrapper;
import com.oblezo.ws.hostlynx.services.integration.client.v2.DeactivateServiceResultWrapper;
import com.oblezo.ws.hostlynx.services.integration.client.v2.IntegrationHessianClientService;
import com.oblezo.ws.hostlynx.services.integration.client.v2.LanguageResourceFailureReason;
import com.oblezo.ws.hostlynx.services.integration.client.v2.ReactivateServiceResultWrapper;
import com.oblezo.ws.hostlynx.services.integration.client.v2.UninstallServiceResultWrapper;
import com.oblezo.ws.manager.BaseHessianManager;
import com.oblezo.ws.manager.BaseSRW;
import com.oblezo.ws.manager.DeviceIdGenerator;
import com.oblezo.ws.manager.WsException;
import com.rest.android.cmsclient.data.CustomSSLSocketFactory;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.UndeclaredThrowableException;
import java.net.MalformedURLException;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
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
 * Provides various functionality related to CMS.
 */
public class CmsManagerV6 extends BaseHessianManager implements CmsManagerInterfaceV6 {
	/**
	 * Returns the code that the CMS server returns upon successful HTTP 
	 * communication with it.
	 */
	public static final int RESULT_OK = 200;
	public static final int RESULT_NOT_FOUND = 484;
	public static final int RESULT_INTERNAL_SERVER_ERROR = 500;

	/**
	 * Mixed into every calculateToken digest, between the index-selected key and the authorization
	 * token.
	 */
	private static final String SHARED_SECRET = "vF+kyeFY6Skqg6tXQryfkjBW44MlGoGAO7dF6yPRCxOceduNjj2OdMOXD8LjWVraaukkB3ItGT/W";
	/**
	 * Used both as the algorithm of the SecretKeySpec and for Mac.getInstance, so the key and the
	 * MAC always agree in calculateHMACToken.
	 */
	private static final String HASH_ALGORITHM = "HmacSHA256";
	
	/**
	 * Set by firstAuthenticate and read by getAuthValue; while it is null or empty, getAuthValue
	 * takes fa from preferences instead of deriving it.
	 */
	private String password;
	/**
	 * Set by firstAuthenticate and secondAuthenticate and mixed into both fa and fb in
	 * getAuthValue, so it must be set before calculateClientTokenV2 runs.
	 */
	private String username;
	
	private static final String TAG = "CMSV6";

	/**
	 * Created lazily by getInstance; setInstance can replace it with any other
	 * CmsManagerInterfaceV6 implementation.
	 */
	public static CmsManagerInterfaceV6 instance = null;
	
	/**
	 * The proxies are static, so every CmsManagerV6 shares them and each init replaces them for
	 * all instances; only distributionService is set to null when proxy creation fails.
	 */
	protected static DistributionHessianClientService distributionService;
	protected static DistributionHessianClientTokenService tokenService;
	
	protected static IntegrationHessianClientService integrationService;
	
	/**
	 * Built by init and changed by nearly every request, which writes at, ct and uid into it
	 * before sending; it is null until init has run.
	 */
	protected MobileDeviceRequestParams params;
	/**
	 * Base address of the Hessian servlets, also used to build the REST integration URLs.
	 */
	protected String baseUrl;
	
	/**
	 * Starts as a placeholder error rather than null, so a caller sees an error until some request
	 * succeeds and resets it to null.
	 */
	protected BCmsError lastErrorFromCMS = new BCmsError("?", null);
	
    /**
     * Timeout passed to performHttpPost by the REST-based integration operations.
     */
    private static int shortTimeout = 15000;
    private static final long READ_CONNECTION_TIMEOUT = 15000;
        
    // Placeholder key
    private static byte[] AES_KEY =	new byte[16];
	/**
	 * Static, so a positive timeout given to one init call stays in effect for later init calls
	 * that pass zero or a negative value.
	 */
	private static long connectionTimeOut = 15000;
	private static final String INTEGRATION_ENDPOINT = "/rest/IntegrationClientRESTServiceV2/";
	/**
	 * Name of the single private SharedPreferences file that holds the encryption key, the user
	 * identifier and the fa value.
	 */
	private static final String PREF_CMSCLIENT = "CmsClient";
	private static final String PREF_KEY = "CmsClientKey";
	private static final String PREF_UUID = "CmsClientUuid";
	private static final String PREF_FA = "CmsClientFa";
	

	/**
	 * The no-argument form always goes through the UI-info path, because it passes a fresh UiInfo
	 * rather than null.
	 */
	@Override
	public BCombinedLoginResultWrapper combinedLogin() {
		return this.combinedLogin(new UiInfo());		
	}
	
	/**
	 * Creates a CmsManagerV6 on the first call and returns the same object afterwards, unless
	 * setInstance has replaced it.
	 */
	public static CmsManagerInterfaceV6 getInstance() {
		if (instance == null)
			instance = new CmsManagerV6();
		return instance;
	}
	
	public static void setInstance(CmsManagerInterfaceV6 instance) {
		CmsManagerV6.instance = instance;
	}

	/**
	 * Defaults to no SSL certificate issuer filter.
	 */
	@Override
	public void init(
		String baseUrl,
		String tokenServiceBaseUrl,
		Context context,
		String branchName) {
		
		init(baseUrl, tokenServiceBaseUrl, context, branchName, null);		
	}
		
	/**
	 * Defaults to not using the native trust manager.
	 */
	@Override
	public void init(
        String baseUrl,
        String tokenServiceBaseUrl,
        Context context,
        String branchName,
        List<String> sslCertificateIssuerFilter) {
		
        init(baseUrl, tokenServiceBaseUrl, context, branchName, sslCertificateIssuerFilter, false);    
    }
	
	/**
	 * A timeout of -1 keeps whatever connectionTimeOut currently holds.
	 */
	@Override
	public void init(String baseUrl, String tokenServiceBaseUrl, Context context, String branchName,
			List<String> sslCertificateIssuerFilter, boolean useNativeTrustManager) {
		init(baseUrl, tokenServiceBaseUrl, context, branchName, sslCertificateIssuerFilter, useNativeTrustManager, -1);
	}

	@Override
	public void init(
        String baseUrl,
        String tokenServiceBaseUrl,
        Context context,
        String branchName,
        List<String> sslCertificateIssuerFilter,
        boolean useNativeTrustManager,
        int timeOutIntervalSec) {
        checkDate();
        
        this.context = context;
        
		// Converts seconds to milliseconds, so 30 gives 30000; zero or a negative value leaves the
		// previous value in place.
		if (timeOutIntervalSec > 0)
			connectionTimeOut = timeOutIntervalSec * 1000;
				
		Log.d(TAG, "connection timeout to: " + connectionTimeOut);
		// The proxy factory must be fully configured before any create call, because every proxy
		// made below takes these timeouts and the trust settings.
		proxyFactory = new SSLHessianProxyFactory();
		proxyFactory.setReadTimeout(READ_CONNECTION_TIMEOUT);
		proxyFactory.setConnectionTimeout(connectionTimeOut);
		proxyFactory.setSSLCertificateIssuerFilter(sslCertificateIssuerFilter);
		proxyFactory.init(useNativeTrustManager);
		proxyFactory.setDebug(true);
                
        // All three proxies come from the same factory; the distribution and integration servlets
        // share baseUrl, while the token servlet has its own base address.
        try {
        	// Distribution servlet
            this.baseUrl = baseUrl;
            String distributionUrl = this.baseUrl + "/DistributionHessianClientServiceV6";
            Log.i(TAG, "Creating Hessian distribution service proxy Vs. URL " + distributionUrl);
            CmsManagerV6.distributionService = (DistributionHessianClientService) proxyFactory.create(
                    DistributionHessianClientService.class,
                    distributionUrl,
                    context.getClassLoader());
            
            // Integration servlet
            String integrationUrl = this.baseUrl + "/IntegrationHessianClientServiceV2";
            Log.i(TAG, "Creating Hessian integration service proxy Vs. URL " + integrationUrl);
            CmsManagerV6.integrationService = (IntegrationHessianClientService) proxyFactory.create(
            		IntegrationHessianClientService.class,
                    integrationUrl,
                    context.getClassLoader());
            
            // Token servlet
            String tokenUrl = tokenServiceBaseUrl + "/DistributionHessianClientTokenServiceV6";
            Log.i(TAG, "Creating Hessian token service proxy Vs. URL " + tokenUrl);
            CmsManagerV6.tokenService = (DistributionHessianClientTokenService) proxyFactory.create(
                DistributionHessianClientTokenService.class,
                tokenUrl,
                context.getClassLoader());
            
        } catch (MalformedURLException e) {
            // Clearing distributionService disables every Hessian request method except getToken,
            // because they check that proxy before calling the server.
            Log.e(TAG, "Wrong distribution server address", e);
            this.lastErrorFromCMS = new BCmsError("Wrong distribution server address");
            CmsManagerV6.distributionService = null;
			
        } catch (Exception e) {
            Log.e(TAG, "Can't open access to CMS url", e);
            this.lastErrorFromCMS = new BCmsError("Can't open access to CMS url");
            CmsManagerV6.distributionService = null;
        }
        
        // The version numbers, branch and platform name describe the client build and travel with
        // every request inside params.
        MobileDeviceInfo mobileDeviceInfo = new MobileDeviceInfo();
        mobileDeviceInfo.setVmj(getVersionMajor());
        mobileDeviceInfo.setVmn(getVersionMinor());
        mobileDeviceInfo.setVpt(getVersionPatch());
        mobileDeviceInfo.setVbr(branchName);
        mobileDeviceInfo.setPi("Android");
        
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        
        // Each identifier that the phone reports as null is sent as an empty string, so the server
        // never receives a missing field.
        try {

        	String imsi = tm.getSubscriberId();
        	if (imsi == null)
        		mobileDeviceInfo.setImsi("");
        	else
        		mobileDeviceInfo.setImsi(imsi);
        	Log.d(TAG, "Current IMSI " + imsi);

        	String imei = tm.getDeviceId();
        	// Without an IMEI the login type is forced to UUID and a generated device id takes the
        	// IMEI's place; this same value is also stored as the device uuid.
        	if (imei == null) {
        		Log.w(TAG, "No IMEI could be read from the device. Forcing login method to UUID.");
        		overrideLoginType = UUID;
        		imei = DeviceIdGenerator.generateDeviceID();
        		if (imei == null) {
        			imei = "";
        		}
        	}
			mobileDeviceInfo.setImei(imei);
			mobileDeviceInfo.setUuid(imei);
			Log.d(TAG, "Current IMEI " + imei);
			
			String msisdn = tm.getLine1Number();
			if (msisdn == null)
				mobileDeviceInfo.setMsisdn("");
			else
				mobileDeviceInfo.setMsisdn(msisdn);
			Log.d(TAG, "Current MSISDN " + msisdn);
			
		} catch (Exception ex) {
			// Any failure while reading the identifiers forces UUID login and blanks the IMSI and
			// IMEI; the MSISDN is then left unset.
			Log.w(TAG, "Oops IMSI/IMEI/MSISDN. Forcing login method to UUID.");
			overrideLoginType = UUID;
			mobileDeviceInfo.setImsi("");
			mobileDeviceInfo.setImei("");
		}
        
        // The device description is brand and model joined by a space, and the OS field is the
        // Android release string.
        mobileDeviceInfo.setDi(Build.BRAND + " " + Build.MODEL);
        mobileDeviceInfo.setOi(Build.VERSION.RELEASE);
        
        // params is created with the base class's current uniqueUserIdentifier; later
        // setUniqueUserIdentifier calls keep its uid in step.
        this.params = new MobileDeviceRequestParams(uniqueUserIdentifier);
        
        // The network operator string begins with a three-digit MCC and the rest is the MNC: for
        // example "310260" gives MCC "310" and MNC "260".
        String mccMnc = tm.getNetworkOperator();
       
        if (mccMnc != null) {
        	// A string shorter than three characters, such as an empty one, makes substring throw,
        	// and both codes fall back to "0", the same as when the operator is null.
        	try {
	        	String mcc = mccMnc.substring(0, 3);
	            params.setMcc(mcc);
	            String mnc = mccMnc.substring(3);
	            params.setMnc(mnc);
        	} catch (Exception ex) {
        		Log.e(TAG, "Error getting network operator: " + mccMnc);
        		this.params.setMcc("0");
        		this.params.setMnc("0");
        	}
        } else {
        	this.params.setMcc("0");
        	this.params.setMnc("0");
        }
        this.params.setGpsn(0);
        this.params.setGpst(0);
        this.params.setMdi(mobileDeviceInfo);
         
        Log.i(TAG, "CMS Manager was initialized OK: " + this.params.toString());
	}	
	
	/**
	 * Unlike the other requests, this one derives ct with calculateClientToken, the key-list and
	 * MD5 scheme, and never stores the returned at in params.
	 */
	@Override
	public AvailableDomainsResultWrapperV2 getAvailableDomains() {
		Log.d(TAG, "--->>> Performing getAvailableDomains() CMS API");
		AvailableDomainsResultWrapperV2 adrw;
		
		// Only distributionService is checked, although the request itself goes through
		// integrationService.
		if (distributionService == null) {
			Log.e(TAG, "cmsservice.error -- The distributionService proxy was not initialized");
			adrw = null;
			
		} else {
			adrw = null;
			OperationFailureReasons fr = null;
			
			try {
				// If params has no at yet, calculateTokenIndex throws on the null token and the
				// catch below returns null with the error recorded.
				calculateClientToken(params.getAt());
				printMobileDeviceRequestParams();
				
				adrw = integrationService.getAvailableDomainsV2(params);
				fr = adrw.getFailureReason();
				String at = adrw.getAuthorizationToken();
				// The retry signs the request with the at that the server sent back in the first
				// response, and is attempted only once.
				if (fr == OperationFailureReasons.AUTHORIZATION_REQUIRED) {
					calculateClientToken(at);
					adrw = integrationService.getAvailableDomainsV2(params);
					fr = adrw.getFailureReason();
				}
			
				printObject(adrw);
				// ct for the next request is derived from the at of the first response, and this
				// happens before checkFailureReason, so it is updated even when the call then
				// fails.
				calculateClientToken(at);
				checkFailureReason(fr);
				this.lastErrorFromCMS = null;

			} catch (Exception ex) {
				Log.e(TAG, "Error in getAvailableDomains", ex);
				adrw = null;
				this.lastErrorFromCMS = new BCmsError(ex.getMessage(), fr);
			}
		}
		
		return adrw;
	}
	
	/**
	 * Keeps username and password in fields, so getAuthValue can derive fa from them and save it
	 * to preferences for later sessions that have no password.
	 */
	@Override
	public AuthenticateResultWrapper firstAuthenticate(String username, String password, String domain) {
		Log.d(TAG, "--->>> Performing firstAuthenticate() CMS API");
		AuthenticateResultWrapper arw;
		
		if (distributionService == null) {
			Log.e(TAG, "cmsservice.error -- The distributionService proxy was not initialized");
			arw = null;
			
		} else {
			arw = null;
			OperationFailureReasons fr = null;			
			try {
				this.username = username;
				this.password = password;
				calculateClientTokenV2();
				arw = integrationService.firstAuthenticate(username, password, domain, params);				
				fr = arw.getFailureReason();
				String at = arw.getAuthorizationToken();
				
				// On AUTHORIZATION_REQUIRED, the new at is stored and ct recomputed before the
				// single retry.
				if (fr == OperationFailureReasons.AUTHORIZATION_REQUIRED) {
					params.setAt(at);
					calculateClientTokenV2();
					arw = integrationService.firstAuthenticate(username, password, domain, params);
					fr = arw.getFailureReason();
				}
				
				printObject(arw);
				checkFailureReason(fr);
				// Only after checkFailureReason passes does the first response's at become the
				// stored token, with ct recomputed from it for the next call.
				params.setAt(at);
				calculateClientTokenV2();				
				this.lastErrorFromCMS = null;

			} catch (Exception ex) {
				Log.e(TAG, "Error in firstAuthenticate", ex);
				arw = null;
				this.lastErrorFromCMS = new BCmsError(ex.getMessage(), fr);
			}			
		}		
		return arw;
	}
	
	/**
	 * Used when no password is at hand: it sends the encryption key and user identifier that
	 * activateV2 saved earlier, and getAuthValue then falls back to the stored fa unless a
	 * password is still held from firstAuthenticate.
	 */
	@Override
	public AuthenticateResultWrapper secondAuthenticate(String userName, String domain) {
		Log.d(TAG, "--->>> Performing secondAuthenticate() CMS API");
		AuthenticateResultWrapper arw;
		
		if (distributionService == null) {
			Log.e(TAG, "cmsservice.error -- The distributionService proxy was not initialized");
			arw = null;
			
		} else {
			arw = null;
			OperationFailureReasons fr = null;		
			try {
				this.username = userName;
				// Either value is null if activateV2 has never stored it on this device.
				String key = getKeyFromPreferences();
				String uuid = getUUIDFromPreferences();
				setUniqueUserIdentifier(uuid);
				
				calculateClientTokenV2();
				arw = integrationService.secondAuthenticate(userName, key, domain, params);			
				fr = arw.getFailureReason();
				String at = arw.getAuthorizationToken();
				
				if (fr == OperationFailureReasons.AUTHORIZATION_REQUIRED) {
					params.setAt(at);
					calculateClientTokenV2();
					arw = integrationService.secondAuthenticate(userName, key, domain, params);
					fr = arw.getFailureReason();						
				}
				// Reads the failure reason again, which is the same value whether or not the retry
				// ran.
				fr = arw.getFailureReason();						
				printObject(arw);									
				checkFailureReason(fr);
				
				// at is the token from the first response, not from the retry.
				params.setAt(at);
				calculateClientTokenV2();				
				this.lastErrorFromCMS = null;

			} catch (Exception ex) {
				Log.e(TAG, "Error in secondAuthenticate", ex);
				arw = null;
				this.lastErrorFromCMS = new BCmsError(ex.getMessage(), fr);
			}
		}		
		return arw;
	}
	
	/**
	 * On success it saves the returned encryption key and user identifier to preferences, which
	 * secondAuthenticate and the uid fallbacks of the other requests read later.
	 */
	@Override
	public ActivateResultWrapperV2 activateV2(String username, String password, String domainName, String customerId) {
		Log.d(TAG, "--->>> Performing activateV2() CMS API");		
		ActivateResultWrapperV2 arw;
		
		if (distributionService == null) {
			Log.e(TAG, "cmsservice.error -- The distributionService proxy was not initialized");
			arw = null;
		} else {
			arw = null;
			OperationFailureReasons fr = null;
			
			try {
				calculateClientTokenV2();
				arw = integrationService.activateV2(username, password, domainName, customerId, params);
				fr = arw.getFailureReason();
				String at = arw.getAuthorizationToken();
				
				if (fr == OperationFailureReasons.AUTHORIZATION_REQUIRED) {
					params.setAt(at);
					calculateClientTokenV2();
					arw = integrationService.activateV2(username, password, domainName, customerId, params);					
					fr = arw.getFailureReason();
				}
				
				printObject(arw);
				checkFailureReason(fr);
				params.setAt(at);
				calculateClientTokenV2();
				
				// Runs only after checkFailureReason has passed, so a failed activation leaves the
				// stored key and identifier as they were; PASSWORD_CHANGED_NEED_ACTIVATE still
				// passes and still stores them.
				setKeyToPreferences(arw.getEncryptionKey());
				setUUIDToPreferences(arw.getUniqueUserIdentifier());
				
				this.lastErrorFromCMS = null;
				
			} catch (Exception ex) {
				Log.e(TAG, "Error in activateV2", ex);
				arw = null;
				this.lastErrorFromCMS = new BCmsError(ex.getMessage(), fr);
			}
		}
		return arw;
	}
	
	/**
	 * Analyzes a failure reason that is returned from a CMS operation and throws
	 * a WsException if it requires one.
	 * 
	 * @param fr Failure reason to check.
	 * 
	 * @throws WsException Thrown in case the reason requires one.
	 */
	protected void checkFailureReason(OperationFailureReasons fr) throws WsException {
		// null, NONE and PASSWORD_CHANGED_NEED_ACTIVATE all count as success; any other reason
		// throws a WsException carrying that reason's message, which the calling method's catch
		// turns into a null result and a BCmsError.
		if ((fr != null) && (fr != OperationFailureReasons.NONE) &&
			fr != OperationFailureReasons.PASSWORD_CHANGED_NEED_ACTIVATE) {
			String msg = fr.getMessage();
			throw new WsException(msg);
		}
	}

	/**
	 * Downloads a language resource file with a plain HTTP GET and writes the body to filePath;
	 * the result records the server's language version and code headers and whether the status
	 * counts as success.
	 */
	@Override
	public ClientLanguageResourceResultWrapper getClientLanguageResource(String baseUrl, String domain, String languageCode, String platform, String version, String filePath) {
		
		// The query values are appended exactly as given, without URL encoding.
		String getUrl = baseUrl + "/ClientLanguageResourceServlet?domain=" + domain +
				"&languageCode=" + languageCode + "&platform=" + platform + "&version=" + version;
		
	

		// Only the connection timeout of 10000 ms is set here; read timeouts stay at the
		// HttpClient defaults.
		HttpParams mParams = new BasicHttpParams();
		HttpConnectionParams.setConnectionTimeout(mParams, 10000);
		
		ClientLanguageResourceResultWrapper result = new ClientLanguageResourceResultWrapper();
	
		try { 
			// An empty trust store of the default type is loaded and handed to
			// CustomSSLSocketFactory, which is registered for https on port 443 beside plain http
			// on port 80.
			KeyStore trustStore = KeyStore.getInstance(KeyStore.getDefaultType());
			trustStore.load(null, null);
			
			CustomSSLSocketFactory socketFactory = new CustomSSLSocketFactory(trustStore);
		    socketFactory.setHostnameVerifier(SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER);
			
		    SchemeRegistry schemeRegistry = new SchemeRegistry();
		    schemeRegistry.register(
		            new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
		    schemeRegistry.register(
		            new Scheme("https", socketFactory, 443));
		    
		    ClientConnectionManager ccm = new ThreadSafeClientConnManager(mParams, schemeRegistry);
			
			HttpClient httpclient = new DefaultHttpClient(ccm, mParams);
			
			HttpGet request = new HttpGet(getUrl);
			HttpResponse response = httpclient.execute(request);
			
			// The file is written and the headers read only on status 200 with a body; for any
			// other status, result keeps its defaults apart from the failure reason set below.
			if(response.getStatusLine().getStatusCode() ==  RESULT_OK){
				HttpEntity resEntity = response.getEntity();
				
				InputStream inputStream = null;
				if (resEntity != null) {
					inputStream = resEntity.getContent();
					this.saveInputStream(inputStream, filePath);
					result.setLanguageVerion(getHttpResponseHeader(response, "X-language-version"));
					result.setLanguageCode(getHttpResponseHeader(response, "X-language-code"));
				}
			}
		
	    	// The raw HTTP status is mapped through LanguageResourceFailureReason, and both NONE
	    	// and NOT_MODIFIED set the operation result to true.
	    	LanguageResourceFailureReason statusCode = LanguageResourceFailureReason.findValue(response.getStatusLine().getStatusCode());
	    	if(statusCode == LanguageResourceFailureReason.NONE || statusCode == LanguageResourceFailureReason.NOT_MODIFIED)
	    		result.setOperationResult(true);
	    	result.setFailureReason(statusCode);
			// Reached only when no exception occurred; on an exception the partly filled result is
			// still returned and lastErrorFromCMS holds the message.
			httpclient.getConnectionManager().shutdown();
		
		} catch (Exception e) {
			lastErrorFromCMS = new BCmsError(e.getMessage());
		}
		
		return result;
		
	}
	
	/**
	 * Returns the value of the first header whose name matches exactly, case included, or an empty
	 * string when none matches.
	 */
	private String getHttpResponseHeader(HttpResponse response, String headerName){
		
		for (Header header : response.getAllHeaders()) {
			if(headerName.equals(header.getName()))
				return header.getValue();
		}
		
		return "";
	}
	
	/**
	 * Copies the stream to filePath in 1024-byte chunks and closes both streams when the copy
	 * finishes.
	 */
	private void saveInputStream(InputStream inputStream, String filePath){
		
		try {
			File dbFile = new File(filePath);
			// mkdirs creates the whole path, last part included, as directories, and delete then
			// removes only that last directory; this leaves the parent directories in place so
			// FileOutputStream can create the file. For "a/b/c.txt" it leaves a/b with no c.txt.
			if (!dbFile.exists()) {
				dbFile.mkdirs();
				dbFile.delete();
			}
			OutputStream out = new FileOutputStream(new File(filePath));
			byte buf[] = new byte[1024];
			int len;
			while ((len = inputStream.read(buf)) != -1)
				out.write(buf, 0, len);
			inputStream.close();
			out.flush();
			out.close();
			Log.d(TAG, "file saved successfully");
		} catch (IOException e) {
			e.printStackTrace();
			// Wrapping the IOException makes it reach getClientLanguageResource's catch, so the
			// header values are not set after a failed write.
			throw new RuntimeException(e);
		}
	}
	
	/**
	 * Derives ct from the stored at through getAuthValue; it does nothing when params or at is
	 * null, for example before getToken has succeeded.
	 */
	protected void calculateClientTokenV2() throws WsException {
		Log.d(TAG, "CalculateClientToken CmsManagerV6");
		if(params == null || params.getAt() == null)
			return;
		String clientToken = getAuthValue(params.getAt());
		params.setCt(clientToken);
	}
	
	/**
	 * Returns the Base64 text of an HMAC-SHA256 over fa followed by fb, keyed with fa's bytes in
	 * the platform default charset; any failure inside the try returns null.
	 */
	public static String calculateHMACToken(String fa, String fb) {
		// A null fa throws here, outside the try, so the NullPointerException reaches the caller;
		// this happens when no password is held and preferences have no fa.
		SecretKeySpec signingKey = new SecretKeySpec(fa.getBytes(), HASH_ALGORITHM);
		String result = null;
		try {
			Mac mac = Mac.getInstance(HASH_ALGORITHM);
			mac.init(signingKey);

			// Line breaks and carriage returns the encoder inserts are stripped, so the token
			// stays on one line.
			byte[] temp = Base64.encode(mac.doFinal((fa + fb).getBytes()), 0);
			result = new String(temp).replaceAll("[\\n]", "").replaceAll("[\\r]", "");

		} catch (Exception ex) {
			Log.d("BBB", "An error has occured", ex);
		}
		return result;
	}
	
	/**
	 * Returns the Base64 text of the SHA-256 of s1 followed by s2, with line breaks removed, or
	 * null if SHA-256 is unavailable.
	 */
	protected static String encryptTwoStrings(String s1, String s2) {
		String combinedData = s1 + s2;
		MessageDigest digest;
		try {
			digest = MessageDigest.getInstance("SHA-256");
			if (combinedData == null) {
				digest.update("".getBytes());
			} else {
				digest.update(combinedData.getBytes());
			}		
			
			byte[] temp = Base64.encode(digest.digest(), 0);
			return new String(temp).replaceAll("[\\n]", "").replaceAll("[\\r]", "");
		} catch (NoSuchAlgorithmException ex) {
			// Should never happen
			Log.d("BBB", "An error has occured", ex);
		}
		return null;
	}
	
	/**
	 * fa depends only on username and password, so it can be saved and reused, while fb also
	 * includes the current at; the HMAC of the two therefore changes with every new authorization
	 * token.
	 */
	public String getAuthValue(String authTokenKey) {
		String fa = null;
		// With no password held, fa comes from preferences, written by an earlier call that did
		// have a password; it is null if none was ever saved.
		if(password==null || password.equals("")){
			fa = getFaFromPreferences();
		} else{
			fa = encryptTwoStrings(username, password);
			setFaToPreferences(fa);
		}
		// Computed from at and username after fa has been obtained.
		String fb = encryptTwoStrings(authTokenKey, username);
		return calculateHMACToken(fa, fb);
	}	
	
	/**
	 * Each getter returns null when its key was never written.
	 */
	private String getKeyFromPreferences(){
				
		SharedPreferences prefs = context.getSharedPreferences(PREF_CMSCLIENT, Context.MODE_PRIVATE);
		return prefs.getString(PREF_KEY, null);
	}
	
	/**
	 * commit writes synchronously, so the value is in storage before the calling request goes on.
	 */
	private void setKeyToPreferences(String value) {
		SharedPreferences prefs = context.getSharedPreferences(PREF_CMSCLIENT, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString(PREF_KEY, value);
		editor.commit();
	}
	
	private String getUUIDFromPreferences(){
		
		SharedPreferences prefs = context.getSharedPreferences(PREF_CMSCLIENT, Context.MODE_PRIVATE);
		return prefs.getString(PREF_UUID, null);
	}
	
	private void setUUIDToPreferences(String value) {
		SharedPreferences prefs = context.getSharedPreferences(PREF_CMSCLIENT, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString(PREF_UUID, value);
		editor.commit();
	}
		
	private String getFaFromPreferences(){
		SharedPreferences prefs = context.getSharedPreferences(PREF_CMSCLIENT, Context.MODE_PRIVATE);
		return prefs.getString(PREF_FA, null);
	}
	
	private void setFaToPreferences(String value) {
		SharedPreferences prefs = context.getSharedPreferences(PREF_CMSCLIENT, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString(PREF_FA, value);
		editor.commit();
	}
	
	/**
	 * The older client-token scheme: the token's character sum selects a key from Random.KEY_LIST,
	 * and ct becomes an MD5 of that key, SHARED_SECRET and the token.
	 */
	protected void calculateClientToken(String authorizationToken) throws WsException {
		// A null authorizationToken throws here, so calculateToken's own null branch is never
		// reached through this path.
		int authTokenIndex = calculateTokenIndex(authorizationToken);
		String key = getKeyFromIndex(authTokenIndex);
		String clientToken = calculateToken(key, authorizationToken);
		this.params.setCt(clientToken);
	}

	/**
	 * Feeds the digest in a fixed order (key, then shared secret, then token or an empty string
	 * for null) and returns the Base64 text with line breaks removed, or null if MD5 is
	 * unavailable.
	 */
	protected static String calculateToken(String key, String authorizationToken) {
		MessageDigest md5;
		
		String result = null;
		try {
			md5 = MessageDigest.getInstance("MD5");
			md5.update(key.getBytes());
			md5.update(SHARED_SECRET.getBytes());
			
			if (authorizationToken == null) {
				md5.update("".getBytes());
			} else {
				md5.update(authorizationToken.getBytes());
			}

			result = Base64.encodeToString(md5.digest(), 0).replaceAll("[\\n]", "");
		} catch (NoSuchAlgorithmException e) {
			Log.e(TAG, e.toString());
		}
		return result;
	}
	
	
	/**
	 * Must succeed before the authenticated requests: it stores the server's at in params and sets
	 * af, which selects the login type in combinedLogin.
	 */
	@Override
	public BTokenResultWrapper getToken() {
		Log.d(TAG, "--->>> Performing getToken() CMSManagerV6 API");

		BTokenResultWrapper tokResultWrapper = null;

		if (CmsManagerV6.tokenService == null) {
			Log.e(TAG, "ws.cmsservice.error -- The token service proxy was not initialized");
			tokResultWrapper = null;

		} else {
			try {
				// Any exception leaves the wrapper null, which is handled just below the same way
				// as a missing response.
				tokResultWrapper = CmsManagerV6.tokenService.getToken();

			} catch (Exception ex) {				
				Log.e(TAG, "Oops", ex);
			}

			if (tokResultWrapper == null) {
				Log.e(TAG, "Could not perform getToken. Maybe there's no network connection?");
				this.lastErrorFromCMS = new BCmsError("Could not perform getToken");
				tokResultWrapper = null;

			} else {
				// fr is read before the inner try, so every BCmsError created below carries the
				// first response's reason.
				OperationFailureReasons fr = tokResultWrapper.getFr();
				try {
					String at = tokResultWrapper.getAt();
					this.af = tokResultWrapper.getAf();
					
					// A login type forced during init, such as UUID when no IMEI could be read,
					// overrides the af the server returned.
					if (overrideLoginType != -1)
						this.af = overrideLoginType;
					
					Log.e(TAG, "this.af = " + this.af);

					// The token call is repeated once, and only the failure reason is taken from
					// the second response; at and af stay from the first.
					if (fr == OperationFailureReasons.AUTHORIZATION_REQUIRED) {
						// This should NEVER happen
						Log.w(TAG, "Got AUTHORIZATION_REQUIRED on getToken. This should not happen!");
						tokResultWrapper = CmsManagerV6.tokenService.getToken();
						if (tokResultWrapper == null) {
							Log.e(TAG, "Could not perform getToken (2). Maybe there's no network connection?");
							this.lastErrorFromCMS = new BCmsError("Could not perform getToken", fr);
							return null;
						} else {
							fr = tokResultWrapper.getFr();
						}
					}				

					printObject(tokResultWrapper);
					checkFailureReason(fr);
					// The token is stored only after checkFailureReason has passed, so a failed
					// call keeps the previous at in params.
					this.params.setAt(at);
					this.lastErrorFromCMS = null;
				} catch (UndeclaredThrowableException ex) {
					Log.e(TAG, ex.getUndeclaredThrowable().getClass().getName());
					tokResultWrapper = null;
					this.lastErrorFromCMS = new BCmsError(ex.getMessage(), fr);
				} catch (Exception ex) {
					Log.e(TAG, "Error in getToken", ex);
					tokResultWrapper = null;
					this.lastErrorFromCMS = new BCmsError(ex.getMessage(), fr);
				}
			}
		}

		return tokResultWrapper;
	}
	
	/**
	 * Logs in with the stored params; with a non-null uiInfo it also requests HELP and ABOUT
	 * content pages in English through the combinedLoginWithUiInfo call. On success it sets
	 * keepAliveSecondsInterval from the response.
	 */
	@Override
	public BCombinedLoginResultWrapper combinedLogin(BUiInfo uiInfo) {
		Log.d(TAG, "--->>> Performing combinedLogin() CMSManagerV6 API" + (uiInfo == null ? "" : " with uiInfo requests"));
		
		String uniqueIdentifier = null;
		String imsi = null;
		if(this.af == UUID) {
			uniqueIdentifier = this.params.getUid();
		} else {
			imsi = this.params.getMdi().getImsi();
		}

		BCombinedLoginResultWrapper clrw = null;

		if (CmsManagerV6.distributionService == null) {
			Log.e(TAG, "ws.cmsservice.error -- The distribution service proxy was not initialized");
			clrw = null;

		} else {
			OperationFailureReasons fr = null;
			try {
				// A missing, empty or "unknown" identifier is replaced by the one activateV2 saved
				// in preferences; if none was saved, null is passed on.
				if(getUniqueUserIdentifier() == null || getUniqueUserIdentifier().equals("") || getUniqueUserIdentifier().equals("unknown")) {
					String uuid = getUUIDFromPreferences();
					setUniqueUserIdentifier(uuid);
				}
				calculateClientTokenV2();
				
				// Overwrites the caller's language and content page list: the caller's uiInfo
				// always leaves asking for "en" with HELP and ABOUT, each with version -1.
				if (uiInfo != null) {
					try {
						uiInfo.setL("en");
			
						List<ContentPageDescription> cpdList = new ArrayList<ContentPageDescription>();
						
						ContentPageDescription cpd = new ContentPageDescription();
						cpd.setType(DistributionEnums.ContentPageType.HELP);
						cpd.setVersion(-1L);
						cpdList.add(cpd);
						
						cpd = new ContentPageDescription();
						cpd.setType(DistributionEnums.ContentPageType.ABOUT);
						cpd.setVersion(-1L);							
						cpdList.add(cpd);							
			
						uiInfo.setCp(cpdList);
						
					} catch (UndeclaredThrowableException ex) {
						Log.e(TAG, "Error in combinedLogin (uiInfo)", ex);
					}
				}
				
				
				printMobileDeviceRequestParams();
				
				// The UI-info wrapper carries the same params object and repeats its at at the top
				// level.
				if (uiInfo == null)
					clrw = CmsManagerV6.distributionService.combinedLogin(params);
				else {
					MobileDeviceRequestParamsWithUiInfo ui = new MobileDeviceRequestParamsWithUiInfo();
					ui.setMdrp(params);
					ui.setUi(uiInfo);					
					ui.setAt(params.getAt());

					Log.d(TAG, "Calling Distribution Service combinedLoginWithUiInfo now (1)");
					clrw = CmsManagerV6.distributionService.combinedLoginWithUiInfo(ui);
				}
				
				if (clrw == null) {
					Log.e(TAG, "CMS error in combinedLogin");
					clrw = null;
					this.lastErrorFromCMS = new BCmsError("CMS combinedLogin returned null");
					
				} else {
					Log.d(TAG, "Got the clrw. Proceeding (1)");
					String at = clrw.getAt();
					fr = clrw.getFr();
					// On AUTHORIZATION_REQUIRED the call is repeated once with the returned at and
					// a fresh ct, along the same path as the first call.
					if (fr == OperationFailureReasons.AUTHORIZATION_REQUIRED) {
						this.params.setAt(at);
						calculateClientTokenV2();
						
						if (uiInfo == null) {
							clrw = CmsManagerV6.distributionService.combinedLogin(params);
							
						} else {
							printMobileDeviceRequestParams();
							MobileDeviceRequestParamsWithUiInfo ui = new MobileDeviceRequestParamsWithUiInfo();
							ui.setMdrp(this.params);
							ui.setUi(uiInfo);							
							ui.setAt(this.params.getAt());
							
							Log.d(TAG, "Calling Distribution Service combinedLoginWithUiInfo now (2)");
							clrw = CmsManagerV6.distributionService.combinedLoginWithUiInfo(ui);
						}
					}
					
					Log.d(TAG, "Got the clrw. Proceeding (2)");

					fr = clrw.getFr();
					printObject(clrw);
					checkFailureReason(fr);
					
					
					// When the response says keep-alive is enabled, its interval in seconds is
					// used; otherwise the interval is -1.
					if(clrw.isEka()){
						keepAliveSecondsInterval = clrw.getKasi();
					}else{
						keepAliveSecondsInterval = -1;
					}
					
					
					// at here comes from the first response, even when the retry ran.
					this.params.setAt(at);
					calculateClientTokenV2();
					
					this.lastErrorFromCMS = null;
				}
				
			} catch (UndeclaredThrowableException ex) {
				Log.e(TAG, ex.getUndeclaredThrowable().getClass().getName());
				clrw = null;
				this.lastErrorFromCMS = new BCmsError(ex.getMessage(), fr);
				
			} catch (Exception ex) {
				Log.e(TAG, "Error in combinedLogin", ex);
				clrw = null;
				this.lastErrorFromCMS = new BCmsError(ex.getMessage(), fr);
			}
		}

		return clrw;
	}

	protected void printMobileDeviceRequestParams() {
		if (this.params != null)
			Log.d(TAG, this.params.toString());
	}

	/**
	 * Returns the Base64 of an MD5 over the token followed by the key its character sum selects; a
	 * null token or any other failure gives null.
	 */
	public String getAuthValueV1(String authTokenKey) {
		String base64 = null;
		try {
			MessageDigest digest = MessageDigest.getInstance("MD5");
			digest.update(authTokenKey.getBytes());
			int index = calculateTokenIndex(authTokenKey);
			String key = getKeyFromIndex(index);

			digest.update(key.getBytes());
			byte[] authDigest = digest.digest();
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			Base64EncoderStream encoder =  new Base64EncoderStream(baos);
			encoder.write(authDigest, 0, authDigest.length);
			encoder.flush();
			base64 = baos.toString();
		} catch (Exception ex) {
			Log.e(TAG, "Cannot calculate auth digest", ex);
			base64 = null;
		} 
		return base64;
	}

	/**
	 * Adds up the UTF-16 code units of the token, multiplies by 11, then divides by 7 with integer
	 * division and takes the result mod 50. For "ab": 97 + 98 = 195, 195 * 11 = 2145, 2145 / 7 =
	 * 306, 306 % 50 = 6. An empty token gives 0, and a null token throws.
	 */
	public int calculateTokenIndex(String authTokenKey) {
		int sum = 0;
		for (char ch : authTokenKey.toCharArray()) {
			sum += ch;
		}
		// The result stays in 0..49 only while sum * 11 fits in an int; a long enough token
		// overflows into a negative value, and the array lookup then throws.
		int index = sum * 11 / 7 % 50;
		return index;
	}

	/**
	 * Valid indexes depend on the length of Random.KEY_LIST; calculateTokenIndex can return up to
	 * 49.
	 */
	private String getKeyFromIndex(int index) {
		return Random.KEY_LIST[index];
	}
	
	/**
	 * Writes to params too, so the uid sent with the next request follows the new value; before
	 * init, params is null and only the base class stores it.
	 */
	@Override
	public void setUniqueUserIdentifier(String value) {
		super.setUniqueUserIdentifier(value);
		if (params != null) {
			params.setUid(value);
		}
	}
	
	/**
	 * Always returns null without contacting the server.
	 */
	@Override
	public BaseSRW signup(String uniqueUserIdentifier) {
		// There is no signup in V6. 
		return null;
	}
	
	/**
	 * Same flow as the other Hessian requests: fill in a missing uid from preferences, sign, call,
	 * retry once on AUTHORIZATION_REQUIRED, check the reason, then store the first response's at
	 * and re-sign.
	 */
	@Override
	public KeepAliveResultWrapper keepAlive() {
		Log.d(TAG, "--->>> Performing keepAlive() CMS API");
		KeepAliveResultWrapper krw;
		
		if (distributionService == null) {
			Log.e(TAG, "ws.cmsservice.error -- The distribution service proxy was not initialized");
			krw = null;
			
		} else {
			krw = null;
			OperationFailureReasons fr = null;
			
			try {
				if(getUniqueUserIdentifier() == null || getUniqueUserIdentifier().equals("") || getUniqueUserIdentifier().equals("unknown")) {
					String uuid = getUUIDFromPreferences();
					setUniqueUserIdentifier(uuid);
				}
				calculateClientTokenV2();
				krw = distributionService.keepAlive(params);
				fr = krw.getFr();
				String at = krw.getAt();
				// The retry signs with the returned at; if the retry's response is null, reading
				// its reason throws and the catch returns null.
				if (fr == OperationFailureReasons.AUTHORIZATION_REQUIRED) {
					params.setAt(at);
					calculateClientTokenV2();
					krw = distributionService.keepAlive(params);
					fr = krw.getFr();					
				}
				printObject(krw);				
				checkFailureReason(fr);
				// at comes from the first keep-alive response even when the retry ran.
				params.setAt(at);
				calculateClientTokenV2();				
				
				this.lastErrorFromCMS = null;
			} catch (Exception e) {
				Log.e(TAG, "Error in keepAlive", e);
				krw = null;
				this.lastErrorFromCMS = new BCmsError(e.getMessage(), fr);
			}			
		}
		
		return krw;
	}
	
	/**
	 * Always returns null without contacting the server; triggerCallback and queryApplicationUsers
	 * below do the same.
	 */
	@Override
	public BSmsResultWrapper sendSms(String message, String to) {
		return null;
	}
	
	@Override
	public BTriggerCallbackResultWrapper triggerCallback(String destinationNumber) {
		return null;
	}
	
	@Override
	public BApplicationUsersQueryResultWrapper queryApplicationUsers(
			String country, List<BNativeAddressBookEntry> entries, boolean triggerViralDistribution) {
		// There is no queryApplicationUsers in V6. 
		return null;
	}	
	
	/**
	 * Returns null after the most recent request succeeded.
	 */
	@Override
	public BCmsError getLastErrorFromCMS() {
		return this.lastErrorFromCMS;
	} 
	
	/**
	 * Sends params as an HTTP POST to the REST integration endpoint and builds the result from the
	 * JSON reply, with the same sign, retry once and re-sign steps as the Hessian requests.
	 */
	@Override
	public UninstallServiceResultWrapper uninstallServiceForDevice() {
		Log.d(TAG, "--->>> Performing uninstallServiceForDevice() CMS API");
		String urlToExecute = this.baseUrl + INTEGRATION_ENDPOINT + "uninstallServiceForDevice";
		
		OperationFailureReasons fr = null;
		
		try {
			if(getUniqueUserIdentifier() == null || getUniqueUserIdentifier().equals("") || getUniqueUserIdentifier().equals("unknown")) {
				String uuid = getUUIDFromPreferences();
				setUniqueUserIdentifier(uuid);
			}
			
			calculateClientTokenV2();
			
			UninstallServiceResultWrapper usr = null;
			try {
				// Network, HTTP or JSON failures are only logged here and leave the wrapper null,
				// which is checked just below.
				HttpResponse response = performHttpPost(params, urlToExecute, shortTimeout);
				JSONObject json = getJsonObject(response);
				usr = new UninstallServiceResultWrapper(json);
				
			} catch (Exception e) {
				Log.e(TAG, "Oops: ", e);
			}
			// This early return leaves lastErrorFromCMS as it was, so a caller cannot tell this
			// failure from the error of an earlier request.
			if (usr == null) {
				Log.e(TAG, "Could not perform uninstallServiceForDevice. Maybe there's no network connection?");
				return null;
			} else {
				fr = usr.getFailureReason();
				String at = usr.getAuthorizationToken();
				// Only one retry is made; if it fails to parse, usr keeps the first response,
				// whose reason is still AUTHORIZATION_REQUIRED, so checkFailureReason then throws.
				if (fr == OperationFailureReasons.AUTHORIZATION_REQUIRED) {
					params.setAt(at);
					calculateClientTokenV2();
					try {
						HttpResponse response = performHttpPost(params, urlToExecute, shortTimeout);
						JSONObject json = getJsonObject(response);
						usr = new UninstallServiceResultWrapper(json);
						
					} catch (Exception e) {
						Log.e(TAG, "Oops: ", e);
					}
					if (usr == null) {
						Log.e(TAG, "Could not perform uninstallServiceForDevice. Maybe there's no network connection?");
						return null;
					}
				}
				// at comes from the first reply even when the retry ran.
				fr = usr.getFailureReason();
				printObject(usr);
				checkFailureReason(fr);
				this.params.setAt(at);
				calculateClientTokenV2();				
				this.lastErrorFromCMS = null;
			}			
			return usr;
			
		} catch (Exception e) {
			Log.e(TAG, "Error in uninstallServiceForDevice", e);
			this.lastErrorFromCMS = new BCmsError(e.getMessage(), fr);
			return null;
		}
	}
	
	/**
	 * Same REST flow as uninstallServiceForDevice, with the customer id added to the URL.
	 */
	@Override
	public DeactivateServiceResultWrapper deactivateService(String customerId) {
		Log.d(TAG, "--->>> Performing deactivateService() CMS API");
		String urlToExecute = this.baseUrl + INTEGRATION_ENDPOINT + "deactivateService";
		// The id is appended as given, without URL encoding, after a "/?customerId=" suffix.
		urlToExecute += "/?customerId=" + customerId;
		OperationFailureReasons fr = null;
		
		try {
			if(getUniqueUserIdentifier() == null || getUniqueUserIdentifier().equals("") || getUniqueUserIdentifier().equals("unknown")) {
				String uuid = getUUIDFromPreferences();
				setUniqueUserIdentifier(uuid);
			}
			
			calculateClientTokenV2();
			
			DeactivateServiceResultWrapper dsr = null;
			try {
				HttpResponse response = performHttpPost(params, urlToExecute, shortTimeout);
				JSONObject json = getJsonObject(response);
				dsr = new DeactivateServiceResultWrapper(json);
				
			} catch (Exception e) {
				Log.e(TAG, "Oops: ", e);
			}
			// As in uninstallServiceForDevice, a missing reply returns null without updating
			// lastErrorFromCMS.
			if (dsr == null) {
				Log.e(TAG, "Could not perform deactivateService. Maybe there's no network connection?");
				return null;
			} else {
				fr = dsr.getFailureReason();
				String at = dsr.getAuthorizationToken();
				if (fr == OperationFailureReasons.AUTHORIZATION_REQUIRED) {
					params.setAt(at);
					calculateClientTokenV2();
					try {
						HttpResponse response = performHttpPost(params, urlToExecute, shortTimeout);
						JSONObject json = getJsonObject(response);
						dsr = new DeactivateServiceResultWrapper(json);
						
					} catch (Exception e) {
						Log.e(TAG, "Oops: ", e);
					}
					if (dsr == null) {
						Log.e(TAG, "Could not perform deactivateService. Maybe there's no network connection?");
						return null;
					}
				}
				fr = dsr.getFailureReason();
				printObject(dsr);
				checkFailureReason(fr);
				this.params.setAt(at);
				calculateClientTokenV2();				
				this.lastErrorFromCMS = null;
			}			
			return dsr;
			
		} catch (Exception e) {
			Log.e(TAG, "Error in deactivateService", e);
			this.lastErrorFromCMS = new BCmsError(e.getMessage(), fr);
			return null;
		}
	}
	
	/**
	 * Same REST flow and failure handling as deactivateService, against the reactivateService
	 * endpoint.
	 */
	@Override
	public ReactivateServiceResultWrapper reactivateService(String customerId) {
		Log.d(TAG, "--->>> Performing reactivateService() CMS API");
		String urlToExecute = this.baseUrl + INTEGRATION_ENDPOINT + "reactivateService";
		urlToExecute += "/?customerId=" + customerId;
		OperationFailureReasons fr = null;
		
		try {
			if(getUniqueUserIdentifier() == null || getUniqueUserIdentifier().equals("") || getUniqueUserIdentifier().equals("unknown")) {
				String uuid = getUUIDFromPreferences();
				setUniqueUserIdentifier(uuid);
			}
			
			calculateClientTokenV2();
			
			ReactivateServiceResultWrapper rsw = null;
			try {
				HttpResponse response = performHttpPost(params, urlToExecute, shortTimeout);
				JSONObject json = getJsonObject(response);
				rsw = new ReactivateServiceResultWrapper(json);
				
			} catch (Exception e) {
				Log.e(TAG, "Oops: ", e);
			}
			if (rsw == null) {
				Log.e(TAG, "Could not perform reactivateService. Maybe there's no network connection?");
				return null;
			} else {
				fr = rsw.getFailureReason();
				String at = rsw.getAuthorizationToken();
				if (fr == OperationFailureReasons.AUTHORIZATION_REQUIRED) {
					params.setAt(at);
					calculateClientTokenV2();
					try {
						HttpResponse response = performHttpPost(params, urlToExecute, shortTimeout);
						JSONObject json = getJsonObject(response);
						rsw = new ReactivateServiceResultWrapper(json);
						
					} catch (Exception e) {
						Log.e(TAG, "Oops: ", e);
					}
					if (rsw == null) {
						Log.e(TAG, "Could not perform reactivateService. Maybe there's no network connection?");
						return null;
					}
				}
				fr = rsw.getFailureReason();
				printObject(rsw);
				checkFailureReason(fr);
				this.params.setAt(at);
				calculateClientTokenV2();				
				this.lastErrorFromCMS = null;
			}			
			return rsw;
			
		} catch (Exception e) {
			Log.e(TAG, "Error in reactivateService", e);
			this.lastErrorFromCMS = new BCmsError(e.getMessage(), fr);
			return null;
		}
	}
	
	/**
	 * Same REST flow as reactivateService against the resetService endpoint, and it returns the
	 * same ReactivateServiceResultWrapper type built from the JSON reply.
	 */
	@Override
	public ReactivateServiceResultWrapper resetService(String customerId) {
		Log.d(TAG, "--->>> Performing resetService() CMS API");
		String urlToExecute = this.baseUrl + INTEGRATION_ENDPOINT + "resetService";
		urlToExecute += "/?customerId=" + customerId;
		OperationFailureReasons fr = null;
		
		try {
			if(getUniqueUserIdentifier() == null || getUniqueUserIdentifier().equals("") || getUniqueUserIdentifier().equals("unknown")) {
				String uuid = getUUIDFromPreferences();
				setUniqueUserIdentifier(uuid);
			}
			
			calculateClientTokenV2();
			
			ReactivateServiceResultWrapper rsw = null;
			try {
				HttpResponse response = performHttpPost(params, urlToExecute, shortTimeout);
				JSONObject json = getJsonObject(response);
				rsw = new ReactivateServiceResultWrapper(json);
				
			} catch (Exception e) {
				Log.e(TAG, "Oops: ", e);
			}
			// The log message on this first failure names reactivateService, although this is the
			// resetService request.
			if (rsw == null) {
				Log.e(TAG, "Could not perform reactivateService. Maybe there's no network connection?");
				return null;
			} else {
				fr = rsw.getFailureReason();
				String at = rsw.getAuthorizationToken();
				if (fr == OperationFailureReasons.AUTHORIZATION_REQUIRED) {
					params.setAt(at);
					calculateClientTokenV2();
					try {
						HttpResponse response = performHttpPost(params, urlToExecute, shortTimeout);
						JSONObject json = getJsonObject(response);
						rsw = new ReactivateServiceResultWrapper(json);
						
					} catch (Exception e) {
						Log.e(TAG, "Oops: ", e);
					}
					if (rsw == null) {
						Log.e(TAG, "Could not perform resetService. Maybe there's no network connection?");
						return null;
					}
				}
				fr = rsw.getFailureReason();
				printObject(rsw);
				checkFailureReason(fr);
				this.params.setAt(at);
				calculateClientTokenV2();				
				this.lastErrorFromCMS = null;
			}			
			return rsw;
			
		} catch (Exception e) {
			Log.e(TAG, "Error in resetService", e);
			this.lastErrorFromCMS = new BCmsError(e.getMessage(), fr);
			return null;
		}
	}
}
