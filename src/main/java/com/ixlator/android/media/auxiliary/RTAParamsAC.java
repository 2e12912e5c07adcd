package com.ixlator.android.media.auxiliary;

public class RTAParamsAC
{

    /**
     * Indicates whether variable bit rate is supported.
     * Default value = true
     */
    public boolean VariableRateSupport;
    /**
     * Jitter buffer mode:
     * 0 = Static delay
     * 1 = Adaptive
     * Default value = 0
     */
    public int JitterBufferMode;
    /**
     * Indicates whether Error correction mode is supported.
     * Default value = true
     */
    public boolean ForwardErrorCorrectionMode;
    /**
     * User's preferable bandwidth.
     * Default value = 0
     */
    public int Bandwidth;

    public RTAParamsAC()
    {
        this.VariableRateSupport = true;
        this.JitterBufferMode = 0;
        this.ForwardErrorCorrectionMode = true;
        this.Bandwidth = 0;
    }

}
