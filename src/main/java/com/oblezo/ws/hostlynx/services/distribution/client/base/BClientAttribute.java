/*
 * Mutable pair of type and value strings mapped to JSON under the keys "type" and "value", with
 * equals and hashCode over both fields, nulls included.
 */
package com.oblezo.ws.hostlynx.services.distribution.client.base;

import com.rest.android.cmsclient.data.BaseJsonObject;
import com.rest.android.cmsclient.data.Jsonable;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A distribution attribute: a type and a value (keys "type" and "value"). Kept in sets, so
 * equality is by type and value.
 */
public class BClientAttribute extends BaseJsonObject implements Jsonable, Serializable {

    private String type;

    private String value;

    public BClientAttribute() {
    }

    public BClientAttribute(String type, String value) {
        this.type = type;
        this.value = value;
    }

    public BClientAttribute(JSONObject jsonObject) {
        this.type = getJsonStringValue(jsonObject, "type");
        this.value = getJsonStringValue(jsonObject, "value");
    }

    public String getType() {
        return type;
    }

    /**
     * Changing type or value while the object sits in a hash set changes its hash, so the set can
     * no longer find it.
     */
    public void setType(String type) {
        this.type = type;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof BClientAttribute)) {
            return false;
        }
        BClientAttribute that = (BClientAttribute) o;
        // Two nulls count as equal, so an attribute with null type and value equals any other such
        // attribute.
        return (type == null ? that.type == null : type.equals(that.type))
            && (value == null ? that.value == null : value.equals(that.value));
    }

    @Override
    public int hashCode() {
        // Example: type null and value "x" hash to 31 * 0 + "x".hashCode(), matching every other
        // attribute with those two fields.
        int result = type != null ? type.hashCode() : 0;
        return 31 * result + (value != null ? value.hashCode() : 0);
    }

    @Override
    public String toString() {
        return "ClientAttribute{type='" + type + "', value='" + value + "'}";
    }

    @Override
    public JSONObject toJsonObject() throws JSONException {
        JSONObject jsonObject = new JSONObject();
        // A null field removes its key, so only set fields appear in the JSON.
        jsonObject.put("type", type);
        jsonObject.put("value", value);
        return jsonObject;
    }

    @Override
    public String toJsonString() throws JSONException {
        return toJsonObject().toString();
    }
}
