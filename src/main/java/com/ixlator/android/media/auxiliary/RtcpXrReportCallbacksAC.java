package com.ixlator.android.media.auxiliary;

public interface RtcpXrReportCallbacksAC {
    /**
     * Signaling event occurred.
     * @param channelId - The relevant channel that the event occurred in.
     * @param ReportEvent - The report event type.
     */
    public void RtcpXrReportCallback(int channelId, RtcpXrReportEventAC ReportEvent);
}
