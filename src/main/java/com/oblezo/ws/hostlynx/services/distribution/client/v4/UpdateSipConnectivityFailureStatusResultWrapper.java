/*
 * Serializable result holding a server token, an authorization token, a success flag and a failure
 * reason, each with a plain getter and setter and no checks. The one-argument constructor sets
 * only the authorization token, so the flag starts false and the other fields start null. Unlike
 * the other result types here, it has no toString override, so printing it gives Object's default
 * class-name-and-hash form.
 */
package com.oblezo.ws.hostlynx.services.distribution.client.v4;

import com.oblezo.ws.hostlynx.services.distribution.client.base.OperationFailureReasons;

import java.io.Serializable;

public class UpdateSipConnectivityFailureStatusResultWrapper implements Serializable {
    private String serverToken;
    private String authorizationToken;
    private boolean operationResult;
    private OperationFailureReasons failureReason;

    public UpdateSipConnectivityFailureStatusResultWrapper() {
    }

    public UpdateSipConnectivityFailureStatusResultWrapper(String authorizationToken) {
        this.authorizationToken = authorizationToken;
    }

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
}
