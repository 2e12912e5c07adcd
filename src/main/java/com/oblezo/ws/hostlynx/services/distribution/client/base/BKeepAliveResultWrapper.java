/*
 * Holds the result of a keep-alive call under short keys: at, st, or, fr and msg. The JSON
 * constructor reads these keys from a server object. It turns fr into an OperationFailureReasons
 * constant and msg into a list of BClientMessage, whether msg arrives as one object or as an
 * array. addMessage grows the same list. toJsonObject and toJsonString write the fields back out
 * under the same keys, the first as a JSONObject and the second as hand-built text.
 */
package com.oblezo.ws.hostlynx.services.distribution.client.base;

import com.rest.android.cmsclient.data.BaseJsonObject;
import com.rest.android.cmsclient.data.Jsonable;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BKeepAliveResultWrapper extends BaseJsonObject implements Jsonable, Serializable {
    private String at;
    private String st;
    private boolean or;
    private OperationFailureReasons fr;
    /**
     * Stays null until a message is read or added, which keeps "no list" apart from an empty list.
     */
    private List<BClientMessage> msg;

    public BKeepAliveResultWrapper() {

    }

    public BKeepAliveResultWrapper(JSONObject json) throws JSONException {

        at = getJsonStringValue(json, "at");
        st = getJsonStringValue(json, "st");
        or = getJsonBooleanValue(json, "or");
        String tmp = getJsonStringValue(json, "fr");
        // An absent or empty fr leaves the field null. Any other text must match a constant name
        // exactly, because valueOf throws IllegalArgumentException otherwise, for example on a
        // lowercase spelling.
        if (tmp != null && !tmp.equals("")) {
            fr = OperationFailureReasons.valueOf(tmp);
        }

        Object object = getObjectValue(json, "msg");

        // "msg" may hold a single message object or an array of them
        if (object != null) {
            msg = new ArrayList<BClientMessage>();
            if (object instanceof JSONObject) {
                JSONObject jsonObject = (JSONObject) object;

                BClientMessage tmp2 = new BClientMessage(jsonObject);
                msg.add(tmp2);
            } else {
                // Any value that is not a JSONObject is cast to JSONArray, so a plain string or
                // number under msg ends in ClassCastException. Each array entry must itself be an
                // object, or getJSONObject throws JSONException.
                JSONArray jsonArray = (JSONArray) object;
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject jsonObject = jsonArray.getJSONObject(i);
                    BClientMessage tmp2 = new BClientMessage(jsonObject);
                    msg.add(tmp2);
                }
            }
        }
    }

    /**
     * Sets only the token; st and fr stay null, or stays false and msg stays null.
     */
    public BKeepAliveResultWrapper(String authorizationToken) {
        this.at = authorizationToken;
    }

    /**
     * Returns the live list, which addMessage also appends to; this is null when no message was
     * read or added.
     */
    public List<BClientMessage> getMsg() {
        return msg;
    }

    /**
     * Creates the list on first use, so a wrapper built from the token constructor can still
     * collect messages; duplicates are kept.
     */
    void addMessage(BClientMessage message) {
        if (msg == null) {
            msg = new ArrayList<BClientMessage>();
        }
        msg.add(message);
    }

    public void setMsg(List<BClientMessage> msg) {
        this.msg = msg;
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
        sb.append("KeepAliveResultWrapper");
        sb.append("{at='").append(at).append('\'');
        sb.append(", st='").append(st).append('\'');
        sb.append(", or=").append(or);
        sb.append(", fr=").append(fr);
        // A null list prints "no messages", while an empty list prints "msg=[]".
        if (msg != null) {
            sb.append(", msg=").append(msg);
        } else {
            sb.append(", no messages");
        }
        sb.append('}');
        return sb.toString();
    }

    @Override
    public JSONObject toJsonObject() throws JSONException {
        JSONObject json = new JSONObject();

        // org.json removes a key when the value put is null, so a null at, st, fr or msg does not
        // appear in the object at all.
        json.put("at", at);
        json.put("st", st);
        json.put("or", or);
        json.put("fr", fr);
        json.put("msg", msg);

        return json;
    }

    @Override
    public String toJsonString() throws JSONException {
        StringBuilder sb = new StringBuilder();

        sb.append("{");
        sb.append("\"at\":\"").append(at).append("\",");
        sb.append("\"st\":\"").append(st).append("\",");
        // Every value but the message list, the boolean included, is written as a quoted string,
        // so this text does not match the types produced by toJsonObject.
        sb.append("\"or\":\"").append(or).append("\",");
        // A null fr is written as an empty string, which the JSON constructor reads back as no
        // failure reason.
        sb.append("\"fr\":\"").append(fr == null ? "" : fr).append("\"");
        // The messages go in as a JSON array; a null list leaves the key out.
        if (msg != null) {
            sb.append(",\"msg\":").append(jsonCollectionStr(msg, true));
        }
        sb.append("}");

        // Slashes are escaped after the whole string is built, so any "/" inside a token
        // becomes "\/".
        return sb.toString().replace("/", "\\/");
    }
}
