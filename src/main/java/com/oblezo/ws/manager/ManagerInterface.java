/*
 * Declares the client-side contract a manager implements against the mobile web service: init
 * overloads set up the backend connection, then calls such as signup, combinedLogin, keepAlive,
 * sendSms, triggerCallback, queryApplicationUsers and getToken each return a result wrapper from
 * the distribution client packages. No method declares a checked exception, so callers learn of
 * failures from the returned wrapper or from getLastErrorFromCMS, which takes no request argument
 * and so reports one error held by the manager rather than one per call. WsManagerInterface and
 * CmsManagerInterface extend it without additions, while CmsManagerInterfaceV6 adds activation,
 * authentication and service lifecycle calls.
 */
package com.oblezo.ws.manager;

import android.content.Context;

import com.oblezo.ws.hostlynx.services.distribution.client.base.BApplicationUsersQueryResultWrapper;
import com.oblezo.ws.hostlynx.services.distribution.client.base.BCmsError;
import com.oblezo.ws.hostlynx.services.distribution.client.base.BCombinedLoginResultWrapper;
import com.oblezo.ws.hostlynx.services.distribution.client.base.BKeepAliveResultWrapper;
import com.oblezo.ws.hostlynx.services.distribution.client.base.BNativeAddressBookEntry;
import com.oblezo.ws.hostlynx.services.distribution.client.base.BSmsResultWrapper;
import com.oblezo.ws.hostlynx.services.distribution.client.base.BTriggerCallbackResultWrapper;
import com.oblezo.ws.hostlynx.services.distribution.client.base.BUiInfo;
import com.oblezo.ws.hostlynx.services.distribution.client.v4.token.base.BTokenResultWrapper;

import java.util.List;

/**
 * The init overloads form a ladder: each longer one adds backupUrls, then isLogActive, then
 * connectionTimeout to the four common arguments; the values the shorter forms use for the omitted
 * ones are left to the implementation.
 */
public interface ManagerInterface {

	/**
	 * This is the first step the SDK user needs to call. This will enable the SDK to start and get
	 * the client configuration. In the current SDK the mobile WS migdht return ERROR_CODE but
	 * it will be filtered out by this SDK. If the ws url is wrong an http404 error might be returned instead.
	 *
	 * @param backendUrl the Mobile WS url that we will connect to (maybe PROD domain / QA domain / custom DEV domain).
	 * If null or empty string is provided- the SDK will use a default (production) url that was set at build
	 * @param clientKey the client key to identify our client/account.
	 * @param applicationContext the Android app context. Passing an application nstead of an activity context is required
	 * @param clientLanguage the language requested for the application (affects error messages that can be returned by ws)
	 */
	public void init(String backendUrl,
			String clientKey,
			Context applicationContext,
			String clientLanguage,
			List<String> backupUrls);
	/**
	 * This is the first step the SDK user needs to call. This will enable the SDK to start and get
	 * the client configuration. In the current SDK the mobile WS migdht return ERROR_CODE but
	 * it will be filtered out by this SDK. If the ws url is wrong an http404 error might be returned instead.
	 *
	 * @param backendUrl the Mobile WS url that we will connect to (maybe PROD domain / QA domain / custom DEV domain).
	 * If null or empty string is provided- the SDK will use a default (production) url that was set at build
	 * @param clientKey the client key to identify our client/account.
	 * @param applicationContext the Android app context. Passing an application nstead of an activity context is required
	 * @param clientLanguage the language requested for the application (affects error messages that can be returned by ws)
	 */
	public void init(String backendUrl,
			String clientKey,
			Context applicationContext,
			String clientLanguage,
			List<String> backupUrls,boolean isLogActive);


	/**
	 * This is the first step the SDK user needs to call. This will enable the SDK to start and get
	 * the client configuration. In the current SDK the mobile WS migdht return ERROR_CODE but
	 * it will be filtered out by this SDK. If the ws url is wrong an http404 error might be returned instead.
	 *
	 * @param backendUrl the Mobile WS url that we will connect to (maybe PROD domain / QA domain / custom DEV domain).
	 * If null or empty string is provided- the SDK will use a default (production) url that was set at build
	 * @param clientKey the client key to identify our client/account.
	 * @param applicationContext the Android app context. Passing an application nstead of an activity context is required
	 * @param clientLanguage the language requested for the application (affects error messages that can be returned by ws)
	 */

	public void init(String backendUrl,
			String clientKey,
			Context applicationContext,
			String clientLanguage);

	/**
	 * This is the first step the SDK user needs to call. This will enable the SDK to start and get
	 * the client configuration. In the current SDK the mobile WS migdht return ERROR_CODE but
	 * it will be filtered out by this SDK. If the ws url is wrong an http404 error might be returned instead.
	 *
	 * @param backendUrl the Mobile WS url that we will connect to (maybe PROD domain / QA domain / custom DEV domain).
	 * If null or empty string is provided- the SDK will use a default (production) url that was set at build
	 * @param clientKey the client key to identify our client/account.
	 * @param applicationContext the Android app context. Passing an application nstead of an activity context is required
	 * @param clientLanguage the language requested for the application (affects error messages that can be returned by ws)
	 */

	public void init(String backendUrl,
												String clientKey,
												Context applicationContext,
												String clientLanguage,
												List<String> backupUrls,
												boolean isLogActive,
												int connectionTimeout);
	
	
	
	/**
	 * Stores an identifier as manager state; the interface puts no rule on null or empty values.
	 */
	public void setUniqueUserIdentifier(String uniqueUserIdentifier);
	/**
	 * Pairs with setUniqueUserIdentifier; what it returns before any set is left to the
	 * implementation.
	 */
	public String getUniqueUserIdentifier();
	
    /**
     * Returns the common BaseSRW type so each protocol version can hand back its own subclass,
     * such as the v5 and v6 SRW classes that wrap their version's SignupResultWrapper.
     */
    public BaseSRW signup(String phoneNumber);


	/**
	 * Combined login request.
	 *  
	 * @return a {@link BCombinedLoginResultWrapper} full of information :-)
	 */
    public BCombinedLoginResultWrapper combinedLogin();
    /**
     * Same request as combinedLogin() but with caller-supplied BUiInfo; both return the same
     * wrapper type, so result handling can be shared.
     */
    public BCombinedLoginResultWrapper combinedLogin(BUiInfo uiInfo);

    /**
     * Runs a SMS request to our (cms) server , which then will use IM API to send the sms to the user.
     * @param message to be sent to the user
     */
    public BSmsResultWrapper sendSms(String accountId, String message);
    
    /**
     * This function should be called (as part of heartbeat request from the user) only if
     * the client is a callback-client (supports calling back the user)- since it is the way we know
     * to make the callback (and show an appropriate UI warning the user).
     * This function is not related in any way to our recognition of inactive users.
     * @param phoneNumber The number that we are going to call back
     * @return result 
     */
	public BTriggerCallbackResultWrapper triggerCallback(String phoneNumber);
	/**
	 * This keepAlive request is a MUST in the SDK. Even in UCIP client, we need to hearbeat the
	 * Sipserver of the clients.
	 * This request will return an object which may return an array of messages- which we will use
	 * to implement internal messaging system
	 */
	public BKeepAliveResultWrapper keepAlive();
	/**
	 * Query application phone book using partial string (such as 1634)
	 * queryString is the data we request to search
	 * Also we pass the native addressbook entries, and a boolean that indicates whether
	 * we want to perform the search only on this list or should we reach out to the cms- in
	 * order to search the server phonebook for the  client.
	 *
	 * @return both contacts from the server address bood , and the results of the streamed gv contacts
	 *         that are returned.
	 */
	public BApplicationUsersQueryResultWrapper queryApplicationUsers(
				String queryString,
				List<BNativeAddressBookEntry> phoneNumberDisplayNamePairs,
				boolean queryFullAddressBook);
	/**
	 * Takes no arguments, so it can only report the most recent error the manager recorded; a
	 * caller issuing several requests must read it after each one to tie an error to its request.
	 */
	public BCmsError getLastErrorFromCMS();
	

	/**
	 * Returns a wrapper type from the v4 token package, so managers of every version share that
	 * token result type.
	 */
	public BTokenResultWrapper getToken();

	/**
	 * Returns a plain int with no constants declared here, so the meaning of each value lies with
	 * the implementation.
	 */
	int getLoginMethod();
	
	/**
	 * The interval in seconds that the server wants us to send keepalive between requests
	 */
	int getKeepAliveSecondsInterval();
}
