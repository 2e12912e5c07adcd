/*
 * Fills an authentication result from JSON with full field names ("authorizationToken",
 * "serverToken", "customerId", "operationResult", "failureReason") through inherited setters. A
 * null json skips all of them.
 */
package com.oblezo.ws.hostlynx.services.integration.client.v2;

import com.oblezo.ws.hostlynx.services.distribution.client.base.BAuthenticateResultWrapper;
import com.oblezo.ws.hostlynx.services.distribution.client.base.OperationFailureReasons;

import org.json.JSONObject;

public class AuthenticateResultWrapper extends BAuthenticateResultWrapper {
	public AuthenticateResultWrapper(JSONObject json) {
		if (json != null) {
			setAuthorizationToken(getJsonStringValue(json, "authorizationToken"));
			setServerToken(getJsonStringValue(json, "serverToken"));
			setCustomerId(getJsonStringValue(json, "customerId"));
			setOperationResult(getJsonBooleanValue(json, "operationResult"));
			String tmp = getJsonStringValue(json, "failureReason");
			// Only non-empty text is passed to valueOf, and it throws IllegalArgumentException for
			// a name that is not an OperationFailureReasons constant.
			if ((tmp != null) && (!tmp.equals("")))
				setFailureReason(OperationFailureReasons.valueOf(tmp));
		}	
    }
}
