/*
 * Read-only pair of an error code and a description, parsed from a JSON error body;
 * BaseJsonManager.checkForError uses it to carry the server's explanation along with the HTTP
 * status.
 */
package com.rest.android.cmsclient.data;

import org.json.JSONObject;

/**
 * Error body a server sends with an HTTP status of 400 or above: an error code and its text.
 */
public class ErrorResponse extends BaseJsonObject {

    private final int errorCode;

    private final String errorDescription;

    public ErrorResponse(JSONObject jsonObject) {
        // Both values come through the inherited helpers, so a missing field takes whatever
        // default they return.
        this.errorCode = getJsonIntValue(jsonObject, "errorCode");
        this.errorDescription = getJsonStringValue(jsonObject, "errorDescription");
    }

    public int getErrorCode() {
        return errorCode;
    }

    public String getErrorDescription() {
        return errorDescription;
    }

    /**
     * Declares no JSONException, unlike Attribute, so a failing put is swallowed and the object is
     * returned with whatever was already added.
     */
    @Override
    public JSONObject toJsonObject() {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("errorCode", errorCode);
            jsonObject.put("errorDescription", errorDescription);
        } catch (org.json.JSONException e) {
            // put only fails for non-finite numbers
        }
        return jsonObject;
    }

    @Override
    public String toString() {
        return "ErrorResponse{errorCode=" + errorCode + ", errorDescription='" + errorDescription + "'}";
    }
}
