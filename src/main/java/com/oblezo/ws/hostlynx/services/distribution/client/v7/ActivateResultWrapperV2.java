package com.oblezo.ws.hostlynx.services.distribution.client.v7;

import com.oblezo.ws.hostlynx.services.distribution.client.base.BActivateResultWrapperV2;
import com.oblezo.ws.hostlynx.services.distribution.client.base.OperationFailureReasons;

import org.json.JSONObject;

/**
 * Reads the short-key reply of the v7 activate call into the base wrapper.
 */
public class ActivateResultWrapperV2 extends BActivateResultWrapperV2 {
	public ActivateResultWrapperV2(JSONObject json) {
		setAuthorizationToken(getJsonStringValue(json, "at"));
		setServerToken(getJsonStringValue(json, "st"));
		setUniqueUserIdentifier(getJsonStringValue(json, "ui"));
		setOperationResult(getJsonBooleanValue(json, "or"));
		String tmp = getJsonStringValue(json, "fr");
		// The "fr" value is passed to Enum.valueOf unchecked, so a missing or unknown name throws
		// here.
		setFailureReason(OperationFailureReasons.valueOf(tmp));
		setEncryptionKey(getJsonStringValue(json, "ek"));
	}
}
