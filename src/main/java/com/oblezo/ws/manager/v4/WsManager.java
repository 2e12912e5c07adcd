/*
 * Wraps Hessian proxies for a distribution service and a token service and keeps one shared
 * MobileDeviceRequestParams object that every remote call sends. init must run first: it builds
 * both proxies and fills params with version, device, telephony and network-operator data.
 * getToken then reads af and at from the token service and calls calculateClientToken, which
 * stores at and a derived client token in params; combinedLogin reads that stored at back. Every
 * remote call follows one pattern: call once, and on AUTHORIZATION_REQUIRED recompute the token
 * and retry once. It then logs the result, turns a failure reason into a WsException and
 * recomputes the token. On any failure the method returns null and records a BCmsError in
 * lastErrorFromCMS, which is cleared to null on success.
 */
package com.oblezo.ws.manager.v4;

import android.content.Context;
import android.content.res.Resources;
import android.telephony.TelephonyManager;

import com.caucho.hessian.client.HessianConnectionException;
import com.caucho.hessian.client.SSLHessianProxyFactory;
import com.oblezo.mvutil.Log;
import com.oblezo.ws.hostlynx.services.distribution.DistributionEnums;
import com.oblezo.ws.hostlynx.services.distribution.client.ContentPageDescription;
import com.oblezo.ws.hostlynx.services.distribution.client.base.BCmsError;
import com.oblezo.ws.hostlynx.services.distribution.client.base.BNativeAddressBookEntry;
import com.oblezo.ws.hostlynx.services.distribution.client.base.BUiInfo;
import com.oblezo.ws.hostlynx.services.distribution.client.base.OperationFailureReasons;
import com.oblezo.ws.hostlynx.services.distribution.client.v4.ApplicationUsersQueryRequest;
import com.oblezo.ws.hostlynx.services.distribution.client.v4.ApplicationUsersQueryResultWrapper;
import com.oblezo.ws.hostlynx.services.distribution.client.v4.ClientInfoResultWrapper;
import com.oblezo.ws.hostlynx.services.distribution.client.v4.CombinedLoginResultWrapper;
import com.oblezo.ws.hostlynx.services.distribution.client.v4.DistributionHessianClientService;
import com.oblezo.ws.hostlynx.services.distribution.client.v4.KeepAliveResultWrapper;
import com.oblezo.ws.hostlynx.services.distribution.client.v4.MobileDeviceInfo;
import com.oblezo.ws.hostlynx.services.distribution.client.v4.MobileDeviceRequestParams;
import com.oblezo.ws.hostlynx.services.distribution.client.v4.MobileDeviceRequestParamsWithUiInfo;
import com.oblezo.ws.hostlynx.services.distribution.client.v4.SmsResultWrapper;
import com.oblezo.ws.hostlynx.services.distribution.client.v4.TriggerCallbackResultWrapper;
import com.oblezo.ws.hostlynx.services.distribution.client.v4.UiInfo;
import com.oblezo.ws.hostlynx.services.distribution.client.v4.token.DistributionHessianClientTokenService;
import com.oblezo.ws.hostlynx.services.distribution.client.v4.token.base.BTokenResultWrapper;
import com.oblezo.ws.manager.BaseHessianManager;
import com.oblezo.ws.manager.DistributionServerUtils;
import com.oblezo.ws.manager.ManagerInterface;
import com.oblezo.ws.manager.WsException;
import com.oblezo.ws.manager.v5.SRW;

import java.lang.reflect.UndeclaredThrowableException;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.List;

public class WsManager extends BaseHessianManager implements WsManagerInterface {

    /**
     * Process-wide singleton, created eagerly; setInstance lets another ManagerInterface replace
     * it, after which getInstance returns the replacement.
     */
    private static ManagerInterface ourInstance = new WsManager();

    /**
     * Built once by init and then mutated by calculateClientToken (at, ct) and
     * setUniqueUserIdentifier (uid); it is null until init runs.
     */
    private MobileDeviceRequestParams params;

    /**
     * Static, so the proxy is shared by every WsManager object; it stays null when init fails, and
     * each distribution call then returns null with a "not initialized" log.
     */
    private static DistributionHessianClientService distributionService;

    private static DistributionHessianClientTokenService tokenService;

    /**
     * Starts as a placeholder error so that a caller asking before any call gets a non-null value;
     * a successful call sets it to null and a failed call replaces it.
     */
    private BCmsError lastErrorFromCMS = new BCmsError("?", null);

    private WsManager() {
    }

    public static ManagerInterface getInstance() {
        return ourInstance;
    }

    public static void setInstance(ManagerInterface ipv4Manager) {
        ourInstance = ipv4Manager;
    }
    
    private void printMobileDeviceRequestParams() {
    	if (params != null) {
    		Log.d("CMS", params.toString());
    	}
    }

	@Override
	public void init( String distributionServiceBaseUrl, String tokenServiceBaseUrl, Context context, String branchName ) 
	{
		// Ordering: the context and proxy factory are set before any proxy is created, because
		// proxyFactory.create needs context.getClassLoader().
		checkDate();
		
		this.context = context;
		
		proxyFactory = new SSLHessianProxyFactory();
		proxyFactory.setDebug(true);
		proxyFactory.setSSLCertificateIssuerFilter(null);

		try {
			// The service path is appended to the base URL as is, so the base URL is expected to
			// end without a trailing slash.
			String distributionUrl = distributionServiceBaseUrl + "/DistributionHessianClientServiceV4";
			Log.i("CMS", "Creating Hessian distribution service proxy Vs. URL " + distributionUrl);
			distributionService = (DistributionHessianClientService)proxyFactory.create(DistributionHessianClientService.class, distributionUrl, context.getClassLoader());

			String tokenUrl = tokenServiceBaseUrl + "/DistributionHessianClientTokenServiceV4";
			Log.i("CMS", "Creating Hessian token service proxy Vs. URL " + tokenUrl);
			tokenService = (DistributionHessianClientTokenService)proxyFactory.create(DistributionHessianClientTokenService.class, tokenUrl, context.getClassLoader());
		}
		catch (MalformedURLException ex) {
            Log.e("CMS", "Wrong distribution server address", ex);
            // On failure only distributionService is cleared; the device info below is still
            // collected so params is non-null even without working proxies.
            lastErrorFromCMS = new BCmsError("Wrong distribution server address");
            distributionService = null;
        }
        catch (Exception ex) {
            Log.e("CMS", "Can't open access to CMS url", ex);
            lastErrorFromCMS = new BCmsError("Can't open access to CMS url");
            distributionService = null;
        }

        // Version numbers come from the base class getters, and the branch name comes from the
        // caller; the platform is fixed to "Android".
        MobileDeviceInfo mobileDeviceInfo = new MobileDeviceInfo();
        mobileDeviceInfo.setVmj(getVersionMajor());
        mobileDeviceInfo.setVmn(getVersionMinor());
        mobileDeviceInfo.setVpt(getVersionPatch());
        mobileDeviceInfo.setVbr(branchName);
        mobileDeviceInfo.setPi("Android");

        final TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(android.content.Context.TELEPHONY_SERVICE);
        
        try {
	        // Null telephony values are stored as empty strings, so the IMSI branch of
	        // calculateClientToken sees "" rather than null for a device without a SIM.
	        String imsi = telephonyManager.getSubscriberId();
	        if (imsi == null) {
	            mobileDeviceInfo.setImsi("");
	        }
	        else {
	        	mobileDeviceInfo.setImsi(imsi);
	        }
	        Log.d("CMS", "Current IMSI " + imsi);

	        String imei = telephonyManager.getDeviceId();
	        if (imei == null) {
	            // Without an IMEI, fall back to the unique identifier login method.
	            Log.w("CMS", "No IMEI could be read from the device. Forcing login method to UUID.");
	            // overrideLoginType is read by getToken, which then replaces the server-chosen af
	            // with UUID.
	            overrideLoginType = UUID;
	            mobileDeviceInfo.setImei("");
	            mobileDeviceInfo.setUuid("");
	        }
	        else {
	        	mobileDeviceInfo.setImei(imei);
	        	// The IMEI also becomes the uuid field, so both carry the same value when an IMEI
	        	// exists.
	        	mobileDeviceInfo.setUuid(imei);
	        }
	        Log.d("CMS", "Current IMEI " + imei);

	        String msisdn = telephonyManager.getLine1Number();
	        if (msisdn == null) {
	        	mobileDeviceInfo.setMsisdn("");
	        }
	        else {
	        	mobileDeviceInfo.setMsisdn(msisdn);
	        }
	        Log.d("CMS", "Current MSISDN " + msisdn);
        }
        catch (Exception ex) {
        	// Any telephony exception, such as a missing permission, lands here; imsi and imei are
        	// blanked, but msisdn and uuid keep whatever was set before the throw.
        	Log.w("CMS", "Oops IMSI/IMEI/MSISDN. Forcing login method to UUID.");
        	overrideLoginType = UUID;
        	mobileDeviceInfo.setImsi("");
        	mobileDeviceInfo.setImei("");
        }
        
        mobileDeviceInfo.setDi(android.os.Build.DEVICE);
        mobileDeviceInfo.setOi(android.os.Build.VERSION.SDK);

        // params is built from the current unique user identifier; later changes reach it through
        // setUniqueUserIdentifier.
        params = new MobileDeviceRequestParams(uniqueUserIdentifier);
        // The network operator string is MCC followed by MNC: for "310260", mcc becomes "310" and
        // mnc becomes "260". A string shorter than three characters, such as "", makes substring
        // throw, and both fields fall back to "0".
        String networkOperator = telephonyManager.getNetworkOperator();
        if (networkOperator != null) {
	        try
	        {
		        String mcc = networkOperator.substring(0, 3);
		        params.setMcc(mcc);
		        String mnc = networkOperator.substring(3);
		        params.setMnc(mnc);
	        }
	        catch (Exception e)
	        {
	        	Log.e("CMS", "Error getting network operator: "+networkOperator);
		        params.setMcc("0");
		        params.setMnc("0");
	        }
        }
        else
        {
	        params.setMcc("0");
	        params.setMnc("0");
        }
        // GPS fields are always sent as 0 from this path.
        params.setGpsn(0);
        params.setGpst(0);
		params.setMdi(mobileDeviceInfo);

        Log.i("CMS", "WS Manager was initialized OK: " + params.toString());
	}
	
	@Override
	public void init( String distributionServiceBaseUrl, String tokenServiceBaseUrl, Context context, String customer,
			List<String> certificateIssuerFilterInit)
			{

	}
	@Override
	public void init( String distributionServiceBaseUrl, String tokenServiceBaseUrl, Context context, String customer,
		List<String> certificateIssuerFilterInit, boolean useNativeTrustManager) {

	}
	@Override
	public void init( String distributionServiceBaseUrl, String tokenServiceBaseUrl, Context context, String customer,
		List<String> certificateIssuerFilterInit, boolean useNativeTrustManager, int timeOut) {

	}

	@Override
	public SRW signup(String uniqueUserIdentifier) {
		return null;
	}

	@Override
	public void setUniqueUserIdentifier(String uniqueUserIdentifier) {
		// Before init, params is null, so only the base class receives the identifier; after init,
		// the copy inside params is kept in step as well.
		super.setUniqueUserIdentifier(uniqueUserIdentifier);
		if (params != null) {
			params.setUid(uniqueUserIdentifier);
		}
	}
	
	@Override
	public BCmsError getLastErrorFromCMS() {
		return lastErrorFromCMS;
	}

    /**
     * Picks the value that the client token is derived from, according to af, and records the
     * chosen method in loginMethod. at is stored first, so combinedLogin can reuse it even when no
     * token is computed. Example: if af is an unknown code, the default branch uses the uid and
     * sets loginMethod to UUID; if the uid is null, the check below still throws, because af
     * itself is not UUID.
     */
    protected void calculateClientToken(String at) throws WsException {
        params.setAt(at);

        String authFieldValue = null;
        switch (af) {
            case UUID:
                authFieldValue = params.getUid();
                loginMethod = UUID;
                Log.d("CMS", "Client token calculated using Unique User Identifier \"" + authFieldValue + "\"");
                break;

            case IMSI:
                authFieldValue = params.getMdi().getImsi();
                if (authFieldValue != null) {
                    Log.d("CMS", "Client token calculated using IMSI \"" + authFieldValue + "\"");
                }
                else {
                    // Only the IMSI case falls back to the uid when its value is null; IMEI and
                    // OS_IDENTIFIER go straight to the null check below.
                    authFieldValue = params.getUid();
                    Log.d("CMS", "IMSI is null! Client token calculated using Unique User Identifier \"" + authFieldValue + "\"");
                }
                loginMethod = IMSI;
                break;

            case IMEI:
                authFieldValue = params.getMdi().getImei();
                Log.d("CMS", "Client token calculated using IMEI \"" + authFieldValue + "\"");
                loginMethod = IMEI;
                break;

            case OS_IDENTIFIER:
                authFieldValue = params.getMdi().getOi();
                Log.d("CMS", "Client token calculated using OS Identifier \"" + authFieldValue + "\"");
                loginMethod = OS_IDENTIFIER;
		            break;

            default:
                Log.e("CMS", "Invalid Authorization Field value " + af + ". Using unique identifier.");
                authFieldValue = params.getUid();
                Log.d("CMS", "Client token calculated using Unique User Identifier \"" + authFieldValue + "\"");
                loginMethod = UUID;
		            break;
        }

        // With af == UUID, a null uid is tolerated without an exception, but ct is then left at
        // its previous value; a null at also leaves ct unchanged.
        if (authFieldValue == null && af != UUID) {
        	throw new WsException("The value of the parameter to be used for Authorization is null and the authorization field type is " + af);
        }
        else if (at != null && authFieldValue != null) {
            String clientToken = DistributionServerUtils.getAuthValue(at, authFieldValue);
            params.setCt(clientToken);
        }
    }

    @Override
    public BTokenResultWrapper getToken() {
        Log.d("CMS", "--->>> Performing getToken() CMS API");

        // Only the token proxy is checked here; this method does not use the distribution proxy.
        if (tokenService == null) {
            Log.e("CMS", "ws.cmsservice.error -- The token service proxy was not initialized");
            return null;
        }
        else {
            OperationFailureReasons fr = null;

            BTokenResultWrapper trw = null;
            try {
              // Network or protocol failures on the first call are only logged, and the null check
              // right after turns them into a recorded error and a null result.
              trw = tokenService.getToken();
            } catch(Exception e) {
                Log.e("CMS", "Oops", e);
            }
            if (trw == null) {
                Log.e("CMS", "Could not perform getToken. Maybe there's no network connection?");
                lastErrorFromCMS = new BCmsError("Could not perform getToken");
                return null;
            }

            fr = trw.getFr();
            try {
                String at = trw.getAt();
                af = trw.getAf();
                // -1 means no override; init sets UUID when the device identifiers cannot be read.
                if (overrideLoginType != -1)
                {
                	af = overrideLoginType;
                }
                Log.e("CMS", "this.af = "+af);
                if (fr == OperationFailureReasons.AUTHORIZATION_REQUIRED) {
                    Log.w("CMS", "Got AUTHORIZATION_REQUIRED on getToken. This should not happen!");
                    // The token is computed from the first response's at and then the token
                    // service is asked again, once; the later calculateClientToken also reuses
                    // that first at, not one from the retry.
                    calculateClientToken(at);
                    trw = tokenService.getToken();
                    if (trw == null) {
                        Log.e("CMS", "Could not perform getToken (2). Maybe there's no network connection?");
                        lastErrorFromCMS = new BCmsError("Could not perform getToken", fr);
                        return null;
                    }
                    fr = trw.getFr();
                }

                printObject(trw);
                // A non-NONE failure reason throws here, so calculateClientToken and the clearing
                // of lastErrorFromCMS run only for successful responses.
                checkFailureReason(fr);
                calculateClientToken(at);

                lastErrorFromCMS = null;
            }
            catch (UndeclaredThrowableException ex) {
                // Hessian proxies wrap checked exceptions that the interface does not declare;
                // only the wrapped exception's class name is logged, and the outer message goes
                // into the error.
                Log.e("CMS", ex.getUndeclaredThrowable().getClass().getName());
                lastErrorFromCMS = new BCmsError(ex.getMessage(), fr);
                trw = null;
            }
            catch (Exception ex) {
                Log.e("CMS", "Error in getToken", ex);
                lastErrorFromCMS = new BCmsError(ex.getMessage(), fr);
                trw = null;
            }

            return trw;
        }
    }

    /**
     * Same call, retry, check and token sequence as the other distribution calls, using the shared
     * params as the only argument; it has a separate catch for HessianConnectionException that
     * also logs the cause.
     */
    public ClientInfoResultWrapper getInfo() {
        Log.d("CMS", "--->>> Performing getInfo() CMS API");

        ClientInfoResultWrapper ciw;
        if (distributionService == null) {
            Log.e("CMS", "ws.cmsservice.error -- The distribution service proxy was not initialized");
            ciw = null;
        }
        else {
            OperationFailureReasons fr = null;
            try {
                printMobileDeviceRequestParams();
                ciw = distributionService.getInfo(params);
                fr = ciw.getFr();
                String at = ciw.getAt();
                if (fr == OperationFailureReasons.AUTHORIZATION_REQUIRED) {
                    calculateClientToken(at);
                    printMobileDeviceRequestParams();
                    // The retry sends params again, which now carries the client token computed
                    // from the first response.
                    ciw = distributionService.getInfo(params);
                    fr = ciw.getFr();
                }

                printObject(ciw);
                checkFailureReason(fr);
                calculateClientToken(at);

                lastErrorFromCMS = null;
            }
            catch (HessianConnectionException ex) {
                Log.e("CMS", "HessianConnectionException in getInfo", ex);
                Log.e("CMS", "Cause", ex.getCause());
                lastErrorFromCMS = new BCmsError(ex.getMessage(), fr);
                ciw = null;
            }
            catch (UndeclaredThrowableException ex) {
                Log.e("CMS", "Oops... UndeclaredThrowableException: " + ex.getUndeclaredThrowable().getClass().getName());
                lastErrorFromCMS = new BCmsError(ex.getMessage(), fr);
                ciw = null;
            }
            catch (Exception ex) {
                Log.e("CMS", "Error in getInfo", ex);
                lastErrorFromCMS = new BCmsError(ex.getMessage(), fr);
                ciw = null;
            }
        }
        return ciw;
    }

    
    /**
     * Maps every failure reason except NONE to a message key and throws it as a WsException; null
     * and NONE return normally. Callers catch the exception and store its message with the reason,
     * so for USER_IS_LOCKED getLastErrorFromCMS carries "ws.login.failure.userIsLocked". Reasons
     * without a case get "ws.login.failure.default".
     */
    private void checkFailureReason(OperationFailureReasons reason) throws WsException {
    	if (reason != null) {
        	String errorMsg;
        	
        	switch (reason) {
        		case ACCESS_DENIED:
        			errorMsg = "ws.login.failure.accessDenied";
        			break;
        		case AUTHORIZATION_REQUIRED:
        			errorMsg = "ws.login.failure.authorizationRequired";
        			break;
        		case BILLING_REJECT:
        			errorMsg = "ws.login.failure.billingReject";
        			break;
        		case GEOLOCATION_IS_NOT_ALLOWED:
        			errorMsg = "ws.login.failure.geoLocationIsNotAllowed";
        			break;
        		case INTERNAL_SERVER_ERROR:
        			errorMsg = "ws.login.failure.internalServerError";
        			break;
        		case LOGIN_REQUIRED:
        			errorMsg = "ws.login.failure.loginRequired";
        			break;
        		case NONE:
        			return ;
        		case NOT_IMPLEMENTED:
        			errorMsg = "ws.login.failure.notImplemented";
        			break;
        		case SMSC_REJECT:
        			errorMsg = "ws.login.failure.smscReject";
        			break;
        		case TEMPORARILY_NOT_AVAILABLE:
        			errorMsg = "ws.login.failure.temporarilyNotAvailable";
        			break;
        		case USER_DOES_NOT_EXIST:
        			errorMsg = "ws.login.failure.userDoesNotExist";
        			break;
        		case USER_HAS_EXPIRED:
        			errorMsg = "ws.login.failure.userHasExpired";
        			break;
        		case USER_IS_LOCKED:
        			errorMsg = "ws.login.failure.userIsLocked";
        			break;
        		case WRONG_AUTHORIZATION_TOKEN:
        			errorMsg = "ws.login.failure.wrongAuthorizationToken";
        			break;
        		case WRONG_DEVICE:
        			errorMsg = "ws.login.failure.wrongDevice";
        			break;
        		case WRONG_VERSION:
        			errorMsg = "ws.login.failure.wrongVersion";
        			break;
        		case PLATFORM_NOT_ALLOWED:
        			errorMsg = "ws.login.failure.platformNotAllowed";
        			break;
        		case MOBILE_OPERATOR_IS_NOT_ALLOWED:
        			errorMsg = "ws.login.failure.mobileOperatorIsNotAllowed";
        			break;
        		case TOO_MANY_ONLINE_IDENTIFIERS:
                    errorMsg = "ws.login.failure.tooManyOnlineIdentifiers";
                    break;
        		default:
        			errorMsg = "ws.login.failure.default";
        	}
        	
			throw new WsException(errorMsg);
    	}
    }
    
    @Override
    public CombinedLoginResultWrapper combinedLogin() {
    	// Passes an empty UiInfo rather than null, so the no-argument form always takes the
    	// combinedLoginWithUiInfo path and sends the language and content pages.
    	return combinedLogin( new UiInfo() );
    }

    @Override
	public CombinedLoginResultWrapper combinedLogin(BUiInfo uiInfo) {
        Log.d("CMS", "--->>> Performing combinedLogin() CMS API" + (uiInfo == null ? "" : " with uiInfo requests"));

        // The client token is computed before the call from the at stored by an earlier
        // calculateClientToken, usually through getToken. Any af other than UUID uses the IMSI
        // here, including IMEI and OS_IDENTIFIER.
        String authFieldValue = null;
        if (af == UUID) {
            authFieldValue = params.getUid();
        }
        else {
            authFieldValue = params.getMdi().getImsi();
        }

        // This runs before the proxy null check and reads params directly, so init must have run
        // first.
        String clientToken = DistributionServerUtils.getAuthValue(params.getAt(), authFieldValue);
        params.setCt(clientToken);

        CombinedLoginResultWrapper clrw;
        if (distributionService == null) {
            Log.e("CMS", "ws.cmsservice.error -- The distribution service proxy was not initialized");
            clrw = null;
        }
        else {
            OperationFailureReasons fr = null;

            try {
            	if( uiInfo != null ) {
	            	try
	            	{
		            	// The language comes from the system configuration, not from the app's own
		            	// resources.
		            	String lang = Resources.getSystem().getConfiguration().locale.getLanguage();
	
		            	// Legacy Hebrew code: iw => he
		            	if( lang.equalsIgnoreCase( "iw" ) ) {
		            		lang = "he";
		            	}
	
		            	uiInfo.setL( lang );
		            	
		            	// Requests both the HELP and ABOUT pages, each with version -1.
		            	List<ContentPageDescription> contentPageDescriptions = new ArrayList<ContentPageDescription>();
		            	
		            	ContentPageDescription contentPageDescription = new ContentPageDescription();
		            	contentPageDescription.setType( DistributionEnums.ContentPageType.HELP );
		            	contentPageDescription.setVersion( -1 );
		            	contentPageDescriptions.add( contentPageDescription );

		            	contentPageDescription = new ContentPageDescription();
		            	contentPageDescription.setType( DistributionEnums.ContentPageType.ABOUT );
		            	contentPageDescription.setVersion( -1 );
		            	contentPageDescriptions.add( contentPageDescription );
		            	
		            	uiInfo.setCp( contentPageDescriptions );
		        	}
	            	catch(UndeclaredThrowableException ex) {
	                    Log.e("CMS", "Error in combinedLogin (uiInfo)", ex);
	                }

            	}
                printMobileDeviceRequestParams();

                if(uiInfo == null)
                	clrw = distributionService.combinedLogin(params);
                else {
                	// The wrapper carries params, the UI request and a separate copy of at taken
                	// from params; it is rebuilt for the retry so that it reflects the recomputed
                	// token.
                	MobileDeviceRequestParamsWithUiInfo withUiInfo = new MobileDeviceRequestParamsWithUiInfo();
                	withUiInfo.setMdrp( params );
                	withUiInfo.setUi( uiInfo );
                	withUiInfo.setAt( params.getAt() );

                	Log.d("CMS", "Calling Distribution Service combinedLoginWithUiInfo now (1)" );
                	clrw = distributionService.combinedLoginWithUiInfo(withUiInfo);
                }
                // Only the first response is checked for null; a null here is recorded as its own
                // error message instead of a failure reason.
                if (clrw == null) {
                    Log.e("CMS", "CMS error in combinedLogin");
                    lastErrorFromCMS = new BCmsError("CMS combinedLogin returned null");
                    return null;
                }
                Log.d("CMS", "Got the clrw. Proceeding (1)" );

                String at = clrw.getAt();
                fr = clrw.getFr();
                if (fr == OperationFailureReasons.AUTHORIZATION_REQUIRED) {
                    calculateClientToken(at);
                    if(uiInfo == null)
                    	clrw = distributionService.combinedLogin(params);
                    else {
                    	MobileDeviceRequestParamsWithUiInfo withUiInfo = new MobileDeviceRequestParamsWithUiInfo();
                    	withUiInfo.setMdrp( params );
                    	withUiInfo.setUi( uiInfo );
                    	withUiInfo.setAt( params.getAt() );

                    	Log.d("CMS", "Calling Distribution Service combinedLoginWithUiInfo now (2)" );
                    	clrw = distributionService.combinedLoginWithUiInfo(withUiInfo);
                    }
                }
                Log.d("CMS", "Got the clrw. Proceeding (2)" );

                // fr is read again so the checked reason is the one from the final response,
                // whether or not a retry happened.
                fr = clrw.getFr();
                printObject(clrw);
                checkFailureReason(fr);
                // When the server enables keep-alive, its interval in seconds is stored; otherwise
                // -1 is stored.
                if (clrw.isEka()) {
                    keepAliveSecondsInterval = clrw.getKasi();
                } else {
                    keepAliveSecondsInterval = -1;
                }
                // Recomputes the token from the first response's at, so params is ready for
                // keepAlive and the other calls that follow.
                calculateClientToken(at);

                lastErrorFromCMS = null;
            }
            catch (UndeclaredThrowableException ex) {
                Log.e("CMS", ex.getUndeclaredThrowable().getClass().getName());
                lastErrorFromCMS = new BCmsError(ex.getMessage(), fr);
                clrw = null;
            }
            catch (Exception ex) {
                Log.e("CMS", "Error in combinedLogin", ex);
                lastErrorFromCMS = new BCmsError(ex.getMessage(), fr);
                clrw = null;
            }
        }
        return clrw;
	}

    @Override
    public KeepAliveResultWrapper keepAlive() {
        Log.d("CMS", "--->>> Performing keepAlive() CMS API");

        KeepAliveResultWrapper karw;
        if (distributionService == null) {
            Log.e("CMS", "ws.cmsservice.error -- The distribution service proxy was not initialized");
            karw = null;
        }
        else {
            OperationFailureReasons fr = null;
            try {
                // Sends params without the printMobileDeviceRequestParams log that the other calls
                // make; otherwise the same call, retry, check and token steps apply.
                karw = distributionService.keepAlive(params);

                fr = karw.getFr();
                String at = karw.getAt();
                // On AUTHORIZATION_REQUIRED the token is recomputed from this response's at, and
                // the keep-alive is sent once more.
                if (fr == OperationFailureReasons.AUTHORIZATION_REQUIRED) {
                    calculateClientToken(at);
                    karw = distributionService.keepAlive(params);
                    fr = karw.getFr();
                }

                printObject(karw);
                checkFailureReason(fr);
                calculateClientToken(at);

                lastErrorFromCMS = null;
            }
            catch (Exception ex) {
                Log.e("CMS", "Error in keepAlive", ex);
                lastErrorFromCMS = new BCmsError(ex.getMessage(), fr);
                karw = null;
            }
        }
        return karw;
    }

    @Override
    public SmsResultWrapper sendSms(String text, String recipientPhoneNumber) {
        Log.d("CMS", "--->>> Performing sendSms() CMS API");

        SmsResultWrapper srw;
        if (distributionService == null) {
            Log.e("CMS", "ws.cmsservice.error -- The distribution service proxy was not initialized");
            srw = null;
        }
        else {
            OperationFailureReasons fr = null;
            try {
                printMobileDeviceRequestParams();
                // The recipient comes before the text in the remote call, the reverse of this
                // method's parameters.
                srw = distributionService.sendSms(params, recipientPhoneNumber, text);

                fr = srw.getFr();
                String at = srw.getAt();
                // The retry reuses the same recipient and text with params now holding the new
                // client token.
                if (fr == OperationFailureReasons.AUTHORIZATION_REQUIRED) {
                    calculateClientToken(at);
                    printMobileDeviceRequestParams();
                    srw = distributionService.sendSms(params, recipientPhoneNumber, text);
                    fr = srw.getFr();
                }

                printObject(srw);
                checkFailureReason(fr);
                calculateClientToken(at);

                lastErrorFromCMS = null;
            }
            catch (Exception ex) {
                Log.e("CMS", "Error in sendSms", ex);
                lastErrorFromCMS = new BCmsError(ex.getMessage(), fr);
                srw = null;
            }
        }
        return srw;
    }

    @Override
    public TriggerCallbackResultWrapper triggerCallback(String destinationMsisdn) {
        Log.d("CMS", "--->>> Performing triggerCallback() CMS API");

        TriggerCallbackResultWrapper tcrw;
        if (distributionService == null) {
            Log.e("CMS", "ws.cmsservice.error -- The distribution service proxy was not initialized");
            tcrw = null;
        }
        else {
            OperationFailureReasons fr = null;
            try {
                printMobileDeviceRequestParams();
                // The destination MSISDN is passed as given, with no checks in this method,
                // alongside the shared params.
                tcrw = distributionService.triggerCallback(params, destinationMsisdn);

                fr = tcrw.getFr();
                String at = tcrw.getAt();
                // As in the other calls, only one retry happens after AUTHORIZATION_REQUIRED; a
                // second AUTHORIZATION_REQUIRED is then thrown by checkFailureReason.
                if (fr == OperationFailureReasons.AUTHORIZATION_REQUIRED) {
                    calculateClientToken(at);
                    printMobileDeviceRequestParams();
                    tcrw = distributionService.triggerCallback(params, destinationMsisdn);
                    fr = tcrw.getFr();
                }

                printObject(tcrw);
                checkFailureReason(fr);
                calculateClientToken(at);

                lastErrorFromCMS = null;
            }
            catch (Exception ex) {
                Log.e("CMS", "Error in triggerCallback", ex);
                lastErrorFromCMS = new BCmsError(ex.getMessage(), fr);
                tcrw = null;
            }
        }
        return tcrw;
    }

    @Override
    public ApplicationUsersQueryResultWrapper queryApplicationUsers(String selectedCountry,
			List<BNativeAddressBookEntry> addressBookEntries, boolean triggerViralDistribution) {
    	Log.d("CMS", "--->>> Performing queryApplicationUsers() CMS API");

    	ApplicationUsersQueryResultWrapper auqrw;
        if (distributionService == null) {
            Log.e("CMS", "ws.cmsservice.error -- The distribution service proxy was not initialized");
            auqrw = null;
        }
        else {
            OperationFailureReasons fr = null;
            try {
            	printMobileDeviceRequestParams();

                // The request object is built once and reused unchanged for the retry; only params
                // changes between the two calls.
                ApplicationUsersQueryRequest request = new ApplicationUsersQueryRequest(selectedCountry, addressBookEntries);
                auqrw = distributionService.queryApplicationUsers(params, request, triggerViralDistribution);

                // This result type uses getFailureReason and getAuthorizationToken where the
                // others use getFr and getAt; the values feed the same retry and check steps.
                fr = auqrw.getFailureReason();
                String at = auqrw.getAuthorizationToken();
                if (fr == OperationFailureReasons.AUTHORIZATION_REQUIRED) {
                    calculateClientToken(at);
                    printMobileDeviceRequestParams();
                    auqrw = distributionService.queryApplicationUsers(params, request, triggerViralDistribution);
                    fr = auqrw.getFailureReason();
                }

                printObject(auqrw);
                checkFailureReason(fr);
                calculateClientToken(at);

                lastErrorFromCMS = null;
            }
            catch (Exception ex) {
                Log.e("CMS", "Error in queryApplicationUsers", ex);
                lastErrorFromCMS = new BCmsError(ex.getMessage(), fr);
                auqrw = null;
            }
        }
        return auqrw;
	}

    
    /**
     * Always throws UnsupportedOperationException; nothing is sent to the server.
     */
    public void updateSipConnectivityFailureStatus(int sipRegistrationState,
            String sipRegistrationFailureDescription) {

        throw new UnsupportedOperationException("updateSipConnectivityFailureStatus is not supported");

    }

    /**
     * Always throws UnsupportedOperationException, so params and the proxies keep their state.
     */
    public void logout() {
        throw new UnsupportedOperationException("logout is not supported");
    }
    /**
     * Always throws UnsupportedOperationException, whatever the arguments.
     */
    public void loginToCommons(String domainName, String commonsUserName, String commonsPassword) {
        throw new UnsupportedOperationException("loginToCommons is not supported");
    }

}
