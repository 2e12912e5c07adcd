/*
 * Acts as one shared client for a JSON web service. Each call builds a URL from baseUrl,
 * baseUrlVersion, endPoint and, for most calls, the user name and a per-device identifier. It then
 * adds the domainName query parameter when one is set and sends the request through the GET, POST,
 * PUT or DELETE helpers inherited from BaseJsonManager. Replies are read, logged, parsed into
 * JSONObject and wrapped in response types, and failures are rethrown as JsonManagerException.
 * Every URL reads the configuration fields at call time, so the setters must run before the calls
 * they should affect. The validation calls keep a request cookie that signup sends back, so one of
 * them must come before signup.
 */
package com.ixlator.android.cmmsclient.data;

import android.content.Context;
import android.telephony.TelephonyManager;

import com.ixlator.android.cmmsclient.api.ClientLanguageResourceResultWrapper;
import com.ixlator.android.cmmsclient.api.CmmsApiGetPopupResponse;
import com.ixlator.android.cmmsclient.api.LanguageResourceFailureReason;
import com.ixlator.android.cmmsclient.util.Log;
import com.oblezo.ws.hostlynx.services.integration.client.v2.CallInfoResultWrapper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Random;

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
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Only getInstance creates objects, through the private constructor, so every caller shares one
 * instance and the mutable configuration fields below.
 */
class CmmsManager extends BaseJsonManager implements CmmsManagerInterface {
    private static final String TAG = "CmmsManager";
    /**
     * Built once in the constructor and never changed afterwards. Most URLs carry it as a path
     * segment; deactivateService carries it as a query value.
     */
    private final String deviceId;
    /**
     * Set by the first getInstance call that gets a non-null context and returned by every later
     * call.
     */
    private static CmmsManagerInterface ourInstance;
    /**
     * Candidate base URLs that getNextUrl rotates through. setUrls must supply them before
     * setBaseUrl is called with null.
     */
    private String[] urls;
    /**
     * Path segment placed after the version in every service URL. This default applies until
     * setEndPoint replaces it.
     */
    private  String endPoint = "Paltel";
    /**
     * Timeout argument handed to the quicker calls such as the validations, login and the small
     * updates; 5 * 1000 gives 5000.
     */
    public int shortTimeout = 5 * 1000;
    /**
     * Timeout argument handed to the heavier calls such as signup, address-book sync, balance and
     * the social contact lists; 20 * 1000 gives 20000.
     */
    public int longTimeout = 20 * 1000;

    /**
     * Index into urls of the last URL handed out. The value -1 means none has been picked yet,
     * which makes the next pick random.
     */
    public int urlPosition = -1;
    private Random random = new Random();

    /**
     * Reads the device identifier and the subscriber identity from TelephonyManager and joins them
     * into deviceId. When noImsi is set or no subscriber identity is available, an empty string
     * stands in for it, so the ID is the device identifier alone.
     */
    private CmmsManager(Context context, boolean noImsi) {
        super(context);

        final TelephonyManager tManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        String imsi = tManager.getSubscriberId();
        if(noImsi || imsi == null) {
        	imsi = "";
        }
        // Joined with no separator, so device ID D and subscriber ID S give DS.
        deviceId = tManager.getDeviceId() + imsi;
    }


    /**
     * Chooses the base URL used when setBaseUrl gets null. With three URLs and a first random pick
     * of 1, successive calls give indexes 1, 2, 0, 1 and so on. urls must be non-null and
     * non-empty, because Random.nextInt(0) throws IllegalArgumentException.
     */
    private String getNextUrl(){
        Log.d(TAG, "urls length: "+urls.length );
        if(urlPosition == -1) {
            // first round:
            urlPosition = random.nextInt(urls.length);
        }
        else {
            // Round robin:
            urlPosition = (urlPosition+1) % urls.length;
        }
        Log.d(TAG, "urlPosition: "+urlPosition);

        return urls[urlPosition];
    }

    /**
     * Replaces the candidate list but keeps urlPosition, so the rotation continues from the old
     * index taken modulo the new length.
     */
    @Override
    public void setUrls(String[] urls)
    {
        this.urls = urls;
    }

    /**
     * Sets the version segment that follows baseUrl in every service URL. The field is declared in
     * the base class.
     */
    @Override
    public void setbaseUrlVersion(String baseUrlVersion)
    {
        this.baseUrlVersion = baseUrlVersion;
        Log.d(TAG, "setbaseUrlVersion "+this.baseUrlVersion);
    }

    /**
     * When non-null, addDomainNameToUrl appends this value as the domainName query parameter to
     * every URL built afterwards. Null turns the parameter off.
     */
    @Override
    public void setDomainName(String domainName)
    {
        this.domainName = domainName;
        Log.d(TAG, "domainName "+this.domainName);
    }

    /**
     * A null argument takes the next entry from urls through getNextUrl, so repeated null calls
     * rotate through the list. A non-null value is used as given and leaves urlPosition untouched.
     */
    @Override
    public void setBaseUrl(String baseUrl)
    {
        if(baseUrl == null) {
            super.setBaseUrl(getNextUrl());
        }
        else {
            super.setBaseUrl(baseUrl);
        }
    }

    @Override
    public void setEndPoint(String endPoint)
    {
        this.endPoint = endPoint;
    }

    /**
     * The timeouts are read when each request is built, so changing one affects only later calls.
     */
    @Override
    public void setShortTimeout(int timeout) {
        shortTimeout = timeout;
    }

    @Override
    public int getShortTimeout() {
        return shortTimeout;
    }

    @Override
    public void setLongTimeout(int timeout) {
        longTimeout = timeout;
    }

    @Override
    public int getLongTimeout() {
        return longTimeout;
    }

    /**
     * Creates the shared instance lazily. The context and noImsi of the first call fix deviceId
     * for the rest of the process. Later calls still reject a null context but otherwise ignore
     * both arguments.
     */
    static CmmsManagerInterface getInstance(Context context, boolean noImsi) {
        if (null == context) throw new IllegalArgumentException("Must specify a not-null Android Context!");
        if (null == ourInstance) ourInstance = new CmmsManager(context, noImsi);
        return ourInstance;
    }

    /**
     * Fetches the domain list with the short timeout. The URL has no user or device segment, ends
     * in a bare '?', and never receives the domain name parameter.
     */
    @Override
    public DomainListResponse getDomains() throws JsonManagerException {
        Log.d(TAG, "--->>> Performing validateMobileNumber() CMMS API");

        String url = baseUrl + "/" + baseUrlVersion + "/" + endPoint+"/getDomains?";

        // performHttpGet's result is cast here and in the other GET calls. Any result that is not
        // a JSONObject would throw ClassCastException instead of JsonManagerException.
        JSONObject json = (JSONObject) performHttpGet(url, null, shortTimeout);

        DomainListResponse res;
        try {
            res = new DomainListResponse(json);
        } catch (JSONException e) {
            throw new JsonManagerException("Exception in validateMobileNumber execution", e);
        }

        // Copies the cookie captured by the latest request into the saved slot that signup sends
        // back. This runs only after parsing succeeds, so a failed parse leaves the earlier saved
        // cookie in place.
        validationRequestCookieSaved = validationRequestCookieTmp;
        return res;
    }


    /**
     * Starts a phone validation. Phone numbers, email and pass key are URL-encoded, while country,
     * language and validationMethod are inserted as given and so must already be URL-safe.
     * validationMethod is left out of the query entirely when it is null.
     */
    @Override
    public PhoneValidationResponse validateMobileNumber(String userName, String phoneNumber, String country, String language,
                                                        boolean passiveValidation, String validationMethod, String mobilePhoneNumber,
                                                        String emailAddress, String passKey) throws JsonManagerException {
        Log.d(TAG, "--->>> Performing validateMobileNumber() CMMS API");

        String url = baseUrl + "/" + baseUrlVersion + "/" + endPoint+"/" + userName + "/" + deviceId +
        		"/validateMobileNumber?phoneNumber=" + encodeParam(phoneNumber) +
                "&country=" + country + "&language=" + language +
                "&passiveValidation=" + passiveValidation;
        if(validationMethod != null){
        	url += "&validationMethod=" + validationMethod;
        }
        // encodeParam returns null for null input, and string concatenation then writes the text
        // null into the query.
        url += "&mobilePhoneNumber=" + encodeParam(mobilePhoneNumber) +
                "&emailAddress=" + encodeParam(emailAddress) +
                "&passKey=" + encodeParam(passKey);

        // The URL already holds a query, so the domain name is joined with an ampersand only.
        url = addDomainNameToUrl(url);

        JSONObject json = (JSONObject) performHttpGet(url, null, shortTimeout);

        PhoneValidationResponse res;
        try {
            res = new PhoneValidationResponse(json);
        } catch (JSONException e) {
            throw new JsonManagerException("Exception in validateMobileNumber execution", e);
        }

        // Same cookie hand-off as in getDomains, which signup depends on.
        validationRequestCookieSaved = validationRequestCookieTmp;
        return res;
    }
    
    
    /**
     * Targets the validateMobileNumberSbb path. It sends the encoded pass key as the password
     * parameter and has no mobile-number or email parameters. The encoding rules and the cookie
     * hand-off are the same as in validateMobileNumber.
     */
    @Override
	public PhoneValidationResponse validateMobileNumberSBB(String userName,
			String phoneNumber, String country, String language,
			boolean passiveValidation, String validationMethod, String passKey)
			throws JsonManagerException {
		Log.d(TAG, "--->>> Performing validateMobileNumber() CMMS API");

        String url = baseUrl + "/" + baseUrlVersion + "/" + endPoint+"/" + userName + "/" + deviceId + "/validateMobileNumberSbb?phoneNumber=" + encodeParam(phoneNumber) +
        "&country=" + country + "&language=" + language +"&passiveValidation=" + passiveValidation;
        if(validationMethod != null){
        	url += "&validationMethod=" + validationMethod;
        }
        url += "&password=" + encodeParam(passKey);


        url = addDomainNameToUrl(url);
        
        JSONObject json = (JSONObject) performHttpGet(url, null, shortTimeout);

        PhoneValidationResponse res;
        try {
            res = new PhoneValidationResponse(json);
        } catch (JSONException e) {
            throw new JsonManagerException("Exception in validateMobileNumber execution", e);
        }

        validationRequestCookieSaved = validationRequestCookieTmp;
        return res;

	}
    

    /**
     * Completes registration by posting the device parameters with the long timeout and the cookie
     * saved by an earlier validation call. The validation request ID and code go into the query
     * unencoded. Returns null when the reply carries no body.
     */
    @Override
    public SignupResponse signup(String validationRequestId, String validationCode, MobileDeviceParams mdp) throws JsonManagerException {
        Log.d(TAG, "--->>> Performing signup() CMMS API");

        // A literal '-' fills the user name segment, and a slash comes before the query, giving
        // B/V/E/-/D/?validationRequestId=r&validationCode=c.
        String url = baseUrl + "/" + baseUrlVersion + "/" + endPoint+"/-/" + deviceId + "/" + "?validationRequestId=" + validationRequestId +
        		"&validationCode=" + validationCode;
        

        url = addDomainNameToUrl(url);
        
        HttpResponse response = performHttpPost(mdp, url, longTimeout, validationRequestCookieSaved);
        HttpEntity entity = response.getEntity();
        SignupResponse res = null;
        if (entity != null) {
            try {
                InputStream instream = entity.getContent();

                // The whole body is buffered into a string so it can be logged before it is
                // parsed.
                String body = convertStreamToString(instream);
                Log.i(TAG, "POST response was:\n" + body);

                JSONObject json = new JSONObject(body);
                instream.close();

				try {
					res = new SignupResponse(json);
				} catch (JSONException e) {
					throw new JsonManagerException("Exception in SignupResponse parsing", e); 
				}
            } catch (Throwable e) {
                throw new JsonManagerException("signup response error", e);
            }
        }

        return res;
    }

    /**
     * Sends the device parameters with PUT. The explicit '?' prefix gives .../login?&domainName=x
     * when a domain name is set, the same result the one-argument form would give for this
     * query-less URL.
     */
    @Override
    public LoginResponse login(String userName, MobileDeviceParams mdp) throws JsonManagerException {
        Log.d(TAG, "--->>> Performing login() CMMS API");
        String url = baseUrl + "/" + baseUrlVersion + "/" + endPoint+"/" + userName + "/" + deviceId + "/login";
		
        url = addDomainNameToUrl(url, "?");
        
        HttpResponse response = performHttpPut(mdp, url, shortTimeout);
        HttpEntity entity = response.getEntity();
        LoginResponse res = null;
        if (entity != null) {
            try {
                InputStream instream = entity.getContent();

                String body = convertStreamToString(instream);
                Log.i(TAG, "PUT response was:\n" + body);

                JSONObject json = new JSONObject(body);
                instream.close();

                try {
					res = new LoginResponse(json);
				} catch (JSONException e) {
					throw new JsonManagerException("Exception in LoginResponse parsing", e);
				}
            } catch (Throwable e) {
                throw new JsonManagerException("login response error", e);
            }
        }

        return res;
    }

    /**
     * Registers a push token by a PUT with no body; the token goes into the query unencoded. The
     * reply is only read and logged, so success means the method returns normally.
     */
    @Override
    public void updatePushToken(String userName, String token)  throws JsonManagerException{
        Log.d(TAG, "--->>> Performing updatePushToken() CMMS API");
        String url = baseUrl + "/" + baseUrlVersion + "/" + endPoint+"/" + userName+ "/" + deviceId + "/push?token="+ token;

        
        url = addDomainNameToUrl(url);
        
        HttpResponse response = performHttpPut((String)null, url, shortTimeout);
        HttpEntity entity = response.getEntity();
        if (entity != null) {
            try {
                InputStream instream = entity.getContent();

                String body = convertStreamToString(instream);
                 Log.i(TAG, "PUT response was:\n" + body);

                instream.close();
            } catch (Throwable e) {
                throw new JsonManagerException("updatePushToken error", e);
            }
        }
    }


    /**
     * Posts the sync request with the long timeout. clearPreviousValues is written as the literal
     * true or false. Returns null when the reply has no body.
     */
    @Override
    public AddressBookSyncResponse checkAddressBookRecords(String userName, boolean clearPreviousValues,
                                                           AddressBookSyncRequest addressBookSyncRequest)  throws JsonManagerException{
        Log.d(TAG, "--->>> Performing checkAddressBookRecords() CMMS API");
        String url = baseUrl + "/" + baseUrlVersion + "/" + endPoint+"/" + userName + "/" + deviceId + "/addressBook?clearPreviousValues="+ clearPreviousValues;
        
        url = addDomainNameToUrl(url);


        HttpResponse response = performHttpPost(addressBookSyncRequest, url, longTimeout);
        HttpEntity entity = response.getEntity();
        AddressBookSyncResponse res = null;
        if (entity != null) {
            try {
                InputStream instream = entity.getContent();

                String body = convertStreamToString(instream);
                Log.i(TAG, "POST response was:\n" + body);

                JSONObject json = new JSONObject(body);
                instream.close();

                try {
					res = new AddressBookSyncResponse(json);
				} catch (JSONException e) {
					throw new JsonManagerException("Exception in AddressBookSyncResponse parsing", e);
				}
            } catch (Throwable e) {
                throw new JsonManagerException("AddressBookSync response error", e);
            }
        }

        return res;
    }


    /**
     * Posts the preferences with the short timeout. The reply body is logged and then discarded.
     */
    @Override
    public void savePreferences(String userName, SavePreferencesRequest savePreferencesRequest) throws JsonManagerException {
        Log.d(TAG, "--->>> Performing savePreferences() CMMS API");
        String url = baseUrl + "/" + baseUrlVersion + "/" + endPoint+"/" + userName+ "/" + deviceId + "/preferences";

        url = addDomainNameToUrl(url);
        
        HttpResponse response = performHttpPost(savePreferencesRequest, url, shortTimeout);

        HttpEntity entity = response.getEntity();

        if (entity != null) {
            try {
                InputStream instream = entity.getContent();

                String body = convertStreamToString(instream);
                 Log.i(TAG, "POST response was:\n" + body);

                instream.close();
            } catch (Throwable e) {
                throw new JsonManagerException("savePreferences error", e);
            }
        }
    }


    /**
     * Reads the balance by GET with the long timeout. A parse failure becomes
     * JsonManagerException.
     */
    @Override
    public BalanceInformation getBalance(String userName) throws JsonManagerException {
        Log.d(TAG, "--->>> Performing getBalance() CMMS API");
        String url = baseUrl + "/" + baseUrlVersion + "/" + endPoint+"/" + userName+ "/" + deviceId + "/balance";

        url = addDomainNameToUrl(url);

        JSONObject json = (JSONObject) performHttpGet(url, null, longTimeout);
        try {
        	return new BalanceInformation(json);
        } catch (JSONException e) {
            throw new JsonManagerException("Exception in validateMobileNumber execution", e);
        }
    }

    /**
     * Posts with no body and no cookie. The social type forms a path segment, and the access token
     * is appended unencoded as a query value.
     */
    @Override
    public void connectSocialNetwork(String userName, String socialType, String accessToken) throws JsonManagerException{
        Log.d(TAG, "--->>> Performing connectSocialNetwork() CMMS API");
        String url = baseUrl + "/" + baseUrlVersion + "/" + endPoint+"/" + userName + "/" + deviceId + "/social/" + socialType + "?accessToken=" + accessToken;
        
        url = addDomainNameToUrl(url);
        
        HttpResponse response = performHttpPost((String)null, url, longTimeout, null);
        HttpEntity entity = response.getEntity();
        if (entity != null) {
            try {
                InputStream instream = entity.getContent();

                String body = convertStreamToString(instream);
                 Log.i(TAG, "POST response was:\n" + body);

                instream.close();
            } catch (Throwable e) {
                throw new JsonManagerException("connectSocialNetwork response error", e);
            }
        }
    }


    /**
     * Deletes the same social path that getSocialIdentity reads.
     */
    @Override
    public void disconnectSocialNetwork(String userName, String socialType) throws JsonManagerException {
        Log.d(TAG, "--->>> Performing disconnectSocialNetwork() CMMS API");
        String url = baseUrl + "/" + baseUrlVersion + "/" + endPoint+"/" + userName +  "/" + deviceId + "/social/" + socialType;

        url = addDomainNameToUrl(url);

        
        performHttpDelete(url, shortTimeout);
    }

    /**
     * Parses the reply into SocialIdentity, wrapping any JSONException.
     */
    @Override
    public SocialIdentity getSocialIdentity(String userName, String socialType) throws JsonManagerException {
        Log.d(TAG, "--->>> Performing getSocialIdentity() CMMS API");
        String url = baseUrl + "/" + baseUrlVersion + "/" + endPoint+"/" + userName + "/" + deviceId + "/social/" + socialType;

        url = addDomainNameToUrl(url);

        JSONObject json = (JSONObject) performHttpGet(url, null, shortTimeout);
        try {
        	return new SocialIdentity(json);
        } catch (JSONException e) {
            throw new JsonManagerException("Exception in getSocialIdentity execution", e);
        }
    }


    /**
     * Requests the whole contact list with the long timeout. queryType is inserted unencoded.
     */
    @Override
    public SocialContactsResponse getSocialContacts(String userName, String socialType, String queryType) throws JsonManagerException {
        Log.d(TAG, "--->>> Performing getSocialContacts() CMMS API");
        String url = baseUrl + "/" + baseUrlVersion + "/" + endPoint+"/" + userName + "/" + deviceId + "/social/" + socialType + "/contacts?queryType=" + queryType;

        url = addDomainNameToUrl(url);
        
        JSONObject json = (JSONObject) performHttpGet(url, null, longTimeout);
        try {
        	return new SocialContactsResponse(json);
        } catch (JSONException e) {
            throw new JsonManagerException("Exception in validateMobileNumber execution", e);
        }
    }


    /**
     * Uses the contactsPages path and parses into the same response type as getSocialContacts. The
     * numbers are written as decimal text, so 2 and 50 give &pageNumber=2&numberOfItemsPerPage=50.
     */
    @Override
    public SocialContactsResponse getSocialContactsPaging(String userName, String socialType,
                                                          String queryType, int pageNumber, int numberOfItemsPerPage) throws JsonManagerException {
        Log.d(TAG, "--->>> Performing getSocialContactsPaging() CMMS API");
        String url = baseUrl + "/" + baseUrlVersion + "/" + endPoint+"/" + userName + "/" + deviceId + "/social/" + socialType + "/contactsPages?queryType=" + queryType
        		+ "&pageNumber=" + pageNumber + "&numberOfItemsPerPage=" + numberOfItemsPerPage;

        url = addDomainNameToUrl(url);
        
        JSONObject json = (JSONObject) performHttpGet(url, null, longTimeout);
        try {
        	return new SocialContactsResponse(json);
        } catch (JSONException e) {
            throw new JsonManagerException("Exception in validateMobileNumber execution", e);
        }
    }

    /**
     * Posts the privacy settings for one social type. The reply is read and logged only.
     */
    @Override
    public void saveSocialPrivacySettings(String userName, String socialType,
                                          SocialPrivacySettings socialPrivacySettings) throws JsonManagerException {
        Log.d(TAG, "--->>> Performing saveSocialPrivacySettings() CMMS API");
        String url = baseUrl + "/" + baseUrlVersion + "/" + endPoint+"/" + userName + "/" + deviceId + "/social/" + socialType + "/privacy/settings";

        url = addDomainNameToUrl(url);
        
        HttpResponse response = performHttpPost(socialPrivacySettings, url, shortTimeout);

        HttpEntity entity = response.getEntity();

        if (entity != null) {
            try {
                InputStream instream = entity.getContent();

                String body = convertStreamToString(instream);
                Log.i(TAG, "POST response was:\n" + body);

            } catch (Throwable e) {
                throw new JsonManagerException("saveSocialPrivacySettings error", e);
            }
        }
    }


    /**
     * Shares its path with respondPrivacyRequest, and only the HTTP method separates them. This
     * call uses POST with no body; the other uses PUT with an approval body.
     */
    @Override
    public void requestPrivacyApproval(String userName, String socialType, String socialId) throws JsonManagerException {
        Log.d(TAG, "--->>> Performing requestPrivacyApproval() CMMS API");
        String url = baseUrl + "/" + baseUrlVersion + "/" + endPoint+"/" + userName + "/" + deviceId + "/social/" + socialType + "/privacy/request/" + socialId;

        url = addDomainNameToUrl(url);
        
        HttpResponse response = performHttpPost((String)null, url, shortTimeout, null);

        HttpEntity entity = response.getEntity();

        if (entity != null) {
            try {
                InputStream instream = entity.getContent();

                String body = convertStreamToString(instream);
                 Log.i(TAG, "POST response was:\n" + body);

            } catch (Throwable e) {
                throw new JsonManagerException("requestPrivacyApproval error", e);
            }
        }
    }


    @Override
    public void respondPrivacyRequest(String userName, String socialType, String socialId, String approvalStatus) throws JsonManagerException {
        Log.d(TAG, "--->>> Performing respondPrivacyRequest() CMMS API");
        String url = baseUrl + "/" + baseUrlVersion + "/" + endPoint+"/" + userName + "/" + deviceId + "/social/" + socialType + "/privacy/request/" + socialId;
        
        url = addDomainNameToUrl(url);
        
        // Wraps the approval status string in the object that performHttpPut sends as the request
        // body.
        PrivacyRequestApproval privacyRequestApproval = new PrivacyRequestApproval(approvalStatus);
        HttpResponse response = performHttpPut(privacyRequestApproval, url, shortTimeout);

        HttpEntity entity = response.getEntity();
        if (entity != null) {
            try {
                InputStream instream = entity.getContent();

                String body = convertStreamToString(instream);
                 Log.i(TAG, "PUT response was:\n" + body);

                instream.close();
            } catch (Throwable e) {
                throw new JsonManagerException("respondPrivacyRequest error", e);
            }
        }
    }


    /**
     * Links a further validated identity to the user. The validation request ID and code go into
     * the query unencoded, and unlike signup no saved cookie is passed. Returns null when the
     * reply has no body.
     */
    @Override
    public AdditionalIdentity assignAdditionalIdentity(String userName,
                                                       String validationRequestId, String validationCode) throws JsonManagerException {
        Log.d(TAG, "--->>> Performing assignAdditionalIdentity() CMMS API");
        String url = baseUrl + "/" + baseUrlVersion + "/" + endPoint+"/" + userName + "/" + deviceId + "/identity" + "?validationRequestId="
                + validationRequestId + "&validationCode=" + validationCode;

        url  =addDomainNameToUrl(url);


        HttpResponse response = performHttpPost((String)null, url, longTimeout, null);
        HttpEntity entity = response.getEntity();
        AdditionalIdentity res = null;
        if (entity != null) {
            try {
                InputStream instream = entity.getContent();

                String body = convertStreamToString(instream);
                Log.i(TAG, "POST response was:\n" + body);

                JSONObject json = new JSONObject(body);
                instream.close();

                try {
					res = new AdditionalIdentity(json);
				} catch (JSONException e) {
					throw new JsonManagerException("Exception in AdditionalIdentity parsing", e);
				}
            } catch (Throwable e) {
                throw new JsonManagerException("assignAdditionalIdentity error", e);
            }
        }

        return res;

    }


    /**
     * Deletes one identity, with its numeric ID written in decimal as the last path segment.
     */
    @Override
    public void unassignAdditionalIdentity(String userName, long identityId) throws JsonManagerException {
        Log.d(TAG, "--->>> Performing unassignAdditionalIdentity() CMMS API");
        String url = baseUrl + "/" + baseUrlVersion + "/" + endPoint+"/" + userName + "/" + deviceId + "/identity/" + identityId;

        url  =addDomainNameToUrl(url);

        performHttpDelete(url, longTimeout);
    }


    /**
     * Issues DELETE on the user/device path itself, with no further segment.
     */
    @Override
    public void unassignDevice(String userName) throws JsonManagerException {
        Log.d(TAG, "--->>> Performing unassignDevice() CMMS API");
        String url = baseUrl + "/" + baseUrlVersion + "/" + endPoint+"/" + userName + "/" + deviceId;
        
        
        url  =addDomainNameToUrl(url);

        performHttpDelete(url, longTimeout);
    }


    /**
     * Deletes at the user level and moves deviceId into the query. addDomainNameToUrl therefore
     * adds only an ampersand before the domain name.
     */
    @Override
    public void deactivateService(String userName) throws JsonManagerException {
        Log.d(TAG, "--->>> Performing deactivateService() CMMS API");
        String url = baseUrl + "/" + baseUrlVersion + "/" + endPoint+"/" + userName + "?deviceId=" + deviceId;

        url  =addDomainNameToUrl(url);

        performHttpDelete(url, longTimeout);
    }


    /**
     * Sends the current ranking as a query value by PUT with no body and parses the reply into
     * ContactsRanking. Returns null when there is no body.
     */
    @Override
    public ContactsRanking updateRanking(String userName, int currentRanking) throws JsonManagerException {
        Log.d(TAG, "--->>> Performing updateRanking() CMMS API");
        String url = baseUrl + "/" + baseUrlVersion + "/" + endPoint+"/" + userName + "/" + deviceId + "/ranking?currentRanking=" + currentRanking;

        url  =addDomainNameToUrl(url);
        
        HttpResponse response = performHttpPut((String)null, url, longTimeout);
        HttpEntity entity = response.getEntity();
        ContactsRanking res = null;
        if (entity != null) {
            try {
                InputStream instream = entity.getContent();

                String body = convertStreamToString(instream);
                 Log.i(TAG, "PUT response was:\n" + body);

                JSONObject json = new JSONObject(body);
                instream.close();

                try {
					res = new ContactsRanking(json);
				} catch (JSONException e) {
					throw new JsonManagerException("Exception in ContactsRanking parsing", e);
				}
            } catch (Throwable e) {
                throw new JsonManagerException("updateRanking error", e);
            }
        }

        return res;
    }

    /**
     * PUTs the manipulation list to the same blackList path that getBlackListStatus reads. The
     * reply is only logged.
     */
    @Override
    public void performBlackListManipulation(String userName, BlackListManipulationList blackListManipulationRequest) throws JsonManagerException {
        Log.d(TAG, "--->>> Performing performBlackListManipulation() CMMS API");
        String url = baseUrl + "/" + baseUrlVersion + "/" + endPoint+"/" + userName + "/" + deviceId + "/blackList";

        url  =addDomainNameToUrl(url);


        HttpResponse response = performHttpPut(blackListManipulationRequest, url, shortTimeout);
        HttpEntity entity = response.getEntity();

        if (entity != null) {
            try {
                InputStream instream = entity.getContent();

                String body = convertStreamToString(instream);
                 Log.i(TAG, "PUT response was:\n" + body);

                instream.close();
            } catch (Throwable e) {
                throw new JsonManagerException("performBlackListManipulation error", e);
            }
        }
    }


    /**
     * Parses the reply into the same list type that the PUT sends. Any Throwable from building it,
     * not only JSONException, is wrapped.
     */
    @Override
    public BlackListManipulationList getBlackListStatus(String userName) throws JsonManagerException {
        Log.d(TAG, "--->>> Performing getBlackListStatus() CMMS API");
        String url = baseUrl + "/" + baseUrlVersion + "/" + endPoint+"/" + userName + "/" + deviceId + "/blackList";

        url  =addDomainNameToUrl(url);
        
        JSONObject json = (JSONObject) performHttpGet(url, null, shortTimeout);
        BlackListManipulationList res;
        try {
            res = new BlackListManipulationList(json);
        } catch (Throwable e) {
            throw new JsonManagerException("Exception in getBlackListStatus execution", e);
        }

        return res;
    }


    /**
     * The body parameter is the status text placed in the request object.
     */
    @Override
    public void socialStatusUpdate(String userName, String socialType, String body,
                                   String target, String targetSocialId) throws JsonManagerException {
        Log.d(TAG, "--->>> Performing socialStatusUpdate() CMMS API");
        String url = baseUrl + "/" + baseUrlVersion + "/" + endPoint+"/" + userName + "/" + deviceId + "/social/" + socialType + "/status";

        url  =addDomainNameToUrl(url);
        
        SocialStatusUpdateRequest socialStatusUpdateRequest = new SocialStatusUpdateRequest(body, target, targetSocialId);
        HttpResponse response = performHttpPost(socialStatusUpdateRequest, url, longTimeout);

        HttpEntity entity = response.getEntity();

        if (entity != null) {
            try {
                InputStream instream = entity.getContent();

                // Needs a separate name because Java forbids a local variable that reuses the
                // parameter name body.
                String responseBody = convertStreamToString(instream);
                 Log.i(TAG, "POST response was:\n" + responseBody);

            } catch (Throwable e) {
                throw new JsonManagerException("socialStatusUpdate error", e);
            }
        }
    }

    /**
     * Downloads a language resource file and never throws. It builds its own HttpClient with a
     * 10000 ms connect timeout, plain http on port 80 and https on 443, instead of using the
     * inherited helpers. Any exception, including the RuntimeException from saveInputStream, is
     * logged and the partly filled result is returned. The query values are inserted unencoded.
     */
    @Override
    public ClientLanguageResourceResultWrapper getClientLanguageResource(String domain, String languageCode, String platform, String version, String filePath){
		String url = baseUrl+"/ClientLanguageResourceServlet?domain="+domain+"&languageCode="+
				languageCode+"&platform="+platform+"&version="+version;

        if(null!=languageCode&&languageCode.equalsIgnoreCase("iw")){
        }

		HttpParams httpParams = new BasicHttpParams();
		HttpConnectionParams.setConnectionTimeout(httpParams, 10000);

		ClientLanguageResourceResultWrapper result = new ClientLanguageResourceResultWrapper();
		try {
			SchemeRegistry registry = new SchemeRegistry();
			registry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
	        SSLSocketFactory sf = SSLSocketFactory.getSocketFactory();
	        registry.register(new Scheme("https", sf, 443));

			ClientConnectionManager ccm = new ThreadSafeClientConnManager(httpParams, registry);
			HttpClient httpclient = new DefaultHttpClient(ccm, httpParams);

			Log.d(TAG, "--->>> GET URL "+url);

			HttpGet request = new HttpGet(url);
			HttpResponse httpResponse = httpclient.execute(request);

			// Only a 200 reply writes the file and reads the version and code headers. Any other
			// status leaves the file at filePath as it was.
			if(httpResponse.getStatusLine().getStatusCode()==HttpStatus.SC_OK){
				HttpEntity entity = httpResponse.getEntity();
				if (entity != null) {
					InputStream inputStream = entity.getContent();
					saveInputStream(inputStream, filePath);
					result.setLanguageVerion(getHttpResponseHeader(httpResponse, "X-language-version"));
					result.setLanguageCode(getHttpResponseHeader(httpResponse, "X-language-code"));
				}
			}
			
			// Every status code is mapped to a failure reason. NONE and NOT_MODIFIED count as
			// success, so a not-modified reply reports success without writing anything.
			LanguageResourceFailureReason lrfr = LanguageResourceFailureReason.findValue(httpResponse.getStatusLine().getStatusCode());
			if(lrfr == LanguageResourceFailureReason.NONE || lrfr == LanguageResourceFailureReason.NOT_MODIFIED){
				result.setOperationResult(true);
			}
			result.setFailureReason(lrfr);

			// Releases the connections held by this per-call client.
			httpclient.getConnectionManager().shutdown();
		} 
		catch (Exception e) {
			Log.e(TAG, "ClientLanguageResourceResultWrapper", e);
		}

		return result;
	}
    
    /**
     * Compares names with equals, so the case must match exactly. Returns the first matching
     * header's value, or an empty string when there is none.
     */
    private String getHttpResponseHeader(HttpResponse httpResponse, String headerName){
    	for (Header header : httpResponse.getAllHeaders()) {
			if(headerName.equals(header.getName())){
				return header.getValue();
			}
		}
    	
		return "";
    }
	
	/**
	 * Copies the stream to filePath in 1024-byte chunks, overwriting any existing file, and closes
	 * both streams. An IOException is printed and rethrown unchecked, and
	 * getClientLanguageResource's catch then logs it.
	 */
	private void saveInputStream(InputStream inputStream, String filePath){
		try {
			File dbFile = new File(filePath);
			if(!dbFile.exists()){
				// creates the missing parent directories, then removes the directory made for the file itself
				dbFile.mkdirs();
				dbFile.delete();
			}
			OutputStream out = new FileOutputStream(new File(filePath));
			byte buf[] = new byte[1024];
			int len;
			while((len=inputStream.read(buf))!=-1){
			    out.write(buf, 0, len);
			}
			inputStream.close();
			out.flush();
			out.close();
			
			Log.d(TAG, "file saved successfully");
		} 
		catch (IOException e) {
			e.printStackTrace();
			throw new RuntimeException(e);
		}
	} 


    /**
     * Adds '?' only when the URL has no query yet; the parameter itself always starts with '&'.
     * With domain acme, .../balance becomes .../balance?&domainName=acme, while ...?token=t
     * becomes ...?token=t&domainName=acme.
     */
    private String addDomainNameToUrl(String url) {
    	return addDomainNameToUrl(url, url.indexOf('?') < 0 ? "?" : null);
    }

    /**
     * Form-encodes the value as UTF-8, so '+1 555' becomes '%2B1+555'. Null is returned unchanged.
     * UTF-8 is a charset every Java platform must support, so the raw-value fallback only
     * satisfies the checked exception.
     */
    private static String encodeParam(String value) {
        if (value == null) {
            return null;
        }
        try {
            return URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return value;
        }
    }
    
    /**
     * Appends nothing when domainName is null, whatever the prefix. The domain name itself is
     * inserted unencoded.
     */
    private String addDomainNameToUrl(String url, String prefix) {
	    if(domainName!= null){
	        if(prefix != null) {
	        	url += prefix;
	        }
	        url +="&domainName=" + domainName;
	    }
    	return url;
    }

	/**
	 * Posts the device parameters as a JSON string with the token in the query and sipUserName in
	 * a userName header. The reply is then parsed through getJsonObject.
	 */
	@Override
	public CallInfoResultWrapper getCallInfo(MobileDeviceParams mdp, String userName, String sipUserName,
			String token) throws JsonManagerException {
        Log.d(TAG, "--->>> Performing getCallInfo() CMMS API");
        String url = baseUrl + "/" + baseUrlVersion + "/" + endPoint+"/getCallInfo?token="+ token; 
        url = addDomainNameToUrl(url);
        HashMap<String, String> headers = new HashMap<String, String>();
        headers.put("userName", sipUserName);
        
        HttpResponse response = performHttpPost(mdp.toJsonString(), url, longTimeout, headers);
        JSONObject json = getJsonObject(response);
        
        CallInfoResultWrapper res = null;
		try {
			res = new CallInfoResultWrapper(json);
		} catch (JSONException e) {
			throw new JsonManagerException("Exception in getCallInfo execution", e); 
		}
        
        return res;

	}


	/**
	 * Reads the response body into a JSONObject, or returns null when the response has no entity.
	 * Read and parse errors become JsonManagerException, and the message names getCallInfo whoever
	 * the caller is.
	 */
	public JSONObject getJsonObject(HttpResponse response) throws JsonManagerException { 	
		JSONObject json = null;
		HttpEntity entity = response.getEntity(); 
		if (entity != null) {
			       	try {
				           	InputStream instream = entity.getContent();

			            String body = convertStreamToString(instream);
			            Log.i(TAG, "POST response was:\n" + body);

			            json = new JSONObject(body);
				        instream.close();
					} catch (Exception e) {
						throw new JsonManagerException("getCallInfo response error", e);
				}
		}
		
		return json;

	}

	
	/**
	 * Posts the message text as the body to a path built from the recipient, with the sender in
	 * the userName header.
	 */
	@Override
	public boolean sendSms(String from, String to, String message) throws JsonManagerException {
		Log.d(TAG, "--->>> Performing sendSms() CMMS API");
		String url = baseUrl + "/" + baseUrlVersion + "/" + endPoint+"/" + to + "/sendSMS";
        url = addDomainNameToUrl(url);
        HashMap<String, String> headers = new HashMap<String, String>();
        headers.put("userName", from);
        HttpResponse response = performHttpPost(message, url, longTimeout, headers);
		response.getStatusLine().getStatusCode();
		try {
			response.getStatusLine().getStatusCode();
		}
		catch (Throwable e) {
			throw new JsonManagerException("Exception in sendSms execution", e);
		}
		return true;
	}


	/**
	 * Identifies the user by the userName header rather than by a path segment. The JSON from
	 * performHttpGet is passed straight to CmmsApiGetPopupResponse.
	 */
	@Override
	public CmmsApiGetPopupResponse getPopup(String userName) throws JsonManagerException {
		Log.d(TAG, "--->>> Performing getPopup() CMMS API");						
    	String url = baseUrl + "/" + baseUrlVersion + "/" + endPoint+"/getPopup";
        url = addDomainNameToUrl(url);
    	HashMap headers = new HashMap();
    	headers.put("userName", userName);
    	JSONObject json = (JSONObject) performHttpGet(url,headers, longTimeout);
		return new CmmsApiGetPopupResponse(json);
	}


	/**
	 * Posts with no body. Returns true whenever performHttpPost hands back a non-null response,
	 * without checking the status code.
	 */
	@Override
	public boolean signPopup(String userName) throws JsonManagerException {
		Log.d(TAG, "--->>> Performing signPopup() CMMS API");						
    	String url = baseUrl + "/" + baseUrlVersion + "/" + endPoint+"/signPopup";
        url = addDomainNameToUrl(url);

    	HashMap<String, String> headers = new HashMap<String, String>();
        headers.put("userName", userName);
        HttpResponse response = performHttpPost(null, url, longTimeout, headers);
        
        return response != null ? true : false;  
	}


	/**
	 * Puts the status number as a path segment before the operation name, so status 3 gives
	 * B/V/E/3/updateClientStatus. The result follows the same non-null rule as signPopup.
	 */
	@Override
	public boolean updateClientStatus(String userName, int status) throws JsonManagerException {
		Log.d(TAG, "--->>> Performing updateClientStatus() CMMS API");						
    	String url = baseUrl + "/" + baseUrlVersion + "/" + endPoint+"/" + status + "/updateClientStatus";
        url = addDomainNameToUrl(url);
    	HashMap<String, String> headers = new HashMap<String, String>();
        headers.put("userName", userName);
        HttpResponse response = performHttpPost(null, url, longTimeout, headers);
 
        return response != null ? true : false;  
	}


	/**
	 * Reads the integer status field. Every Throwable from the lookup is caught, so the result
	 * stays -1 when the reply is null, lacks the field or holds a value that is not an integer.
	 */
	@Override
	public int getClientStatus(String userName) throws JsonManagerException {
		Log.d(TAG, "--->>> Performing getClientStatus() CMMS API");						
    	String url = baseUrl + "/" + baseUrlVersion + "/" + endPoint+"/getClientStatus";
        url = addDomainNameToUrl(url);

    	HashMap headers = new HashMap();
    	headers.put("userName", userName);
    	JSONObject json =  (JSONObject) performHttpGet(url,headers, longTimeout); 
        int res = -1;

        try {
        	res = json.getInt("status");
        }
        catch (Throwable e) {

        }
 
        return res;

	}

	
	/**
	 * Looks up credentials by the device ID sent in an imei header. A JSONException from building
	 * the response is not wrapped and reaches the caller, as the signature declares.
	 */
	@Override
	public UserCredentialsResponse getUserCredentials(String imei) throws JsonManagerException, JSONException{
		Log.d(TAG, "--->>> Performing getUserCredentials() CMMS API");						
    	String url = baseUrl + "/" + baseUrlVersion + "/" + endPoint+"/getUserByImei";
        url = addDomainNameToUrl(url);
        
    	HashMap headers = new HashMap();
    	headers.put("imei", imei);
    	
        JSONObject json =  (JSONObject) performHttpGet(url,headers, longTimeout); 
        
		return new UserCredentialsResponse(json);		
	}

}
