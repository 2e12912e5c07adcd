/*
 * Holds the target URL, done URL and social type from a social-network connect reply. It is read
 * from JSON and written back either as a JSONObject or as hand-built JSON text.
 */
package com.ixlator.android.cmmsclient.data;

import org.json.JSONException;
import org.json.JSONObject;

class ConnectSocialNetworkResponse extends BaseJsonObject implements Jsonable {
    private final String targetUrl;
    private final String doneUrl;
    private final String socialType;

    ConnectSocialNetworkResponse(JSONObject json) throws JSONException {
        targetUrl = getJsonStringValue(json, "targetUrl");
        doneUrl = getJsonStringValue(json, "doneUrl");
        // Only socialType is trimmed; any surrounding whitespace in the two URLs is kept.
        socialType = getJsonStringValue(json, "socialType").trim();
    }

    String getTargetUrl() {
        return targetUrl;
    }

    String getDoneUrl() {
        return doneUrl;
    }

    String getSocialType() {
        return socialType;
    }

    @Override
    public JSONObject toJsonObject() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("targetUrl", targetUrl);
        json.put("doneUrl", doneUrl);
        json.put("socialType", socialType);
        return json;
    }

    @Override
    public String toJsonString() {
        // Values are placed between the quotes as they are, with no escaping, and a null field
        // comes out as the quoted text "null". Slashes are then turned into \/ across the whole
        // text.
        StringBuilder sb = new StringBuilder();
        sb.append("{");
        sb.append("\"targetUrl\": \"").append(targetUrl).append("\",");
        sb.append("\"doneUrl\": \"").append(doneUrl).append("\",");
        sb.append("\"socialType\": \"").append(socialType).append("\"");
        sb.append("}");
        return sb.
                toString().
                replace("/", "\\/");
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("SocialNetworkLandingPage");
        sb.append("{targetUrl='").append(targetUrl).append('\'');
        sb.append(", doneUrl='").append(doneUrl).append('\'');
        sb.append(", socialType='").append(socialType).append('\'');
        sb.append('}');
        return sb.toString();
    }
}
