/*
 * Adds a type-to-value attribute map to a JSON data object. The map is filled from one attribute
 * object or an array of them under attributesKey, and is written back into a JSONObject or
 * appended to hand-built JSON text.
 */
package com.rest.android.cmsclient.data;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class BaseJsonObjectWithAttributes extends BaseJsonObject {


    protected final String attributesKey;

    /**
     * Keyed by attribute type, so a later attribute with the same type overwrites an earlier one,
     * and the output order is unspecified.
     */
    protected final Map<String, String> attributes = new HashMap<String, String>();


    public BaseJsonObjectWithAttributes(String attributesKey) {
        super();
        this.attributesKey = attributesKey;
    }

    protected void readAttributes(JSONObject jObj) throws JSONException {
        // The value may be a single object or an array; any value that isn't a JSONObject is cast
        // to JSONArray.
        Object jAttr = getObjectValue(jObj, attributesKey);
        if (jAttr != null) {
            if (jAttr instanceof JSONObject) {
                JSONObject jAttrObj = (JSONObject) jAttr;
                Attribute attr = new Attribute(jAttrObj);
                attributes.put(attr.getType(), attr.getValue());
            } else {
                JSONArray jAttrArr = (JSONArray) jAttr;
                for (int i = 0; i < jAttrArr.length(); i++) {
                    JSONObject jAttrObj = jAttrArr.getJSONObject(i);
                    Attribute attr = new Attribute(jAttrObj);
                    attributes.put(attr.getType(), attr.getValue());
                }
            }
        }
    }

    protected void writeAttributes(JSONObject jObj) throws JSONException {
        JSONArray jArr = new JSONArray();
        for (String key : attributes.keySet()) {
            String attr = attributes.get(key);
            jArr.put(new Attribute(key, attr).toJsonObject());
        }
        // Always writes the key, so an empty map yields an empty array here, unlike
        // attributesToJsonString.
        jObj.put(attributesKey, jArr);
    }

    protected void attributesToJsonString(StringBuilder sb) throws JSONException {
        if (!attributes.isEmpty()) {
            // The leading comma means sb must already hold a field and be unclosed; nothing is
            // appended when the map is empty.
            sb.append(",\"").append(attributesKey).append("\":");
            List<Attribute> attrs = new ArrayList<Attribute>();
            for (String key : attributes.keySet()) {
                String attr = attributes.get(key);
                attrs.add(new Attribute(key, attr));
            }
            sb.append(jsonCollectionStr(attrs, true));
        }
    }

    /**
     * Read-only view of the live map.
     */
    Map<String, String> getAttributes() {
        return Collections.unmodifiableMap(attributes);
    }

}
