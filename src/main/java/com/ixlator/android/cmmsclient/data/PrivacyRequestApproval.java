/*
 * Wraps a single approval status string, built from JSON or from a value and written back under
 * the same "approvalStatus" key. The class is package-private, so only this package uses it.
 */
package com.ixlator.android.cmmsclient.data;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Body of the answer to a privacy request: the approval status.
 */
class PrivacyRequestApproval extends BaseJsonObject implements Jsonable {

    private String approvalStatus;

    public PrivacyRequestApproval(JSONObject json) throws JSONException {
        approvalStatus = getJsonStringValue(json, "approvalStatus");
    }

    /**
     * Keeps the status as given; a null status is later dropped from the JSON, since org.json
     * removes a key put with null.
     */
    public PrivacyRequestApproval(String approvalStatus) {
        this.approvalStatus = approvalStatus;
    }

    public String getApprovalStatus() {
        return approvalStatus;
    }

    @Override
    public JSONObject toJsonObject() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("approvalStatus", approvalStatus);
        return json;
    }

    @Override
    public String toJsonString() throws JSONException {
        return toJsonObject().toString();
    }

    @Override
    public String toString() {
        return "PrivacyRequestApproval{" + "approvalStatus=" + approvalStatus + "}";
    }
}
