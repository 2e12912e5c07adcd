package com.ixlator.android.media.auxiliary;

public interface RtcpXrAlertWrapperCallbackAC {
    /**
     * Wrapper Signaling event occurred.
     * @param channelId - The relevant channel that the event occurred in.
     * @param AlertEvent - Triggered alert
     */
    public void RtcpXrAlertWrapperCallback(int channelId, VqMonAlertEventAC AlertEvent);
}
