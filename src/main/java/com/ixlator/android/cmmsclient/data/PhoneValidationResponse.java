/*
 * Parses a validation reply into its request id plus an attribute map kept by the base class, and
 * toJsonObject writes the same two parts back out.
 */
package com.ixlator.android.cmmsclient.data;

import java.util.HashMap;
import java.util.Map;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reply to a mobile number validation: the request id the signup quotes, and attributes.
 */
public class PhoneValidationResponse extends BaseJsonObjectWithAttributes implements Jsonable {

    private String requestId;

    public PhoneValidationResponse(JSONObject json) throws JSONException {
        // Hands the base class the JSON key "attributes", and readAttributes(json) then fills the
        // inherited map that getAttribute reads.
        super("attributes");
        requestId = getJsonStringValue(json, "requestId");
        readAttributes(json);
    }

    public String getRequestId() {
        return requestId;
    }

    public Map<String, String> getAttributes() {
        return super.getAttributes();
    }

    /**
     * Returns null when no attribute is stored under that type.
     */
    public String getAttribute(String type) {
        return attributes.get(type);
    }

    @Override
    public JSONObject toJsonObject() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("requestId", requestId);
        writeAttributes(json);
        return json;
    }

    @Override
    public String toJsonString() throws JSONException {
        return toJsonObject().toString();
    }

    @Override
    public String toString() {
        // The attributes are left out of the string form, so only the request id shows.
        return "PhoneValidationResponse{" + "requestId=" + requestId + "}";
    }
}
