/*
 * Holds call quality reporting settings as a mutable bean with defaults: reporting off, 5-second
 * sampling, threshold 1, 120-second message spacing and packet loss levels 10, 20 and 30. Setters
 * store values as given without range checks, so zero, negative or unsorted values pass through
 * unchanged.
 */
package com.oblezo.ws.manager.AttributeObjects;

public class CallQualitySettings {
    private boolean enableCallQualitySettings = false; // whether call quality reporting is enabled
    private int qosIntervalSec = 5; // the interval for sampling at SDK
    private int treshold = 1; // the number of samples  over threshold level that will trigger a qos msg
    private int messageIntervalSec = 120; // Interval of no more than one Quality of service msg per this interval
    private int[] packetLossLevels = {10,20,30}; // the trigger levels of packet loss for qos msg
    
       
    public int getQosIntervalSec() {
        return qosIntervalSec;
    }
    public void setQosIntervalSec(int qosIntervalSec) {
        this.qosIntervalSec = qosIntervalSec;
    }
    public boolean isEnableCallQualitySettings() {
        return enableCallQualitySettings;
    }
    public void setEnableCallQualitySettings(boolean enableCallQualitySettings) {
        this.enableCallQualitySettings = enableCallQualitySettings;
    }
    public int getTreshold() {
        return treshold;
    }
    public void setTreshold(int treshold) {
        this.treshold = treshold;
    }
    public int getMessageIntervalSec() {
        return messageIntervalSec;
    }
    public void setMessageIntervalSec(int messageIntervalSec) {
        this.messageIntervalSec = messageIntervalSec;
    }
    /**
     * Returns the stored array itself, not a copy, so changing its elements changes these
     * settings; setPacketLossLevels likewise keeps the caller's array rather than copying it.
     */
    public int[] getPacketLossLevels() {
        return packetLossLevels;
    }
    public void setPacketLossLevels(int[] packetLossLevels) {
        this.packetLossLevels = packetLossLevels;
    } 
}
