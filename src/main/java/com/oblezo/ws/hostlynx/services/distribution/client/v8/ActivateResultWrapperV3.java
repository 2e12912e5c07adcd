/*
 * Fills an activation result from compact JSON keys through setters inherited from
 * BActivateResultWrapperV3. "at", "st", "ui", "or" and "ek" map to the authorization token, server
 * token, user identifier, operation result and encryption key.
 */
package com.oblezo.ws.hostlynx.services.distribution.client.v8;

import com.oblezo.ws.hostlynx.services.distribution.client.base.BActivateResultWrapperV3;
import com.oblezo.ws.hostlynx.services.distribution.client.base.OperationFailureReasons;

import org.json.JSONObject;

public class ActivateResultWrapperV3 extends BActivateResultWrapperV3 {

    public ActivateResultWrapperV3(JSONObject json) {
        setAuthorizationToken(getJsonStringValue(json, "at"));
        setServerToken(getJsonStringValue(json, "st"));
        setUniqueUserIdentifier(getJsonStringValue(json, "ui"));
        setOperationResult(getJsonBooleanValue(json, "or"));
        String tmp = getJsonStringValue(json, "fr");
        // An empty or absent "fr" leaves the failure reason unset. A name that is not an
        // OperationFailureReasons constant throws IllegalArgumentException before the encryption
        // key is set.
        if ((tmp != null) && (!tmp.equals("")))
            setFailureReason(OperationFailureReasons.valueOf(tmp));
        setEncryptionKey(getJsonStringValue(json, "ek"));
    }
}
