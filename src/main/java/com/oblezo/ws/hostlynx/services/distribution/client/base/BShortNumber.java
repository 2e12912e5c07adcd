/*
 * Converts a short-number pair between JSON and Java fields. The JSONObject constructor reads "sn"
 * and "fn", and toJsonObject writes the same two keys, so an object that is parsed and written
 * again keeps both values.
 */
package com.oblezo.ws.hostlynx.services.distribution.client.base;

import com.rest.android.cmsclient.data.BaseJsonObject;
import com.rest.android.cmsclient.data.Jsonable;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A short number ("sn") and the full number it stands for ("fn").
 */
public class BShortNumber extends BaseJsonObject implements Jsonable, Serializable {

    private String sn;

    private String fn;

    public BShortNumber() {
    }

    public BShortNumber(JSONObject jsonObject) {
        sn = getJsonStringValue(jsonObject, "sn");
        fn = getJsonStringValue(jsonObject, "fn");
    }

    public String getSn() {
        return sn;
    }

    public void setSn(String sn) {
        this.sn = sn;
    }

    public String getFn() {
        return fn;
    }

    public void setFn(String fn) {
        this.fn = fn;
    }

    @Override
    public String toString() {
        return "ShortNumber{sn='" + sn + "', fn='" + fn + "'}";
    }

    @Override
    public JSONObject toJsonObject() throws JSONException {
        JSONObject jsonObject = new JSONObject();
        // org.json drops a key whose value is null, so an unset sn or fn is simply absent from the
        // output.
        jsonObject.put("sn", sn);
        jsonObject.put("fn", fn);
        return jsonObject;
    }

    @Override
    public String toJsonString() throws JSONException {
        return toJsonObject().toString();
    }
}
