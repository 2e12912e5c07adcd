/*
 * Fills a push-token update result from compact JSON keys through inherited setters. "at", "st"
 * and "or" give the authorization token, server token and operation result.
 */
package com.oblezo.ws.hostlynx.services.distribution.client.v7;

import com.oblezo.ws.hostlynx.services.distribution.client.base.BUpdatePushTokenResultWrapper;
import com.oblezo.ws.hostlynx.services.distribution.client.base.OperationFailureReasons;

import org.json.JSONObject;

public class UpdatePushTokenResultWrapper extends BUpdatePushTokenResultWrapper {

    public UpdatePushTokenResultWrapper(JSONObject json) {
        setAuthorizationToken(getJsonStringValue(json, "at"));
        setServerToken(getJsonStringValue(json, "st"));
        setOperationResult(getJsonBooleanValue(json, "or"));
        String tmp = getJsonStringValue(json, "fr");
        // Only a non-empty "fr" sets the failure reason, and it must match an
        // OperationFailureReasons constant exactly, or valueOf throws IllegalArgumentException.
        if ((tmp != null) && (!tmp.equals("")))
            setFailureReason(OperationFailureReasons.valueOf(tmp));
    }
}
