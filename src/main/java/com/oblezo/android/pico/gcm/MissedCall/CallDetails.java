/*
 * Holds one call record (time, caller, call id and the id it replaces) and converts it to and from
 * JSON through BaseJsonObject's helpers and to and from an Android Parcel. The Parcel constructor
 * must read fields in the same order writeToParcel writes them: the long time, then the replaces,
 * callId and caller strings. MissedCalls fills instances through the setters from server results.
 */
package com.oblezo.android.pico.gcm.MissedCall;

import android.os.Parcel;
import android.os.Parcelable;

import com.oblezo.android.pico.gcm.json.BaseJsonObject;

import org.json.JSONException;
import org.json.JSONObject;

public class CallDetails extends BaseJsonObject implements Parcelable
{



    /**
     * Parcelable needs this static CREATOR so the platform can rebuild single instances and arrays
     * from a Parcel.
     */
    public static final Creator<CallDetails> CREATOR = new Creator<CallDetails>()
        {
            @Override
            public CallDetails[] newArray(int size)
            {
                return new CallDetails[size];
            }

            @Override
            public CallDetails createFromParcel(Parcel in)
            {
                return new CallDetails(in);
            }
        };
    private long gmtTime;
    private String replaces;
    private String callId;
    private String caller;

    /**
     * Starts with 0 and empty strings, so the getters return no null until a setter passes one.
     */
    public CallDetails()
    {
        gmtTime = 0;
        replaces = "";
        callId = "";
        caller = "";
    }

    /**
     * Absent or mistyped keys fall back to the helpers' defaults, -1 for gmtTime and null for the
     * strings, unlike the no-argument constructor.
     */
    public CallDetails(JSONObject json)
    {
        gmtTime = getJsonLongValue(json,"gmtTime");
        replaces = getJsonStringValue(json, "replaces");
        callId = getJsonStringValue(json,"callId");
        caller = getJsonStringValue(json,"caller");

    }
    @Override
    public JSONObject toJsonObject() throws JSONException
    {
        JSONObject json = new JSONObject();
        json.put("gmtTime", this.gmtTime);
        json.put("replaces",this.replaces);
        json.put("callId", this.callId);
        json.put("caller",this.caller);
        return json;
    }

    public long getGmtTime()
    {
        return gmtTime;
    }

    public String getReplaces()
    {
        return replaces;
    }

    public String getCallId()
    {
        return callId;
    }

    public String getCaller()
    {
        return caller;
    }

    public void setGmtTime(long gmtTime)
    {
        this.gmtTime = gmtTime;
    }

    public void setReplaces(String replaces)
    {
        this.replaces = replaces;
    }

    public void setCallId(String callId)
    {
        this.callId = callId;
    }

    public void setCaller(String caller)
    {
        this.caller = caller;
    }


    @Override
    public String toString()
    {
        final StringBuilder sb = new StringBuilder();
        sb.append("CmpnsConfiguration");
        sb.append("{gmtTime='").append(gmtTime).append('\'');
        sb.append(", replaces=").append(replaces);
        sb.append(", callId=").append(callId);
        sb.append(", caller='").append(caller).append('\'');
        sb.append('}');
        return sb.toString();
    }

    /**
     * Reads in exactly writeToParcel's order; swapping two readString calls would silently swap
     * the field values.
     */
    public CallDetails(Parcel in)
    {
        gmtTime = in.readLong();
        replaces = in.readString();
        callId = in.readString();
        caller =  in.readString();
    }

    @Override
    public int describeContents()
    {
        // 0 because no file descriptors are written into the Parcel.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags)
    {
        out.writeLong(gmtTime);
        out.writeString(replaces);
        out.writeString(callId);
        out.writeString(caller);
    }
}
