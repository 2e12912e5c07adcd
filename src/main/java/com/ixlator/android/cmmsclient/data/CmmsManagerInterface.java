/*
 * Declares the client's operations against the remote service. Configuration methods set the base
 * URL, domain, credentials, endpoint, URLs and the two timeouts. Request methods mostly take a
 * token string and return a parsed response object, a boolean or nothing. Every request method
 * except getClientLanguageResource declares JsonManagerException, and getUserCredentials also
 * declares JSONException. None of the configuration methods declares a checked exception.
 */
package com.ixlator.android.cmmsclient.data;

import com.ixlator.android.cmmsclient.api.ClientLanguageResourceResultWrapper;
import com.ixlator.android.cmmsclient.api.CmmsApiGetPopupResponse;
import com.oblezo.ws.hostlynx.services.integration.client.v2.CallInfoResultWrapper;

import org.json.JSONException;

public interface CmmsManagerInterface {

    void setBaseUrl(String value);
    /**
     * The name begins with a lowercase b after "set", so implementations must override exactly
     * setbaseUrlVersion.
     */
    void setbaseUrlVersion(String value);
    void setDomainName(String value);

    /**
     * This reports its outcome as a boolean rather than a response object, and it takes a popup id
     * instead of a token.
     */
    boolean signPopup(String popupId) throws JsonManagerException;

    void disconnectSocialNetwork(String token, String socialType) throws JsonManagerException;

    /**
     * The result has the same BlackListManipulationList type that performBlackListManipulation
     * accepts. Its list is read-only, though, so new instructions must go into a new list.
     */
    BlackListManipulationList getBlackListStatus(String token) throws JsonManagerException;

    void performBlackListManipulation(String token, BlackListManipulationList blackListManipulationList)
            throws JsonManagerException;

    void requestPrivacyApproval(String token, String socialId, String socialType)
            throws JsonManagerException;

    void connectSocialNetwork(String token, String socialType, String callbackUrl) throws JsonManagerException;

    /**
     * This is the only request method that declares no checked exception, so callers have no
     * JsonManagerException to catch here.
     */
    ClientLanguageResourceResultWrapper getClientLanguageResource(String version,
                                                                  String platform,
                                                                  String dev,
                                                                  String language,
                                                                  String token);

    /**
     * Callers must handle both checked exception types here.
     */
    UserCredentialsResponse getUserCredentials(String token) throws JsonManagerException, JSONException;

    CallInfoResultWrapper getCallInfo(MobileDeviceParams mobileDevice,
                                      String token,
                                      String callId,
                                      String phoneNumber) throws JsonManagerException;

    SocialContactsResponse getSocialContacts(String token,
                                             String socialType,
                                             String query) throws JsonManagerException;

    /**
     * Same parameters as getSocialContacts, plus an int offset and limit for paging.
     */
    SocialContactsResponse getSocialContactsPaging(String token,
                                                   String socialType,
                                                   String query,
                                                   int offset,
                                                   int limit) throws JsonManagerException;

    SocialIdentity getSocialIdentity(String token,
                                     String query) throws JsonManagerException;

    void saveSocialPrivacySettings(String token,
                                   String socialType,
                                   SocialPrivacySettings socialPrivacySettings) throws JsonManagerException;

    void socialStatusUpdate(String token,
                            String socialType,
                            String userId,
                            String statusType,
                            String payload) throws JsonManagerException;

    AddressBookSyncResponse checkAddressBookRecords(String token,
                                                    boolean force,
                                                    AddressBookSyncRequest addressBookRecords) throws JsonManagerException;

    void respondPrivacyRequest(String token,
                               String socialServiceType,
                               String response,
                               String socialServiceUserId) throws JsonManagerException;

    void updatePushToken(String token, String pushToken) throws JsonManagerException;

    void savePreferences(String token, SavePreferencesRequest preference) throws JsonManagerException;

    /**
     * Unlike most request methods, this takes no token, and it returns a boolean.
     */
    boolean sendSms(String senderPhoneNumber, String destPhoneNumber, String message) throws JsonManagerException;

    /**
     * Takes a country code and device parameters but no token.
     */
    LoginResponse login(String countryCode,
                        MobileDeviceParams mobileDeviceParams) throws JsonManagerException;

    PhoneValidationResponse validateMobileNumber(
            String phoneNumber,
            String countryCode,
            String verificationCode,
            String userAccountId,
            boolean isDataShared,
            String interLanguage,
            String pushToken,
            String clientStatus,
            String appMemory) throws JsonManagerException;

    /**
     * Takes the first seven parameters of validateMobileNumber but not clientStatus or appMemory.
     */
    PhoneValidationResponse validateMobileNumberSBB(
            String phoneNumber,
            String countryCode,
            String verificationCode,
            String userAccountId,
            boolean isDataShared,
            String interLanguage,
            String pushToken) throws JsonManagerException;

    SignupResponse signup(String countryCode, String userAccountId,
                          MobileDeviceParams mobileDeviceParams) throws JsonManagerException;

    void unassignDevice(String cmmsAuthToken) throws JsonManagerException;

    /**
     * Client status is passed as an int here and returned as an int by getClientStatus.
     */
    boolean updateClientStatus(String token, int clientStatus) throws JsonManagerException;

    void deactivateService(String token) throws JsonManagerException;

    void setAuthUser(String authUser);

    void setPassword(String password);

    void setEndPoint(String endPoint);

    void setUrls(String[] urls);

    int getClientStatus(String token) throws JsonManagerException;

    BalanceInformation getBalance(String token) throws JsonManagerException;

    /**
     * The setter parameter names give the unit as milliseconds.
     */
    int getLongTimeout();

    void setLongTimeout(int longTimeoutMs);

    int getShortTimeout();

    void setShortTimeout(int shortTimeoutMs);

    /**
     * Both external-id choices are passed as strings rather than booleans, and no token is passed.
     */
    AdditionalIdentity assignAdditionalIdentity(
            String usePrimaryPhoneNumberAsExternalId,
            String useSecondaryPhoneNumberAsExternalId,
            String secondaryPhoneNumber) throws JsonManagerException;

    /**
     * Takes no arguments. The response's domains field is parsed into one DomainListObject per
     * entry.
     */
    DomainListResponse getDomains() throws JsonManagerException;

    ContactsRanking updateRanking(String externalId, int oldIndex) throws JsonManagerException;

    void unassignAdditionalIdentity(String token, long secondaryUserId) throws JsonManagerException;

    /**
     * Takes fcnResellerKey instead of a token.
     */
    CmmsApiGetPopupResponse getPopup(String fcnResellerKey) throws JsonManagerException;
}
