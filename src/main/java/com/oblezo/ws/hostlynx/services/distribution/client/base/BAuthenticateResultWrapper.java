/*
 * Carries the outcome of an authentication request: a success flag, a customer id, both tokens and
 * an optional failure reason. It has only the implicit no-argument constructor, so every value
 * arrives through a setter. It offers two JSON forms with the same five keys. toJsonObject keeps
 * each value's type, while toJsonString quotes every value and then escapes slashes across the
 * whole text.
 */
package com.oblezo.ws.hostlynx.services.distribution.client.base;

import com.rest.android.cmsclient.data.BaseJsonObject;
import com.rest.android.cmsclient.data.Jsonable;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Wrapper class for authentication request results
 * 
 */
public class BAuthenticateResultWrapper extends BaseJsonObject implements Jsonable, Serializable {

  private boolean                 operationResult;
  private String                  authorizationToken;
  private String                  customerId;
  private String                  serverToken;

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

  public String getCustomerId() {
    return customerId;
  }

  public void setCustomerId(String customerId) {
    this.customerId = customerId;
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

  public String toString() {
    StringBuilder sb = new StringBuilder();
    sb.append("AuthenticateResultWrapper");
    sb.append("{");
    sb.append("operationResult=").append(operationResult);
    sb.append(", customerId=").append(customerId);
    sb.append(", authorizationToken=").append(authorizationToken);
    sb.append(", serverToken=").append(serverToken);
    sb.append(", failureReason=").append(failureReason);
    sb.append('}');
    return sb.toString();
  }

  /**
   * A null string or a null failure reason drops its key, because JSONObject.put removes a key
   * given null. The boolean stays a JSON boolean, and the enum is put as the Java object.
   */
  public JSONObject toJsonObject() throws JSONException {
    JSONObject jsonObject = new JSONObject();
    jsonObject.put("operationResult", operationResult);
    jsonObject.put("customerId", customerId);
    jsonObject.put("authorizationToken", authorizationToken);
    jsonObject.put("serverToken", serverToken);
    jsonObject.put("failureReason", failureReason);
    return jsonObject;
  }

  public String toJsonString() throws JSONException {
    StringBuilder sb = new StringBuilder();
    sb.append("{");
    // Each value, the boolean included, becomes quoted text, and a null value becomes the text
    // "null". For example: {"operationResult":"false",...,"failureReason":"null"}.
    sb.append("\"operationResult\":\"").append(operationResult).append("\",");
    sb.append("\"customerId\":\"").append(customerId).append("\",");
    sb.append("\"authorizationToken\":\"").append(authorizationToken).append("\",");
    sb.append("\"serverToken\":\"").append(serverToken).append("\",");
    sb.append("\"failureReason\":\"").append(failureReason).append("\"");
    sb.append("}");

    // The replace runs over the finished text, keys included, so a token "x/y" is written as
    // "x\/y".
    return sb.toString().replace("/", "\\/");
  }

}
