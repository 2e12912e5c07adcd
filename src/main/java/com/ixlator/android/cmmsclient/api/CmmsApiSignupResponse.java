package com.ixlator.android.cmmsclient.api;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Encapsulates all information returned back to subscriber after a successful signup
 * <p/>
 * Contains resource, service and voip policy allocation plans of subscriber, initial balance information
 * and user assignments (identities, preferences) retrieved by request from server. Note that user light provisioning
 * upon login server will attach\associate the identities using this information. (e.g phone numbers, social associated)
 */
public class CmmsApiSignupResponse extends BaseCmmsObject {

    /**
     * The lists and the preferences map are private copies filled by the constructor. The
     * remaining fields are final and hold references as given.
     */
    private final String signupLoginNotification;
    private final List<CmmsApiAdditionalIdentity> knownAdditionalIdentities = new ArrayList<CmmsApiAdditionalIdentity>();
    private final List<CmmsApiSocialIdentity> knownSocialIdentities = new ArrayList<CmmsApiSocialIdentity>();
    private final Map<String, String> preferences = new HashMap<String, String>();
    private final String phoneNumber;
    private final String username;
    private final String password;
    private final CmmsApiLoginResponse loginResponse;

    /**
     * Constructor for json serialization into an instance
     * @param signupLoginNotification A detailed text describing server signup result (e.g another user as already registered with that user name)
     * @param phoneNumber The primary phone number of the user [e164 format]
     * @param username The user name of the subscriber (if not assigned the same as phone number)
     * @param password The password of the subscriber (if not assigned a default password)
     * @param knownAdditionalIdentities A list of additional phone numbers assigned to the user
     * @param knownSocialIdentities A list of identities assigned to the user
     * @param loginResponse The login response of the subscriber
     * @param preferences A set of key\value preferences that were associated to current user in social networks user of
     * @throws NullPointerException if any of the lists or the preferences map is null
     */
    public CmmsApiSignupResponse(String signupLoginNotification,
                                 String phoneNumber,
                                 String username,
                                 String password,
                                 List<CmmsApiAdditionalIdentity> knownAdditionalIdentities,
                                 List<CmmsApiSocialIdentity> knownSocialIdentities,
                                 CmmsApiLoginResponse loginResponse,
                                 Map<String, String> preferences) {
        // The strings and loginResponse are stored as given and may be null. A null identity list
        // or a null preferences map throws NullPointerException in addAll or putAll.
        this.signupLoginNotification = signupLoginNotification;
        this.phoneNumber = phoneNumber;
        this.username = username;
        this.password = password;
        this.knownAdditionalIdentities.addAll(knownAdditionalIdentities);
        this.knownSocialIdentities.addAll(knownSocialIdentities);
        this.loginResponse = loginResponse;
        this.preferences.putAll(preferences);
    }

    /**
     * Retrieve A detailed text describing server signup result
     *
     * @return A detailed text describing server signup result (e.g another user as already registered with that user name)
     */
    public String getSignupLoginNotification() {
        return signupLoginNotification;
    }

    /**
     * Retrieve The primary phone number of the user [e164 format]
     *
     * @return The primary phone number of the user [e164 format]
     */
    public String getPhoneNumber() {
        return phoneNumber;
    }

    /**
     * Retrieve the user name of the subscriber
     *
     * @return The user name of the subscriber (if not assigned the same as phone number)
     */
    public String getUsername() {
        return username;
    }

    /**
     * Retrieve the password of the subscriber
     *
     * @return The password of the subscriber (if not assigned a default password)
     */
    public String getPassword() {
        return password;
    }

    /**
     * Retrieve the additional identities assigned to the user
     *
     * @return A list of additional phone numbers assigned to the user
     */
    public List<CmmsApiAdditionalIdentity> getKnownAdditionalIdentities() {
        // Returns the live list, so callers can change this object's contents through it.
        return knownAdditionalIdentities;
    }

    /**
     * Retrieve the identities assigned to the user
     *
     * @return A list of identities assigned to the user
     */
    public List<CmmsApiSocialIdentity> getKnownSocialIdentities() {
        // Returns the live list, so callers can change this object's contents through it.
        return knownSocialIdentities;
    }

    /**
     * Retrieve the login response of the subscriber
     *
     * @return The login response of the subscriber
     */
    public CmmsApiLoginResponse getLoginResponse() {
        return loginResponse;
    }

    /**
     * Retrieve preferences that were associated to current user in social networks user of
     *
     * @return A set of key\value preferences that were associated to current user in social networks user of
     */
    public Map<String, String> getPreferences() {
        // Read-only view; changes throw UnsupportedOperationException.
        return Collections.unmodifiableMap(preferences);
    }

    /**
     * Retrieve user preference by key
     *
     * @param key The key of the preference
     * @return Preference by key
     */
    public String getPreference(String key) {
        // Returns null both for an absent key and for a key mapped to null.
        return preferences.get(key);
    }

    /**
     * Prints every field and nests loginResponse's own toString, which prints null if
     * loginResponse is null.
     */
    public String toString() {
        final StringBuilder sb = new StringBuilder();
        sb.append("CmmsApiSignupResponse");
        sb.append("{signupLoginNotification='").append(signupLoginNotification).append('\'');
        sb.append(", preferences=").append(preferences);
        sb.append(", phoneNumber='").append(phoneNumber).append('\'');
        sb.append(", username='").append(username).append('\'');
        sb.append(", password='").append(password).append('\'');
        sb.append(", knownAdditionalIdentities=").append(knownAdditionalIdentities);
        sb.append(", knownSocialIdentities=").append(knownSocialIdentities);
        sb.append(", loginResponse=").append(loginResponse);
        sb.append('}');
        return sb.toString();
    }
}
