package com.ixlator.android.media.auxiliary;

public interface BrokenConnectionWrapperCallbackAC {

    /**
     * Broken connection event occurred.
     * @param channelId - The relevant channel that the event occurred in.
     * @param connectionType - 0 - remote side connection was lost, 1 - remote side connection resumed
     * @param timeoutSec - timeout in seconds was reached
     *        (for previous zero batch emulation only when connection type is reported)
     *
     */
    public void BrokenConnectionWrapperCallback(int channelId, int connectionType, int timeoutSec);
}
