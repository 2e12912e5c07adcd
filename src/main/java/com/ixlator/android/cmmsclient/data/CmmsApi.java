/*
 * Static entry point to a single CmmsManagerInterface. init configures the manager with server
 * URLs, endpoint and device parameters, and loads stored credentials from the private "CMMSAPI"
 * SharedPreferences file. Later calls forward to the manager and copy its internal response
 * objects into the CmmsApi* types handed to callers. Static fields carry state between calls: a
 * validation call stores requestId for signup or assignAdditionalIdentity, and signup or
 * getUserCredentials store the userName and password used by later requests. init must run first,
 * because every other method dereferences cmmsManager or context.
 */
package com.ixlator.android.cmmsclient.data;

import android.content.Context;
import android.content.SharedPreferences;

import com.ixlator.android.cmmsclient.api.ClientLanguageResourceResultWrapper;
import com.ixlator.android.cmmsclient.api.CmmsApiAdditionalIdentity;
import com.ixlator.android.cmmsclient.api.CmmsApiAddressBookSyncResponse;
import com.ixlator.android.cmmsclient.api.CmmsApiApplicationUserAddressBookEntry;
import com.ixlator.android.cmmsclient.api.CmmsApiBalanceInformation;
import com.ixlator.android.cmmsclient.api.CmmsApiBlackListManipulationInstruction;
import com.ixlator.android.cmmsclient.api.CmmsApiContactsRanking;
import com.ixlator.android.cmmsclient.api.CmmsApiGetPopupResponse;
import com.ixlator.android.cmmsclient.api.CmmsApiLoginResponse;
import com.ixlator.android.cmmsclient.api.CmmsApiPhoneValidationResponse;
import com.ixlator.android.cmmsclient.api.CmmsApiRawAddressBookEntry;
import com.ixlator.android.cmmsclient.api.CmmsApiResourceAllocation;
import com.ixlator.android.cmmsclient.api.CmmsApiServiceDefinition;
import com.ixlator.android.cmmsclient.api.CmmsApiSignupResponse;
import com.ixlator.android.cmmsclient.api.CmmsApiSingleUserRanking;
import com.ixlator.android.cmmsclient.api.CmmsApiSocialIdentity;
import com.ixlator.android.cmmsclient.api.CmmsApiSocialPrivacySettings;
import com.ixlator.android.cmmsclient.util.Log;
import com.oblezo.ws.hostlynx.services.integration.client.v2.CallInfoResultWrapper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONException;

public class CmmsApi {

	/**
	 * Written to the log once, at the end of each init call.
	 */
	private static final String VERSION = "1.0.28";

	private static final String TAG = "CmmsApi";
	/**
	 * Name of the private preferences file holding userName, password, urlPosition and the
	 * character filter.
	 */
	private static final String CMMSAPI = "CMMSAPI";
	private static final String CHARACTER_FILTER = "character_filter";
	/**
	 * Default filter of three characters: single quote, double quote and slash.
	 * checkAddressBookRecords saves it when given a null filter, and getCharacterFilter returns it
	 * when none is stored.
	 */
	private static final String STANDARD_FILTER = "'\"/";

	/**
	 * Assigned only in init. Until then it is null, so any call that reaches it first throws
	 * NullPointerException.
	 */
	private static CmmsManagerInterface cmmsManager;

	/**
	 * Overwritten by getDomainList, validateMobileNumber and validateMobileNumberSBB, and read by
	 * signup and assignAdditionalIdentity. It lives only in memory and is never cleared, so it
	 * does not survive a process restart. A getDomainList call made between validation and signup
	 * replaces the validation's id.
	 */
	private static String requestId;
	/**
	 * "-" is the placeholder for "not signed up"; init and clear store it, and most account
	 * methods reject it.
	 */
	private static String userName;
	private static String password;
	private static String xx_yy;

	private static Context context;
	private static MobileDeviceParams mdp;
	private static boolean passiveValidation;

	/**
	 * Passes a null baseUrlVersion, so the manager's base URL version is left as it is.
	 */
	public static void init(Context contextParam, String[] urls, String endPoint, String xx_yy_param, int majorVersion, int minorVersion,
			int patchVersion, String applicationProvider, String applicationVendor, String osIdentifier, boolean oldUrlPosition, boolean noImsi) {
		init(contextParam, urls, endPoint, xx_yy_param, majorVersion, minorVersion, patchVersion, applicationProvider, applicationVendor, osIdentifier,
				oldUrlPosition, noImsi, null);
	}

	public static void init(Context contextParam, String[] urls, String endPoint, String xx_yy_param, int majorVersion, int minorVersion, int patchVersion,
			String applicationProvider, String applicationVendor, String osIdentifier, boolean oldUrlPosition, boolean noImsi, String baseUrlVersion) {

		// Only the context, urls and language arguments are checked; endPoint and the other
		// strings may be null.
		if (contextParam == null) {
			throw new IllegalArgumentException("Invalid null context argument passed to init");
		}
		if (urls == null) {
			throw new IllegalArgumentException("Invalid null CMMS url argument passed to init");
		}
		if (xx_yy_param == null) {
			throw new IllegalArgumentException("Invalid null xx_yy language argument passed to init");
		}

		// The preferences are read before the manager is configured because the stored urlPosition
		// decides the starting base URL.
		SharedPreferences sp = contextParam.getSharedPreferences(CMMSAPI, Context.MODE_PRIVATE);
		cmmsManager = CmmsManager.getInstance(contextParam, noImsi);

		cmmsManager.setUrls(urls);
		// The stored position is used only when oldUrlPosition is true and a non-negative position
		// is saved. Example: saved 2 with three urls selects urls[2]. In every other case
		// setBaseUrl(null) is called. A saved position at or beyond urls.length throws
		// ArrayIndexOutOfBoundsException.
		if(!oldUrlPosition || sp.getInt("urlPosition", -1) < 0){
			cmmsManager.setBaseUrl(null);
		}else{
			int urlPosition = sp.getInt("urlPosition", -1);
			cmmsManager.setBaseUrl(urls[urlPosition]);
			((CmmsManager)cmmsManager).urlPosition = urlPosition;
		}
		// A null or empty value leaves the manager's base URL version unchanged.
		if(baseUrlVersion != null && !baseUrlVersion.equals("")){
			cmmsManager.setbaseUrlVersion(baseUrlVersion);	
		}
		cmmsManager.setEndPoint(endPoint);

		// Built once per init and reused by signup, login and getCallInfo.
		mdp = new MobileDeviceParams(contextParam, xx_yy_param, majorVersion, minorVersion, patchVersion, applicationProvider, applicationVendor, osIdentifier, noImsi);

		context = contextParam;
		xx_yy = xx_yy_param;

		// Both default to "-" when nothing is stored, which the account methods treat as not
		// signed up.
		userName = sp.getString("userName", "-");
		password = sp.getString("password", "-");
		cmmsManager.setAuthUser(userName);
		cmmsManager.setPassword(password);

		Log.i(TAG, "CMMS Version: " + VERSION);

		// Saves whatever position the manager holds after the setup above, so a later init with
		// oldUrlPosition true resumes from it. commit writes synchronously.
		SharedPreferences.Editor ed = sp.edit();
		ed.putInt("urlPosition", ((CmmsManager)cmmsManager).urlPosition);
	    ed.commit();
	}

	/**
	 * Returns the value last set by init, isInitialized, signup, getUserCredentials or clear,
	 * without reading preferences.
	 */
	public static String getUserName() {

		return userName;
	}
	
	public static String getPassword() {

		return password;
	}
	
	public static void setDomainName(String domainName) {

		cmmsManager.setDomainName(domainName);
	}

	/**
	 * The position is read after setBaseUrl(null) returns, so any change that call makes to
	 * urlPosition is what gets saved. Requires init to have set context.
	 */
	public static void setNextUrl() {
		cmmsManager.setBaseUrl(null);
		SharedPreferences sp = context.getSharedPreferences(CMMSAPI, Context.MODE_PRIVATE);
		SharedPreferences.Editor ed = sp.edit();
		ed.putInt("urlPosition", ((CmmsManager)cmmsManager).urlPosition);
	    ed.commit();
		
	}
	/**
	 * Reloads userName from preferences and overwrites the in-memory value as a side effect;
	 * password and the manager's credentials are not refreshed. Returns false for both a missing
	 * key and the "-" placeholder.
	 */
	public static boolean isInitialized() {
		
		SharedPreferences sp = context.getSharedPreferences(CMMSAPI, Context.MODE_PRIVATE);
		userName = sp.getString("userName", "-");
		return userName != null && !userName.equals("-");
	}

	public static void setLogLevel(int level) {

		Log.setLogLevel(level);
	}

	/*
	 * Get domain list.
	 */
	public static DomainListResponse getDomainList() throws JsonManagerException {

		if (!checkForConnection()) {
			throw new JsonManagerException("No connection", SpecialType.NOT_CONNECTED);
		}

		DomainListResponse domainListResponse = cmmsManager.getDomains();
		// The domain list response also sets requestId, replacing any id from an earlier
		// validation.
		requestId = domainListResponse.getRequestId();
		
		return domainListResponse;
	}

	/*
	 * Validate Mobile Number.
	 */
	public static CmmsApiPhoneValidationResponse validateMobileNumber(String userName, String phoneNumber, String country,
		String language, boolean passive, String validationMethod, String mobilePhoneNumber, String emailAddress, String passKey) throws JsonManagerException {

		if (!checkForConnection()) {
			throw new JsonManagerException("No connection", SpecialType.NOT_CONNECTED);
		}
		// Remembers the passive flag of the most recent validation request.
		passiveValidation = passive;

		PhoneValidationResponse phoneValidationResponse = cmmsManager.validateMobileNumber(userName, phoneNumber, country, language, passive, validationMethod, mobilePhoneNumber, emailAddress, passKey);
		// This requestId is what signup and assignAdditionalIdentity send along with the user's
		// validation code.
		requestId = phoneValidationResponse.getRequestId();
		
		return new CmmsApiPhoneValidationResponse(requestId, phoneValidationResponse.getAttributes());
	}

	/*
	 * Validate Mobile Number.
	 */
	public static CmmsApiPhoneValidationResponse validateMobileNumberSBB(String userName, String phoneNumber, String country,
		String language, boolean passive, String validationMethod, String passKey) throws JsonManagerException {

		if (!checkForConnection()) {
			throw new JsonManagerException("No connection", SpecialType.NOT_CONNECTED);
		}

		passiveValidation = passive;

		// Same contract as validateMobileNumber, without the mobile phone number and email address
		// arguments.
		PhoneValidationResponse phoneValidationResponse = cmmsManager.validateMobileNumberSBB(userName, phoneNumber, country, language, passive, validationMethod, passKey);
		requestId = phoneValidationResponse.getRequestId();
		
		return new CmmsApiPhoneValidationResponse(requestId, phoneValidationResponse.getAttributes());
	}

	/*
	 * Signup - The returned requestId shall be used in assignAdditionalIdentity
	 */
	public static CmmsApiSignupResponse signup(String validationCode) throws JsonManagerException {

		if (!checkForConnection()) {
			throw new JsonManagerException("No connection", SpecialType.NOT_CONNECTED);
		}

		// Both checks give the same message. A null requestId means no validation or domain list
		// call has run since the process started.
		if (validationCode == null) {
			throw new JsonManagerException("Validation is required before signup", SpecialType.AUTHENTICATE_ERROR);
		} else if (requestId == null) {
			throw new JsonManagerException("Validation is required before signup", SpecialType.AUTHENTICATE_ERROR);
		}

		// The server returns the account credentials. They replace the in-memory values and are
		// pushed to the manager before anything else, so later requests authenticate as the new
		// user.
		SignupResponse signupResponse = cmmsManager.signup(requestId, validationCode, mdp);
		userName = signupResponse.getUsername();
		password = signupResponse.getPassword();
		cmmsManager.setAuthUser(userName);
		cmmsManager.setPassword(password);

		// Persisted so that init in a later process restores the same account.
		SharedPreferences sp = context.getSharedPreferences(CMMSAPI, Context.MODE_PRIVATE);
		SharedPreferences.Editor ed = sp.edit();
		ed.putString("userName", userName);
		ed.putString("password", password);
	    ed.commit();
	    Log.d(TAG, "Saved user name " + userName + " and password in the cache");

	    // The loops below iterate the response lists directly with no null check, so each list in
	    // the signup response must be present, even if empty.
	    List<CmmsApiAdditionalIdentity> knownAdditionalIdentities = new ArrayList<CmmsApiAdditionalIdentity>();
	    for (AdditionalIdentity additionalIdentity : signupResponse.getKnownAdditionalIdentities()) {
	    	CmmsApiAdditionalIdentity cmmsApiAdditionalIdentity = new CmmsApiAdditionalIdentity(additionalIdentity.getId(), additionalIdentity.getPhoneNumber());
	    	knownAdditionalIdentities.add(cmmsApiAdditionalIdentity);
		}
	    List<CmmsApiSocialIdentity> knownSocialIdentities = new ArrayList<CmmsApiSocialIdentity>();
	    for (SocialIdentity socialIdentity : signupResponse.getKnownSocialIdentities()) {
	    	CmmsApiSocialIdentity cmmsApiSocialIdentity = new CmmsApiSocialIdentity(socialIdentity.getId(), socialIdentity.getType(), socialIdentity.getSocialId(), socialIdentity.getName(),
	    			socialIdentity.getEmail(), socialIdentity.getImageUrl());
	    	knownSocialIdentities.add(cmmsApiSocialIdentity);
		}
	    // The embedded login response is converted exactly as in login(); keep both conversions in
	    // step when fields change.
	    LoginResponse loginResponse = signupResponse.getLoginResponse();
        List<CmmsApiResourceAllocation> resources = new ArrayList<CmmsApiResourceAllocation>();
        for (ResourceAllocation resourceAllocation : loginResponse.getResources()) {
			resources.add(new CmmsApiResourceAllocation(resourceAllocation.getResourceType(),
					resourceAllocation.getIp(),
					resourceAllocation.getPort(),
					resourceAllocation.getAllocationExpiration(),
					resourceAllocation.getProtocol(),
					resourceAllocation.getAttributes()));
		}
        List<CmmsApiServiceDefinition> services = new ArrayList<CmmsApiServiceDefinition>();
        for (ServiceDefinition serviceDefinition : loginResponse.getServices()) {
			services.add(new CmmsApiServiceDefinition(serviceDefinition.getServiceType(), serviceDefinition.getAttributes()));
		}
        // The balance is dereferenced without a check, so the response must always include a
        // current balance.
        BalanceInformation balanceInformation = loginResponse.getCurrentBalance();
        CmmsApiBalanceInformation currentBalance = new CmmsApiBalanceInformation(balanceInformation.getCurrency(), balanceInformation.getValue(),
        		balanceInformation.getExpiration());
        Map<String, String> attributes = loginResponse.getAttributes();
		CmmsApiLoginResponse cmmsApiLoginResponse = new CmmsApiLoginResponse(resources, services,
				loginResponse.getNmr(), currentBalance, attributes, loginResponse.getVoipPolicyRules(),
				loginResponse.getOverrideVoipList(), loginResponse.getOverrideMobileList());
        

		// Username and password come from the response again; they equal the values just stored in
		// the fields.
		return new CmmsApiSignupResponse(signupResponse.getSignupLoginNotification(), signupResponse.getPhoneNumber(),
				signupResponse.getUsername(), signupResponse.getPassword(), knownAdditionalIdentities, knownSocialIdentities,
				cmmsApiLoginResponse, signupResponse.getAttributes());
	}

	/**
	 * Fetches credentials by device identifier and stores them like signup does. If the username
	 * is null, putString with null removes the key, so the next init falls back to "-" and
	 * isInitialized reports false.
	 */
	public static boolean getUserCredentials(
			String imei) throws JsonManagerException, JSONException {

		if (!checkForConnection()) {
			throw new JsonManagerException("No connection", SpecialType.NOT_CONNECTED);
		}

		UserCredentialsResponse res = cmmsManager.getUserCredentials(imei);
		userName = res.getUsername();
		password = res.getPassword();
		cmmsManager.setAuthUser(userName);
		cmmsManager.setPassword(password);

		SharedPreferences sp = context.getSharedPreferences(CMMSAPI, Context.MODE_PRIVATE);
		SharedPreferences.Editor ed = sp.edit();
		ed.putString("userName", userName);
		ed.putString("password", password);
	    ed.commit();
	    Log.d(TAG, "Saved user name " + userName + " and password in the cache");

		// The result reports only whether a username came back; the password is not checked.
		return userName != null;
	}

	/*
	 * Login
	 */
	public static CmmsApiLoginResponse login() throws JsonManagerException {

		if (!checkForConnection()) {
			throw new JsonManagerException("No connection", SpecialType.NOT_CONNECTED);
		}
		
		// Credentials are not read here; the fields loaded by init, signup or getUserCredentials
		// are used.
		context.getSharedPreferences(CMMSAPI, Context.MODE_PRIVATE);
		Log.d(TAG, "Read user name " + userName + " and password from the cache");

		// Fails before any request when no account exists. This exception carries no SpecialType,
		// unlike the other "Not signed up yet" errors.
		if (userName == null || userName.equals("-")) {
			throw new JsonManagerException("Not signed up yet");
		}
		
		// The current fields are pushed again, so the manager holds the latest credentials even if
		// signup, getUserCredentials or clear changed them.
		cmmsManager.setAuthUser(userName);
		cmmsManager.setPassword(password);

		LoginResponse loginResponse = cmmsManager.login(userName, mdp);
    	Log.d(TAG, "Login successfuly");

        // Every resource allocation and service definition is copied field by field into its
        // CmmsApi counterpart, keeping the order the server sent.
        List<CmmsApiResourceAllocation> resources = new ArrayList<CmmsApiResourceAllocation>();
        for (ResourceAllocation resourceAllocation : loginResponse.getResources()) {
			resources.add(new CmmsApiResourceAllocation(resourceAllocation.getResourceType(),
					resourceAllocation.getIp(),
					resourceAllocation.getPort(),
					resourceAllocation.getAllocationExpiration(),
					resourceAllocation.getProtocol(),
					resourceAllocation.getAttributes()));
		}
        List<CmmsApiServiceDefinition> services = new ArrayList<CmmsApiServiceDefinition>();
        for (ServiceDefinition serviceDefinition : loginResponse.getServices()) {
			services.add(new CmmsApiServiceDefinition(serviceDefinition.getServiceType(), serviceDefinition.getAttributes()));
		}
        BalanceInformation balanceInformation = loginResponse.getCurrentBalance();
        CmmsApiBalanceInformation currentBalance = new CmmsApiBalanceInformation(balanceInformation.getCurrency(), balanceInformation.getValue(),
        		balanceInformation.getExpiration());
        Map<String, String> attributes = loginResponse.getAttributes();
		return new CmmsApiLoginResponse(resources, services, loginResponse.getNmr(), currentBalance, attributes,
				loginResponse.getVoipPolicyRules(), loginResponse.getOverrideVoipList(), loginResponse.getOverrideMobileList());
	}

	/*
	 * updatePushToken
	 */
	public static void updatePushToken(String pushToken) throws JsonManagerException{
		if (!checkForConnection()) {
			throw new JsonManagerException("No connection", SpecialType.NOT_CONNECTED);
		}
		// No sign-up check is made here, so the placeholder "-" can be sent as the user.
		cmmsManager.updatePushToken(userName, pushToken);
	}

	/*
	 * Check address book records
	 */
	public static CmmsApiAddressBookSyncResponse checkAddressBookRecords(boolean refreshAll,
			List<CmmsApiRawAddressBookEntry> addedRecords, List<CmmsApiRawAddressBookEntry> modifiedRecords,
			List<CmmsApiRawAddressBookEntry> deletedRecords) throws JsonManagerException {
		// A null filter makes the four-argument version store STANDARD_FILTER.
		return checkAddressBookRecords(refreshAll, addedRecords, modifiedRecords, deletedRecords, null);
	}

	/*
	 * Check address book records with filter
	 */
	public static CmmsApiAddressBookSyncResponse checkAddressBookRecords(boolean refreshAll,
			List<CmmsApiRawAddressBookEntry> addedRecords, List<CmmsApiRawAddressBookEntry> modifiedRecords,
			List<CmmsApiRawAddressBookEntry> deletedRecords, String characterFilter) throws JsonManagerException {

		if (!checkForConnection()) {
			throw new JsonManagerException("No connection", SpecialType.NOT_CONNECTED);
		}

		if (userName == null || userName.equals("-")) {
			throw new JsonManagerException("Not signed up yet", SpecialType.AUTHENTICATE_ERROR);
		}
		// The filter goes into preferences rather than into the request; getCharacterFilter reads
		// it back. Each sync overwrites the previously stored filter.
		setCharacterFilter(characterFilter == null ? STANDARD_FILTER : characterFilter);
		// A null input list becomes an empty list, so the request always carries three lists. All
		// three are converted the same way, field by field.
		List <RawAddressBookEntry> rawAddedRecords = new ArrayList<RawAddressBookEntry>();
		if (addedRecords != null) {
			for (CmmsApiRawAddressBookEntry entry : addedRecords) {
				rawAddedRecords.add(new RawAddressBookEntry(entry.getNativeEntryId(), entry.getFirstName(), entry.getLastName(),
						entry.getMiddleName(), entry.getEmailAddresses(), entry.getPhoneNumbers()));
			}
		}
		List <RawAddressBookEntry> rawModifiedRecords = new ArrayList<RawAddressBookEntry>();
		if (modifiedRecords != null) {
			for (CmmsApiRawAddressBookEntry entry : modifiedRecords) {
				rawModifiedRecords.add(new RawAddressBookEntry(entry.getNativeEntryId(), entry.getFirstName(), entry.getLastName(),
						entry.getMiddleName(), entry.getEmailAddresses(), entry.getPhoneNumbers()));
			}
		}
		List <RawAddressBookEntry> rawDeletedRecords = new ArrayList<RawAddressBookEntry>();
		if (deletedRecords != null) {
			for (CmmsApiRawAddressBookEntry entry : deletedRecords) {
				rawDeletedRecords.add(new RawAddressBookEntry(entry.getNativeEntryId(), entry.getFirstName(), entry.getLastName(),
						entry.getMiddleName(), entry.getEmailAddresses(), entry.getPhoneNumbers()));
			}
		}
		AddressBookSyncRequest addressBookSyncRequest = new AddressBookSyncRequest(rawAddedRecords, rawModifiedRecords, rawDeletedRecords);
		// refreshAll is passed through unchanged; only the added, modified and deleted deltas are
		// built here.
		AddressBookSyncResponse addressBookSyncResponse = cmmsManager.checkAddressBookRecords(userName, refreshAll, addressBookSyncRequest);
		List<CmmsApiApplicationUserAddressBookEntry> updatedApplicationUserRecords =
				new ArrayList<CmmsApiApplicationUserAddressBookEntry>();
		// Only the application-user entries of the response are converted; each keeps its native
		// id, both phone number forms, primary flags and block flags.
		for (ApplicationUserAddressBookEntry applicationUserAddressBookEntry : addressBookSyncResponse
				.getApplicationUserEntries()) {
			CmmsApiApplicationUserAddressBookEntry entry = new CmmsApiApplicationUserAddressBookEntry(
					applicationUserAddressBookEntry.getNativeEntryId(), applicationUserAddressBookEntry
							.getNativePhoneNumber(), applicationUserAddressBookEntry.getE164PhoneNumber(),
					applicationUserAddressBookEntry.isPrimaryNumber(), applicationUserAddressBookEntry
							.getPrimaryPhoneNumber(), applicationUserAddressBookEntry.getUserId(),
					applicationUserAddressBookEntry.isBlockCall(), applicationUserAddressBookEntry.isBlockChat());
			updatedApplicationUserRecords.add(entry);
		}
		return new CmmsApiAddressBookSyncResponse(updatedApplicationUserRecords);
	}

	/*
	 * Save/Update service preferences
	 */
	public static void savePreferences(List<CmmsApiServiceDefinition> preferences) throws JsonManagerException {

		if (!checkForConnection()) {
			throw new JsonManagerException("No connection", SpecialType.NOT_CONNECTED);
		}

		if (userName == null || userName.equals("-")) {
			throw new JsonManagerException("Not signed up yet", SpecialType.AUTHENTICATE_ERROR);
		}
		List<ServiceDefinition> serviceDefinitions = new ArrayList<ServiceDefinition>();
		// preferences must not be null; an empty list sends a request with no service definitions.
		for (CmmsApiServiceDefinition preference : preferences) {
			serviceDefinitions.add(new ServiceDefinition(preference.getServiceType(), preference.getAttributes()));
		}
		SavePreferencesRequest savePreferencesRequest = new SavePreferencesRequest(serviceDefinitions);
		cmmsManager.savePreferences(userName, savePreferencesRequest);
	}

	/*
	 * Get balance
	 */
	public static CmmsApiBalanceInformation getBalance() throws JsonManagerException {

		if (!checkForConnection()) {
			throw new JsonManagerException("No connection", SpecialType.NOT_CONNECTED);
		}

		if (userName == null || userName.equals("-")) {
			throw new JsonManagerException("Not signed up yet", SpecialType.AUTHENTICATE_ERROR);
		}

		// The balance is logged before conversion.
		BalanceInformation balanceInformation = cmmsManager.getBalance(userName);
		Log.d(TAG, balanceInformation.toString());
		return new CmmsApiBalanceInformation(balanceInformation.getCurrency(), balanceInformation.getValue(),
				balanceInformation.getExpiration());
	}

	/*
	 * Connect social network
	 */
	public static void connectSocialNetwork(String socialType, String accessToken) throws JsonManagerException {

		if (!checkForConnection()) {
			throw new JsonManagerException("No connection", SpecialType.NOT_CONNECTED);
		}

		if (userName == null || userName.equals("-")) {
			throw new JsonManagerException("Not signed up yet", SpecialType.AUTHENTICATE_ERROR);
		}
		cmmsManager.connectSocialNetwork(userName, socialType, accessToken);
	}

	/*
	 * Disconnect social network
	 */
	public static void disconnectSocialNetwork(String socialType) throws JsonManagerException {

		if (!checkForConnection()) {
			throw new JsonManagerException("No connection", SpecialType.NOT_CONNECTED);
		}

		if (userName == null || userName.equals("-")) {
			throw new JsonManagerException("Not signed up yet", SpecialType.AUTHENTICATE_ERROR);
		}

		cmmsManager.disconnectSocialNetwork(userName, socialType);
	}

	/*
	 * Social network connection completed
	 */
	public static CmmsApiSocialIdentity socialNetworkConnectionCompleted(String socialType) throws JsonManagerException {

		if (!checkForConnection()) {
			throw new JsonManagerException("No connection", SpecialType.NOT_CONNECTED);
		}

		// No sign-up check is made, so the stored userName is sent even when it is "-".
		SocialIdentity socialIdentity = cmmsManager.getSocialIdentity(userName, socialType); 
		Log.d(TAG, socialIdentity.toString());
		return new CmmsApiSocialIdentity(socialIdentity.getId(), socialIdentity.getType(), socialIdentity.getSocialId(), socialIdentity.getName(),
				socialIdentity.getEmail(), socialIdentity.getImageUrl());
	}

	/*
	 * Get Social Contacts
	 */
	public static SocialContactsResponse getSocialContacts(String socialType, String queryType) throws JsonManagerException {

		if (!checkForConnection()) {
			throw new JsonManagerException("No connection", SpecialType.NOT_CONNECTED);
		}

		if (userName == null || userName.equals("-")) {
			throw new JsonManagerException("Not signed up yet", SpecialType.AUTHENTICATE_ERROR);
		}

		// The manager's response object is returned as is, without conversion.
		SocialContactsResponse socialContactsResponse = cmmsManager.getSocialContacts(userName, socialType, queryType); 
		Log.d(TAG, socialContactsResponse.toString());
		return socialContactsResponse;
	}

	/*
	 * Get Social Contacts with paging
	 */
	public static SocialContactsResponse getSocialContactsPaging(String socialType, String queryType, int pageNumber, int numberOfItemsPerPage) throws JsonManagerException {

		if (!checkForConnection()) {
			throw new JsonManagerException("No connection", SpecialType.NOT_CONNECTED);
		}

		if (userName == null || userName.equals("-")) {
			throw new JsonManagerException("Not signed up yet", SpecialType.AUTHENTICATE_ERROR);
		}

		// pageNumber and numberOfItemsPerPage are passed through unchecked.
		SocialContactsResponse socialContactsResponse = cmmsManager.getSocialContactsPaging(userName, socialType, queryType, pageNumber, numberOfItemsPerPage); 
		Log.d(TAG, socialContactsResponse.toString());

		return socialContactsResponse;
	}

	/*
	 * Save social privacy settings
	 */
	public static void saveSocialPrivacySettings(String socialType, CmmsApiSocialPrivacySettings socialPrivacySettings) throws JsonManagerException {

		if (!checkForConnection()) {
			throw new JsonManagerException("No connection", SpecialType.NOT_CONNECTED);
		}

		if (userName == null || userName.equals("-")) {
			throw new JsonManagerException("Not signed up yet", SpecialType.AUTHENTICATE_ERROR);
		}

		// Only visibility and permission requirement are copied; a null settings argument throws
		// NullPointerException.
		SocialPrivacySettings socialPrivacySettingsRequest = new SocialPrivacySettings(socialPrivacySettings.getVisibility(), socialPrivacySettings.getPermissionRequirement());
		cmmsManager.saveSocialPrivacySettings(userName, socialType, socialPrivacySettingsRequest);
	}

	/*
	 * Request permission from social a friend
	 */
	public static void requestPrivacyApproval(String socialType, String friendSocialId) throws JsonManagerException {

		if (!checkForConnection()) {
			throw new JsonManagerException("No connection", SpecialType.NOT_CONNECTED);
		}

		if (userName == null || userName.equals("-")) {
			throw new JsonManagerException("Not signed up yet", SpecialType.AUTHENTICATE_ERROR);
		}

		cmmsManager.requestPrivacyApproval(userName, socialType, friendSocialId);
	}

	/*
	 * Respond on a permission request from a friend
	 */
	public static void respondPrivacyRequest(String socialType, String friendSocialId, String response) throws JsonManagerException {

		if (!checkForConnection()) {
			throw new JsonManagerException("No connection", SpecialType.NOT_CONNECTED);
		}

		if (userName == null || userName.equals("-")) {
			throw new JsonManagerException("Not signed up yet", SpecialType.AUTHENTICATE_ERROR);
		}

		cmmsManager.respondPrivacyRequest(userName, socialType, friendSocialId, response);
	}

	/*
	 * Assign additional identity
	 */
	public static CmmsApiAdditionalIdentity assignAdditionalIdentity(String validationCode) throws JsonManagerException {

		if (!checkForConnection()) {
			throw new JsonManagerException("No connection", SpecialType.NOT_CONNECTED);
		}

		if (userName == null || userName.equals("-")) {
			throw new JsonManagerException("Not signed up yet", SpecialType.AUTHENTICATE_ERROR);
		}

		// requestId must come from an earlier validation (or domain list) call in this process,
		// and a validation code is required as well.
		if (requestId == null || validationCode == null) {
			throw new JsonManagerException("Validation is required before assigning an additional identity", SpecialType.AUTHENTICATE_ERROR);
		}

		AdditionalIdentity additionalIdentity = cmmsManager.assignAdditionalIdentity(userName, requestId, validationCode);
		Log.d(TAG, additionalIdentity.toString());
		// Only the id and phone number of the assigned identity are returned.
		return new CmmsApiAdditionalIdentity(additionalIdentity.getId(), additionalIdentity.getPhoneNumber());
	}

	/*
	 * Unassign additional identity
	 */
	public static void unassignAdditionalIdentity(CmmsApiAdditionalIdentity additionalIdentity) throws JsonManagerException {

		if (!checkForConnection()) {
			throw new JsonManagerException("No connection", SpecialType.NOT_CONNECTED);
		}

		if (userName == null || userName.equals("-")) {
			throw new JsonManagerException("Not signed up yet", SpecialType.AUTHENTICATE_ERROR);
		}

		// Only the identity id is sent, so a caller-built object with just the id is enough.
		cmmsManager.unassignAdditionalIdentity(userName, additionalIdentity.getId());
	}

	/*
	 * Unassign Primary Device
	 */
	public static void unassignDevice() throws JsonManagerException {

		if (!checkForConnection()) {
			throw new JsonManagerException("No connection", SpecialType.NOT_CONNECTED);
		}

		if (userName == null || userName.equals("-")) {
			throw new JsonManagerException("Not signed up yet", SpecialType.AUTHENTICATE_ERROR);
		}

		// clear runs only after the server call returns. If the call throws, the local credentials
		// are kept.
		cmmsManager.unassignDevice(userName);
		clear();
	}

	/*
	 * Deactivate Service
	 */
	public static void deactivateService() throws JsonManagerException {

		if (!checkForConnection()) {
			throw new JsonManagerException("No connection", SpecialType.NOT_CONNECTED);
		}

		if (userName == null || userName.equals("-")) {
			throw new JsonManagerException("Not signed up yet", SpecialType.AUTHENTICATE_ERROR);
		}

		cmmsManager.deactivateService(userName);
		clear();
	}

	/**
	 * Resets credentials to the "-" placeholder in memory and in preferences. The manager's auth
	 * user and password, requestId and urlPosition are left untouched.
	 */
	private static void clear() {

		userName = "-";
		password = "-";
		SharedPreferences sp = context.getSharedPreferences(CMMSAPI, Context.MODE_PRIVATE);
		SharedPreferences.Editor ed = sp.edit();
		ed.putString("userName", userName);
		ed.putString("password", password);
	    ed.commit();
	    Log.d(TAG, "Saved user name " + userName + " and password " + password + " in the cache");
	}

	/*
	 * Update Ranking
	 */
	public static CmmsApiContactsRanking updateRanking(int currentRanking) throws JsonManagerException {

		if (!checkForConnection()) {
			throw new JsonManagerException("No connection", SpecialType.NOT_CONNECTED);
		}

		if (userName == null || userName.equals("-")) {
			throw new JsonManagerException("Not signed up yet", SpecialType.AUTHENTICATE_ERROR);
		}

		// The server answers with the rankings of application users, converted here one entry at a
		// time.
		ContactsRanking contactsRanking = cmmsManager.updateRanking(userName, currentRanking);
		List<SingleUserRanking> applicationUserRankings = contactsRanking.getApplicationUserRankings();
		List<CmmsApiSingleUserRanking> singleUserRankings = new ArrayList<CmmsApiSingleUserRanking>();
		for (SingleUserRanking singleUserRanking : applicationUserRankings) {
			singleUserRankings.add(new CmmsApiSingleUserRanking(singleUserRanking.getUserId(), singleUserRanking.getPrimaryPhoneNumber(), singleUserRanking.getCurrentRanking()));
		}
		return new CmmsApiContactsRanking(singleUserRankings);
	}

	/*
	 * Perform Black List Manipulation
	 */
	public static void performBlackListManipulation(List<CmmsApiBlackListManipulationInstruction> blackListManipulationRequest) throws JsonManagerException {

		if (!checkForConnection()) {
			throw new JsonManagerException("No connection", SpecialType.NOT_CONNECTED);
		}
		// No sign-up check is made here, and a null list throws NullPointerException. Each
		// instruction's fields are copied in constructor order.
		List<BlackListManipulationInstruction> list = new ArrayList<BlackListManipulationInstruction>();
		for (CmmsApiBlackListManipulationInstruction instruction : blackListManipulationRequest) {
			list.add(new BlackListManipulationInstruction(instruction.getUserId(), instruction.getPrimaryPhoneNumber(), instruction.isBlockCall(), instruction.isBlockChat(), instruction.getContactType(),
					instruction.getAlternativeIdentityPhoneNumber(), instruction.getSocialId(), instruction.getSocialType()));
		}
		BlackListManipulationList instruction = new BlackListManipulationList(list);
		cmmsManager.performBlackListManipulation(userName, instruction);
	}

	/*
	 * Get Black List status
	 */
	public static List<CmmsApiBlackListManipulationInstruction> getBlackListStatus() throws JsonManagerException {

		if (!checkForConnection()) {
			throw new JsonManagerException("No connection", SpecialType.NOT_CONNECTED);
		}
		// The reverse conversion of performBlackListManipulation, with the same field order.
		BlackListManipulationList list = cmmsManager.getBlackListStatus(userName);
		List<CmmsApiBlackListManipulationInstruction> res = new ArrayList<CmmsApiBlackListManipulationInstruction>();
		for (BlackListManipulationInstruction instruction : list.getInstructions()) {
			res.add(new CmmsApiBlackListManipulationInstruction(instruction.getUserId(), instruction.getPrimaryPhoneNumber(), instruction.isBlockCall(), instruction.isBlockChat(), instruction.getContactType(),
					instruction.getAlternativeIdentityPhoneNumber(), instruction.getSocialId(), instruction.getSocialType()));
		}
		return res;
	}

	/*
	 * Social post update
	 */
	public static void socialStatusUpdate(String socialType, String body, String target, String targetSocialId) throws JsonManagerException {

		if (!checkForConnection()) {
			throw new JsonManagerException("No connection", SpecialType.NOT_CONNECTED);
		}
		// The arguments are forwarded unchanged, without a sign-up check.
		cmmsManager.socialStatusUpdate(userName, socialType, body, target, targetSocialId);
	}

	/**
	 * Values are in milliseconds and are forwarded to the manager unchecked.
	 */
	public static void setShortTimeout(int milliSeconds) {

		cmmsManager.setShortTimeout(milliSeconds);
	}

	public static int getShortTimeout() {

		return cmmsManager.getShortTimeout();
	}

	public static void setLongTimeout(int milliSeconds) {

		cmmsManager.setLongTimeout(milliSeconds);
	}

	public static int getLongTimeout() {

		return cmmsManager.getLongTimeout();
	}

	/*
	 * Connection check is disabled; always reports a connection.
	 */
	private static boolean checkForConnection() {	

	    return true;
	}

	/**
	 * Written synchronously to the same preferences file; needs init to have set context.
	 */
	public static void setCharacterFilter(String filter) {
		SharedPreferences sp = context.getSharedPreferences(CMMSAPI, Context.MODE_PRIVATE);
		SharedPreferences.Editor ed = sp.edit();
		ed.putString(CHARACTER_FILTER, filter);
	    ed.commit();
	}

	/**
	 * Returns STANDARD_FILTER when no filter has been saved yet.
	 */
	public static String getCharacterFilter() {
		return context.getSharedPreferences(CMMSAPI, Context.MODE_PRIVATE).getString(CHARACTER_FILTER, STANDARD_FILTER);
	}

	public static ClientLanguageResourceResultWrapper getClientLanguageResource(String domain, String languageCode, String platform, String version, String filePath,
			boolean changeAddress) {
		// No connection check is made here, and no exception is declared.
		ClientLanguageResourceResultWrapper res = cmmsManager.getClientLanguageResource(domain, languageCode, platform, version, filePath);
		// With changeAddress true, a null or unsuccessful result triggers setNextUrl, which resets
		// the base URL and saves the position. The result is still returned unchanged, including
		// null.
		if (changeAddress && (res == null || !res.isOperationResult())) {
			setNextUrl();
		}
		return res;
	}
	
	/**
	 * Uses the device parameters and stored userName from init or signup, with no sign-up check.
	 */
	public static CallInfoResultWrapper getCallInfo(String token, String sipUserName)throws JsonManagerException{
		return cmmsManager.getCallInfo(mdp, userName, sipUserName, token);
	}

	public static boolean sendSms(String from, String to, String message) throws JsonManagerException{
		return cmmsManager.sendSms(from, to, message);
	}

	/**
	 * These calls take the username as a parameter, which hides the static field, so callers
	 * choose the account explicitly.
	 */
	public static CmmsApiGetPopupResponse getPopup(String userName) throws JsonManagerException{
		return cmmsManager.getPopup(userName);
	}

	public static boolean signPopup(String userName)throws JsonManagerException{
		return cmmsManager.signPopup(userName);
	}

	public static boolean updateClientStatus(String userName, int status) throws JsonManagerException{
		return cmmsManager.updateClientStatus(userName, status);
	}

	public static int getClientStatus(String userName) throws JsonManagerException{
		return cmmsManager.getClientStatus(userName);
	}

}
