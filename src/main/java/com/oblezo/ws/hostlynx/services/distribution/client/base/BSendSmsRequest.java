/*
 * Maps a send-SMS body between JSON and Java fields. The JSONObject constructor parses the nested
 * "mdrp" object into BMobileDeviceRequestParams and reads the two strings. toJsonObject rebuilds
 * the same shape, so the key names used in both must stay identical.
 */
package com.oblezo.ws.hostlynx.services.distribution.client.base;

import com.rest.android.cmsclient.data.BaseJsonObject;
import com.rest.android.cmsclient.data.Jsonable;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Body of a send-SMS request: the device request parameters ("mdrp"), the text ("message") and
 * the destination number ("to").
 */
public class BSendSmsRequest extends BaseJsonObject implements Jsonable, Serializable {

    private BMobileDeviceRequestParams requestParameters;

    private String message;

    private String to;

    public BSendSmsRequest() {
    }

    /**
     * The constructor declares JSONException because building the nested parameters can throw it.
     * When there is no "mdrp" object, requestParameters stays null rather than becoming an empty
     * parameter set.
     */
    public BSendSmsRequest(JSONObject jsonObject) throws JSONException {
        JSONObject params = getJsonObjectValue(jsonObject, "mdrp");
        if (params != null) {
            requestParameters = new BMobileDeviceRequestParams(params);
        }
        message = getJsonStringValue(jsonObject, "message");
        to = getJsonStringValue(jsonObject, "to");
    }

    public BMobileDeviceRequestParams getRequestParameters() {
        return requestParameters;
    }

    public void setRequestParameters(BMobileDeviceRequestParams requestParameters) {
        this.requestParameters = requestParameters;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getTo() {
        return to;
    }

    public void setTo(String to) {
        this.to = to;
    }

    @Override
    public String toString() {
        // The parameters print through their own toString, or as "null" when absent.
        return "SendSmsRequest{to='" + to + "', message='" + message + "', requestParameters=" + requestParameters + '}';
    }

    @Override
    public JSONObject toJsonObject() throws JSONException {
        JSONObject jsonObject = new JSONObject();
        // The parameters are written to a string and parsed again, so the nested value is a real
        // JSONObject. When they are null, org.json's put with a null value removes the key, so
        // "mdrp" is left out rather than sent as JSON null.
        jsonObject.put("mdrp", requestParameters == null ? null : new JSONObject(requestParameters.toJsonString()));
        jsonObject.put("message", message);
        jsonObject.put("to", to);
        return jsonObject;
    }

    @Override
    public String toJsonString() throws JSONException {
        return toJsonObject().toString();
    }
}
