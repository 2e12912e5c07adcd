/*
 * Turns a signup reply into credentials, a phone number, a notification string, two identity
 * lists, an optional nested LoginResponse and inherited attributes, and back again. Parsing hands
 * each list element and the nested login to that type's own JSON constructor, so a format change
 * there shows up here. The lists are final and start empty. toJsonObject always writes them as
 * arrays and leaves the login key out when there is no login.
 */
package com.ixlator.android.cmmsclient.data;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reply to a signup: the credentials given to the user, their known identities and the login that came with it.
 */
public class SignupResponse extends BaseJsonObjectWithAttributes implements Jsonable {

    private String username;

    private String password;

    private String phoneNumber;

    private String signupLoginNotification;

    private final List<AdditionalIdentity> knownAdditionalIdentities = new ArrayList<AdditionalIdentity>();

    private final List<SocialIdentity> knownSocialIdentities = new ArrayList<SocialIdentity>();

    private LoginResponse loginResponse;

    public SignupResponse(JSONObject json) throws JSONException {
        super("attributes");
        username = getJsonStringValue(json, "username");
        password = getJsonStringValue(json, "password");
        phoneNumber = getJsonStringValue(json, "phoneNumber");
        signupLoginNotification = getJsonStringValue(json, "signupLoginNotification");
        // Identities may come as an array or as a single object, and a null result leaves the list
        // empty. For example, an array of two objects gives two AdditionalIdentity items, and one
        // object on its own gives one.
        Object knownAdditionalIdentitiesObject = getObjectValue(json, "knownAdditionalIdentities");
        if (knownAdditionalIdentitiesObject instanceof JSONArray) {
            JSONArray array = (JSONArray) knownAdditionalIdentitiesObject;
            for (int i = 0; i < array.length(); i++) {
                // getJSONObject throws JSONException when an element is not an object, which
                // aborts the whole constructor.
                knownAdditionalIdentities.add(new AdditionalIdentity(array.getJSONObject(i)));
            }
        } else if (knownAdditionalIdentitiesObject != null) {
            // A lone value that is not a JSONObject makes this cast throw ClassCastException.
            knownAdditionalIdentities.add(new AdditionalIdentity((JSONObject) knownAdditionalIdentitiesObject));
        }
        // Social identities follow the same array-or-single-object rule.
        Object knownSocialIdentitiesObject = getObjectValue(json, "knownSocialIdentities");
        if (knownSocialIdentitiesObject instanceof JSONArray) {
            JSONArray array = (JSONArray) knownSocialIdentitiesObject;
            for (int i = 0; i < array.length(); i++) {
                knownSocialIdentities.add(new SocialIdentity(array.getJSONObject(i)));
            }
        } else if (knownSocialIdentitiesObject != null) {
            knownSocialIdentities.add(new SocialIdentity((JSONObject) knownSocialIdentitiesObject));
        }
        JSONObject loginResponseJson = getJsonObjectValue(json, "loginResponse");
        // With no nested object the login stays null, so callers of getLoginResponse must handle
        // null.
        loginResponse = loginResponseJson == null ? null : new LoginResponse(loginResponseJson);
        readAttributes(json);
    }

    public String getUsername() {
        return username;
    }

    public String getPassword() {
        return password;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    public String getSignupLoginNotification() {
        return signupLoginNotification;
    }

    /**
     * Returns the live list, so changes by the caller alter this response and its next JSON.
     */
    public List<AdditionalIdentity> getKnownAdditionalIdentities() {
        return knownAdditionalIdentities;
    }

    public List<SocialIdentity> getKnownSocialIdentities() {
        return knownSocialIdentities;
    }

    public LoginResponse getLoginResponse() {
        return loginResponse;
    }

    public Map<String, String> getAttributes() {
        return super.getAttributes();
    }

    public String getAttribute(String type) {
        return attributes.get(type);
    }

    @Override
    public JSONObject toJsonObject() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("username", username);
        json.put("password", password);
        json.put("phoneNumber", phoneNumber);
        json.put("signupLoginNotification", signupLoginNotification);
        // Both identity lists are always written, as empty arrays when they hold nothing.
        JSONArray knownAdditionalIdentitiesArray = new JSONArray();
        for (AdditionalIdentity item : knownAdditionalIdentities) {
            knownAdditionalIdentitiesArray.put(item.toJsonObject());
        }
        json.put("knownAdditionalIdentities", knownAdditionalIdentitiesArray);
        JSONArray knownSocialIdentitiesArray = new JSONArray();
        for (SocialIdentity item : knownSocialIdentities) {
            knownSocialIdentitiesArray.put(item.toJsonObject());
        }
        json.put("knownSocialIdentities", knownSocialIdentitiesArray);
        // org.json removes a key put with null, so a missing login is left out of the output
        // rather than written as null.
        json.put("loginResponse", loginResponse == null ? null : loginResponse.toJsonObject());
        writeAttributes(json);
        return json;
    }

    @Override
    public String toJsonString() throws JSONException {
        return toJsonObject().toString();
    }

    @Override
    public String toString() {
        return "SignupResponse{" + "username=" + username + ", " + "password=" + password + ", " + "phoneNumber=" + phoneNumber + ", " + "signupLoginNotification=" + signupLoginNotification + ", " + "knownAdditionalIdentities=" + knownAdditionalIdentities + ", " + "knownSocialIdentities=" + knownSocialIdentities + ", " + "loginResponse=" + loginResponse + "}";
    }
}
