package com.oblezo.ws.hostlynx.services.distribution.client.base;

import com.rest.android.cmsclient.data.BaseJsonObject;
import com.rest.android.cmsclient.data.Jsonable;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Bundled parameters for the request object used to retrieve application users information.
 */

public class BQueryApplicationUsersRequestParams
    extends BaseJsonObject
    implements Jsonable, Serializable {

    private BApplicationUsersQueryRequest applicationUsersQueryRequest;

    private BMobileDeviceRequestParams requestParameters;

    private boolean triggerViralDistribution;

    /**
     * Constructor.
     *
     * @param  requestParameters               parameters for the mobile device information request
     * @param  applicationUsersQueryRequest    request object used to retrieve application users
     *                                         information
     * @param  triggerViralDistribution        whether or not to trigger viral distribution
     */
    public BQueryApplicationUsersRequestParams(BMobileDeviceRequestParams requestParameters,
        BApplicationUsersQueryRequest applicationUsersQueryRequest, boolean triggerViralDistribution) {
        this.triggerViralDistribution = triggerViralDistribution;
        this.requestParameters = requestParameters;
        this.applicationUsersQueryRequest = applicationUsersQueryRequest;
    }

    /**
     * Constructor which takes in parameter a JSON object
     * with all expected fields.
     *
     * @param  jsonObject  the JSONObject
     *
     * @throws JSONException in case a fatal JSON error was encountered
     */
    public BQueryApplicationUsersRequestParams(JSONObject jsonObject)
        throws JSONException {
        // "applicationUsersQueryRequest" and "requestParameters", the keys that toJsonString and
        // toJsonObject write, are optional. A missing value or a value that is not a JSON object
        // leaves its field null.
        Object object = getObjectValue(jsonObject, "applicationUsersQueryRequest");

        // instanceof is already false for null, so the null check adds no extra case.
        if ((object != null) && (object instanceof JSONObject)) {
            JSONObject appRequestJsonObject = (JSONObject) object;
            applicationUsersQueryRequest = new BApplicationUsersQueryRequest(appRequestJsonObject);
        }

        object = getObjectValue(jsonObject, "requestParameters");

        if ((object != null) && (object instanceof JSONObject)) {
            JSONObject paramsJsonObject = (JSONObject) object;
            requestParameters = new BMobileDeviceRequestParams(paramsJsonObject);
        }

        // This field is read last and does not depend on the two nested objects above.
        this.triggerViralDistribution = getJsonBooleanValue(jsonObject, "triggerViralDistribution");
    }

    /**
     * A String representation of these bundled parameters.
     *
     * @return String representation
     */
    @Override
    public String toString() {
        return getClass() + " {" + "triggerViralDistribution='" + triggerViralDistribution + '\''
            + ", applicationUsersQueryRequest='" + applicationUsersQueryRequest + '\'' + ", requestParameters='"
            + requestParameters + '\'' + '}';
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
        jsonObject.put("triggerViralDistribution", triggerViralDistribution);
        // The nested objects are put as their JSON objects, and a null one leaves its key out of the output.
        jsonObject.put("applicationUsersQueryRequest",
            (applicationUsersQueryRequest == null) ? null : applicationUsersQueryRequest.toJsonObject());
        jsonObject.put("requestParameters",
            (requestParameters == null) ? null : new JSONObject(requestParameters.toJsonString()));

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
        final StringBuilder sb = new StringBuilder();
        sb.append("{");
        sb.append("\"triggerViralDistribution\":\"").append(triggerViralDistribution).append("\",");
        // A null nested object is written as JSON null. The JSON constructor leaves them null when
        // their keys are missing or hold no object.
        sb.append("\"applicationUsersQueryRequest\":")
            .append((applicationUsersQueryRequest == null) ? "null" : applicationUsersQueryRequest.toJsonString())
            .append(",");
        // The nested JSON strings are embedded raw, with no surrounding quotes, so they stay JSON
        // objects.
        sb.append("\"requestParameters\":")
            .append((requestParameters == null) ? "null" : requestParameters.toJsonString());
        sb.append("}");
        return sb.toString();
    }
}
