/*
 * Holds one call record, made up of a GMT timestamp, a replaces value, a call id and a caller, and
 * moves it between three forms. It reads and writes JSON through the JSONObject constructor and
 * toJsonObject, and Android parcels through writeToParcel and the Parcel constructor. Its setters
 * are used when the record is copied from another source. The JSON keys and the parcel field order
 * are fixed pairs, so a change to one side of either pair has to be mirrored on the other.
 */
package com.ixlator.android.cmpnsclient.data;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

public class CallDetails extends BaseJsonObject implements Parcelable {
    /**
     * The defaults of 0 and empty strings apply only to the no-argument constructor, since the
     * JSON and parcel constructors overwrite every field.
     */
    private long gmtTime = 0;
    private String replaces = "";
    private String callId = "";
    private String caller = "";

    public CallDetails() {
    }

    /**
     * Reads the same four keys that toJsonObject writes, so a record survives a JSON round trip
     * unchanged.
     */
    public CallDetails(JSONObject jsonObject) {

        this.gmtTime = getJsonLongValue(jsonObject, "gmtTime");
        this.replaces = getJsonStringValue(jsonObject, "replaces");
        this.callId = getJsonStringValue(jsonObject, "callId");
        this.caller = getJsonStringValue(jsonObject, "caller");
    }

    @Override
    public JSONObject toJsonObject() throws JSONException {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("gmtTime", this.gmtTime);
        jsonObject.put("replaces", this.replaces);
        jsonObject.put("callId", this.callId);
        jsonObject.put("caller", this.caller);

        return jsonObject;
    }

    public long getGmtTime() {
        return gmtTime;
    }

    public String getReplaces() {
        return replaces;
    }

    public String getCallId() {
        return callId;
    }

    public String getCaller() {
        return caller;
    }

    public void setGmtTime(long gmtTime) {
        this.gmtTime = gmtTime;
    }

    public void setReplaces(String replaces) {
        this.replaces = replaces;
    }

    public void setCallId(String callId) {
        this.callId = callId;
    }

    public void setCaller(String caller) {
        this.caller = caller;
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder();
        sb.append("CmpnsConfiguration");
        sb.append("{gmtTime='").append(gmtTime).append('\'');
        sb.append(", replaces=").append(replaces);
        sb.append(", callId=").append(callId);
        sb.append(", caller='").append(caller).append('\'');
        sb.append('}');
        return sb.toString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // The write order is gmtTime, replaces, callId, caller, and the Parcel constructor reads
        // back in exactly that order.
        out.writeLong(this.gmtTime);
        out.writeString(this.replaces);
        out.writeString(this.callId);
        out.writeString(this.caller);
    }

    /**
     * The Parcelable contract requires this creator, which Android uses to rebuild single
     * instances and arrays from a parcel.
     */
    public static final Parcelable.Creator<CallDetails> CREATOR
            = new Parcelable.Creator<CallDetails>() {
        public CallDetails createFromParcel(Parcel in) {
            return new CallDetails(in);
        }

        public CallDetails[] newArray(int size) {
            return new CallDetails[size];
        }
    };

    public CallDetails(Parcel in) {
        this.gmtTime = in.readLong();
        this.replaces = in.readString();
        this.callId = in.readString();
        this.caller = in.readString();
    }
}
