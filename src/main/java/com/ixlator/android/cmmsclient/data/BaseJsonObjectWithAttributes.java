/*
 * Keeps a map from attribute type to value for a subclass whose JSON holds such attributes under a
 * key chosen in the constructor. readAttributes fills the map from that key, which may hold one
 * object or an array of objects. writeAttributes and attributesToJsonString send the map back out,
 * the first into a JSONObject and the second appended to hand-built JSON text. getAttributes gives
 * a read-only view of the same map.
 */
package com.ixlator.android.cmmsclient.data;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

abstract class BaseJsonObjectWithAttributes extends BaseJsonObject {
    protected final Map<String, String> attributes = new HashMap<String, String>();
    protected final String attributesKey;

    public BaseJsonObjectWithAttributes(String attributesKey) {
        this.attributesKey = attributesKey;
    }

    /**
     * A value that is not a JSONObject is cast to JSONArray, so any other type throws
     * ClassCastException. A repeated type overwrites the earlier entry, so the last one wins. The
     * map is never cleared, so a second call adds to what is already there.
     */
    protected void readAttributes(JSONObject json) throws JSONException {
        Object object = getObjectValue(json, attributesKey);
        if (object != null) {
            if (object instanceof JSONObject) {
                JSONObject jsonObject = (JSONObject) object;
                Attribute attribute = new Attribute(jsonObject);
                attributes.put(attribute.getType(), attribute.getValue());
            } else {
                JSONArray locationArray = (JSONArray) object;
                for (int i = 0; i < locationArray.length(); i++) {
                    JSONObject jsonObject = locationArray.getJSONObject(i);
                    Attribute attribute = new Attribute(jsonObject);
                    attributes.put(attribute.getType(), attribute.getValue());
                }
            }
        }
    }

    /**
     * The key is always written, holding an empty array when the map is empty. Entry order follows
     * HashMap iteration, so it is not fixed.
     */
    protected void writeAttributes(JSONObject json) throws JSONException {
        JSONArray jsonArray = new JSONArray();
        for (String type : attributes.keySet()) {
            String value = attributes.get(type);
            jsonArray.put(new Attribute(type, value).toJsonObject());
        }
        json.put(attributesKey, jsonArray);
    }

    /**
     * Unlike writeAttributes, this writes nothing at all for an empty map. The leading comma means
     * the caller must already have appended a field after the opening brace.
     */
    protected void attributesToJsonString(StringBuilder sb) throws JSONException {
        if (!attributes.isEmpty()) {
            sb.append(",\"").append(attributesKey).append("\":");

            List<Attribute> list = new ArrayList<Attribute>();
            for (String type : attributes.keySet()) {
                list.add(new Attribute(type, attributes.get(type)));
            }
            sb.append(jsonCollectionStr(list, true));
        }
    }

    /**
     * The view is backed by the live map, so entries added later by readAttributes show through
     * it.
     */
    Map<String, String> getAttributes() {
        return Collections.unmodifiableMap(attributes);
    }
}
