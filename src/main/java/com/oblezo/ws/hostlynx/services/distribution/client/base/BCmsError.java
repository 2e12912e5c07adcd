/*
 * Pairs an error message with an optional failure reason. Both fields are final, so an instance
 * never changes after construction.
 */
package com.oblezo.ws.hostlynx.services.distribution.client.base;

/**
 * Error message with an optional failure reason
 * 
 */
public class BCmsError {
  private final String                     error;
  private final OperationFailureReasons    failureReason;

  /**
   * Leaves failureReason null.
   */
  public BCmsError(String error) {
    this(error, null);
  }

  public BCmsError(String error, OperationFailureReasons failureReason) {
    this.error = error;
    this.failureReason = failureReason;
  }

  public String getError() {
    return error;
  }

  public OperationFailureReasons getFailureReason() {
    return failureReason;
  }

}
