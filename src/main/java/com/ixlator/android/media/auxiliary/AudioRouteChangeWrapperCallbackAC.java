package com.ixlator.android.media.auxiliary;

public interface  AudioRouteChangeWrapperCallbackAC {
    /**
     * Audio route change interruption
     * @param audioRouteState - 0 - receiver, 1 - speakerphone, 2 - BT
     */
    public void AudioRouteChangeWrapperCallback(short audioRouteState);
}
