/*
 * Base for data objects that map to JSON. Subclasses supply toJsonObject(), and the protected
 * getters read typed fields from a parsed JSONObject, returning a fixed default instead of
 * throwing when the object is null, the key is absent or the value has the wrong type. The static
 * helpers build JSON text by hand from Jsonable or String collections. writeList nests Jsonables
 * as an array inside an object that is being built.
 */
package com.rest.android.cmsclient.data;

import com.oblezo.mvutil.Log;

import java.util.Collection;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class BaseJsonObject implements Jsonable {

    private final String TAG = "MV_JSON";

    /**
     * Serializes through the subclass's toJsonObject(), so the text and object forms always agree.
     */
    @Override
    public String toJsonString() throws JSONException {
        return toJsonObject().toString();
    }

    /**
     * Returns false when jObj is null, the key is missing or the value can't be read as a boolean,
     * so a missing flag reads the same as a stored false.
     */
    protected boolean getJsonBooleanValue(JSONObject jObj, String key) {
        boolean ret = false;
        if (jObj != null && jObj.has(key)) {
            try {
                ret = jObj.getBoolean(key);
            } catch (JSONException e) {
            }
        }
        return ret;
    }

    protected String getJsonStringValue(JSONObject jObj, String key) {
        String ret = null;
        if (jObj != null && jObj.has(key)) {
            try {
                ret = jObj.getString(key);
            } catch (JSONException e) {
            }
        }
        return ret;
    }

    protected int getJsonIntValue(JSONObject jObj, String key) {
        // The long and double getters share this -1 default, so a stored -1 and a missing or
        // unreadable key give the same result.
        int ret = -1;
        if (jObj != null && jObj.has(key)) {
            try {
                ret = jObj.getInt(key);
            } catch (JSONException e) {
            }
        }
        return ret;
    }

    protected long getJsonLongValue(JSONObject jObj, String key) {
        long ret = -1;
        if (jObj != null && jObj.has(key)) {
            try {
                ret = jObj.getLong(key);
            } catch (JSONException e) {
            }
        }
        return ret;
    }

    protected double getJsonDoubleValue(JSONObject jObj, String key) {
        double ret = -1;
        if (jObj != null && jObj.has(key)) {
            try {
                ret = jObj.getDouble(key);
            } catch (JSONException e) {
            }
        }
        return ret;
    }


    protected byte[] getJsonByteArrayValue(JSONObject jObj, String key) {
        byte[] ret = null;
        if (jObj != null && jObj.has(key)) {
            try {
                // The string is turned into bytes with the platform default charset, so the bytes
                // depend on the device's default encoding.
                ret = (jObj.getString(key)).getBytes();
            } catch (JSONException e) {
            }
        }
        return ret;
    }

    protected Object getObjectValue(JSONObject jObj, String key) {
        Object ret = null;
        if (jObj != null && jObj.has(key)) {
            try {
                ret = jObj.get(key);
            } catch (JSONException e) {
            }
        }
        // Scalar values are still returned; the log only records that the caller got something
        // other than an object or array.
        if (ret != null &&
                !(ret instanceof JSONObject) &&
                !(ret instanceof JSONArray)) {
            Log.d(TAG, key + " is not a JSONObject nor a JSONArray, it's a " + ret.getClass().getName());
        }
        return ret;
    }

    protected JSONObject getJsonObjectValue(JSONObject jObj, String key) {
        JSONObject ret = null;
        if (jObj != null && jObj.has(key)) {
            try {
                ret = jObj.getJSONObject(key);
            } catch (JSONException e) {
                Log.d(TAG, "Oops:\n " + e.getMessage());
            }
        } else {
            // Unlike the scalar getters, this getter logs a missing key or a null jObj before
            // returning null.
            Log.d(TAG, "No JSON object with key " + key);
        }
        return ret;
    }

    protected JSONArray getJsonArrayValue(JSONObject jObj, String key) {
        JSONArray ret = null;
        if (jObj != null && jObj.has(key)) {
            try {
                ret = jObj.getJSONArray(key);
            } catch (JSONException e) {
                Log.d(TAG, "Oops:\n " + e.getMessage());
            }
        } else {
            Log.d(TAG, "No JSON array with key " + key);
        }
        return ret;
    }

    public static String jsonCollectionStr(Collection<? extends Jsonable> jsonables) throws JSONException {
        return jsonCollectionStr(jsonables, false);
    }

    /**
     * Returns "{}", or "[]" with forceArray, for an empty collection. A single element without
     * forceArray is written bare, so one item gives that element's own JSON rather than a one-item
     * array, while two or more always get brackets.
     */
    public static String jsonCollectionStr(Collection<? extends Jsonable> jsonables, boolean forceArray) throws JSONException {
        String ret;
        if (jsonables.isEmpty()) {
            ret = forceArray ? "[]" : "{}";
        } else {
            int i = 0;
            int size = jsonables.size();
            StringBuffer sb = new StringBuffer();
            if (size > 1 || forceArray) {
                sb.append("[");
            }
            for (Jsonable qm : jsonables) {
                sb.append(qm.toJsonString());
                // Separates elements without a trailing comma: with size 3, commas follow i = 0
                // and i = 1 only.
                if (i < size - 1) {
                    sb.append(",");
                }
                i++;
            }
            if (size > 1 || forceArray) {
                sb.append("]");
            }
            ret = sb.toString();
        }
        return ret;
    }
    
    /**
     * Escapes each string, and a collection with exactly one element yields a bare quoted string
     * rather than an array.
     */
    public static String jsonStringCollectionStr(Collection<String> content) throws JSONException {
    	return jsonStringCollectionStr(content, false, true);
    }

    /**
     * When encode is set, strings are quoted and escaped; otherwise they are wrapped in quotes as
     * given, without escaping, so a quote or backslash inside a value makes the output invalid JSON.
     */
    public static String jsonStringCollectionStr(Collection<String> content, boolean forceArray, boolean encode) throws JSONException {
        String ret;
        if (content.isEmpty()) {
            // Uses the same bracket rule as jsonCollectionStr: one string without forceArray gives
            // just "x", and two give ["x","y"].
            ret = forceArray ? "[]" : "{}";
        } else {
            int i = 0;
            int size = content.size();
            StringBuffer sb = new StringBuffer();
            if (size > 1 || forceArray) {
                sb.append("[");
            }
            for (String contentStr : content) {
                if (encode) {
                    sb.append(JSONObject.quote(contentStr));
                } else {
                    sb.append("\"").append(contentStr).append("\"");
                }
                if (i < size - 1) {
                    sb.append(",");
                }
                i++;
            }
            if (size > 1 || forceArray) {
                sb.append("]");
            }
            ret = sb.toString();
        }
        return ret;
    }

    /**
     * Elements are put as their toJsonObject() results.
     */
    protected void writeList(JSONObject jObj, String fieldName, List<? extends Jsonable> objs) throws JSONException {
        // objs must not be null; an empty list still puts an empty array under fieldName.
        JSONArray jArr = new JSONArray();
        for (Jsonable qm : objs) {
            jArr.put(qm.toJsonObject());
        }
        jObj.put(fieldName, jArr);
    }

}
