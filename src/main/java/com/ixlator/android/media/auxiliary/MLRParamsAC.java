package com.ixlator.android.media.auxiliary;

public class MLRParamsAC
{

    /**
     * The level of MLR redundancy (16 represents full redundancy)
     */
    public int RedundancyLevel;
    /**
     * The MLR payload type
     */
    public int MLRPayloadType;

    public MLRParamsAC()
    {
        this.RedundancyLevel = 0;
        this.MLRPayloadType = 0;
    }
}
