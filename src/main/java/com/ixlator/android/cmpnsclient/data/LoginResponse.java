/*
 * Result of a CMPNS login, holding the keep-alive interval in seconds and a success flag, both
 * fixed at construction. Instances come from a JSON object such as the one CmpnsManager.login
 * parses, from a parcel, or directly from the two values. They can be written back out as JSON or
 * to a parcel.
 */
package com.ixlator.android.cmpnsclient.data;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginResponse extends BaseJsonObject implements Parcelable {
    private final int keepAliveIntervalSeconds;
    private final boolean operationSuccess;

    public LoginResponse(int keepAliveIntervalSeconds, boolean operationSuccess) {
        this.keepAliveIntervalSeconds = keepAliveIntervalSeconds;
        this.operationSuccess = operationSuccess;
    }

    public LoginResponse(JSONObject jsonObject) {
        this.keepAliveIntervalSeconds = getJsonIntValue(jsonObject, "keepAliveIntervalSeconds");
        this.operationSuccess = getJsonBooleanValue(jsonObject, "operationSuccess");
    }

    public int getKeepAliveIntervalSeconds() {
        return keepAliveIntervalSeconds;
    }

    public boolean isOperationSuccess() {
        return operationSuccess;
    }

    @Override
    public JSONObject toJsonObject() throws JSONException {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("keepAliveIntervalSeconds", keepAliveIntervalSeconds);
        jsonObject.put("operationSuccess", operationSuccess);

        return jsonObject;
    }

    /**
     * Built by hand instead of from toJsonObject. For example, 30 and true give
     * {"keepAliveIntervalSeconds":30,"operationSuccess":true}, and the slash replacement changes
     * nothing for these int and boolean values.
     */
    @Override
    public String toJsonString() throws JSONException {
        StringBuilder sb = new StringBuilder();
        sb.append("{");
        sb.append("\"keepAliveIntervalSeconds\":").append(keepAliveIntervalSeconds).append(",");
        sb.append("\"operationSuccess\":").append(operationSuccess);
        sb.append("}");

        return sb.toString().replace("/", "\\/");
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder();
        sb.append("LoginResponse");
        sb.append("{keepAliveIntervalSeconds=").append(keepAliveIntervalSeconds);
        sb.append(", operationSuccess=").append(operationSuccess);
        sb.append('}');
        return sb.toString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeInt(keepAliveIntervalSeconds);
        // The flag goes out as 1 or 0 after the interval, and the Parcel constructor reads the two
        // values back in that order.
        out.writeInt(operationSuccess ? 1 : 0);
    }

    /**
     * The Parcelable contract requires this creator to rebuild single instances and arrays.
     */
    public static final Creator<LoginResponse> CREATOR
            = new Creator<LoginResponse>() {
        public LoginResponse createFromParcel(Parcel in) {
            return new LoginResponse(in);
        }

        public LoginResponse[] newArray(int size) {
            return new LoginResponse[size];
        }
    };

    public LoginResponse(Parcel in) {
        this.keepAliveIntervalSeconds = in.readInt();
        // Only 1 reads back as true, so any other int, such as 2, reads as false.
        final int tmp = in.readInt();
        this.operationSuccess = tmp == 1;
    }
}
