/*
 * Holds one user's id, primary phone number and ranking, read from JSON and written back under the
 * same keys. There is no value constructor and there are no setters, so the data does not change
 * after parsing.
 */
package com.ixlator.android.cmmsclient.data;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The ranking of one application user among the contacts.
 */
public class SingleUserRanking extends BaseJsonObject implements Jsonable {

    private long userId;

    private String primaryPhoneNumber;

    private int currentRanking;

    public SingleUserRanking(JSONObject json) throws JSONException {
        // The id is read as a long and the ranking as an int, and toJsonObject writes them with
        // the same types.
        userId = getJsonLongValue(json, "userId");
        primaryPhoneNumber = getJsonStringValue(json, "primaryPhoneNumber");
        currentRanking = getJsonIntValue(json, "currentRanking");
    }

    public long getUserId() {
        return userId;
    }

    public String getPrimaryPhoneNumber() {
        return primaryPhoneNumber;
    }

    public int getCurrentRanking() {
        return currentRanking;
    }

    /**
     * The keys match those the constructor reads, so this output can be passed back to it.
     */
    @Override
    public JSONObject toJsonObject() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("userId", userId);
        json.put("primaryPhoneNumber", primaryPhoneNumber);
        json.put("currentRanking", currentRanking);
        return json;
    }

    @Override
    public String toJsonString() throws JSONException {
        return toJsonObject().toString();
    }

    @Override
    public String toString() {
        return "SingleUserRanking{" + "userId=" + userId + ", " + "primaryPhoneNumber=" + primaryPhoneNumber + ", " + "currentRanking=" + currentRanking + "}";
    }
}
