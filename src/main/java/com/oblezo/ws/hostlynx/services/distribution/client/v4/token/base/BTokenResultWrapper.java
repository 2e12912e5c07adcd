/*
 * Holds a token operation's outcome and converts it to and from JSON. The JSONObject constructor
 * reads four keys, "at", "af", "or" and "fr", through BaseJsonObject helpers, but both output
 * methods write only "at". A round trip through JSON therefore drops af, or and fr. toString
 * prints all four fields.
 */
package com.oblezo.ws.hostlynx.services.distribution.client.v4.token.base;

import com.oblezo.ws.hostlynx.services.distribution.client.base.OperationFailureReasons;
import com.rest.android.cmsclient.data.BaseJsonObject;
import com.rest.android.cmsclient.data.Jsonable;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings({"UnusedDeclaration"})
public class BTokenResultWrapper extends BaseJsonObject implements Jsonable {

    /**
     * Authorization token.
     */
    private String at;

    /**
     * Authorization field.
     */
    private int af;

    /**
     * Operation result.
     */
    private boolean or;

    /**
     * Reason why operation failed.
     */
    private OperationFailureReasons fr;

    public BTokenResultWrapper() {
    }

    public BTokenResultWrapper(String authorizationToken) {
        this.at = authorizationToken;
    }

    // Each JSON key equals the field it fills, so renaming a field does not change the keys read
    // here.
    public BTokenResultWrapper(JSONObject jsonObject) {
        at = getJsonStringValue(jsonObject, "at");
        af = getJsonIntValue(jsonObject, "af");
        or = getJsonBooleanValue(jsonObject, "or");
        final String failureReasonString = getJsonStringValue(jsonObject, "fr");
        // Enum valueOf needs an exact constant name. A missing "fr" value leaves fr null, while
        // an unknown one throws, so the whole wrapper fails to build.
        fr = failureReasonString == null ? null : OperationFailureReasons.valueOf(failureReasonString);
    }

    public String getAt() {
        return at;
    }

    public void setAt(String at) {
        this.at = at;
    }

    public int getAf() {
        return af;
    }

    public void setAf(int af) {
        this.af = af;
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
        // The label names the v4 subclass rather than this base class, and the field names are
        // printed in long form.
        sb.append("TokenResultWrapper");
        sb.append("{authorizationToken='").append(at).append('\'');
        sb.append(", authorizationField=").append(af);
        sb.append(", operationResult=").append(or);
        sb.append(", failureReason=").append(fr);
        sb.append('}');
        return sb.toString();
    }

    @Override
    public JSONObject toJsonObject() throws JSONException {
        // Unlike the constructor, this writes only "at". With org.json, putting a null value
        // leaves the key out, so a null at gives an empty object.
        final JSONObject jsonObject = new JSONObject();
        jsonObject.put("at", at);
        return jsonObject;
    }

    @Override
    public String toJsonString() throws JSONException {
        // Builds the text by hand instead of from toJsonObject, so the two differ on null: a null
        // at yields {"at":"null"}.
        final StringBuilder sb = new StringBuilder();
        sb.append("{");
        sb.append("\"at\":\"").append(at).append("\"");
        sb.append("}");
        // The replace runs over the whole string, but only the token can contain slashes. For at
        // "a/b" the result is {"at":"a\/b"}.
        return sb.toString().replace("/", "\\/");
    }

}
