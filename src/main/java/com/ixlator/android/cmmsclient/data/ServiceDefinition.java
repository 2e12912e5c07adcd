/*
 * Pairs a service type string with an attribute map held in the base class. It can be built from
 * JSON or from values, and toJsonObject writes it back.
 */
package com.ixlator.android.cmmsclient.data;

import java.util.HashMap;
import java.util.Map;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A service of the user (calls, chat, video...) and its settings as attributes.
 */
public class ServiceDefinition extends BaseJsonObjectWithAttributes implements Jsonable {

    private String serviceType;

    public ServiceDefinition(JSONObject json) throws JSONException {
        super("attributes");
        serviceType = getJsonStringValue(json, "serviceType");
        readAttributes(json);
    }

    /**
     * Copies the given map into the inherited attributes, so later changes to the caller's map do
     * not reach this object; null leaves the attributes empty.
     */
    public ServiceDefinition(String serviceType, Map<String, String> attributes) {
        super("attributes");
        this.serviceType = serviceType;
        if (attributes != null) {
            this.attributes.putAll(attributes);
        }
    }

    public String getServiceType() {
        return serviceType;
    }

    public Map<String, String> getAttributes() {
        return super.getAttributes();
    }

    public String getAttribute(String type) {
        // Returns null for a type with no attribute.
        return attributes.get(type);
    }

    @Override
    public JSONObject toJsonObject() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("serviceType", serviceType);
        writeAttributes(json);
        return json;
    }

    @Override
    public String toJsonString() throws JSONException {
        return toJsonObject().toString();
    }

    @Override
    public String toString() {
        // Attributes are left out of the string form.
        return "ServiceDefinition{" + "serviceType=" + serviceType + "}";
    }
}
