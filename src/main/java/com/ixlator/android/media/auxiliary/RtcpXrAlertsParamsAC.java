package com.ixlator.android.media.auxiliary;

public class RtcpXrAlertsParamsAC {

    /**
     * Enable the Burst alert in the call report.
     * false =  disable
     * true =  enable
     */
    public boolean RTCPXRBurst;

    /**
     * Enable the Delay alert in the call report.
     * false =  disable
     * true =  enable
     */
    public boolean RTCPXRDelay;

    /**
     * Enable the LowVQ alert in the call report.
     * false =  disable
     * true =  enable
     */
    public boolean RTCPXRLowVQ;

    /**
     * Current RTCPXRMax BurstLossRateThreshold value
     * determines the maximum value allowed for BurstLossRateThreshold.
     * Default = 205
     */
    public int RTCPXRMaxBurstLossRateThreshold;

    /**
     * The maximum value allowed for BurstDuration
     * Default = 200
     */
    public int RTCPXRMaxBurstDurationThreshold;

    /**
     * The maximum one way delay allowed
     * Default = 400
     */
    public int RTCPXRMaxOneWayDelayThreshold;

    /**
     * The lowest allowed VQ metric quality (R-factor)
     * Default = 65
     */
    public int RTCPXRLowVQRValueThreshold;

   /**
    * constructor
    */
   public RtcpXrAlertsParamsAC()
    {
        this.RTCPXRBurst = false;
        this.RTCPXRDelay = false;
        this.RTCPXRLowVQ = false;
        this.RTCPXRMaxBurstLossRateThreshold = 205;
        this.RTCPXRMaxBurstDurationThreshold = 200;
        this.RTCPXRMaxOneWayDelayThreshold = 400;
        this.RTCPXRLowVQRValueThreshold = 65;
    }

}
