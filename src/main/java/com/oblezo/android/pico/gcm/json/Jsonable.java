/*
 * Contract for types that render themselves as a JSONObject and as its text form.
 */
package com.oblezo.android.pico.gcm.json;

import org.json.JSONException;
import org.json.JSONObject;

public interface Jsonable
{
    String toJsonString() throws JSONException;

    JSONObject toJsonObject() throws JSONException;
}
