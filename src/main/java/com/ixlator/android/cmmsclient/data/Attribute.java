/*
 * Holds a type/value pair, built either directly or from a JSON object with "type" and "value"
 * keys, and written back under the same keys. Package-private, so only classes in the data package
 * use it.
 */
package com.ixlator.android.cmmsclient.data;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A type/value attribute as carried in the attribute lists of the JSON objects.
 */
class Attribute extends BaseJsonObject implements Jsonable {

    private final String type;

    private final String value;

    public Attribute(String type, String value) {
        this.type = type;
        this.value = value;
    }

    /**
     * Declares no JSONException, so getJsonStringValue throws no checked exception here.
     */
    public Attribute(JSONObject jsonObject) {
        this.type = getJsonStringValue(jsonObject, "type");
        this.value = getJsonStringValue(jsonObject, "value");
    }

    public String getType() {
        return type;
    }

    public String getValue() {
        return value;
    }

    @Override
    public JSONObject toJsonObject() throws JSONException {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("type", type);
        jsonObject.put("value", value);
        return jsonObject;
    }

    @Override
    public String toJsonString() throws JSONException {
        return toJsonObject().toString();
    }

    @Override
    public String toString() {
        // Quotes both values, so an empty string and null can be told apart in the output.
        return "Attribute{type='" + type + "', value='" + value + "'}";
    }
}
