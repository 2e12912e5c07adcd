package com.ixlator.android.cmpnsclient.data;

import java.io.Serializable;

/**
 * This class holds information for an unanswered call.
 */
public class MissedCall implements Serializable {
    /**
     * The caller's Id.
     */
    private String callerID;
    /**
     * The caller's name.
     */
    private String callerName;
    /**
     * The time of the call.
     */
    private long callTime;
    /**
     * The caller's call Id.
     */
    private String callID;
    /**
     * The call Id of an active call that is being replaced by this call.
     */
    private String replacesID;
    /**
     * Default C'tor.
     */
    public MissedCall(){

    }
    /**
     * Initialization C'tor.
     * @param callerID The caller's Id.
     * @param callerName The caller's name.
     * @param callTime The time of the call.
     * @param callID The caller's call Id.
     * @param replacesID The call Id of an active call that is being replaced by this call.
     */
    public MissedCall(String callerID, String callerName, long callTime, String callID, String replacesID){
        // No field is checked, so nulls are stored as given.
        this.callerID = callerID;
        this.callerName = callerName;
        this.callTime = callTime;
        this.callID = callID;
        this.replacesID = replacesID;
    }

    /**
     * Gets the caller's Id.
     * @return caller's Id.
     */
    public String getCallerID() {
        return callerID;
    }

    /**
     * Sets the caller's Id.
     * @param callerID caller's ID.
     */
    public void setCallerID(String callerID) {
        this.callerID = callerID;
    }

    /**
     * Gets the caller's name.
     * @return caller's name.
     */
    public String getCallerName() {
        return callerName;
    }

    /**
     * Sets the caller's name.
     * @param callerName caller's name.
     */
    public void setCallerName(String callerName) {
        this.callerName = callerName;
    }

    /**
     * Gets the time of the call.
     * @return time of the call.
     */
    public long getCallTime() {
        return callTime;
    }

    /**
     * Sets the time of the call.
     * @param callTime time of the call.
     */
    public void setCallTime(long callTime) {
        this.callTime = callTime;
    }

    /**
     * Gets the Call ID.
     * @return Call ID.
     */
    public String getCallID() {
        return callID;
    }

    /**
     * Sets the Call ID.
     * @param callID Call ID.
     */
    public void setCallID(String callID) {
        this.callID = callID;
    }

    /**
     * Gets the Replaces ID.
     * @return Replaces ID.
     */
    public String getReplacesID() {
        return replacesID;
    }

    /**
     * Sets the Replaces ID.
     * @param replacesID Replaces ID.
     */
    public void setReplacesID(String replacesID) {
        this.replacesID = replacesID;
    }
}
