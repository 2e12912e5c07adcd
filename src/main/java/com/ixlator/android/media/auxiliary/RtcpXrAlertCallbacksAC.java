package com.ixlator.android.media.auxiliary;

public interface RtcpXrAlertCallbacksAC {
    /**
     * Signaling event occurred.
     * @param channelId - The relevant channel that the event occurred in.
     * @param AlertEvent - Triggered alert
     */
    public void RtcpXrAlertCallback(int channelId, VqMonAlertEventAC AlertEvent);
}
