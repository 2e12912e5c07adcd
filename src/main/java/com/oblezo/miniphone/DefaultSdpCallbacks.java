/*
 * Builds and reads SDP bodies for offer/answer negotiation on a Session. buildOffer creates an
 * offer from the session's supported codecs, ports and modes. ourOffer_recevedAnswer parses the
 * offer and answer, and receivedOffer_buildAnswer parses an incoming offer and builds the answer
 * bytes. Both of these negotiation methods call saveUsingCodecs, record the remote session version
 * and let OfferAnswerUtil fill the session's using codec lists. When a mapped RTP address exists,
 * they then put the local host and ports back into those lists. Phone.instance() supplies the
 * ptime settings and the local RTP host.
 */
package com.oblezo.miniphone;

import com.oblezo.mvutil.Log;
import com.oblezo.mvutil.network.IPv6Utils;
import com.oblezo.sdp.Attribute;
import com.oblezo.sdp.MediaDescription;
import com.oblezo.sdp.SDP;
import com.oblezo.sdp.SDPException;
import com.oblezo.sdp.util.OfferAnswerUtil;

/**
 * @exclude - skip from documentation
 */
class DefaultSdpCallbacks implements SdpCallbacks {

    static final String TAG = "DtSdpCk";

    /**
     * Replaces any ptime attribute on the audio media description with the phone-wide value,
     * placed at attribute index 0. Nothing changes for a null SDP or a ptime of zero or less. A
     * missing audio description is logged rather than thrown, so the caller still writes the SDP
     * unchanged.
     */
    private static void setSdpSupportedAudioPTime(SDP sdp) {
        if (sdp != null) {
            int ptime = Phone.instance().getSupportedAudioPTime();
            if (ptime > 0) {
                try {
                    int ix = sdp.findMediaDescription("audio");
                    if (ix == -1)
                        throw new SDPException("no m=audio");
                    MediaDescription md = sdp.getMediaDescription(ix);
                    // Removing before adding leaves one ptime: with a supported ptime of 20, the
                    // description ends with a single ptime attribute of value "20".
                    md.removeAttribute("ptime");
                    md.addAttribute(0, new Attribute("ptime", Integer.toString(ptime)));
                } catch (SDPException sdpe) {
                    Log.e(TAG, "error during setting ptime", sdpe);
                }
            }
        }
    }


    /**
     * The pre-increment stores and sends the new version. For example, a localSdpVersion of 3
     * produces an offer carrying 4, and the session keeps 4. Video codecs are passed as null when
     * useVideoCodecs is false.
     */
    public byte[] buildOffer(Session session, int sdpNegotiationState,
                             boolean isInvite) throws SDPException {
        SDP offerSDP = OfferAnswerUtil.buildOfferSdp(
                IPv6Utils.toString(session.getRtpHost(true)),
                session.supportedAudioCodecs,
                session.supportedDtmfCodecs,
                session.getRtpPort(true),
                session.audioSendReceiveMode,
                session.useVideoCodecs ? session.supportedVideoCodecs : null,
                session.getRtpPort(false),
                session.videoSendReceiveMode,
                session.localSdpSession,
                ++session.localSdpVersion,
                false
        );
        // Runs after buildOfferSdp, so the phone-wide ptime replaces any ptime the builder set on
        // the audio description.
        setSdpSupportedAudioPTime(offerSDP);

        if (session.getMappedRtpAddress(true) != null) {
            // add remark
            offerSDP.setSessionInfo("STUN mapped address");
        }
        return offerSDP.write();
    }


    /**
     * Both bodies are parsed before any session field is touched, so a malformed body throws
     * SDPException and leaves the session unchanged. Returns the common-codec result from
     * useAnswerSdp.
     */
    public boolean ourOffer_recevedAnswer(Session _session, byte[] offerSDPBody,
                                          byte[] answerSDPBody, int sdpNegotiationState,
                                          boolean isInvite) throws SDPException {
        SDP offerSDP = new SDP();
        offerSDP.read(offerSDPBody);

        SDP answerSDP = new SDP();
        answerSDP.read(answerSDPBody);

        Session session = _session;

        session.saveUsingCodecs();

        long newValue = answerSDP.getOrigin().getSessionVersion();
        // A stored version of 5 with an answer carrying 6 sets the flag true, and an answer
        // carrying 5 sets it false. The new value is stored either way.
        session.remoteSdpVersionChanged = newValue != session.remoteSdpVersion;
        session.remoteSdpVersion = newValue;

        boolean existsCommonCodecs = OfferAnswerUtil.useAnswerSdp(offerSDP, answerSDP,
                session.usingAudioCodecs,
                session.usingDtmfCodecs,
                session.usingVideoCodecs
        );

        // The host comes from Phone rather than the session. DTMF codecs get the audio port and
        // video codecs get the video port.
        if (session.getMappedRtpAddress(true) != null) {
            // restore local addresses in the using codecs
            String host = IPv6Utils.toString(Phone.instance().getLocalRtpHost());
            int audioPort = session.getLocalRtpPort(true);
            int videoPort = session.getLocalRtpPort(false);
            OfferAnswerUtil.setLocalAddress(session.usingAudioCodecs, host, audioPort);
            OfferAnswerUtil.setLocalAddress(session.usingDtmfCodecs, host, audioPort);
            OfferAnswerUtil.setLocalAddress(session.usingVideoCodecs, host, videoPort);
        }

        // set send ptime of the using codecs, from supported codecs if remote ptime is ignored
        OfferAnswerUtil.setUsingCodecSendPTimeBySupportedCodec(
                session.usingAudioCodecs,
                session.supportedAudioCodecs,
                Phone.instance().isIgnoreRemotePTime());
        // Here the ignore flag is passed through and the call is always made. The answer path
        // makes the call only when the flag is true.
        OfferAnswerUtil.setUsingCodecSendPTimeBySupportedCodec(
                session.usingVideoCodecs,
                session.supportedVideoCodecs,
                Phone.instance().isIgnoreRemotePTime());

        // reorder supported codecs by the using codecs

        OfferAnswerUtil.orderSupportedCodec(session.supportedAudioCodecs,
                session.usingAudioCodecs);
        // buildOffer reads these supported lists, so a later re-offer lists codecs in the
        // negotiated order.
        OfferAnswerUtil.orderSupportedCodec(session.supportedDtmfCodecs,
                session.usingDtmfCodecs);
        OfferAnswerUtil.orderSupportedCodec(session.supportedVideoCodecs,
                session.usingVideoCodecs);

        return existsCommonCodecs;
    }


    /**
     * Returns null when buildAnswerSdp yields no answer. localSdpVersion is still incremented and
     * the mapped-address step below still runs in that case.
     */
    public byte[] receivedOffer_buildAnswer(Session _session,
                                            byte[] offerSDPBody, int sdpNegotiationState,
                                            boolean isInvite) throws SDPException {
        SDP offerSDP = new SDP();
        offerSDP.read(offerSDPBody);

        Session session = _session;

        session.saveUsingCodecs();

        // This is the same version tracking as for an answer, taken here from the offer's origin.
        long newValue = offerSDP.getOrigin().getSessionVersion();
        session.remoteSdpVersionChanged = newValue != session.remoteSdpVersion;
        session.remoteSdpVersion = newValue;

        // The using lists are passed in alongside the supported lists, and the steps below adjust
        // them after the answer is built.
        SDP answerSDP = OfferAnswerUtil.buildAnswerSdp(offerSDP,
                IPv6Utils.toString(session.getRtpHost(true)),
                session.supportedAudioCodecs,
                session.supportedDtmfCodecs,
                session.getRtpPort(true),
                session.audioSendReceiveMode,
                session.useVideoCodecs ? session.supportedVideoCodecs : null,
                session.getRtpPort(false),
                session.videoSendReceiveMode,
                session.usingAudioCodecs,
                session.usingDtmfCodecs,
                session.usingVideoCodecs,
                session.localSdpSession,
                ++session.localSdpVersion,
                false
        );

        // setSdpSupportedAudioPTime accepts null, so it is safe here. The session info call below
        // is skipped on a null answer.
        setSdpSupportedAudioPTime(answerSDP);

        if (answerSDP != null && session.getMappedRtpAddress(true) != null) {
            // add remark
            answerSDP.setSessionInfo("STUN mapped address");
        }

        // This runs whether or not an answer was produced, so the using lists get local addresses
        // even when null is returned.
        if (session.getMappedRtpAddress(true) != null) {
            // restore local addresses in the using codecs

            String host = IPv6Utils.toString(Phone.instance().getLocalRtpHost());
            int audioPort = session.getLocalRtpPort(true);
            int videoPort = session.getLocalRtpPort(false);
            OfferAnswerUtil.setLocalAddress(session.usingAudioCodecs, host, audioPort);
            OfferAnswerUtil.setLocalAddress(session.usingDtmfCodecs, host, audioPort);
            OfferAnswerUtil.setLocalAddress(session.usingVideoCodecs, host, videoPort);
        }

        // when remote ptime is ignored, send ptime comes from the supported codecs
        if (Phone.instance().isIgnoreRemotePTime()) {
            // When the flag is false, the using codecs keep whatever send ptime buildAnswerSdp
            // left them.
            OfferAnswerUtil.setUsingCodecSendPTimeBySupportedCodec(
                    session.usingAudioCodecs,
                    session.supportedAudioCodecs,
                    true);
            OfferAnswerUtil.setUsingCodecSendPTimeBySupportedCodec(
                    session.usingVideoCodecs,
                    session.supportedVideoCodecs,
                    true);
        }

        // reorder supported crypto by the using codecs

        OfferAnswerUtil.reorderSupportedCrypto(session.supportedAudioCodecs,
                session.usingAudioCodecs);
        // DTMF is included here, whereas the ptime step above covers only audio and video.
        OfferAnswerUtil.reorderSupportedCrypto(session.supportedDtmfCodecs,
                session.usingDtmfCodecs);
        OfferAnswerUtil.reorderSupportedCrypto(session.supportedVideoCodecs,
                session.usingVideoCodecs);

        // A null answer becomes a null body, which callers must handle.
        return answerSDP != null ? answerSDP.write() : null;
    }

}
