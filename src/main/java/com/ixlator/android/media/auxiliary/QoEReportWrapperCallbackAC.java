package com.ixlator.android.media.auxiliary;

public interface QoEReportWrapperCallbackAC {
    /**
     * QoE Report
     * @param channelId - The relevant channel that the event occurred in.
     * @param reportEvent - QoE report event
     */
    public void QoEReportWrapperCallback(int channelId, int reportEvent);
}
