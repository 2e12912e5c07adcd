package com.ixlator.android.media.auxiliary;

public class BrokenConnectionParamsAC {

    /**
     * The timeout in seconds during which RTP packets must be received from the remote peer in an active call.
     * If no packets are detected during this interval, EvBrokenConnection is triggered
     * If set to -1, the mechanism is disabled.
     * Default: 10
     */
    public int BrokenConnectionTimeoutSec;

    public BrokenConnectionParamsAC(){
        BrokenConnectionTimeoutSec = 10;
    }
}
