/*
 * Carries the outcome of a domain links request: a success flag with a failure reason, two token
 * strings and a map of link entries. It is a plain serializable bean with getters and setters and
 * no validation. Any field may therefore be null, and the flag stays false until it is set.
 */
package com.oblezo.ws.hostlynx.services.distribution.client.v6;

import com.oblezo.ws.hostlynx.services.distribution.client.base.OperationFailureReasons;

import java.io.Serializable;
import java.util.Map;

public class DomainLinksResultWrapper implements Serializable {

    private String authorizationToken;
    private String serverToken;

    /**
     * The map is stored and returned by reference, so a change to the map passed in or to the map
     * handed back shows in this object.
     */
    private Map<String, String> domainLinks;

    private boolean operationResult;
    private OperationFailureReasons failureReason;

    public String getAuthorizationToken() {
        return authorizationToken;
    }

    public void setAuthorizationToken(String authorizationToken) {
        this.authorizationToken = authorizationToken;
    }

    public String getServerToken() {
        return serverToken;
    }

    public void setServerToken(String serverToken) {
        this.serverToken = serverToken;
    }

    public Map<String, String> getDomainLinks() {
        return domainLinks;
    }

    public void setDomainLinks(Map<String, String> domainLinks) {
        this.domainLinks = domainLinks;
    }

    public boolean isOperationResult() {
        return operationResult;
    }

    public void setOperationResult(boolean operationResult) {
        this.operationResult = operationResult;
    }

    public OperationFailureReasons getFailureReason() {
        return failureReason;
    }

    public void setFailureReason(OperationFailureReasons failureReason) {
        this.failureReason = failureReason;
    }

    @Override
    public String toString() {
        // Prints operationResult first, out of field order, and null fields appear as the text
        // null, for example DomainLinksResultWrapper{operationResult=false, domainLinks=null,
        // ...}.
        final StringBuilder sb = new StringBuilder();
        sb.append("DomainLinksResultWrapper");
        sb.append("{");
        sb.append("operationResult=").append(operationResult);
        sb.append(", domainLinks=").append(domainLinks);
        sb.append(", authorizationToken=").append(authorizationToken);
        sb.append(", serverToken=").append(serverToken);
        sb.append(", failureReason=").append(failureReason);
        sb.append('}');
        return sb.toString();
    }
}
