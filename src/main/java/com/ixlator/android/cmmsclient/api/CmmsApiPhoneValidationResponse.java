/*
 * Wraps a validation request id with the server's string attributes, kept in the class's own map.
 * isAlreadyInstalled reads a single flag from that map.
 */
package com.ixlator.android.cmmsclient.api;

import java.util.HashMap;
import java.util.Map;

/**
 * Result of a mobile number validation as the application sees it.
 */
public class CmmsApiPhoneValidationResponse extends BaseCmmsObject {

    /** Attribute the server sets when the number already has the application installed. */
    public static final String ALREADY_INSTALLED = "com.ixlator.cmms.application.already.installed";

    private String requestId;

    /**
     * Filled by copying the constructor's map, so later changes to the caller's map do not reach
     * it; getAttributes returns this live map.
     */
    private final Map<String, String> attributes = new HashMap<String, String>();

    public CmmsApiPhoneValidationResponse(String requestId, Map<String, String> attributes) {
        this.requestId = requestId;
        if (attributes != null) {
            this.attributes.putAll(attributes);
        }
    }

    public String getRequestId() {
        return requestId;
    }

    public Map<String, String> getAttributes() {
        return attributes;
    }

    public String getAttribute(String type) {
        return attributes.get(type);
    }

    public boolean isAlreadyInstalled() {
        // parseBoolean is true only for "true" in any case; a missing attribute gives null and so
        // false.
        return Boolean.parseBoolean(attributes.get(ALREADY_INSTALLED));
    }

    @Override
    public String toString() {
        // Only requestId is printed; the attributes are left out.
        return "CmmsApiPhoneValidationResponse{" + "requestId=" + requestId + "}";
    }
}
