/*
 * Holds one server resource allocated at login: its type, IP, port, expiration, protocol and a
 * copied attribute map. Values are set once in the constructor and read back through getters.
 * getAttribute looks up a single attribute by type.
 */
package com.ixlator.android.cmmsclient.api;

import java.util.HashMap;
import java.util.Map;

/**
 * A server resource allocated at login.
 */
public class CmmsApiResourceAllocation extends BaseCmmsObject {

    private String resourceType;

    private String ip;

    private int port;

    /**
     * A plain long; no unit or conversion is applied here.
     */
    private long allocationExpiration;

    private String protocol;

    /**
     * Copied from the constructor argument, and a null argument leaves it empty. getAttribute
     * returns null for a type that is not present.
     */
    private final Map<String, String> attributes = new HashMap<String, String>();

    public CmmsApiResourceAllocation(String resourceType, String ip, int port, long allocationExpiration, String protocol, Map<String, String> attributes) {
        this.resourceType = resourceType;
        this.ip = ip;
        this.port = port;
        this.allocationExpiration = allocationExpiration;
        this.protocol = protocol;
        if (attributes != null) {
            this.attributes.putAll(attributes);
        }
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
        return attributes;
    }

    public String getAttribute(String type) {
        return attributes.get(type);
    }

    @Override
    public String toString() {
        // The attribute map is not printed.
        return "CmmsApiResourceAllocation{" + "resourceType=" + resourceType + ", " + "ip=" + ip + ", " + "port=" + port + ", " + "allocationExpiration=" + allocationExpiration + ", " + "protocol=" + protocol + "}";
    }
}
