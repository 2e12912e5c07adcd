/*
 * Holds one call-information entry parsed from a JSONObject: gmtTime as a long, and replaces,
 * callId and caller as strings. The four fields are final and set once in the constructor.
 * toJsonObject writes them back under the same key names it read.
 */
package com.oblezo.ws.hostlynx.services.integration.client.v2;

import com.rest.android.cmsclient.data.BaseJsonObject;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class CallInfoDetails extends BaseJsonObject implements Serializable {
    /**
     * Final fields, so each value is fixed by the constructor and has no setter.
     */
    private final long gmtTime;
    private final String replaces;
    private final String callId;
    private final String caller;

    /**
     * A key the getters cannot find yields whatever default the base class's getJson helpers give.
     */
    public CallInfoDetails(JSONObject json) {
        this.gmtTime = getJsonLongValue(json, "gmtTime");
        this.replaces = getJsonStringValue(json, "replaces");
        this.callId = getJsonStringValue(json, "callId");
        this.caller = getJsonStringValue(json, "caller");
    }

    /**
     * Null string fields are omitted, because JSONObject.put removes a name with a null value.
     */
    @Override
    public JSONObject toJsonObject() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("gmtTime", gmtTime);
        json.put("replaces", replaces);
        json.put("callId", callId);
        json.put("caller", caller);
        return json;
    }

    public long getGmtTime() {
        return gmtTime;
    }

    public String getReplaces() {
        return replaces;
    }

    public String getCallId() {
        return callId;
    }

    public String getCaller() {
        return caller;
    }

    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("CmpnsConfiguration");
        sb.append("{gmtTime='").append(gmtTime).append('\'');
        sb.append(", replaces=").append(replaces);
        sb.append(", callId=").append(callId);
        sb.append(", caller='").append(caller).append('\'');
        sb.append('}');
        return sb.toString();
    }

}
