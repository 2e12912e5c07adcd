/*
 * Reads an id and a phone number from a JSON object and writes them back under the same keys, "id"
 * and "phoneNumber", that the constructor reads.
 */
package com.ixlator.android.cmmsclient.data;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A further phone number assigned to a user.
 */
public class AdditionalIdentity extends BaseJsonObject implements Jsonable {

    private long id;

    private String phoneNumber;

    public AdditionalIdentity(JSONObject json) throws JSONException {
        // Key lookup and the handling of missing keys are left to the inherited helpers.
        id = getJsonLongValue(json, "id");
        phoneNumber = getJsonStringValue(json, "phoneNumber");
    }

    public long getId() {
        return id;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    @Override
    public JSONObject toJsonObject() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("id", id);
        json.put("phoneNumber", phoneNumber);
        return json;
    }

    @Override
    public String toJsonString() throws JSONException {
        // Produces compact JSON text with no indentation.
        return toJsonObject().toString();
    }

    @Override
    public String toString() {
        // Prints both fields, phone number included.
        return "AdditionalIdentity{" + "id=" + id + ", " + "phoneNumber=" + phoneNumber + "}";
    }
}
