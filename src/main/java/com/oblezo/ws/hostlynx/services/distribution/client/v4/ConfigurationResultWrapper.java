/*
 * Serializable result of getConfiguration in the service interface, pairing two tokens, a success
 * flag and a failure reason with a basic and an additional client configuration. The fields are
 * plain getter and setter pairs with no checks. Both configuration objects stay null until they
 * are set, because neither constructor creates them. toString nests both configurations through
 * their own toString output.
 */
package com.oblezo.ws.hostlynx.services.distribution.client.v4;

import com.oblezo.ws.hostlynx.services.distribution.client.base.OperationFailureReasons;

import java.io.Serializable;

public class ConfigurationResultWrapper implements Serializable {
    private String serverToken;
    private String authorizationToken;
    private OperationFailureReasons failureReason;
    private boolean operationResult;
    /**
     * Declared with this package's subclass, so an instance of the base configuration class cannot
     * be assigned here.
     */
    private SimplifiedBasicClientConfiguration clientConfiguration;
    /**
     * When this is set from a newly built AdditionalClientConfiguration, it already holds the SIP
     * configuration and visibility objects created by that constructor.
     */
    private AdditionalClientConfiguration additionalClientConfiguration;

    public ConfigurationResultWrapper() {
    }

    /**
     * Stores the argument as the authorization token; the server token, failure reason and both
     * configurations stay null and the flag stays false.
     */
    public ConfigurationResultWrapper(String at) {
        authorizationToken = at;
    }

    public String getServerToken() {
        return serverToken;
    }

    public void setServerToken(String serverToken) {
        this.serverToken = serverToken;
    }

    public String getAuthorizationToken() {
        return authorizationToken;
    }

    public void setAuthorizationToken(String authorizationToken) {
        this.authorizationToken = authorizationToken;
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

    public SimplifiedBasicClientConfiguration getClientConfiguration() {
        return clientConfiguration;
    }

    public void setClientConfiguration(SimplifiedBasicClientConfiguration clientConfiguration) {
        this.clientConfiguration = clientConfiguration;
    }

    public AdditionalClientConfiguration getAdditionalClientConfiguration() {
        return additionalClientConfiguration;
    }

    public void setAdditionalClientConfiguration(AdditionalClientConfiguration additionalClientConfiguration) {
        this.additionalClientConfiguration = additionalClientConfiguration;
    }

    /**
     * Prints authorizationToken before serverToken, unlike the field order; a null configuration
     * shows as null instead of causing an error.
     */
    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder();
        sb.append("ConfigurationResultWrapper");
        sb.append("{authorizationToken='").append(authorizationToken).append('\'');
        sb.append(", serverToken='").append(serverToken).append('\'');
        sb.append(", operationResult=").append(operationResult);
        sb.append(", failureReason=").append(failureReason);
        sb.append(", clientConfiguration=").append(clientConfiguration);
        sb.append(", additionalClientConfiguration=").append(additionalClientConfiguration);
        sb.append('}');
        return sb.toString();
    }
}
