/*
 * Holds popup details for a tenant, read from a JSON object: the text, the URL, a signed flag and
 * a mandatory-approval flag. The constructor reads each of the four keys once through the
 * BaseJsonObject helpers into final public fields. toJsonObject writes them back under the same
 * key names, so a response can make a round trip through JSON.
 */
package com.ixlator.android.cmmsclient.api;

import com.rest.android.cmsclient.data.BaseJsonObject;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Used to get latest popup information related to a tenant.
 */
public class CmmsApiGetPopupResponse extends BaseJsonObject {

    public final String popupText;
    public final String popupUrl;
    public final boolean popupSigned;
    public final boolean mandatoryApproval;

    public CmmsApiGetPopupResponse(JSONObject jsonObject) {
        this.popupText = getJsonStringValue(jsonObject, "popupText");
        this.popupUrl = getJsonStringValue(jsonObject, "popupUrl");
        this.popupSigned = getJsonBooleanValue(jsonObject, "popupSigned");
        this.mandatoryApproval = getJsonBooleanValue(jsonObject, "mandatoryApproval");
    }

    @Override
    public JSONObject toJsonObject() throws JSONException {
        // These key names must match the ones the constructor reads, or a written object will not
        // read back to the same values.
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("popupText", popupText);
        jsonObject.put("popupUrl", popupUrl);
        jsonObject.put("popupSigned", popupSigned);
        jsonObject.put("mandatoryApproval", mandatoryApproval);
        return jsonObject;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("CmmsApiGetPopupResponse");
        sb.append("{");
        sb.append("popupText=").append(popupText);
        sb.append(", popupUrl=").append(popupUrl);
        sb.append(", popupSigned=").append(popupSigned);
        sb.append(", mandatoryApproval=").append(mandatoryApproval);
        sb.append('}');
        return sb.toString();
    }
}
