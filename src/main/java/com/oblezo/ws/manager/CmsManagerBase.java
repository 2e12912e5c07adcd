/*
 * Wraps a remote content-management server reached over Hessian. init builds two SSL proxies and a
 * MobileDeviceRequestParams describing the device, and each operation sends those params to the
 * server. Every distribution call has the same shape: send the request, and if the reply says
 * AUTHORIZATION_REQUIRED, compute a client token from the returned authorization token and send
 * once more; then turn any remaining failure reason into a WsException, recompute the token and
 * clear lastErrorFromCMS. Failures are not thrown to the caller; they give a null result and a
 * BCmsError kept in lastErrorFromCMS. getToken sets the field type af that calculateClientToken
 * and combinedLogin switch on, so the order init, getToken, then the other calls decides which
 * identifier each client token is built from.
 */
package com.oblezo.ws.manager;

import android.content.Context;
import android.os.Build;
import android.telephony.TelephonyManager;

import com.caucho.hessian.client.HessianConnectionException;
import com.caucho.hessian.client.SSLHessianProxyFactory;
import com.oblezo.mvutil.Log;
import com.oblezo.ws.hostlynx.services.distribution.DistributionEnums;
import com.oblezo.ws.hostlynx.services.distribution.client.ContentPageDescription;
import com.oblezo.ws.hostlynx.services.distribution.client.base.BCmsError;
import com.oblezo.ws.hostlynx.services.distribution.client.base.BCombinedLoginResultWrapper;
import com.oblezo.ws.hostlynx.services.distribution.client.base.BNativeAddressBookEntry;
import com.oblezo.ws.hostlynx.services.distribution.client.base.BUiInfo;
import com.oblezo.ws.hostlynx.services.distribution.client.base.OperationFailureReasons;
import com.oblezo.ws.hostlynx.services.distribution.client.v4.token.base.BTokenResultWrapper;
import com.oblezo.ws.hostlynx.services.distribution.client.v5.ApplicationUsersQueryRequest;
import com.oblezo.ws.hostlynx.services.distribution.client.v5.ApplicationUsersQueryResultWrapper;
import com.oblezo.ws.hostlynx.services.distribution.client.v5.CombinedLoginResultWrapper;
import com.oblezo.ws.hostlynx.services.distribution.client.v5.DistributionHessianClientService;
import com.oblezo.ws.hostlynx.services.distribution.client.v5.KeepAliveResultWrapper;
import com.oblezo.ws.hostlynx.services.distribution.client.v5.MobileDeviceInfo;
import com.oblezo.ws.hostlynx.services.distribution.client.v5.MobileDeviceRequestParams;
import com.oblezo.ws.hostlynx.services.distribution.client.v5.MobileDeviceRequestParamsWithUiInfo;
import com.oblezo.ws.hostlynx.services.distribution.client.v5.SignupResultWrapper;
import com.oblezo.ws.hostlynx.services.distribution.client.v5.SmsResultWrapper;
import com.oblezo.ws.hostlynx.services.distribution.client.v5.TriggerCallbackResultWrapper;
import com.oblezo.ws.hostlynx.services.distribution.client.v5.UiInfo;
import com.oblezo.ws.hostlynx.services.distribution.client.v5.token.DistributionHessianClientTokenService;
import com.oblezo.ws.manager.v5.SRW;

import java.lang.reflect.UndeclaredThrowableException;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.List;

public abstract class CmsManagerBase extends BaseHessianManager implements ManagerInterface {
    private static final String TAG = "CmsManagerBase";

    /**
     * Request payload sent with every distribution call. It is built by init and then changed in
     * place by setUniqueUserIdentifier (uid) and calculateClientToken (at, ct), so each later
     * request carries the latest values. It stays null until init runs.
     */
    protected MobileDeviceRequestParams params;

    /**
     * Static, so all instances share these proxies and the latest init on any instance replaces
     * them. A null distributionService makes each distribution call log and return null without
     * touching lastErrorFromCMS.
     */
    protected static DistributionHessianClientService distributionService;
    /**
     * Used only by getToken; like distributionService it is shared by every instance.
     */
    protected static DistributionHessianClientTokenService tokenService;

    /**
     * Starts as a placeholder error with a "?" message, so it is non-null before any call. After
     * that, successful operations set it to null and failed ones store a new BCmsError.
     */
    protected BCmsError lastErrorFromCMS = new BCmsError("?", null);

    /**
     * Debug output only; it does nothing before init has built params.
     */
    protected void printMobileDeviceRequestParams() {
        if (params != null) {
            Log.d(TAG, params.toString());
        }
    }

    @Override
    @SuppressWarnings("unused")
	public void init(String distributionServiceBaseUrl, String tokenServiceBaseUrl, Context context, String branchName) {
        init(distributionServiceBaseUrl, tokenServiceBaseUrl, context, branchName, null);
    }

    @Override
    public void init(String distributionServiceBaseUrl,
                     String tokenServiceBaseUrl,
                     Context context,
                     String branchName,
                     List<String> sslCertificateIssuerFilter) {

        // Delegates with useNativeTrustManager false; the timeout is added as -1 by the next
        // overload.
        init(distributionServiceBaseUrl, tokenServiceBaseUrl, context, branchName, sslCertificateIssuerFilter, false);

    }

    @Override
    public void init(String distributionServiceBaseUrl,
                     String tokenServiceBaseUrl,
                     Context context,
                     String branchName,
                     List<String> sslCertificateIssuerFilter,
                     boolean useNativeTrustManager) {

        // Delegates with a timeout of -1, so every overload ends in the seven-argument init below.
        init(distributionServiceBaseUrl, tokenServiceBaseUrl, context, branchName, sslCertificateIssuerFilter, useNativeTrustManager, -1);

    }

    @Override
    public void init(String distributionServiceBaseUrl,
                     String tokenServiceBaseUrl,
                     Context context,
                     String branchName,
                     List<String> sslCertificateIssuerFilter,
                     boolean useNativeTrustManager, int timeOutIntervalSec) {

        // The issuer filter is set and proxyFactory.init is called before any proxy is created
        // from the factory, so both proxies share that SSL setup.
        checkDate();
        // The context is stored, and its class loader is handed to proxyFactory.create when the
        // service proxies are built.
        this.context = context;
        proxyFactory = new SSLHessianProxyFactory();

        proxyFactory.setSSLCertificateIssuerFilter(sslCertificateIssuerFilter);
        proxyFactory.init(useNativeTrustManager);
        proxyFactory.setDebug(true);

        try
        {
            // Each endpoint is its base URL plus a fixed service name; the two bases are separate
            // parameters, so the distribution and token services can be at different addresses.
            String distUrl = distributionServiceBaseUrl + "/DistributionHessianClientServiceV5";
            Log.i(TAG, "Creating Hessian distribution service proxy Vs. URL " + distUrl);
            distributionService =
                    (DistributionHessianClientService)proxyFactory.create(DistributionHessianClientService.class, distUrl, context.getClassLoader());

            String tokenUrl = tokenServiceBaseUrl + "/DistributionHessianClientTokenServiceV5";
            Log.i(TAG, "Creating Hessian token service proxy Vs. URL " + tokenUrl);
            tokenService =
                    (DistributionHessianClientTokenService)proxyFactory.create(DistributionHessianClientTokenService.class,  tokenUrl, context.getClassLoader());
        }
        catch (MalformedURLException mue)
        {
            // A bad URL or any other creation failure leaves distributionService null, so later
            // distribution calls return null at once; init itself still goes on and builds params.
            Log.e(TAG, "Wrong distribution server address", mue);
            lastErrorFromCMS = new BCmsError("Wrong distribution server address");
            distributionService = null;
        }
        catch (Exception e)
        {
            Log.e(TAG, "Can't open access to CMS url", e);
            lastErrorFromCMS = new BCmsError("Can't open access to CMS url");
            distributionService = null;
        }

        // Device description carried inside params: version numbers, branch name, the platform
        // name "Android" and identifiers read from the telephony service.
        MobileDeviceInfo mdi = new MobileDeviceInfo();
        mdi.setVmj(getVersionMajor());
        mdi.setVmn(getVersionMinor());
        mdi.setVpt(getVersionPatch());
        mdi.setVbr(branchName);
        mdi.setPi("Android");
        TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        try {

            // The Subscriber ID (IMSI in case of GSM)
            String imsi = telephonyManager.getSubscriberId();
            // A null subscriber ID is stored as an empty string, so imsi is set on this path
            // either way.
            if (imsi == null) {
                mdi.setImsi("");
            } else {
                mdi.setImsi(imsi);
            }
            Log.d(TAG, "Current IMSI " + imsi);

            // Get IMEI
            String deviceId = telephonyManager.getDeviceId();
            // Without a device ID the login type is forced to UUID through overrideLoginType,
            // which getToken later applies over the af from the server; imei and uuid both get
            // empty strings.
            if (deviceId == null) {

                Log.w(TAG, "No IMEI could be read from the device. Forcing login method to UUID.");
                overrideLoginType = UUID; // 0 == uid
                mdi.setImei("");
                mdi.setUuid("");
            }
            else {
                // The same device ID fills both imei and uuid.
                mdi.setImei(deviceId);
                mdi.setUuid(deviceId);
            }
            Log.d(TAG, "Current IMEI " + deviceId);

            // The  MSISDN
            String msisdn = telephonyManager.getLine1Number();
            // A null line number is stored as an empty string, as with the IMSI above.
            if (msisdn == null) {
                mdi.setMsisdn("");
            } else {
                mdi.setMsisdn(msisdn);
            }
            Log.d(TAG, "Current MSISDN " + msisdn);
        } catch (Exception exc) {

            // Any exception while reading telephony data also forces UUID login; imsi and imei are
            // reset to empty strings, while uuid and msisdn keep whatever was set before the
            // failure, which may be nothing.
            Log.w(TAG, "Oops IMSI/IMEI/MSISDN. Forcing login method to UUID.");
            overrideLoginType = UUID; // 0 == uid
            mdi.setImsi("");
            mdi.setImei("");
        }
        // Di and Oi are filled outside the try, so they are set even when the telephony reads
        // fail; Oi is the SDK string that calculateClientToken uses for OS_IDENTIFIER.
        mdi.setDi(Build.DEVICE);
        mdi.setOi(Build.VERSION.SDK);

        //uniqueUserIdentifier will be set in MobileDevice Request Params below

        params = new MobileDeviceRequestParams(uniqueUserIdentifier);

        // get the MCC and MNC
        String networkOperator = telephonyManager.getNetworkOperator();
        // The operator string is split into MCC (first three characters) and MNC (the rest):
        // "310260" gives MCC "310" and MNC "260". A string shorter than three characters makes
        // substring throw and, like a null operator, gives "0" for both.
        if (networkOperator != null) {
            try {
                String mcc = networkOperator.substring(0, 3);
                params.setMcc(mcc);
                String mnc = networkOperator.substring(3);
                params.setMnc(mnc);
            } catch (Exception e) {
                Log.e(TAG, "Error getting network operator: " + networkOperator);
                params.setMcc("0");
                params.setMnc("0");
            }
        } else {
            params.setMcc("0");
            params.setMnc("0");
        }

        // GPS values are always sent as zero.
        params.setGpsn(0.0f);
        params.setGpst(0.0f);
        params.setMdi(mdi);

        // Logged even when creating the proxies failed above, because those failures are caught
        // and do not stop init.
        Log.i(TAG, "CMS Manager was initialized OK: " + params.toString());
    }

    /**
     * Registers the user and returns the wrapped result, or null on any failure. A null or empty
     * identifier asks the server to assign one, which is then adopted; a non-empty one is kept
     * even when the server answers with a different ID.
     */
    @Override
    public SRW signup(String uniqueUserIdentifier) {

        Log.d(TAG, "--->>> Performing signup() CMS API");

        SRW mvSrw = null;
        OperationFailureReasons failureReason = null;

        // Returns before lastErrorFromCMS is touched, so the error state from the previous call
        // stays as it was.
        if (distributionService == null)
        {
            Log.e(TAG, "ws.cmsservice.error -- The distribution service proxy was not initialized");
            return null;
        } else {

            try
            {
                printMobileDeviceRequestParams();
                SignupResultWrapper srw = distributionService.signup(uniqueUserIdentifier, params);
                // authorizationToken is read from the first reply only and is not re-read after a
                // retry, so the final calculateClientToken below uses this first-reply token.
                failureReason = srw.getFr();
                String authorizationToken = srw.getAt();
                // Only one retry: if the second reply still says AUTHORIZATION_REQUIRED,
                // checkFailureReason turns it into a WsException.
                if (failureReason == OperationFailureReasons.AUTHORIZATION_REQUIRED)
                {
                    // calculateClientToken can throw WsException when the chosen identifier is
                    // null, and that also ends in the catch blocks below.
                    calculateClientToken(authorizationToken);
                    printMobileDeviceRequestParams();
                    srw = distributionService.signup(uniqueUserIdentifier, params);
                    failureReason = srw.getFr();
                }
                printObject(srw);

                // Throws for every reason other than null and NONE, which jumps to the generic
                // catch with failureReason recorded in the error.
                checkFailureReason(failureReason);

                calculateClientToken(authorizationToken);
                mvSrw = new SRW(srw);
                String mvSrwUid = mvSrw.getCmsUniqueID();
                // Example: called with "" and the server returns "u42", so "u42" becomes the
                // identifier; if the server returns no ID, the result is null and an error is
                // stored.
                if (uniqueUserIdentifier == null || uniqueUserIdentifier.equals(""))
                {
                    if (mvSrwUid != null)
                    {
                        // setUniqueUserIdentifier also writes params.uid, so later requests send
                        // the ID the server assigned.
                        setUniqueUserIdentifier(mvSrwUid);
                        lastErrorFromCMS = null;
                    }
                    else
                    {
                        String msg = "CMS did not return a Unique ID";
                        Log.e(TAG, msg);
                        lastErrorFromCMS = new BCmsError(msg);
                        mvSrw = null;
                    }
                }
                else if (!uniqueUserIdentifier.equals(mvSrwUid))
                {
                    // Example: given "abc" while the server returns "xyz", the mismatch is logged
                    // and stored only briefly; "abc" is kept and lastErrorFromCMS ends as null, so
                    // callers see success.
                    String msg = "Unique ID from CMS " + mvSrwUid + " does not match the given one " + uniqueUserIdentifier;
                    Log.e(TAG, msg);
                    lastErrorFromCMS = new BCmsError(msg);
                    // the given identifier is kept anyway
                    setUniqueUserIdentifier(uniqueUserIdentifier);
                    lastErrorFromCMS = null;
                }
                else
                {
                    setUniqueUserIdentifier(uniqueUserIdentifier);
                    lastErrorFromCMS = null;
                }

            }
            catch (HessianConnectionException pe)
            {
                // Connection failures, undeclared throwables and all other exceptions end the same
                // way: a BCmsError with the exception message and the last failure reason seen,
                // and a null result.
                Log.e(TAG, "HessianConnectionException in signup", pe);
                Log.e(TAG, "Cause", pe.getCause());
                lastErrorFromCMS = new BCmsError(pe.getMessage(), failureReason);
                mvSrw = null;
            }
            catch (UndeclaredThrowableException ute) {
                Log.e(TAG, "Oops... UndeclaredThrowableException: " + ute.getUndeclaredThrowable().getClass().getName());
                lastErrorFromCMS = new BCmsError(ute.getMessage(), failureReason);
                mvSrw = null;
            }
            catch (Exception e)
            {
                Log.e(TAG, "Error in signup", e);
                lastErrorFromCMS = new BCmsError(e.getMessage(), failureReason);
                mvSrw = null;
            }
        }

        return mvSrw;
    }

    @Override
    public void setUniqueUserIdentifier(String uniqueUserIdentifier) {

        // Keeps the inherited identifier and params.uid in step; before init, params is null so
        // only the inherited value changes, and init then passes it to the params constructor.
        super.setUniqueUserIdentifier(uniqueUserIdentifier);

        // also set in the current CMS params if present
        if (null != params) {
            params.setUid(uniqueUserIdentifier);
        }
    }

    @Override
    public BCmsError getLastErrorFromCMS() {
        // Null after a call means that call got past its proxy check and succeeded; otherwise it
        // holds the latest stored error or the initial "?" placeholder.
        return lastErrorFromCMS;
    }

    /**
     * Stores the server's authorization token in params and, when both values are present, a
     * client token built from it and one device identifier chosen by af. Throws WsException when
     * the chosen identifier is null and af is not UUID; when the token or the UUID identifier is
     * null, ct keeps its previous value.
     */
    protected void calculateClientToken(String authorizationToken) throws WsException
    {
        Log.d(TAG, "calculateClientToken CmsManagerBase");
        params.setAt(authorizationToken);
        String authField = null;
        // Each case also records loginMethod. An unknown af falls back to the unique identifier
        // and sets loginMethod to UUID, but af keeps its original value, so a null uid still
        // throws in the check below.
        switch(af) { // af comes from the token result, or from overrideLoginType
            case UUID : // 0 == uid
                authField = params.getUid();
                loginMethod = UUID;
                Log.d(TAG, "Client token calculated using Unique User Identifier \"" + authField + "\"");
                break;

            case IMSI : // IMSI, falling back to uid
                // init stores a string for imsi on every path, so right after init this uid
                // fallback is not taken.
                authField = params.getMdi().getImsi();
                if(authField != null) {
                    Log.d(TAG, "Client token calculated using IMSI \"" + authField + "\"");
                } else {
                    authField = params.getUid();
                    Log.d(TAG, "IMSI is null! Client token calculated using Unique User Identifier \"" + authField + "\"");
                }
                loginMethod = IMSI;
                break;

            case IMEI : // IMEI
                authField = params.getMdi().getImei();
                Log.d(TAG, "Client token calculated using IMEI \"" + authField + "\"");
                loginMethod = IMEI;
                break;

            case OS_IDENTIFIER : // OS identifier
                // This is the SDK string init put into mdi.
                authField = params.getMdi().getOi();
                Log.d(TAG, "Client token calculated using OS Identifier \"" + authField + "\"");
                loginMethod = OS_IDENTIFIER;
                break;

            default:
                Log.e(TAG, "Invalid Authorization Field value " + af + ". Using unique identifier.");
                authField = params.getUid();
                Log.d(TAG, "Client token calculated using Unique User Identifier \"" + authField + "\"");
                loginMethod = UUID;
        }

        // Example: af is IMEI and imei is null, so WsException is thrown; af is UUID and uid is
        // null, so nothing is thrown and ct is left unchanged.
        if ((authField == null) && (af != UUID))
        {
            throw new WsException("The value of the parameter to be used for Authorization is null and the authorization field type is " + af);
        }
        else if ((authorizationToken != null) && (authField != null)) // could be null if authentication field is not set and if MDI, etc are null too.
        {
            // DistributionServerUtils.getAuthValue combines the server token with the identifier,
            // and the result goes out as ct with the next request.
            String clientToken = DistributionServerUtils.getAuthValue(authorizationToken, authField);
            params.setCt(clientToken);
        }
    }

    /**
     * Fetches the authorization token and the field type from the token service, applies
     * overrideLoginType when it is not -1, and computes the client token. Returns null with
     * lastErrorFromCMS set on any failure.
     */
    @Override
    public BTokenResultWrapper getToken() {

        Log.d(TAG, "--->>> Performing getToken() CMS API");

        BTokenResultWrapper trw = null;

        if (tokenService == null)
        {
            Log.e(TAG, "ws.cmsservice.error -- The token service proxy was not initialized");
            return null;
        }

        OperationFailureReasons failureReason = null;
        try
        {
            // Any exception here is only logged and leaves trw null, which the check below reports
            // as a general getToken failure.
            trw = tokenService.getToken();
        } catch (Exception ehpe) {
            Log.e(TAG, "Oops", ehpe);
        }

        if (trw == null) {

            Log.e(TAG, "Could not perform getToken. Maybe there's no network connection?");
            lastErrorFromCMS = new BCmsError("Could not perform getToken");
            return null;
        }

        failureReason = trw.getFr();

        try
        {
            String authorizationToken = trw.getAt();
            // The af set here is what calculateClientToken and combinedLogin switch on; an
            // overrideLoginType of -1 means no override, and init sets it to UUID when device
            // identifiers cannot be read.
            af = trw.getAf();

            if(overrideLoginType != -1) {

                af = overrideLoginType;
            }

            Log.e(TAG,"this.af = " + af);

            if (failureReason == OperationFailureReasons.AUTHORIZATION_REQUIRED) // This should never happen
            {
                Log.w(TAG, "Got AUTHORIZATION_REQUIRED on getToken. This should not happen!");
                // On this path authorizationToken and af still come from the first reply; only
                // failureReason is taken from the second reply.
                calculateClientToken(authorizationToken);
                trw = tokenService.getToken();

                if (trw == null)
                {
                    Log.e(TAG, "Could not perform getToken (2). Maybe there's no network connection?");
                    // The stored error keeps the AUTHORIZATION_REQUIRED reason from the first
                    // reply.
                    lastErrorFromCMS = new BCmsError("Could not perform getToken", failureReason);
                    return null;
                }

                failureReason = trw.getFr();
            }

            printObject(trw);

            checkFailureReason(failureReason);
            // Runs after af has been set above, so the switch in calculateClientToken sees the
            // type this reply delivered.
            calculateClientToken(authorizationToken);
            lastErrorFromCMS = null;
        }
        catch (UndeclaredThrowableException ex)
        {
            Log.e(TAG, ex.getUndeclaredThrowable().getClass().getName());
            lastErrorFromCMS = new BCmsError(ex.getMessage(), failureReason);
            trw = null;
        }
        catch (Exception e)
        {
            Log.e(TAG, "Error in getToken", e);
            lastErrorFromCMS = new BCmsError(e.getMessage(), failureReason);
            trw = null;
        }
        return trw;
    }

    /**
     * Maps each failure reason to a message key and throws it as a WsException. Null and NONE
     * return normally, so callers treat both as success; values not listed use the default key.
     */
    protected void checkFailureReason(OperationFailureReasons failureReason) throws WsException
    {
        String msg = null;
        if(failureReason != null)
        {
            switch(failureReason)
            {
                case USER_DOES_NOT_EXIST: msg = "ws.login.failure.userDoesNotExist"; break;
                case USER_IS_LOCKED: msg = "ws.login.failure.userIsLocked"; break;
                case USER_HAS_EXPIRED: msg = "ws.login.failure.userHasExpired"; break;
                case WRONG_DEVICE: msg = "ws.login.failure.wrongDevice"; break;
                case WRONG_VERSION: msg = "ws.login.failure.wrongVersion";break;
                case BILLING_REJECT: msg = "ws.login.failure.billingReject"; break;
                case SMSC_REJECT: msg = "ws.login.failure.smscReject";break;
                case INTERNAL_SERVER_ERROR: msg = "ws.login.failure.internalServerError"; break;
                case ACCESS_DENIED: msg = "ws.login.failure.accessDenied"; break;
                case AUTHORIZATION_REQUIRED: msg = "ws.login.failure.authorizationRequired"; break;
                case LOGIN_REQUIRED: msg= "ws.login.failure.loginRequired";break;
                case WRONG_AUTHORIZATION_TOKEN: msg = "ws.login.failure.wrongAuthorizationToken"; break;
                case NONE: return;
                case TEMPORARILY_NOT_AVAILABLE: msg = "ws.login.failure.temporarilyNotAvailable"; break;
                case NOT_IMPLEMENTED:  msg = "ws.login.failure.notImplemented"; break;
                case GEOLOCATION_IS_NOT_ALLOWED: msg = "ws.login.failure.geoLocationIsNotAllowed"; break;
                case PLATFORM_NOT_ALLOWED: msg = "ws.login.failure.platformNotAllowed"; break;
                case MOBILE_OPERATOR_IS_NOT_ALLOWED: msg = "ws.login.failure.mobileOperatorIsNotAllowed"; break;
                case TOO_MANY_ONLINE_IDENTIFIERS: msg = "ws.login.failure.tooManyOnlineIdentifiers"; break;
                default:
                    msg = "ws.login.failure.default";
            }

            throw new WsException(msg);
        }
    }

    @Override
    public BCombinedLoginResultWrapper combinedLogin() {
        // Sends a fresh UiInfo, so the help and about page requests below are always added on this
        // path.
        return combinedLogin(new UiInfo());
    }
    @Override
    public BCombinedLoginResultWrapper combinedLogin(BUiInfo ui) {

    	Log.d(TAG, new StringBuilder().append("--->>> Performing combinedLogin() CMS API").append(ui == null ? "" : " with uiInfo requests").toString());

        // The client token is computed up front from the stored authorization token: uid when af
        // is UUID, the IMSI for every other af value. This needs params and its mdi to exist, so
        // init must have run.
        String authField = null;
        if (af == UUID) { // 0 == uid
        	authField = params.getUid();
        } else {
        	authField = params.getMdi().getImsi();
        }
   
        String clientToken = DistributionServerUtils.getAuthValue(params.getAt(), authField);
        params.setCt(clientToken);

        BCombinedLoginResultWrapper clrw = null;
        OperationFailureReasons failureReason = null;

        // This check comes after the token computation, so params is already updated even when the
        // method returns null here.
        if (distributionService == null)
        {
            Log.e(TAG, "ws.cmsservice.error -- The distribution service proxy was not initialized");
            return null;
        }

        try {

            CombinedLoginResultWrapper lrwMV = null;
            if(null != ui)
            {
                try
                {
                    // Overwrites the caller's language with "en" and its content page list with
                    // HELP and ABOUT entries, each with version -1.
                    ui.setL("en");
                    List<ContentPageDescription> l = new ArrayList<ContentPageDescription>();
                    ContentPageDescription cpd = new ContentPageDescription();

                    cpd.setType(DistributionEnums.ContentPageType.HELP);
                    cpd.setVersion(-1L);
                    l.add(cpd);
                    ContentPageDescription cpdAbout = new ContentPageDescription();

                    cpdAbout.setType(DistributionEnums.ContentPageType.ABOUT);
                    cpdAbout.setVersion(-1L);
                    l.add(cpdAbout);
                    ui.setCp(l);
                }
                catch (UndeclaredThrowableException uce) {
                    // An UndeclaredThrowableException while filling ui is only logged, and the
                    // login goes ahead with ui as far as it was filled.
                    Log.e(TAG, "Error in combinedLogin (uiInfo)", uce);
                }
            }
            printMobileDeviceRequestParams();
            // Without ui, the plain params go out; with ui, they are wrapped together with ui and
            // the current authorization token.
            if(null == ui) {

            	lrwMV = distributionService.combinedLogin(params);
            } else {

            	MobileDeviceRequestParamsWithUiInfo combinedLoginRequest = new MobileDeviceRequestParamsWithUiInfo();
            	combinedLoginRequest.setMdrp(params);
            	combinedLoginRequest.setUi(ui);
            	combinedLoginRequest.setAt(params.getAt());

            	Log.d(TAG, "Calling Distribution Service combinedLoginWithUiInfo now (1)");
            	lrwMV = distributionService.combinedLoginWithUiInfo(combinedLoginRequest);
            }
            // A null first reply returns null with its own error message.
            if (lrwMV == null) {
                Log.e(TAG, "CMS error in combinedLogin");
                lastErrorFromCMS = new BCmsError("CMS combinedLogin returned null");
                return null;
            } else { Log.d(TAG, "Got the clrw. Proceeding (1)"); }

            String authorizationToken = lrwMV.getAt();
            failureReason = lrwMV.getFr();
            // The same single retry as the other calls; the wrapped request is rebuilt so it
            // carries the token just computed.
            if (failureReason == OperationFailureReasons.AUTHORIZATION_REQUIRED) {
                calculateClientToken(authorizationToken);
                if(null == ui) lrwMV = distributionService.combinedLogin(params);
                else {

                	MobileDeviceRequestParamsWithUiInfo combinedLoginRequest = new MobileDeviceRequestParamsWithUiInfo();
                	combinedLoginRequest.setMdrp(params);
                	combinedLoginRequest.setUi(ui);
                	combinedLoginRequest.setAt(params.getAt());

                	Log.d(TAG, "Calling Distribution Service combinedLoginWithUiInfo now (2)");
                	lrwMV = distributionService.combinedLoginWithUiInfo(combinedLoginRequest);
                }
            }

            Log.d(TAG, "Got the clrw. Proceeding (2)");

            failureReason = lrwMV.getFr();

            printObject(lrwMV);

            checkFailureReason(failureReason);
            // keepAliveSecondsInterval takes the server's interval only when keep-alive is
            // enabled, and -1 otherwise.
            if (lrwMV.isEka()) {
                keepAliveSecondsInterval = lrwMV.getKasi();
            } else {
                keepAliveSecondsInterval = -1;
            }

            // Runs only after checkFailureReason has passed, so only a successful login updates ct
            // from the first reply's token.
            calculateClientToken(authorizationToken);
            lastErrorFromCMS = null;
            clrw = lrwMV;

        } catch (UndeclaredThrowableException uce) {
            Log.e(TAG, uce.getUndeclaredThrowable().getClass().getName());
            lastErrorFromCMS = new BCmsError(uce.getMessage(), failureReason);
            clrw = null;
        } catch (Exception e2) {
            Log.e(TAG, "Error in combinedLogin", e2);
            lastErrorFromCMS = new BCmsError(e2.getMessage(), failureReason);
            clrw = null;
        }
        return clrw;
    }

    /**
     * Same send, retry-once and check pattern as signup, sending params alone; any exception along
     * the way ends in a null result and a stored error.
     */
    @Override
    public KeepAliveResultWrapper keepAlive()
    {
        Log.d(TAG, "--->>> Performing keepAlive() CMS API");
        KeepAliveResultWrapper krw = null;
        OperationFailureReasons failureReason = null;

        if (distributionService == null)
        {
            Log.e(TAG, "ws.cmsservice.error -- The distribution service proxy was not initialized");
            return null;
        }

        try
        {
            krw = distributionService.keepAlive(params);
            failureReason = krw.getFr();
            String authorizationToken = krw.getAt();
            if (failureReason == OperationFailureReasons.AUTHORIZATION_REQUIRED) {
                calculateClientToken(authorizationToken);
                krw = distributionService.keepAlive(params);
                failureReason = krw.getFr();
            }
            printObject(krw);
            checkFailureReason(failureReason);
            calculateClientToken(authorizationToken);
            lastErrorFromCMS = null;
        }
        catch (Exception e)
        {
            Log.e(TAG, "Error in keepAlive", e);
            lastErrorFromCMS = new BCmsError(e.getMessage(), failureReason);
            krw = null;
        }
        return krw;
    }

    /**
     * The message and recipient are passed through unchanged on both attempts; the pattern and the
     * error handling match keepAlive.
     */
    @Override
    public SmsResultWrapper sendSms(String message, String to)
    {
        Log.d(TAG, "--->>> Performing sendSms() CMS API");
        SmsResultWrapper srw = null;
        OperationFailureReasons failureReason = null;

        if (distributionService == null)
        {
            Log.e(TAG, "ws.cmsservice.error -- The distribution service proxy was not initialized");
            return null;
        }

        try
        {
            printMobileDeviceRequestParams();
            srw = distributionService.sendSms(params, message, to);
            failureReason = srw.getFr();
            String authorizationToken = srw.getAt();

            if (failureReason == OperationFailureReasons.AUTHORIZATION_REQUIRED)
            {
                calculateClientToken(authorizationToken);
                printMobileDeviceRequestParams();
                srw = distributionService.sendSms(params, message, to);
                failureReason = srw.getFr();
            }
            printObject(srw);
            checkFailureReason(failureReason);
            calculateClientToken(authorizationToken);
            lastErrorFromCMS = null;
        }
        catch (Exception e)
        {
            Log.e(TAG, "Error in sendSms", e);
            lastErrorFromCMS = new BCmsError(e.getMessage(), failureReason);
            srw = null;
        }
        return srw;
    }

    /**
     * destinationNumber is sent unchanged with params on both attempts, following the same
     * retry-once and check pattern.
     */
    @Override
    public TriggerCallbackResultWrapper triggerCallback(String destinationNumber)
    {
        Log.d(TAG, "--->>> Performing triggerCallback() CMS API");
        TriggerCallbackResultWrapper trwrw = null;
        OperationFailureReasons failureReason = null;

        if (distributionService == null)
        {
            Log.e(TAG, "ws.cmsservice.error -- The distribution service proxy was not initialized");
            return null;
        }

        try
        {
            printMobileDeviceRequestParams();
            trwrw = distributionService.triggerCallback(params, destinationNumber);
            failureReason = trwrw.getFr();
            String authorizationToken = trwrw.getAt();

            if (failureReason == OperationFailureReasons.AUTHORIZATION_REQUIRED)
            {
                calculateClientToken(authorizationToken);
                printMobileDeviceRequestParams();
                trwrw = distributionService.triggerCallback(params, destinationNumber);
                failureReason = trwrw.getFr();
            }
            printObject(trwrw);
            checkFailureReason(failureReason);
            calculateClientToken(authorizationToken);
            lastErrorFromCMS = null;
        }
        catch (Exception e)
        {
            Log.e(TAG, "Error in triggerCallback", e);
            lastErrorFromCMS = new BCmsError(e.getMessage(), failureReason);
            trwrw = null;
        }
        return trwrw;
    }

    @Override
    public ApplicationUsersQueryResultWrapper queryApplicationUsers(String country, List<BNativeAddressBookEntry> entries, boolean triggerViralDistribution)
    {
        Log.d(TAG, "--->>> Performing queryApplicationUsers() CMS API");

        ApplicationUsersQueryResultWrapper applicationUsersQueryResultWrapper = null;
        OperationFailureReasons failureReason = null;

        if (distributionService == null) {
            Log.e(TAG, "ws.cmsservice.error -- The distribution service proxy was not initialized");
            return null;
        }

        try
        {
            printMobileDeviceRequestParams();
            // The request object is built once and reused for the retry; this result type exposes
            // getFailureReason and getAuthorizationToken where the other wrappers use getFr and
            // getAt.
            ApplicationUsersQueryRequest applicationUsersQueryRequest = new ApplicationUsersQueryRequest(country, entries);

            applicationUsersQueryResultWrapper = distributionService.queryApplicationUsers(params, applicationUsersQueryRequest, triggerViralDistribution);
            failureReason = applicationUsersQueryResultWrapper.getFailureReason();
            String authorizationToken = applicationUsersQueryResultWrapper.getAuthorizationToken();

            if (failureReason == OperationFailureReasons.AUTHORIZATION_REQUIRED)
            {
                calculateClientToken(authorizationToken);
                printMobileDeviceRequestParams();
                applicationUsersQueryResultWrapper = distributionService.queryApplicationUsers(params, applicationUsersQueryRequest, triggerViralDistribution);
                failureReason = applicationUsersQueryResultWrapper.getFailureReason();
            }
            printObject(applicationUsersQueryResultWrapper);
            checkFailureReason(failureReason);
            calculateClientToken(authorizationToken);
            lastErrorFromCMS = null;
        }
        catch (Exception e)
        {
            Log.e(TAG, "Error in queryApplicationUsers", e);
            lastErrorFromCMS = new BCmsError(e.getMessage(), failureReason);
            applicationUsersQueryResultWrapper = null;
        }

        return applicationUsersQueryResultWrapper;
    }
}
