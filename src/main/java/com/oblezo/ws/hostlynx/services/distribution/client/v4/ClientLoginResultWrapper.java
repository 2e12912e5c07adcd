/*
 * Serializable result of the login call in the service interface: tokens, a success flag with a
 * failure reason, update details, keep-alive settings, a user name, a rejected-location
 * time-to-live and an optional UiInfoUpdate. Each field has a plain getter and setter with no
 * checks, so callers may store any value, including null strings or negative numbers. The
 * keep-alive fields start at true and 60 through their initializers, so an object from either
 * constructor has keep-alive enabled with an interval of 60 unless a setter changes them.
 */
package com.oblezo.ws.hostlynx.services.distribution.client.v4;

import com.oblezo.ws.hostlynx.services.distribution.client.base.OperationFailureReasons;

import java.io.Serializable;

public class ClientLoginResultWrapper implements Serializable {
    private String serverToken;
    private String authorizationToken;
    private OperationFailureReasons failureReason;
    private boolean operationResult;
    private boolean updateAvailable;
    private boolean criticalUpdate;
    private String updateVersionFullIdentifier;
    private String updateLink;

    /**
     * Starts at zero; its unit is not fixed here, and the setter stores any int as given.
     */
    private int rejectedLocationTtl;

    /**
     * Field initializers run before either constructor body, so these defaults hold for objects
     * built with or without a token.
     */
    private boolean enableKeepAlive = true;
    /**
     * Named in seconds; a value of 0 or below is stored unchanged, since the setter does no range
     * check.
     */
    private int keepAliveSecondsInterval = 60;
    private String username;
    /**
     * Stays null unless set; toString then prints null for it.
     */
    private UiInfoUpdate uiInfoUpdate;

    public ClientLoginResultWrapper() {
    }

    /**
     * Sets only the authorization token; the server token and every flag other than
     * enableKeepAlive start out null or false.
     */
    public ClientLoginResultWrapper(String authorizationToken) {
        this.authorizationToken = authorizationToken;
    }

    public UiInfoUpdate getUiInfoUpdate() {
        return uiInfoUpdate;
    }

    public void setUiInfoUpdate(UiInfoUpdate uiInfoUpdate) {
        this.uiInfoUpdate = uiInfoUpdate;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public int getRejectedLocationTtl() {
        return rejectedLocationTtl;
    }

    public void setRejectedLocationTtl(int rejectedLocationTtl) {
        this.rejectedLocationTtl = rejectedLocationTtl;
    }

    public boolean isEnableKeepAlive() {
        return enableKeepAlive;
    }

    public void setEnableKeepAlive(boolean enableKeepAlive) {
        this.enableKeepAlive = enableKeepAlive;
    }

    public int getKeepAliveSecondsInterval() {
        return keepAliveSecondsInterval;
    }

    public void setKeepAliveSecondsInterval(int keepAliveSecondsInterval) {
        this.keepAliveSecondsInterval = keepAliveSecondsInterval;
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

    public boolean isUpdateAvailable() {
        return updateAvailable;
    }

    public void setUpdateAvailable(boolean updateAvailable) {
        this.updateAvailable = updateAvailable;
    }

    public boolean isCriticalUpdate() {
        return criticalUpdate;
    }

    public void setCriticalUpdate(boolean criticalUpdate) {
        this.criticalUpdate = criticalUpdate;
    }

    public String getUpdateVersionFullIdentifier() {
        return updateVersionFullIdentifier;
    }

    public void setUpdateVersionFullIdentifier(String updateVersionFullIdentifier) {
        this.updateVersionFullIdentifier = updateVersionFullIdentifier;
    }

    public String getUpdateLink() {
        return updateLink;
    }

    public void setUpdateLink(String updateLink) {
        this.updateLink = updateLink;
    }

    /**
     * Lists every field on one line, tokens first; uiInfoUpdate is rendered through its own
     * toString, and string fields are wrapped in single quotes while numbers and flags are not.
     */
    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder();
        sb.append("ClientLoginResultWrapper");
        sb.append("{authorizationToken='").append(authorizationToken).append('\'');
        sb.append(", serverToken='").append(serverToken).append('\'');
        sb.append(", operationResult=").append(operationResult);
        sb.append(", failureReason=").append(failureReason);
        sb.append(", updateAvailable=").append(updateAvailable);
        sb.append(", criticalUpdate=").append(criticalUpdate);
        sb.append(", updateVersionFullIdentifier='").append(updateVersionFullIdentifier).append('\'');
        sb.append(", updateLink='").append(updateLink).append('\'');
        sb.append(", enableKeepAlive=").append(enableKeepAlive);
        sb.append(", keepAliveSecondsInterval=").append(keepAliveSecondsInterval);
        sb.append(", username='").append(username).append('\'');
        sb.append(", rejectedLocationTtl=").append(rejectedLocationTtl);
        sb.append(", uiInfoUpdate=").append(uiInfoUpdate);
        sb.append('}');
        return sb.toString();
    }
}
