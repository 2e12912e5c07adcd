/*
 * Pairs an error text with an optional OperationFailureReason and never changes after
 * construction; the one-argument constructor passes null as the reason, so getFailureReason must
 * be checked for null.
 */
package com.oblezo.ws.hostlynx.services.integration.client.v2;

public class IntegrationError {

    private final String error;
    private final OperationFailureReason failureReason;

    public IntegrationError(String error) {
        this(error, null);
    }

    public IntegrationError(String error, OperationFailureReason failureReason) {
        this.error = error;
        this.failureReason = failureReason;
    }

    public String getError() {
        return error;
    }

    public OperationFailureReason getFailureReason() {
        return failureReason;
    }
}
