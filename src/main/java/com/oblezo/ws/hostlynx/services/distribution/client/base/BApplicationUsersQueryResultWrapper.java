/*
 * Holds the result of a request for the list of application users: two tokens, a success flag, an
 * optional failure reason and an optional list of address book entries. The JSON constructor reads
 * those keys back. It accepts the user list either as a single object or as an array, and adds the
 * entries in order. toJsonObject and toJsonString write the same keys in two forms. The first
 * builds a JSONObject holding a JSON array of entries. The second builds the text by hand, with
 * quoted scalars and the list appended after the slash escaping.
 */
package com.oblezo.ws.hostlynx.services.distribution.client.base;

import com.rest.android.cmsclient.data.BaseJsonObject;
import com.rest.android.cmsclient.data.Jsonable;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Wrapper class for application user list request result
 * 
 */
public class BApplicationUsersQueryResultWrapper extends BaseJsonObject implements Jsonable, Serializable {

  /**
   * Both tokens are kept as given. The string form writes a null token as the text "null" inside
   * quotes.
   */
  private String                        authorizationToken;
  private String                        serverToken;
  private boolean                       operationResult;
  private OperationFailureReasons       failureReason;

  /**
   * Stays null unless the JSON carried an applicationUsers value or a setter sets it. While it is
   * null, toJsonObject and toJsonString leave the key out.
   */
  private List<BNativeAddressBookEntry> applicationUsers;

  public BApplicationUsersQueryResultWrapper() {
  }

  public BApplicationUsersQueryResultWrapper(JSONObject jsonObject) throws JSONException {
    this.authorizationToken = getJsonStringValue(jsonObject, "authorizationToken");
    this.serverToken = getJsonStringValue(jsonObject, "serverToken");
    this.operationResult = getJsonBooleanValue(jsonObject, "operationResult");
    String enumValue = getJsonStringValue(jsonObject, "failureReason");
    // An empty or missing reason, or the text "null", leaves failureReason null. Any other text
    // must match a constant name exactly, or valueOf throws IllegalArgumentException.
    if (enumValue != null && !enumValue.equals("") && !enumValue.equals("null")) {
      this.failureReason = OperationFailureReasons.valueOf(enumValue);
    }

    Object aApplicationUsers = getObjectValue(jsonObject, "applicationUsers");
    // The list is created only when a value is present. For an array with no items the loop adds
    // nothing, so the list stays empty rather than null.
    if (aApplicationUsers != null) {

      applicationUsers = new ArrayList<BNativeAddressBookEntry>();

      // A lone object is taken as a one-entry list. Any other value is cast to JSONArray, so a
      // value of another type fails here with ClassCastException.
      if (aApplicationUsers instanceof JSONObject) {
        JSONObject user = (JSONObject) aApplicationUsers;
        BNativeAddressBookEntry nativeAddressBookEntry = new BNativeAddressBookEntry(user);
        applicationUsers.add(nativeAddressBookEntry);

      } else {
        JSONArray users = (JSONArray) aApplicationUsers;
        for (int i = 0; i < users.length(); i++) {
          // getJSONObject throws JSONException if an item is not an object, and that exception
          // ends the constructor.
          JSONObject userItem = users.getJSONObject(i);
          BNativeAddressBookEntry bNativeAddressBookEntry = new BNativeAddressBookEntry(userItem);
          applicationUsers.add(bNativeAddressBookEntry);
        }
      }
    }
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

  public List<BNativeAddressBookEntry> getApplicationUsers() {
    return applicationUsers;
  }

  public void setApplicationUsers(List<BNativeAddressBookEntry> applicationUsers) {
    this.applicationUsers = applicationUsers;
  }

  @Override
  public JSONObject toJsonObject() throws JSONException {
    JSONObject jsonObject = new JSONObject();
    jsonObject.put("authorizationToken", authorizationToken);
    jsonObject.put("serverToken", serverToken);
    jsonObject.put("operationResult", operationResult);
    jsonObject.put("failureReason", failureReason);
    // Passing null removes the key. The enum is stored as a Java object, not converted to JSON;
    // the list is converted to a JSON array.
    JSONArray users = null;
    if (applicationUsers != null) {
      users = new JSONArray();
      // Each entry is converted with its own toJsonObject, so the array keeps the list order.
      for (BNativeAddressBookEntry entry : applicationUsers) {
        users.put(entry.toJsonObject());
      }
    }
    jsonObject.put("applicationUsers", users);
    return jsonObject;
  }

  public String toString() {
    StringBuilder sb = new StringBuilder();
    sb.append("BApplicationUsersQueryResultWrapper");
    sb.append("{authorizationToken='").append(authorizationToken).append('\'');
    sb.append(", serverToken='").append(serverToken).append('\'');
    sb.append(", operationResult=").append(operationResult);
    sb.append(", failureReason=").append(failureReason);
    sb.append(", applicationUsers=").append(applicationUsers);
    sb.append('}');
    return sb.toString();
  }

  public String toJsonString() throws JSONException {
    StringBuilder sb = new StringBuilder();
    sb.append("{");
    sb.append("\"authorizationToken\":\"").append(authorizationToken).append("\",");
    sb.append("\"serverToken\":\"").append(serverToken).append("\",");
    // The boolean and the enum are written as quoted text. An unset reason gives
    // "failureReason":"null", which the JSON constructor reads back as no reason.
    sb.append("\"operationResult\":\"").append(operationResult).append("\",");
    sb.append("\"failureReason\":\"").append(failureReason).append("\"");
    String res = sb.toString().replace("/", "\\/");
    // The user list goes in as a JSON array after the slash escaping, as the entries' own JSON
    // text is escaped already; a null list leaves the key out.
    if (applicationUsers != null) {
      res += ",\"applicationUsers\":" + jsonCollectionStr(applicationUsers, true);
    }
    return res + "}";
  }

}
