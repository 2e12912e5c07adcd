/*
 * Holds a FieldVisibilityStatus for each of seven client configuration fields: user name,
 * authorization name, authorization password, domain, soft-switch address, soft-switch port and
 * soft-switch transport. The JSON constructor maps each of the seven keys to its enum constant.
 * toJsonObject and toJsonString write the same seven keys back, the first as enum values and the
 * second as quoted constant names. The setters and getters only store and return the statuses.
 */
package com.oblezo.ws.hostlynx.services.distribution.client.base;

import com.oblezo.ws.hostlynx.services.commons.cos.DistributionUserCOS.FieldVisibilityStatus;
import com.rest.android.cmsclient.data.BaseJsonObject;
import com.rest.android.cmsclient.data.Jsonable;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Class that contains the configuration and their visibility for the client.
 */
public class BConfigurationVisibility extends BaseJsonObject implements Jsonable, Serializable {

    // Status of the Username field.
    private FieldVisibilityStatus uv;

    // Status of the AuthorizationName field.
    private FieldVisibilityStatus anv;

    // Status of the AuthorizationPassword field.
    private FieldVisibilityStatus apv;

    // Status of the Domain field.
    private FieldVisibilityStatus dnv;

    // Status of the SoftSwitchServerAddress field.
    private FieldVisibilityStatus ssav;

    // Status of the SoftSwitchServerPort field.
    private FieldVisibilityStatus sspv;

    // Status of the SoftSwitchTransport field.
    private FieldVisibilityStatus sstv;

    /**
     * Constructor.
     */
    public BConfigurationVisibility() {
    }

    /**
     * Constructor that parses a JSON object.
     *
     * @param jsonObject JSON object that describes this instance.
     */
    public BConfigurationVisibility(JSONObject jsonObject) {
        // Each key maps to a FieldVisibilityStatus constant. An absent, empty or "null" value leaves
        // that field null; any other value must match a constant name exactly, or valueOf throws
        // IllegalArgumentException.
        String tmp = getJsonStringValue(jsonObject, "uv");
        // For example, "uv":"null" leaves uv null, and that text is exactly what toJsonString
        // writes for a null status, so a null field survives a round trip through the string form.
        if (tmp != null && !tmp.equals("") && !tmp.equals("null")) {
            uv = FieldVisibilityStatus.valueOf(tmp);
        }

        tmp = getJsonStringValue(jsonObject, "anv");
        if (tmp != null && !tmp.equals("") && !tmp.equals("null")) {
            anv = FieldVisibilityStatus.valueOf(tmp);
        }

        tmp = getJsonStringValue(jsonObject, "apv");
        if (tmp != null && !tmp.equals("") && !tmp.equals("null")) {
            apv = FieldVisibilityStatus.valueOf(tmp);
        }

        tmp = getJsonStringValue(jsonObject, "dnv");
        if (tmp != null && !tmp.equals("") && !tmp.equals("null")) {
            dnv = FieldVisibilityStatus.valueOf(tmp);
        }

        tmp = getJsonStringValue(jsonObject, "ssav");
        if (tmp != null && !tmp.equals("") && !tmp.equals("null")) {
            ssav = FieldVisibilityStatus.valueOf(tmp);
        }

        tmp = getJsonStringValue(jsonObject, "sspv");
        if (tmp != null && !tmp.equals("") && !tmp.equals("null")) {
            sspv = FieldVisibilityStatus.valueOf(tmp);
        }

        tmp = getJsonStringValue(jsonObject, "sstv");
        if (tmp != null && !tmp.equals("") && !tmp.equals("null")) {
            sstv = FieldVisibilityStatus.valueOf(tmp);
        }
    }

    public FieldVisibilityStatus getUv() {
        return uv;
    }

    public void setUv(FieldVisibilityStatus usernameVisibility) {
        this.uv = usernameVisibility;
    }

    public FieldVisibilityStatus getAnv() {
        return anv;
    }

    public void setAnv(FieldVisibilityStatus authorizationNameVisibility) {
        this.anv = authorizationNameVisibility;
    }

    public FieldVisibilityStatus getApv() {
        return apv;
    }

    public void setApv(FieldVisibilityStatus authorizationPasswordVisibility) {
        this.apv = authorizationPasswordVisibility;
    }

    public FieldVisibilityStatus getDnv() {
        return dnv;
    }

    public void setDnv(FieldVisibilityStatus domainNameVisibility) {
        this.dnv = domainNameVisibility;
    }

    public FieldVisibilityStatus getSsav() {
        return ssav;
    }

    public void setSsav(FieldVisibilityStatus softSwitchAddressVisibility) {
        this.ssav = softSwitchAddressVisibility;
    }

    public FieldVisibilityStatus getSspv() {
        return sspv;
    }

    public void setSspv(FieldVisibilityStatus softSwitchPortVisibility) {
        this.sspv = softSwitchPortVisibility;
    }

    public FieldVisibilityStatus getSstv() {
        return sstv;
    }

    public void setSstv(FieldVisibilityStatus softSwitchTransportVisibility) {
        this.sstv = softSwitchTransportVisibility;
    }

    @Override
    public String toString() {
        // The labels spell out the field meanings rather than the JSON keys, so this text is for
        // reading and is not parsed back.
        final StringBuilder sb = new StringBuilder();
        sb.append("ConfigurationVisibility");
        sb.append("{usernameVisibility=").append(uv);
        sb.append(", authorizationNameVisibility=").append(anv);
        sb.append(", authorizationPasswordVisibility=").append(apv);
        sb.append(", domainNameVisibility=").append(dnv);
        sb.append(", softSwitchAddressVisibility=").append(ssav);
        sb.append(", softSwitchPortVisibility=").append(sspv);
        sb.append(", softSwitchTransportVisibility=").append(sstv);
        sb.append('}');
        return sb.toString();
    }

    @Override
    public JSONObject toJsonObject() throws JSONException {
        // Each status goes in as the enum object. A null status drops its key, because
        // JSONObject.put with a null value removes the key.
        JSONObject jsonObject = new JSONObject();

        jsonObject.put("uv", uv);
        jsonObject.put("anv", anv);
        jsonObject.put("apv", apv);
        jsonObject.put("dnv", dnv);
        jsonObject.put("ssav", ssav);
        jsonObject.put("sspv", sspv);
        jsonObject.put("sstv", sstv);

        return jsonObject;
    }

    @Override
    public String toJsonString() throws JSONException {
        // Each status is written as its constant name in quotes, and a null one as the text null.
        // The constructor accepts both forms when reading the string back.
        StringBuilder builder = new StringBuilder();

        // All seven keys are always present, whatever the statuses hold, unlike toJsonObject,
        // which leaves out the null ones.
        builder.append("{");
        builder.append("\"uv\":\"").append(uv).append("\",");
        builder.append("\"anv\":\"").append(anv).append("\",");
        builder.append("\"apv\":\"").append(apv).append("\",");
        builder.append("\"dnv\":\"").append(dnv).append("\",");
        builder.append("\"ssav\":\"").append(ssav).append("\",");
        builder.append("\"sspv\":\"").append(sspv).append("\",");
        // The last pair has no trailing comma, so this output closes cleanly.
        builder.append("\"sstv\":\"").append(sstv).append("\"");
        builder.append("}");

        String res = builder.toString();
        // The slash escaping runs over the whole built text, keys included. When no constant name
        // contains a slash, the text comes out unchanged.
        res = res.replace("/", "\\/");

        return res;
    }
}
