/*
 * Contract for data objects that serialise themselves, both as a JSON object and as its text;
 * either form may throw JSONException.
 */
package com.ixlator.android.cmmsclient.data;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Objects that can turn themselves into JSON, both as an object and as text.
 */
public interface Jsonable {

    public JSONObject toJsonObject() throws JSONException;

    public String toJsonString() throws JSONException;
}
