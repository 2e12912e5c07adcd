/*
 * Holds two strings, a boolean and an optional OperationFailureReasons value, set from a JSON
 * object, from a single token string, or through the setters. The JSON constructor reads the keys
 * at, st, or and fr, and fr must hold a constant's name. toString gives a one-line summary of the
 * four fields.
 */
package com.oblezo.ws.hostlynx.services.distribution.client.base;

import com.rest.android.cmsclient.data.BaseJsonObject;
import com.rest.android.cmsclient.data.Jsonable;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class BSmsResultWrapper extends BaseJsonObject implements Jsonable, Serializable {
    private String at;
    private String st;
    private boolean or;
    private OperationFailureReasons fr;

    public BSmsResultWrapper(JSONObject jsonObject) {
        this.at = getJsonStringValue(jsonObject, "at");
        this.st = getJsonStringValue(jsonObject, "st");
        this.or = getJsonBooleanValue(jsonObject, "or");

        String tmp = getJsonStringValue(jsonObject, "fr");

        // A null or empty fr leaves the field null. Other text must exactly match a constant name,
        // such as "ACCESS_DENIED", or valueOf throws IllegalArgumentException.
        if (tmp != null && !tmp.equals("")) {
            fr = OperationFailureReasons.valueOf(tmp);
        }
    }

    /**
     * Sets only at. st and fr stay null and or stays false.
     */
    public BSmsResultWrapper(String authorizationToken) {
        this.at = authorizationToken;
    }

    public BSmsResultWrapper() {

    }

    public String getAt() {
        return at;
    }

    public void setAt(String at) {
        this.at = at;
    }

    public String getSt() {
        return st;
    }

    public void setSt(String st) {
        this.st = st;
    }

    public boolean isOr() {
        return or;
    }

    public void setOr(boolean or) {
        this.or = or;
    }

    public OperationFailureReasons getFr() {
        return fr;
    }

    public void setFr(OperationFailureReasons fr) {
        this.fr = fr;
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder();
        sb.append("SmsResultWrapper");
        sb.append("{at='").append(at).append('\'');
        sb.append(", st='").append(st).append('\'');
        sb.append(", or=").append(or);
        sb.append(", fr=").append(fr);
        sb.append('}');
        return sb.toString();
    }

    @Override
    public JSONObject toJsonObject() throws JSONException {
        return null;
    }
}
