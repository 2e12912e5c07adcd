/*
 * Abstract base for types that turn themselves into JSON, plus helpers for reading fields back
 * from a JSONObject and for joining several objects into one JSON string. toJsonString simply
 * serializes whatever the subclass builds in toJsonObject. The protected getters share one
 * pattern: look up a key, and if the object is null, the key is absent or the value cannot be
 * converted, return a fallback (false, -1 or null) instead of throwing. The static
 * jsonCollectionStr builds its output by concatenating each element's toJsonString, so it depends
 * on the same subclass toJsonObject.
 */
package com.oblezo.android.infra.json;

import com.oblezo.mvutil.Log;

import java.util.Collection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class BaseJsonObject implements Jsonable {
	/**
	 * Log tag used only by the JSONObject and JSONArray getters, the only ones that log their
	 * failures.
	 */
	private final String TAG = "MV_JSON";

    @Override
    public String toJsonString() throws JSONException {
        return toJsonObject().toString();
    }

    /**
     * A missing key and a value that is not boolean-convertible both yield false, so callers
     * cannot tell them apart from a stored false.
     */
    protected boolean getJsonBooleanValue(JSONObject json, String key) {
        boolean res = false;

        if (json!=null && json.has(key)) {
            try {
                res = json.getBoolean(key);
            } catch (JSONException e) {

            }
        }

        return res;
    }


    protected String getJsonStringValue(JSONObject json, String key) {
        String res = null;

        if (json!=null && json.has(key)) {
            try {
                res = json.getString(key);
            } catch (JSONException e) {

            }
        }

        return res;
    }

    protected int getJsonIntValue(JSONObject json, String key) {
        // The -1 fallback is the same value as a stored -1; the long and double getters below use
        // the same fallback.
        int res = -1;

        if (json!=null && json.has(key)) {
            try {
            	res = json.getInt(key);
            } catch (JSONException e) {

            }
        }

        return res;
    }

    protected long getJsonLongValue(JSONObject json, String key) {
        long res = -1;

        if (json!=null && json.has(key)) {
            try {
            	res = json.getLong(key);
            } catch (JSONException e) {

            }
        }

        return res;
    }

    protected double getJsonDoubleValue(JSONObject json, String key) {
        double res = -1;

        if (json!=null && json.has(key)) {
            try {
            	res = json.getDouble(key);
            } catch (JSONException e) {

            }
        }

        return res;
    }

    protected byte[] getJsonByteArrayValue(JSONObject json, String key) {
        byte[] res = null;

        if (json!=null && json.has(key)) {
            try {
                // The string is encoded with String.getBytes(), which uses the platform default
                // charset.
                res = (json.getString(key)).getBytes();
            } catch (JSONException e) {
            }
        }

        return res;
    }

    /**
     * Returns the raw stored value without conversion; with org.json an explicit JSON null comes
     * back as JSONObject.NULL rather than Java null.
     */
    protected Object getObjectValue(JSONObject json, String key) {
        Object res = null;

        if (json!=null && json.has(key)) {
            try {
                res = json.get(key);
            } catch (JSONException e) {
            }
        }

        return res;
    }

    protected JSONObject getJsonObjectValue(JSONObject json, String key) {
        JSONObject res = null;

        if (json!=null && json.has(key)) {
            try {
            	res = json.getJSONObject(key);
            } catch (JSONException e) {
                Log.d(TAG, "Oops", e);
            }
        }

        return res;
    }

    protected JSONArray getJsonArrayValue(JSONObject json, String key) {
        JSONArray res = null;

        if (json!=null && json.has(key)) {
            try {
            	res = json.getJSONArray(key);
            } catch (JSONException e) {
                Log.d(TAG, "Oops", e);
            }
        } else {
        	// Unlike the other getters, this one also logs when the key is absent or the object is
        	// null.
        	Log.d(TAG, "No JSON array with key " + key);
        }

        return res;
    }

    public static String jsonCollectionStr(Collection<? extends Jsonable> collection) throws JSONException {
        return jsonCollectionStr(collection, false);
    }

    /**
     * Empty input gives "[]" with alwaysInAnArray and "{}" without it. A single element without
     * the flag is emitted bare, e.g. "{...}"; two elements a and b give "[a,b]". A null collection
     * throws on isEmpty.
     */
    public static String jsonCollectionStr(Collection<? extends Jsonable> collection, boolean alwaysInAnArray) throws JSONException {
        String jsonStr = "";

        if (collection.isEmpty()) {
            jsonStr = alwaysInAnArray ? "[]" : "{}";
        } else {
            int collectionSize = collection.size();
            StringBuffer sb = new StringBuffer();

            if ((collectionSize > 1) || (alwaysInAnArray)) {
                sb.append("[");
            }

            int i=0;
            for (Jsonable o : collection) {
                sb.append(o.toJsonString());

                // The counter puts a comma after every element but the last, so no trailing comma
                // appears.
                if (i < (collectionSize-1)) {
                    sb.append(",");
                }
                i++;
            }

            if ((collectionSize > 1) || (alwaysInAnArray)) {
                sb.append("]");
            }

            jsonStr = sb.toString();
        }

        return jsonStr;
    }
}
