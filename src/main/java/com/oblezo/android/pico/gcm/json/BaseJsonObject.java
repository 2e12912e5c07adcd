/*
 * Base for JSON-backed types, building toJsonString on each subclass's toJsonObject and offering
 * static readers that never throw. Each reader checks for a null object and a missing key, catches
 * JSONException and returns a fixed default instead: false, null or -1 by type. The collection
 * helpers join the texts of several items into one array string.
 */
package com.oblezo.android.pico.gcm.json;

import com.ixlator.android.cmpnsclient.util.Log;

import java.util.Collection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class BaseJsonObject implements Jsonable
{
    private static final String TAG = "MV_JSON";

    /**
     * The text is whatever the subclass's toJsonObject builds, so the two forms cannot drift
     * apart.
     */
    @Override
    public String toJsonString() throws JSONException
    {
        return toJsonObject().toString();
    }

    protected static boolean getJsonBooleanValue(JSONObject json, String key)
    {
        // A missing or unreadable key reads as false, the same as a stored false.
        boolean res = false;
        if (null != json && json.has(key))
        {
            try
            {
                res = json.getBoolean(key);
            }
            catch (JSONException e)
            {
            }
        }
        return res;
    }

    protected static String getJsonStringValue(JSONObject json, String key)
    {
        // A null object, a missing key or a failed read all give null, so callers must accept null
        // strings.
        String res = null;
        if (null != json && json.has(key))
        {
            try
            {
                res = json.getString(key);
            }
            catch (JSONException e)
            {
            }
        }
        return res;
    }

    protected static int getJsonIntValue(JSONObject json, String key)
    {
         // -1 marks missing for the int, long and double readers alike, so a stored -1 cannot be
         // told apart from an absent key.
         int res = -1;
        if (null != json && json.has(key))
        {
            try
            {
                res = json.getInt(key);
            }
            catch (JSONException e)
            {
            }
        }
        return res;
    }
    protected static long getJsonLongValue(JSONObject json, String key)
    {
        long res = -1;
        if (null != json && json.has(key))
        {
            try
            {
                res = json.getLong(key);
            }
            catch (JSONException e)
            {
            }
        }
        return res;
    }


    protected static double getJsonDoubleValue(JSONObject json, String key)
    {
        double res = -1;
        if (null != json && json.has(key))
        {
            try
            {
                res = json.getDouble(key);
            }
            catch (JSONException e)
            {
            }
        }
        return res;
    }

    protected static byte[] getJsonByteArrayValue(JSONObject json, String key)
    {
        byte[] res = null;
        if (null != json && json.has(key))
        {
            try
            {
                String encodedData = json.getString(key);
                // Turns the string into bytes with the platform default charset; the text itself
                // is not decoded.
                res = encodedData.getBytes();
            }
            catch (JSONException e)
            {
            }
        }
        return res;
    }

    protected static Object getObjectValue(JSONObject json, String key)
    {
        Object o = null;
        if (null != json && json.has(key))
        {
            try
            {
                o = json.get(key);
            }
            catch (JSONException e)
            {
            }
        }
        return o;
    }

    protected static JSONObject getJsonObjectValue(JSONObject json, String key)
    {
        JSONObject res = null;
        if (null != json && json.has(key))
        {
            try
            {
                res = json.getJSONObject(key);
            }
            catch (JSONException e)
            {
                Log.d(TAG, "Oops", e);
            }
        }
        return res;
    }

    /**
     * Unlike the other readers this is an instance method, and it logs both a missing key and a
     * failed read.
     */
    protected JSONArray getJsonArrayValue(JSONObject json, String key)
    {
        JSONArray res = null;
        if (null != json && json.has(key))
        {
            try
            {
                res = json.getJSONArray(key);
            }
            catch (JSONException e)
            {
                Log.d(TAG, "Oops", e);
            }
        }
        else
        {
            Log.d(TAG, "No JSON array with key " + key);
        }
        return res;
    }

    public static String jsonCollectionStr(Collection<? extends Jsonable> collection) throws JSONException
    {
        return jsonCollectionStr(collection, false);
    }

    /**
     * Builds the text by hand: more than one item, or alwaysInAnArray, gets brackets, while a
     * single item without the flag comes out bare. Example: items a and b give [a,b]; only a gives
     * a, or [a] with the flag. Empty input gives {} or, with the flag, [].
     */
    public static String jsonCollectionStr(Collection<? extends Jsonable> collection, boolean alwaysInAnArray) throws JSONException
    {
        if (!collection.isEmpty())
        {
            int size = collection.size();
            StringBuffer sb = new StringBuffer();
            if (size > 1 || alwaysInAnArray)
            {
                sb.append("[");
            }
            int i = 0;
            for (Jsonable jsonable : collection)
            {
                sb.append(jsonable.toJsonString());
                // The counter puts a comma after every item except the last.
                if (i < (size - 1))
                {
                    sb.append(",");
                }
                i++;
            }
            if (size > 1 || alwaysInAnArray)
            {
                sb.append("]");
            }
            return sb.toString();
        }
        else
        {
            return alwaysInAnArray ? "[]" : "{}";
        }
    }

    public static String jsonStringCollectionStr(Collection<String> collection) throws JSONException
    {
        return jsonStringCollectionStr(collection, false);
    }

    /**
     * Same layout as jsonCollectionStr, but each string is appended as given, without quotes or
     * escaping, so x and y become [x,y].
     */
    public static String jsonStringCollectionStr(Collection<String> collection, boolean alwaysInAnArray) throws JSONException
    {
        if (!collection.isEmpty())
        {
            int size = collection.size();
            StringBuffer sb = new StringBuffer();
            if (size > 1 || alwaysInAnArray)
            {
                sb.append("[");
            }
            int i = 0;
            for (String str : collection)
            {
                sb.append(str);
                if (i < (size - 1))
                {
                    sb.append(",");
                }
                i++;
            }
            if (size > 1 || alwaysInAnArray)
            {
                sb.append("]");
            }
            return sb.toString();
        }
        else
        {
            return alwaysInAnArray ? "[]" : "{}";
        }
    }
}
