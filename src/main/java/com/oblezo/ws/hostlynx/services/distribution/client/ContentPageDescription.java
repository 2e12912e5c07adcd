/*
 * JSON-mapped value of a page type and version, read from a JSONObject by its constructor and
 * written back by toJsonObject under the same keys "type" and "version".
 */
package com.oblezo.ws.hostlynx.services.distribution.client;

import com.oblezo.ws.hostlynx.services.distribution.DistributionEnums;
import com.rest.android.cmsclient.data.BaseJsonObject;
import com.rest.android.cmsclient.data.Jsonable;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A content page the client holds (type and version), sent in the UI info so the server can
 * answer with the pages that changed.
 */
public class ContentPageDescription extends BaseJsonObject implements Jsonable, Serializable {

    private DistributionEnums.ContentPageType type;

    /**
     * Boxed so a missing version stays null; setVersion takes a primitive, so it can't set it back
     * to null.
     */
    private Long version;

    public ContentPageDescription() {
    }

    public ContentPageDescription(JSONObject jsonObject) {
        String tmp = getJsonStringValue(jsonObject, "type");
        // An empty or missing type leaves the field null; any other name not in ContentPageType
        // makes valueOf throw IllegalArgumentException.
        if (tmp != null && !tmp.equals("")) {
            type = DistributionEnums.ContentPageType.valueOf(tmp);
        }
        version = getJsonLongValue(jsonObject, "version");
    }

    public DistributionEnums.ContentPageType getType() {
        return type;
    }

    public void setType(DistributionEnums.ContentPageType type) {
        this.type = type;
    }

    public Long getVersion() {
        return version;
    }

    public void setVersion(long version) {
        this.version = version;
    }

    @Override
    public String toString() {
        return "ContentPageDescription{type=" + type + ", version=" + version + '}';
    }

    @Override
    public JSONObject toJsonObject() throws JSONException {
        JSONObject jsonObject = new JSONObject();
        // JSONObject.put with a null value removes the key, so a null type or version is simply
        // absent from the output.
        jsonObject.put("type", type);
        jsonObject.put("version", version);
        return jsonObject;
    }

    @Override
    public String toJsonString() throws JSONException {
        return toJsonObject().toString();
    }
}
