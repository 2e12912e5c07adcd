/*
 * Pairs a service type with its own copy of the settings map; getAttribute returns one setting by
 * type, or null when it is absent.
 */
package com.ixlator.android.cmmsclient.api;

import java.util.HashMap;
import java.util.Map;

/**
 * A service of the user and its settings.
 */
public class CmmsApiServiceDefinition extends BaseCmmsObject {

    private String serviceType;

    /**
     * Never null; a null constructor map leaves it empty, and getAttributes hands out this same
     * map.
     */
    private final Map<String, String> attributes = new HashMap<String, String>();

    public CmmsApiServiceDefinition(String serviceType, Map<String, String> attributes) {
        this.serviceType = serviceType;
        if (attributes != null) {
            this.attributes.putAll(attributes);
        }
    }

    public String getServiceType() {
        return serviceType;
    }

    public Map<String, String> getAttributes() {
        return attributes;
    }

    public String getAttribute(String type) {
        return attributes.get(type);
    }

    @Override
    public String toString() {
        // Only serviceType is printed.
        return "CmmsApiServiceDefinition{" + "serviceType=" + serviceType + "}";
    }
}
