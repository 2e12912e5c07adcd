package com.ixlator.android.cmmsclient.data;

import com.ixlator.android.cmmsclient.util.Log;

import java.util.Collection;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Base for objects that are described in the JSON interface
 */
abstract class BaseJsonObject implements Jsonable {
    /**
     * Every getter below treats a missing field and a value of the wrong type the same way and
     * returns the default, so a caller cannot tell them apart.
     */
    private final String TAG = "MV_JSON";

    BaseJsonObject() {
    }

    /**
     * Returns a string that is the JSON representation of this object
     */
    public String toJsonString() throws JSONException {
	    JSONObject j = toJsonObject();
	    return j.toString();
    }

    /**
     * Returns a boolean value of a JSON field
     * If the field does not exist, returns false
     */
    protected boolean getJsonBooleanValue(JSONObject j, String fieldName) {
        boolean ret = false;

        if (j != null && j.has(fieldName)) {
            try {
                ret = j.getBoolean(fieldName);
            } catch (final JSONException ignored) {
            }
        }
        return ret;
    }

    /**
     * Returns a string value of a JSON field
     * If the field does not exist, returns null
     */
    protected String getJsonStringValue(JSONObject j, String fieldName) {
        String ret = null;

        if (j != null && j.has(fieldName)) {
            try {
                ret = j.getString(fieldName);
            } catch (final JSONException ignored) {
            }
        }
        return ret;
    }

    /**
     * Returns an integer value of a JSON field
     * If the field does not exist, returns -1
     */
    protected int getJsonIntValue(JSONObject j, String fieldName) {
        // -1 is also the result for a field that is present but not an integer, so -1 is ambiguous
        // when it is a valid value.
        int ret = -1;

        if (j != null && j.has(fieldName)) {
            try {
                ret = j.getInt(fieldName);
            } catch (final JSONException ignored) {
            }
        }
        return ret;
    }

    /**
     * Returns a long value of a JSON field
     * If the field does not exist, returns -1
     */
    protected long getJsonLongValue(JSONObject j, String fieldName) {
        long ret = -1;

        if (j != null && j.has(fieldName)) {
            try {
                ret = j.getLong(fieldName);
            } catch (final JSONException ignored) {
            }
        }
        return ret;
    }
    
    /**
     * Returns a double value of a JSON field
     * If the field does not exist, returns -1
     */
    protected double getJsonDoubleValue(JSONObject j, String fieldName) {
        double ret = -1;

        if (j != null && j.has(fieldName)) {
            try {
                ret = j.getDouble(fieldName);
            } catch (final JSONException ignored) {
            }
        }
        return ret;
    }

    /**
     * Returns a byte array value of a JSON field
     * If the field does not exist, returns null
     */
    protected byte[] getJsonByteArrayValue(JSONObject j, String fieldName) {
        byte[] ret = null;

        if (j != null && j.has(fieldName)) {
            try {
            	String s = j.getString(fieldName);
            	// The bytes use the platform default charset; no Base64 or other decoding is done.
            	ret = s.getBytes();
            } catch (final JSONException ignored) {
            }
        }
        return ret;
    }
    
    /**
     * Returns a JSONObject or a JSONArray value of a JSON field
     * If the field does not exist, returns null
     */
    protected Object getObjectValue(JSONObject j, String fieldName) {
        Object ret = null;

        if (j != null && j.has(fieldName)) {
        	try {
        		ret = j.get(fieldName);
            } catch (final JSONException ignored) {
            }
        }
        if (ret != null) {
        	// A scalar value, such as a string or number, is reported as absent.
        	if (!(ret instanceof JSONObject || ret instanceof JSONArray)) {
        		Log.d(TAG, fieldName + " is not a JSONObject nor a JSONArray, it's a " + ret.getClass().getName());
        		ret = null;
        	}
        }
        return ret;
    }


    /**
     * Returns a JSONObject value of a JSON field
     * If the field does not exist, returns null
     */
    protected JSONObject getJsonObjectValue(JSONObject j, String fieldName) {
        JSONObject ret = null;

        if (j != null && j.has(fieldName)) {
            try {
            	ret = j.getJSONObject(fieldName);
            } catch (final JSONException e) {
            	Log.d(TAG, "Oops:\n " + e.getMessage());
            }
        } else {
            Log.d(TAG, "No JSON object with key " + fieldName);
        }
        return ret;
    }
        
    /**
     * Returns a JSONArray value of a JSON field
     * If the field does not exist, returns null
     */
    protected JSONArray getJsonArrayValue(JSONObject j, String fieldName) {
        JSONArray ret = null;

        if (j != null && j.has(fieldName)) {
            try {
            	ret = j.getJSONArray(fieldName);
            } catch (final JSONException e) {
            	Log.d(TAG, "Oops:\n " + e.getMessage());
            }
        } else {
            Log.d(TAG, "No JSON array with key " + fieldName);
        }
        return ret;
    }

    public static String jsonCollectionStr(Collection<? extends Jsonable> objColl) throws JSONException {
    	return jsonCollectionStr(objColl, false);
    }
    
    /**
     * Without forceArrayOutput, a single element is written bare rather than wrapped in an array,
     * and an empty collection is written as "{}". For example, one item gives {"a":1}, while two
     * items give [{"a":1},{"b":2}].
     */
    public static String jsonCollectionStr(Collection<? extends Jsonable> objColl, boolean forceArrayOutput) throws JSONException {
    	String ret;
    	if (objColl.isEmpty()) {
    		if (forceArrayOutput) {
    			ret = "[]";
    		} else {
    			ret = "{}";
    		}
    	} else {
        	int n = objColl.size(), i = 0;
        	StringBuffer sb = new StringBuffer();
        	if (n > 1 || forceArrayOutput) {
        		sb.append("[");
        	}
        	for (Jsonable obj : objColl) {
        		sb.append(obj.toJsonString());
        		if (i < n - 1) {
        			sb.append(",");
        		}
        		++i;
        	}
        	if (n > 1 || forceArrayOutput) {
        		sb.append("]");
        	}
        	ret = sb.toString();
    	}
    	return ret;
    }
    
    public static String jsonStringCollectionStr(Collection<String> objColl) throws JSONException {
    	return jsonStringCollectionStr(objColl, false, true);
    }
    
    /**
     * When quoteStrings is false, the strings are still wrapped in quotes but are written without
     * escaping, so a quote inside a string breaks the output.
     */
    public static String jsonStringCollectionStr(Collection<String> strings, boolean forceArrayOutput, boolean quoteStrings) throws JSONException {
    	String ret;
    	if (strings.isEmpty()) {
    		ret = forceArrayOutput? "[]" : "{}";
    	} else {
        	int n = strings.size(), i = 0;
    		StringBuffer sb = new StringBuffer();
        	if (n > 1 || forceArrayOutput) {
        		sb.append("[");
        	}
    		for (String s : strings) {
        			if (quoteStrings) {
        				sb.append("\"").append(encodeForJSON(s).replace("\\", "\\\\")).append("\"");
        			} else {
        				sb.append("\"").append(s).append("\"");
        			}
        			if (i < n - 1) {
            			sb.append(",");
        			}
        		++i;
        	}
        	if (n > 1 || forceArrayOutput) {
        		sb.append("]");
        	}
        	ret = sb.toString();
    	}
    	return ret;	
    }

    /**
     * Writes a list of objects in a JSON array object
     * @throws JSONException
     */
    protected void writeList(JSONObject json, String listTag, List<? extends Jsonable> objListTmp) throws JSONException {
        JSONArray jsonValueArray = new JSONArray();
        for(Jsonable obj : objListTmp) {
            // The JSON form of each Jsonable is put into the array, so it is serialised as a
            // nested JSON object.
            jsonValueArray.put(obj.toJsonObject());
        }
        json.put(listTag, jsonValueArray);
    }

    /**
     * Writes a list of strings in a JSON array object
     * @throws JSONException
     */
    protected void writeListStr(JSONObject json, String listTag, List<String> tokens) throws JSONException {
        JSONArray jsonValueArray = new JSONArray();
        for(String str : tokens) {
            jsonValueArray.put(str);
        }
        json.put(listTag, jsonValueArray);
    }
    
    /**
     * Writes a list of strings in a JSON array object, with invalid JSON characters removed
     * @throws JSONException
     */
    protected void writeListStrEncoded(JSONObject json, String listTag, List<String> tokens) throws JSONException {
        JSONArray jsonValueArray = new JSONArray();
        for(String str : tokens) {
            jsonValueArray.put(encodeForJSON(str));
        }
        json.put(listTag, jsonValueArray);
    }

    /**
     * Removes the filtered characters, control characters and double quotes from the string;
     * returns an empty string for null input or on failure
     */
    protected static String encodeForJSON(String in) {
    	String ret = "";
    	if (in == null) {
    		ret = "";
    	} else {
    		try {
	    		ret = in;
	    		// Each character of the filter is removed on its own; the filter is not matched as
	    		// one substring. For example, with the filter "<>", the string "a<b>" becomes
	    		// "ab".
	    		String invalidChracters = CmmsApi.getCharacterFilter();
	    		if (invalidChracters == null) {
	    			invalidChracters = "";
	    		}
	    		for (int i = 0; i < invalidChracters.length(); i++) {
	    			String character = invalidChracters.charAt(i) + "";
	    			ret = ret.replace(character, "");
	    		}
	    		// The first argument is a regex pattern. In Java, "\b" is the backspace character,
	    		// not a word boundary, so only literal backspace characters are removed.
	    		ret = ret.replaceAll("\b", "");
	    		ret = ret.replaceAll("\t", "");
	    		ret = ret.replaceAll("\n", "");
	    		ret = ret.replaceAll("\f", "");
	    		ret = ret.replaceAll("\r", "");
	    		ret = ret.replaceAll("\"", "");
    		} catch (Throwable t) {
    			ret = "";
    		}
    	}
		return ret;
    }

    /**
     * Escapes quotes, backslashes and control characters of a value written into hand-built JSON
     * text; null gives the text null.
     */
    protected static String escapeJsonValue(String value) {
        String text = String.valueOf(value);
        StringBuilder out = new StringBuilder(text.length());
        for (char c : text.toCharArray()) {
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
