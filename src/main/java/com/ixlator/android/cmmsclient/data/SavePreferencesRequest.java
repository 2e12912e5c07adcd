/*
 * Collects a list of ServiceDefinition objects and turns it to or from a JSON object holding one
 * "preferences" array. Each item is parsed and serialised by ServiceDefinition itself, so this
 * class handles only the list shape.
 */
package com.ixlator.android.cmmsclient.data;

import java.util.ArrayList;
import java.util.List;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Body of a save-preferences request: the service definitions with the user's settings.
 */
class SavePreferencesRequest extends BaseJsonObject implements Jsonable {

    private final List<ServiceDefinition> preferences = new ArrayList<ServiceDefinition>();

    public SavePreferencesRequest(JSONObject json) throws JSONException {
        // An array yields one definition per element, and each element must be a JSON object or
        // getJSONObject throws JSONException. Any other non-null value is taken as a single
        // definition.
        Object preferencesObject = getObjectValue(json, "preferences");
        if (preferencesObject instanceof JSONArray) {
            JSONArray array = (JSONArray) preferencesObject;
            for (int i = 0; i < array.length(); i++) {
                preferences.add(new ServiceDefinition(array.getJSONObject(i)));
            }
        } else if (preferencesObject != null) {
            // Here the value must be a JSONObject, or the cast throws ClassCastException.
            preferences.add(new ServiceDefinition((JSONObject) preferencesObject));
        }
    }

    /**
     * Copies the given list; null gives an empty request.
     */
    public SavePreferencesRequest(List<ServiceDefinition> preferences) {
        if (preferences != null) {
            this.preferences.addAll(preferences);
        }
    }

    public List<ServiceDefinition> getPreferences() {
        return preferences;
    }

    @Override
    public JSONObject toJsonObject() throws JSONException {
        JSONObject json = new JSONObject();
        JSONArray preferencesArray = new JSONArray();
        // The key is always written as an array, empty when there are no preferences.
        for (ServiceDefinition item : preferences) {
            preferencesArray.put(item.toJsonObject());
        }
        json.put("preferences", preferencesArray);
        return json;
    }

    @Override
    public String toJsonString() throws JSONException {
        return toJsonObject().toString();
    }

    @Override
    public String toString() {
        return "SavePreferencesRequest{" + "preferences=" + preferences + "}";
    }
}
