/*
 * Lets an object render itself as a JSON string or as a JSONObject.
 */
package com.ixlator.android.cmpnsclient.data;

import org.json.JSONException;
import org.json.JSONObject;

public interface Jsonable {
    String toJsonString() throws JSONException;

    JSONObject toJsonObject() throws JSONException;
}
