/*
 * Supplies shared JSON plumbing for message classes: toJsonString serializes whatever the
 * subclass's toJsonObject builds, and the static getters read one typed value from a JSONObject,
 * returning a default instead of throwing. The jsonCollectionStr and jsonStringCollectionStr
 * helpers join already-serialized items into JSON text by hand, and escapeJsonValue prepares raw
 * strings for such hand-built text.
 */
package com.ixlator.android.cmpnsclient.data;

import com.ixlator.android.cmpnsclient.util.Log;

import java.util.Collection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Base abstract class for JSON object representation
 *
 *
 */
public abstract class BaseJsonObject implements Jsonable {
    // Tag for logging
    private static final String TAG = "MV_JSON";

    /**
     * {@inheritDoc}
     */
    @Override
    public String toJsonString() throws JSONException {
        // A fresh JSONObject is built on each call, so the text always reflects the current field
        // values.
        return toJsonObject().toString();
    }

    protected static boolean getJsonBooleanValue(JSONObject json, String key) {
        // False is returned for a null json, an absent key or a value that can't be read as a
        // boolean, so a stored false looks the same as a missing one.
        boolean res = false;
        if ((json != null) && json.has(key)) {
            try {
                res = json.getBoolean(key);
            } catch (JSONException ignore) {
            }
        }

        return res;
    }

    protected static String getJsonStringValue(JSONObject json, String key) {
        String res = null;
        if ((json != null) && json.has(key)) {
            try {
                res = json.getString(key);
            } catch (JSONException ignore) {
            }
        }

        return res;
    }

    protected static int getJsonIntValue(JSONObject json, String key) {
        // The -1 default is also what a stored -1 returns, so callers can't tell the two apart.
        int res = -1;
        if ((json != null) && json.has(key)) {
            try {
                res = json.getInt(key);
            } catch (JSONException ignore) {
            }
        }

        return res;
    }

    protected static long getJsonLongValue(JSONObject json, String key) {
        // Same -1 sentinel rule as the int getter, widened to long.
        long res = -1;
        if ((json != null) && json.has(key)) {
            try {
                res = json.getLong(key);
            } catch (JSONException ignore) {
            }
        }

        return res;
    }

    protected static double getJsonDoubleValue(JSONObject json, String key) {
        // Returns -1.0 when the value is absent or not numeric.
        double res = -1;
        if ((json != null) && json.has(key)) {
            try {
                res = json.getDouble(key);
            } catch (JSONException ignore) {
            }
        }

        return res;
    }

    protected static byte[] getJsonByteArrayValue(JSONObject json, String key) {
        byte[] res = null;
        if ((json != null) && json.has(key)) {
            try {
                // The no-argument getBytes uses the platform default charset, so under UTF-8 a
                // value "é" becomes two bytes.
                res = json.getString(key).getBytes();
            } catch (JSONException ignore) {
            }
        }

        return res;
    }

    protected static Object getObjectValue(JSONObject json, String key) {
        Object o = null;

        if ((json != null) && json.has(key)) {
            try {
                // An explicit JSON null comes back as JSONObject.NULL, not Java null, because has
                // reports the key as present.
                o = json.get(key);
            } catch (JSONException ignore) {
            }
        }

        return o;
    }

    protected static JSONObject getJsonObjectValue(JSONObject json, String key) {
        JSONObject res = null;
        if ((json != null) && json.has(key)) {
            try {
                res = json.getJSONObject(key);
            } catch (JSONException e) {
                // Unlike the scalar getters, a type mismatch here is logged before null is
                // returned.
                Log.d(TAG, "Oops", e);
            }
        }
        return res;
    }

    /**
     * An instance method, unlike the other getters; it logs both a wrong type and a missing key.
     */
    protected JSONArray getJsonArrayValue(JSONObject json, String key) {
        JSONArray res = null;
        if ((json != null) && json.has(key)) {
            try {
                res = json.getJSONArray(key);
            } catch (JSONException e) {
                Log.d(TAG, "Oops", e);
            }
        } else {
            Log.d(TAG, "No JSON array with key " + key);
        }

        return res;
    }

    public static String jsonCollectionStr(Collection<? extends Jsonable> collection) throws JSONException {
        // Defaults to the compact form in which a single item is not wrapped in brackets.
        return jsonCollectionStr(collection, false);
    }

    public static String jsonCollectionStr(Collection<? extends Jsonable> collection,
                                           boolean alwaysInAnArray) throws JSONException {
        String res;

        // A null collection throws NullPointerException here. Worked cases: empty gives "{}" (or
        // "[]" with alwaysInAnArray), one item A gives just A, and items A and B give "[A,B]".
        if (collection.isEmpty()) {
            res = alwaysInAnArray ? "[]" : "{}";
        } else {
            int size = collection.size();
            StringBuffer sb = new StringBuffer();

            if (size > 1 || alwaysInAnArray) {
                sb.append("[");
            }
            int count = 0;
            for (Jsonable jsonObject : collection) {
                sb.append(jsonObject.toJsonString());
                // A comma goes after every item except the last, found by comparing the running
                // count with size - 1.
                if (count < size - 1) {
                    sb.append(",");
                }
                count++;
            }
            if (size > 1 || alwaysInAnArray) {
                sb.append("]");
            }

            res = sb.toString();
        }

        return res;
    }

    public static String jsonStringCollectionStr(Collection<String> collection) throws JSONException {
        return jsonStringCollectionStr(collection, false);
    }

    /**
     * Strings are appended verbatim without quotes or escaping, so the values a and b produce
     * [a,b]; each must already be valid JSON text for the result to parse.
     */
    public static String jsonStringCollectionStr(Collection<String> collection, boolean alwaysInAnArray) throws JSONException {
        String res;

        if (collection.isEmpty()) {
            res = alwaysInAnArray ? "[]" : "{}";
        } else {
            int size = collection.size();
            StringBuffer sb = new StringBuffer();

            if (size > 1 || alwaysInAnArray) {
                sb.append("[");
            }
            int count = 0;
            for (String str : collection) {
                sb.append(str);
                if (count < size - 1) {
                    sb.append(",");
                }
                count++;
            }
            if (size > 1 || alwaysInAnArray) {
                sb.append("]");
            }

            res = sb.toString();
        }

        return res;
    }

    /**
     * Escapes quotes, backslashes and control characters of a value written into hand-built JSON
     * text; null gives the text null.
     */
    protected static String escapeJsonValue(String value) {
        String text = String.valueOf(value);
        // Capacity starts at the input length because most characters are copied one for one.
        StringBuilder out = new StringBuilder(text.length());
        for (char c : text.toCharArray()) {
            // Quote and backslash are the only printable characters JSON requires escaping; the
            // result has no surrounding quotes, so the caller adds them.
            if (c == '"' || c == '\\') {
                out.append('\\').append(c);
            } else if (c < 0x20) {
                out.append(String.format("\\u%04x", (int) c));
            } else {
                out.append(c);
            }
        }
        return out.toString();
    }
}
