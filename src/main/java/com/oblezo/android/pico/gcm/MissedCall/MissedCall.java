/*
 * Plain value object for one missed call, sent as an element of the ArrayList that MissedCalls
 * broadcasts. It implements Serializable so that list can travel as a Serializable Intent extra.
 */
package com.oblezo.android.pico.gcm.MissedCall;

import java.io.Serializable;

public class MissedCall implements Serializable
{
    private String callerID;
    private String callerName;
    private long callTime;
    private String callID;
    private String replacesID;


    /**
     * Leaves every field at its default: null strings and a call time of 0.
     */
    public MissedCall()
    {


    }
    /**
     * MissedCalls passes the caller value for both callerID and callerName, and the server's
     * gmtTime unchanged as callTime.
     */
    public MissedCall(String callerID, String callerName, long callTime, String callID, String replacesID)
    {
        this.callerID = callerID;
        this.callerName = callerName;
        this.callTime = callTime;
        this.callID = callID;
        this.replacesID = replacesID;
    }

    public String getCallerID()
    {
        return callerID;
    }

    public void setCallerID(String callerID)
    {
        this.callerID = callerID;
    }

    public String getCallerName()
    {
        return callerName;
    }


    public void setCallerName(String callerName)
    {
        this.callerName = callerName;
    }

    public long getCallTime()
    {
        return callTime;
    }

    public void setCallTime(long callTime)
    {
        this.callTime = callTime;
    }

    public String getCallID()
    {
        return callID;
    }

    public void setCallID(String callID)
    {
        this.callID = callID;
    }

    public String getReplacesID()
    {
        return replacesID;
    }

    public void setReplacesID(String replacesID)
    {
        this.replacesID = replacesID;
    }


}
