package com.oblezo.android.infra.json;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Contract for objects that serialize to JSON; BaseJsonObject builds the string form from
 * toJsonObject.
 */
public interface Jsonable {
	/**
	 * Each Jsonable class is instructed to be able to convert itself to a JSONObject.
	 * @return A JSON representation of myself.
	 * @throws JSONException JSON error.
	 */
	public JSONObject toJsonObject() throws JSONException;

    /**
	 * Conversion of this class to a JSON string.
	 * @return A JSON representation of myself.
	 * @throws JSONException JSON error.
	 */
	public String toJsonString() throws JSONException;
    
}
