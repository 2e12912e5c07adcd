/*
 * Fills an activation result from JSON that uses full field names ("authorizationToken",
 * "serverToken", "uniqueUserIdentifier", "operationResult", "failureReason", "encryptionKey")
 * through inherited setters. A null json skips every setter, so nothing is set.
 */
package com.oblezo.ws.hostlynx.services.integration.client.v2;

import com.oblezo.ws.hostlynx.services.distribution.client.base.BActivateResultWrapperV2;
import com.oblezo.ws.hostlynx.services.distribution.client.base.OperationFailureReasons;

import org.json.JSONObject;

public class ActivateResultWrapperV2 extends BActivateResultWrapperV2 {
	public ActivateResultWrapperV2(JSONObject json) {
		if (json != null) {
			setAuthorizationToken(getJsonStringValue(json, "authorizationToken"));
			setServerToken(getJsonStringValue(json, "serverToken"));
			setUniqueUserIdentifier(getJsonStringValue(json, "uniqueUserIdentifier"));
			setOperationResult(getJsonBooleanValue(json, "operationResult"));
			String tmp = getJsonStringValue(json, "failureReason");
			// An empty or absent "failureReason" leaves it unset, and an unknown name throws
			// IllegalArgumentException before "encryptionKey" is read.
			if ((tmp != null) && (!tmp.equals("")))
				setFailureReason(OperationFailureReasons.valueOf(tmp));
			setEncryptionKey(getJsonStringValue(json, "encryptionKey"));
		}
	}
}
