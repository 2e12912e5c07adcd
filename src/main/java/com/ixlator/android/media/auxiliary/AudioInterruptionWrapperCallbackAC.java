package com.ixlator.android.media.auxiliary;

public interface  AudioInterruptionWrapperCallbackAC {
    /**
     * There was an audio interruption
     * @param audioInterruptionState - 0 - begin interruption, 1 - end interruption
     */
    public void AudioInterruptionWrapperCallback(short audioInterruptionState);
}
