/*
 * Request body pairing a country with address book entries, built from values or from a JSONObject
 * and turned back into JSON by toJsonObject. Each entry converts itself through
 * BNativeAddressBookEntry's own JSON constructor and toJsonObject.
 */
package com.oblezo.ws.hostlynx.services.distribution.client.base;

import com.rest.android.cmsclient.data.BaseJsonObject;
import com.rest.android.cmsclient.data.Jsonable;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Query for application users: the country of the numbers and the address book entries to match.
 */
public class BApplicationUsersQueryRequest extends BaseJsonObject implements Jsonable, Serializable {

    private String country;

    private List<BNativeAddressBookEntry> entries;

    public BApplicationUsersQueryRequest() {
    }

    public BApplicationUsersQueryRequest(String country, List<? extends BNativeAddressBookEntry> entries) {
        this.country = country;
        // Copied into a new ArrayList, so later changes to the caller's list don't reach this
        // request; a null list stays null.
        this.entries = entries == null ? null : new ArrayList<BNativeAddressBookEntry>(entries);
    }

    public BApplicationUsersQueryRequest(JSONObject jsonObject) throws JSONException {
        country = getJsonStringValue(jsonObject, "country");
        Object object = getObjectValue(jsonObject, "entries");
        // A missing key leaves entries null rather than empty.
        if (object != null) {
            entries = new ArrayList<BNativeAddressBookEntry>();
            // A lone object under "entries" becomes a one-element list; anything else is cast to
            // JSONArray, so another type there throws ClassCastException.
            if (object instanceof JSONObject) {
                entries.add(new BNativeAddressBookEntry((JSONObject) object));
            } else {
                JSONArray jsonArray = (JSONArray) object;
                for (int i = 0; i < jsonArray.length(); i++) {
                    entries.add(new BNativeAddressBookEntry(jsonArray.getJSONObject(i)));
                }
            }
        }
    }

    public String getCountry() {
        return country;
    }

    /**
     * Returns the internal list itself, so changes made through it change this request.
     */
    public List<BNativeAddressBookEntry> getEntries() {
        return entries;
    }

    @Override
    public String toString() {
        return "ApplicationUsersQueryRequest{country='" + country + "', entries=" + entries + '}';
    }

    @Override
    public JSONObject toJsonObject() throws JSONException {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("country", country);
        // Null entries writes no "entries" key, while an empty list writes an empty array.
        if (entries != null) {
            JSONArray jsonArray = new JSONArray();
            for (BNativeAddressBookEntry entry : entries) {
                jsonArray.put(entry.toJsonObject());
            }
            jsonObject.put("entries", jsonArray);
        }
        return jsonObject;
    }

    @Override
    public String toJsonString() throws JSONException {
        return toJsonObject().toString();
    }
}
