package com.ixlator.android.media.auxiliary;

public interface RtcpXrReportWrapperCallbackAC {
    /**
     * Signaling event occurred.
     * @param channelId - The relevant channel that the event occurred in.
     * @param ReportEvent - The report event type.
     * @param streamId - The relevant streamId that the event occurred in.
     */
    public void RtcpXrReportWrapperCallback(int channelId, RtcpXrReportEventAC ReportEvent, int streamId);
}
