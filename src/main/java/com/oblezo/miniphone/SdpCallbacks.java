/*
 * Hooks that produce and consume SDP: building an answer to a received offer, processing the
 * answer to our own offer, and building an offer.
 */
package com.oblezo.miniphone;

import com.oblezo.sdp.SDPException;

public interface SdpCallbacks {
   public byte[] receivedOffer_buildAnswer(Session session,  byte[] offer, int localCodecSet, boolean localHoldOn) throws SDPException;
   public boolean ourOffer_recevedAnswer(Session session, byte[] offer, byte[] answer, int localCodecSet, boolean fromReinvite) throws SDPException;
   public byte[] buildOffer(Session session, int localCodecSet, boolean localHoldOn) throws SDPException;
}
