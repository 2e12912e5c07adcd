/*
 * Reads one allocated resource from a JSON object and writes the same keys back: its type,
 * address, port, expiry and protocol, plus the inherited attribute map. There is no constructor
 * from values, so instances come only from JSON. Nothing is checked, and the fields have no
 * setters.
 */
package com.ixlator.android.cmmsclient.data;

import java.util.HashMap;
import java.util.Map;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A server resource allocated at login (e.g. the SBC or the chat server): address, port, protocol, expiry and attributes.
 */
public class ResourceAllocation extends BaseJsonObjectWithAttributes implements Jsonable {

    private String resourceType;

    private String ip;

    private int port;

    private long allocationExpiration;

    private String protocol;

    public ResourceAllocation(JSONObject json) throws JSONException {
        // The base class gets the "attributes" key first, and readAttributes(json) runs last,
        // after the plain fields.
        super("attributes");
        resourceType = getJsonStringValue(json, "resourceType");
        ip = getJsonStringValue(json, "ip");
        port = getJsonIntValue(json, "port");
        // The expiry is read and written as a long, and the code attaches no unit to it.
        allocationExpiration = getJsonLongValue(json, "allocationExpiration");
        protocol = getJsonStringValue(json, "protocol");
        readAttributes(json);
    }

    public String getResourceType() {
        return resourceType;
    }

    public String getIp() {
        return ip;
    }

    public int getPort() {
        return port;
    }

    public long getAllocationExpiration() {
        return allocationExpiration;
    }

    public String getProtocol() {
        return protocol;
    }

    public Map<String, String> getAttributes() {
        return super.getAttributes();
    }

    public String getAttribute(String type) {
        // Returns null when no attribute of that type was read.
        return attributes.get(type);
    }

    @Override
    public JSONObject toJsonObject() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("resourceType", resourceType);
        json.put("ip", ip);
        json.put("port", port);
        json.put("allocationExpiration", allocationExpiration);
        json.put("protocol", protocol);
        writeAttributes(json);
        return json;
    }

    @Override
    public String toJsonString() throws JSONException {
        return toJsonObject().toString();
    }

    @Override
    public String toString() {
        // The string form leaves out the attributes.
        return "ResourceAllocation{" + "resourceType=" + resourceType + ", " + "ip=" + ip + ", " + "port=" + port + ", " + "allocationExpiration=" + allocationExpiration + ", " + "protocol=" + protocol + "}";
    }
}
