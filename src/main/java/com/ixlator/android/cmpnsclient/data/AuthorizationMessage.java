/*
 * Models an authorization message holding an auth token, a device registration id and an "@type"
 * value, all fixed at construction. It is either parsed from a JSONObject or built from explicit
 * values, and toJsonObject emits the same three keys, which the inherited toJsonString turns into
 * text.
 */
package com.ixlator.android.cmpnsclient.data;

import org.json.JSONException;
import org.json.JSONObject;

public class AuthorizationMessage extends BaseJsonObject implements Jsonable {

    private final String authToken;
    private final String deviceRegistrationId;
    private final String type;

    /**
     * Missing keys, or a null json, leave the matching field null because getJsonStringValue
     * swallows lookup failures rather than throwing.
     */
    public AuthorizationMessage(JSONObject json) throws JSONException {
        authToken = getJsonStringValue(json, "authToken");
        deviceRegistrationId = getJsonStringValue(json, "deviceRegistrationId");
        type = getJsonStringValue(json, "@type");
    }

    public AuthorizationMessage(String authToken, String deviceRegistrationId, String type) {
        this.authToken = authToken;
        this.deviceRegistrationId = deviceRegistrationId;
        this.type = type;
    }

    public String getAuthToken() {
        return authToken;
    }

    public String getDeviceRegistrationId() {
        return deviceRegistrationId;
    }

    public String getType() {
        return type;
    }

    @Override
    public JSONObject toJsonObject() throws JSONException {
        // Fields are written as they are; put with null removes the key, so a null authToken
        // yields an object with only "@type" and "deviceRegistrationId".
        JSONObject json = new JSONObject();
        json.put("authToken", authToken);
        json.put("@type", type);
        json.put("deviceRegistrationId", deviceRegistrationId);
        return json;
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder();
        sb.append("AuthorizationMessage");
        sb.append("{authToken='").append(authToken).append('\'');
        sb.append("{@type='").append(type).append('\'');
        sb.append(", deviceRegistrationId='").append(deviceRegistrationId).append('\'');
        sb.append('}');
        return sb.toString();
    }
}
