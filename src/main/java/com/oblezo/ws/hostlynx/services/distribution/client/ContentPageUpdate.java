/*
 * JSON-mapped value of a changed page, parsed from the keys "type", "version" and "content" and
 * written back under the same keys.
 */
package com.oblezo.ws.hostlynx.services.distribution.client;

import com.oblezo.ws.hostlynx.services.distribution.DistributionEnums;
import com.rest.android.cmsclient.data.BaseJsonObject;
import com.rest.android.cmsclient.data.Jsonable;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A changed content page sent by the server: its type, version and base64 content.
 */
public class ContentPageUpdate extends BaseJsonObject implements Jsonable, Serializable {

    private DistributionEnums.ContentPageType type;

    private Long version;

    /**
     * Kept as the string read; nothing here decodes it.
     */
    private String content;

    public ContentPageUpdate() {
    }

    public ContentPageUpdate(JSONObject jsonObject) throws JSONException {
        String tmp = getJsonStringValue(jsonObject, "type");
        // An empty or missing type leaves the field null; any other unknown name makes valueOf
        // throw IllegalArgumentException.
        if (tmp != null && !tmp.equals("")) {
            type = DistributionEnums.ContentPageType.valueOf(tmp);
        }
        version = getJsonLongValue(jsonObject, "version");
        content = getJsonStringValue(jsonObject, "content");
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

    public void setVersion(Long version) {
        this.version = version;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    @Override
    public String toString() {
        // content is left out, so logging this object never prints the page itself.
        return "ContentPageUpdate{type=" + type + ", version=" + version + '}';
    }

    @Override
    public JSONObject toJsonObject() throws JSONException {
        JSONObject jsonObject = new JSONObject();
        // A null field removes its key, so only the fields that are set appear in the JSON.
        jsonObject.put("type", type);
        jsonObject.put("version", version);
        jsonObject.put("content", content);
        return jsonObject;
    }

    @Override
    public String toJsonString() throws JSONException {
        return toJsonObject().toString();
    }
}
