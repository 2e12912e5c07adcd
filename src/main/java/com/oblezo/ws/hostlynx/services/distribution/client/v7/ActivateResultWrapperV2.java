/*
 * Fills an activation result from compact JSON keys through setters inherited from the base class.
 * "at", "st", "ui", "or" and "ek" feed the authorization token, server token, user identifier,
 * operation result and encryption key.
 */
package com.oblezo.ws.hostlynx.services.distribution.client.v7;

import com.oblezo.ws.hostlynx.services.distribution.client.base.BActivateResultWrapperV2;
import com.oblezo.ws.hostlynx.services.distribution.client.base.OperationFailureReasons;

import org.json.JSONObject;

public class ActivateResultWrapperV2 extends BActivateResultWrapperV2 {
	public ActivateResultWrapperV2(JSONObject json) {
		setAuthorizationToken(getJsonStringValue(json, "at"));
		setServerToken(getJsonStringValue(json, "st"));
		setUniqueUserIdentifier(getJsonStringValue(json, "ui"));
		setOperationResult(getJsonBooleanValue(json, "or"));
		String tmp = getJsonStringValue(json, "fr");
		// An absent or empty "fr" leaves the failure reason unset. Any other text must name an
		// OperationFailureReasons constant, or valueOf throws IllegalArgumentException out of the
		// constructor.
		if ((tmp != null) && (!tmp.equals("")))
			setFailureReason(OperationFailureReasons.valueOf(tmp));
		setEncryptionKey(getJsonStringValue(json, "ek"));
	}
}
