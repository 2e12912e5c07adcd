/*
 * Serializable view over a BSignupResultWrapper: it forwards the token, result and failure
 * getters, and it reads and writes named string attributes on the wrapped object for the XSI
 * settings and a CMS unique identifier. Every setter changes the wrapped object itself, so any
 * other holder of that wrapper sees the change.
 */
package com.oblezo.ws.manager;

import com.oblezo.ws.hostlynx.services.distribution.client.base.BSignupResultWrapper;
import com.oblezo.ws.hostlynx.services.distribution.client.base.OperationFailureReasons;

import java.io.Serializable;

public class BaseSRW implements Serializable {

    /**
     * Writing this object out with Java serialization also writes this field, so its class must be
     * serializable too.
     */
    private final BSignupResultWrapper srw;

    public BaseSRW(final BSignupResultWrapper srw) {
        this.srw = srw;
    }

    public String getAuthorizationToken() {
        return srw.getAt();
    }

    public String getServerToken() {
        return srw.getSt();
    }

    public boolean isOperationResult() {
        return srw.isOr();
    }

    public OperationFailureReasons getFailureReason() {
        return srw.getFr();
    }

    public String getXsiUrl() {

        String host = srw.getAttribute(XSI_URL);

        if (host != null) {
            if (!host.startsWith("http://") && !host.startsWith("https://")) {
                host = "http://" + host;
            }
        }
        return host;
    }

    /**
     * Stores the value exactly as given; the scheme is only added on read.
     */
    public void setXsiUrl(String xsiUrl) {
        srw.setAttribute(XSI_URL, xsiUrl);
    }

    public String getXsiUsername() {
        return srw.getAttribute(XSI_USERNAME);
    }

    public void setXsiUsername(String xsiUserName) {
        srw.setAttribute(XSI_USERNAME, xsiUserName);
    }

    //cmsUniqueId
    private static final String CMS_UNIQUE_ID = "com.oblezo.cms.unique.identifier";

    public String getCmsUniqueID() {
        return srw.getAttribute(CMS_UNIQUE_ID);
    }

    public void setCmsUniqueId(String cmsUniqueId) {
        srw.setAttribute(CMS_UNIQUE_ID, cmsUniqueId);
    }

    private static final String XSI_VERSION = "com.broadsoft.xsi.version";

    public String getXsiVersion() {
        return srw.getAttribute(XSI_VERSION);
    }

    /**
     * The value goes under the XSI version key, not the unique-id key, whatever the parameter is
     * called.
     */
    public void setXsiVersion(String cmsUniqueId) {
        srw.setAttribute(XSI_VERSION, cmsUniqueId);
    }

    private static final String IS_XSI_ENABLED = "com.broadsoft.features.xsi.enabled";

    /**
     * Only the exact, case-sensitive string "true" counts, so "TRUE" and a missing value both give
     * false.
     */
    public boolean isXsiEnabled() {
        String isXsiEnabledStr = srw.getAttribute(IS_XSI_ENABLED);
        return "true".equals(isXsiEnabledStr);
    }

    public void setXsiEnabled(boolean flag) {
        // String.valueOf writes "true" or "false", which isXsiEnabled reads back correctly.
        srw.setAttribute(IS_XSI_ENABLED, String.valueOf(flag));
    }

    /**
     * These constants are compile-time strings, so using them above their declaration is fine.
     */
    private static final String XSI_URL = "com.broadsoft.xsi.url";
    private static final String XSI_USERNAME = "com.broadsoft.xsi.username";

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("SRW");
        sb.append("{srw=").append(srw.toString());
        sb.append('}');
        return sb.toString();
    }
}
