package com.ixlator.android.media.auxiliary;

public interface ICEWrapperCallbackAC {
    /**
     * Indicates ICE event after completion.
     * @param iceEvent  Indicates the ICE event type.
     * @param extraErrCodeInfo  Provides additional information of the ICE event.
     * @param candidateType Indicates the candidate type for this ICE event
     * @param componentID   Indicates the component ID for this ICE event
     * @param ICECandidates ICE Candidates name
     */
    void ICEWrapperCallback(short iceEvent, short extraErrCodeInfo, short candidateType, short componentID, short[] ICECandidates);
}
