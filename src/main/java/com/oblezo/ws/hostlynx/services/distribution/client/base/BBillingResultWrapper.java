/*
 * Holds the outcome of a billing request, including the current balance and its currency, with
 * plain getters and setters. It has no JSON methods of its own, unlike the other wrappers here.
 */
package com.oblezo.ws.hostlynx.services.distribution.client.base;

import java.io.Serializable;

/**
 * Wrapper class for billing request results
 * 
 */
public class BBillingResultWrapper implements Serializable {

  private boolean                 operationResult;
  /**
   * Defaults to 0.0f until set. A float keeps about seven significant digits, so a balance such as
   * 12345.678 may not be stored exactly.
   */
  private float                   currentBalance;
  private String                  serverToken;
  private String                  authorizationToken;
  private String                  currency;

  private OperationFailureReasons failureReason;

  public BBillingResultWrapper() {
  }

  /**
   * Only the token is set. operationResult starts false, currentBalance starts at 0, and the other
   * fields start null.
   */
  public BBillingResultWrapper(String authorizationToken) {
    this.authorizationToken = authorizationToken;
  }

  public String getCurrency() {
    return currency;
  }

  public void setCurrency(String currency) {
    this.currency = currency;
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
  public float getCurrentBalance() {
    return currentBalance;
  }

  public void setCurrentBalance(float currentBalance) {
    this.currentBalance = currentBalance;
  }

}
