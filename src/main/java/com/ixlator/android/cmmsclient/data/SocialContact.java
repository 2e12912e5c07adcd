/*
 * Holds seven strings about a social network contact: id, network type, three name parts, email
 * address and image URL. They are read from and written to JSON under keys named like the fields.
 * SocialApplicationContact parses and writes this as its nested object, so key changes here affect
 * that class too.
 */
package com.ixlator.android.cmmsclient.data;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A contact of the user in a social network.
 */
public class SocialContact extends BaseJsonObject implements Jsonable {

    private String socialId;

    private String socialType;

    private String firstName;

    private String lastName;

    private String middleName;

    private String emailAddress;

    private String imageUrl;

    /**
     * No checks or defaults are applied; each value is whatever getJsonStringValue returns for its
     * key.
     */
    public SocialContact(JSONObject json) throws JSONException {
        socialId = getJsonStringValue(json, "socialId");
        socialType = getJsonStringValue(json, "socialType");
        firstName = getJsonStringValue(json, "firstName");
        lastName = getJsonStringValue(json, "lastName");
        middleName = getJsonStringValue(json, "middleName");
        emailAddress = getJsonStringValue(json, "emailAddress");
        imageUrl = getJsonStringValue(json, "imageUrl");
    }

    public String getSocialId() {
        return socialId;
    }

    public String getSocialType() {
        return socialType;
    }

    public String getFirstName() {
        return firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public String getMiddleName() {
        return middleName;
    }

    public String getEmailAddress() {
        return emailAddress;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    /**
     * Null strings are dropped from the output, since org.json removes a key put with null.
     */
    @Override
    public JSONObject toJsonObject() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("socialId", socialId);
        json.put("socialType", socialType);
        json.put("firstName", firstName);
        json.put("lastName", lastName);
        json.put("middleName", middleName);
        json.put("emailAddress", emailAddress);
        json.put("imageUrl", imageUrl);
        return json;
    }

    @Override
    public String toJsonString() throws JSONException {
        return toJsonObject().toString();
    }

    @Override
    public String toString() {
        // Prints all seven fields, including the email address.
        return "SocialContact{" + "socialId=" + socialId + ", " + "socialType=" + socialType + ", " + "firstName=" + firstName + ", " + "lastName=" + lastName + ", " + "middleName=" + middleName + ", " + "emailAddress=" + emailAddress + ", " + "imageUrl=" + imageUrl + "}";
    }
}
