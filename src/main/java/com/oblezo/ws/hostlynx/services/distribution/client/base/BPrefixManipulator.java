package com.oblezo.ws.hostlynx.services.distribution.client.base;

import com.rest.android.cmsclient.data.BaseJsonObject;
import com.rest.android.cmsclient.data.Jsonable;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Represents a rule for manipulating prefixes.
 */
public class BPrefixManipulator
    extends BaseJsonObject
    implements Jsonable, Serializable {

    /**
     * Prefix operation.
     */
    private String op;

    /**
     * Prefix string used by the operation.
     */
    private String ap;

    /**
     * Number of characters the operation applies to.
     */
    private int noctr;

    /**
     * Default constructor.
     */
    public BPrefixManipulator() {
    }

    /**
     * Constructor which takes in parameter a JSON object
     * with all expected fields.
     *
     * @param  jsonObject  the JSONObject
     */
    public BPrefixManipulator(JSONObject jsonObject) {
        // The fields are copied straight from the JSON, with no check of the operation name or
        // range.
        op = getJsonStringValue(jsonObject, "op");
        ap = getJsonStringValue(jsonObject, "ap");
        // noctr is an int, so what the helper returns for a missing key decides the default here.
        noctr = getJsonIntValue(jsonObject, "noctr");
    }

    /**
     * Get the prefix operation.
     *
     * @return prefix operation
     */
    public String getOp() {
        return op;
    }

    /**
     * Set the prefix operation.
     *
     * @param op prefix operation
     */
    public void setOp(String op) {
        this.op = op;
    }

    /**
     * Get the prefix string used by the operation.
     *
     * @return prefix string
     */
    public String getAp() {
        return ap;
    }

    /**
     * Set the prefix string used by the operation.
     *
     * @param ap prefix string
     */
    public void setAp(String ap) {
        this.ap = ap;
    }

    /**
     * Get the number of characters the operation applies to.
     *
     * @return number of characters
     */
    public int getNoctr() {
        return noctr;
    }

    /**
     * Set the number of characters the operation applies to.
     *
     * @param noctr number of characters
     */
    public void setNoctr(int noctr) {
        this.noctr = noctr;
    }

    /**
     * Convert this object to a JSON {@link JSONObject}.
     *
     * @return JSONObject representation of this object
     *
     * @throws JSONException in case a fatal JSON error was encountered
     */
    @Override
    public JSONObject toJsonObject()
        throws JSONException {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("op", op);
        jsonObject.put("ap", ap);
        // noctr always appears in the output, even when it was never set and is 0.
        jsonObject.put("noctr", noctr);

        return jsonObject;
    }

    /**
     * Convert this object to a JSON String.
     *
     * @return JSON String representation of this object
     *
     * @throws JSONException in case a fatal JSON error was encountered
     */
    @Override
    public String toJsonString()
        throws JSONException {
        // The values are appended without escaping, and noctr is written as a quoted string, not a
        // number.
        final StringBuilder sb = new StringBuilder();
        sb.append("{");
        sb.append("\"op\":\"").append(op).append("\",");
        sb.append("\"ap\":\"").append(ap).append("\",");
        sb.append("\"noctr\":\"").append(noctr).append("\"");
        sb.append("}");
        // Slashes are written as \/, which JSON parsers read back as a plain slash.
        return sb.toString().replace("/", "\\/");
    }
}
