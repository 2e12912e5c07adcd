/*
 * Holds the same six activation-result fields as BActivateResultWrapperV2: success flag, failure
 * reason, user identifier, authorization and server tokens, and encryption key. It offers the same
 * pair of JSON forms, one built through org.json and one assembled as text. These behave alike
 * except in value types and in the treatment of nulls.
 */
package com.oblezo.ws.hostlynx.services.distribution.client.base;

import com.rest.android.cmsclient.data.BaseJsonObject;
import com.rest.android.cmsclient.data.Jsonable;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class BActivateResultWrapperV3 extends BaseJsonObject implements Jsonable, Serializable {

	private String authorizationToken;
	private String serverToken;
	private String uniqueUserIdentifier;
	private boolean operationResult;
	private OperationFailureReasons failureReason;
	private String encryptionKey;

	public String getAuthorizationToken() {
		return authorizationToken;
	}

	public void setAuthorizationToken(String authorizationToken) {
		this.authorizationToken = authorizationToken;
	}

	public void setServerToken(String serverToken) {
		this.serverToken = serverToken;
	}

	public String getServerToken() {
		return serverToken;
	}

	public void setUniqueUserIdentifier(String uniqueUserIdentifier) {
		this.uniqueUserIdentifier = uniqueUserIdentifier;
	}

	public String getUniqueUserIdentifier() {
		return uniqueUserIdentifier;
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

	/**
	 * The label printed here is ActivateResultWrapperV2, and the tokens and key appear in plain
	 * text.
	 */
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("ActivateResultWrapperV2");
		sb.append("{");
		sb.append("operationResult=").append(operationResult);
		sb.append(", uniqueUserIdentifier=").append(uniqueUserIdentifier);
		sb.append(", authorizationToken=").append(authorizationToken);
		sb.append(", serverToken=").append(serverToken);
		sb.append(", failureReason=").append(failureReason);
		sb.append(", encryptionKey=").append(encryptionKey);
		sb.append('}');
		return sb.toString();
	}

	public void setEncryptionKey(String appKey) {
		this.encryptionKey = appKey;
	}

	public String getEncryptionKey() {
		return this.encryptionKey;
	}

	/**
	 * operationResult stays a boolean here. Null fields are dropped, since org.json's put removes
	 * a key given a null value.
	 */
	@Override
	public JSONObject toJsonObject() throws JSONException {
		JSONObject json = new JSONObject();
		json.put("operationResult", operationResult);
		json.put("uniqueUserIdentifier", uniqueUserIdentifier);
		json.put("encryptionKey", encryptionKey);
		json.put("authorizationToken", authorizationToken);
		json.put("serverToken", serverToken);
		json.put("failureReason", failureReason);
		return json;
	}

	/**
	 * Every value is wrapped in quotes, so false becomes "false" and a missing token becomes
	 * "null" as a string.
	 */
	@Override
	public String toJsonString() throws JSONException {
		StringBuilder sb = new StringBuilder();
		sb.append("{");
		sb.append("\"operationResult\":\"").append(operationResult).append("\"");
		sb.append(",\"uniqueUserIdentifier\":\"").append(uniqueUserIdentifier).append("\"");
		sb.append(",\"encryptionKey\":\"").append(encryptionKey).append("\"");
		sb.append(",\"authorizationToken\":\"").append(authorizationToken).append("\"");
		sb.append(",\"serverToken\":\"").append(serverToken).append("\"");
		sb.append(",\"failureReason\":\"").append(failureReason).append("\"");
		sb.append("}");
		// Slashes are written as \/, an escape that JSON parsers read back as a plain /.
		return sb.toString().replace("/", "\\/");
	}

}
