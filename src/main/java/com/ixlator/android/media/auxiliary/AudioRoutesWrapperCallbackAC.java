package com.ixlator.android.media.auxiliary;

public interface AudioRoutesWrapperCallbackAC {
    /**
     * Current audio routes are provided
     * @param currentAudioRouteState - Current audio route, bitmask values:
     *                                 audioRouteState.AUDIO_ROUTE_RECEIVER (0):  receiver is current audio route
     *                                 audioRouteState.AUDIO_ROUTE_SPEAKER (1): speakerphone is current audio route
     *                                 audioRouteState.AUDIO_ROUTE_BT (2): Bluetooth is current audio route
     * @param availableAudioRoutes    - Available audio routes, bitmask values:
     *                                 audioRouteState.AUDIO_ROUTE_RECEIVER (0):  receiver is available audio route
     *                                 audioRouteState.AUDIO_ROUTE_SPEAKER (1): speakerphone is available audio route
     *                                 audioRouteState.AUDIO_ROUTE_BT (2): Bluetooth is available audio route
     */
    public void AudioRoutesWrapperCallback(short currentAudioRouteState, short availableAudioRoutes,
            short defaultAudioRoute, String bluetoothDeviceName);
}
