/*
 * Holds the outcome of a domain-links request: a success flag, an OperationFailureReason, the
 * authorization and server tokens, and a map of links keyed by string. It is a plain Serializable
 * bean with no parsing or JSON output; fields start as false or null and are set one at a time,
 * and toString prints them all for logs.
 */
package com.oblezo.ws.hostlynx.services.integration.client.v2;

import java.io.Serializable;
import java.util.Map;

public class DomainLinksResultWrapper implements Serializable {

    private boolean operationResult;
    private OperationFailureReason failureReason;
    private String authorizationToken;
    private String serverToken;
    private Map<String, String> domainLinks;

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

    /**
     * Keeps the caller's map itself, not a copy, so later changes to that map show through
     * getDomainLinks; serializing this object only works if the map is serializable too.
     */
    public void setDomainLinks(Map<String, String> domainLinks) {
        this.domainLinks = domainLinks;
    }

    public boolean isOperationResult() {
        return operationResult;
    }

    public void setOperationResult(boolean operationResult) {
        this.operationResult = operationResult;
    }

    public OperationFailureReason getFailureReason() {
        return failureReason;
    }

    public void setFailureReason(OperationFailureReason failureReason) {
        this.failureReason = failureReason;
    }

    @Override
    public String toString() {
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
