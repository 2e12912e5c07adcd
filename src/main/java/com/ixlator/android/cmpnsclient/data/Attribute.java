/*
 * Holds an immutable name and value pair, built from two strings or read from a JSON object, and
 * written back under the keys "name" and "value".
 */
package com.ixlator.android.cmpnsclient.data;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A name/value attribute of a push message.
 */
public class Attribute extends BaseJsonObject {

    private final String name;

    private final String value;

    public Attribute(String name, String value) {
        this.name = name;
        this.value = value;
    }

    /**
     * Neither value is checked, so a missing key gives whatever getJsonStringValue returns for it.
     */
    public Attribute(JSONObject jsonObject) {
        this.name = getJsonStringValue(jsonObject, "name");
        this.value = getJsonStringValue(jsonObject, "value");
    }

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }

    @Override
    public JSONObject toJsonObject() throws JSONException {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("name", name);
        jsonObject.put("value", value);
        return jsonObject;
    }

    @Override
    public String toString() {
        return "Attribute{name='" + name + "', value='" + value + "'}";
    }
}
