package com.ixlator.android.media.auxiliary;

public interface QoSReportWrapperCallbackAC {
    /**
     * QoS Report
     * @param channelId - The relevant channel that the event occurred in.
     * @param reportEvent - QoS report event
     */
    public void QoSReportWrapperCallback(int channelId, int reportEvent);
}
