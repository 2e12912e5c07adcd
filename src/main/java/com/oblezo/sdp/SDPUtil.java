/*
 * Static helpers that inspect and rewrite SDP session descriptions for call hold and for video
 * detection. The byte-array methods parse a body with SDP.read and return edits through SDP.write.
 * createHoldSDP serializes its argument and passes it to createHoldSdp, then parses the edited
 * copy back. isHoldSDP tests connection addresses through isHoldConnectionInfo and then the
 * direction attributes named by HoldAttribute; createHoldSdp removes and adds the same attributes.
 * hasVideo and hasActiveVideo scan media lines for the video type, and the latter also weighs
 * port, the inactive attribute and an optional codec list.
 */
package com.oblezo.sdp;

import com.oblezo.sdp.util.CodecType;
import com.oblezo.sdp.util.OfferAnswerUtil;
import com.oblezo.sdp.util.SupportedCodec;

import java.util.List;

public class SDPUtil {

    /**
     * Private so that the class is used only through its static methods.
     */
    private SDPUtil() {
        ;
    }

    public static boolean isHoldSDP(final SDP sdp) {
        boolean retVal = false;
        ConnectionInfo ci = null;

        ci = sdp.getConnectionInfo();
        if (ci != null && !isHoldConnectionInfo(ci)) {
            return retVal;
        }
        // Stays true while each media connection seen is either missing or IP4 0.0.0.0.
        boolean flag = true;

        int nMediaDescriptions = sdp.getMediaDescriptionNumber();
        for (int i = 0; i < nMediaDescriptions; i++) {
            ci = sdp.getMediaDescription(i).getConnectionInfo();
            if (ci != null && !isHoldConnectionInfo(ci)) {
                flag = false;
                break;
            }
        }
        if (flag) {
            return true;
        }

        // Reached only when some media connection carries a real address, so the hold must be
        // shown by attributes instead; any other attribute, such as rtpmap, makes the result
        // false, while a media line with no attributes passes.
        for (int i = 0; i < nMediaDescriptions; i++) {
            MediaDescription md = sdp.getMediaDescription(i);
            int attributesNumber = md.getAttributesNumber();
            for (int j = attributesNumber - 1; j >= 0; j--) {
                Attribute attribute = md.getAttribute(j);
                String attributeName = attribute.getName();
                if (!attributeName.equalsIgnoreCase(HoldAttribute.INACTIVE.getStringValue())) {
                    return retVal;
                }
            }
        }
        return true;
    }

    public static boolean isHoldConnectionInfo(ConnectionInfo ci) {
        return ci.getAddressType().equals("IP4") && ci.getAddress().equals("0.0.0.0");
    }

    public static SDP createHoldSDP(final SDP sdp) {
        SDP retVal = null;

        try {
            SDP temp = new SDP();
            temp.read(createHoldSdp(sdp.write(), true, true, false, null));
            retVal = temp;
        }
        catch (SDPException e) {
        }

        return retVal;
    }

    /**
     * The string value is the exact attribute name, matched case-insensitively when reading and
     * written as given when adding.
     */
    public enum HoldAttribute {
        INACTIVE("inactive"),
        SENDONLY("sendonly"),
        RECEIVEONLY("recvonly"),
        SENDRECEIVE("sendrecv");

        private final String stringValue;

        HoldAttribute(final String stringValue) {
            this.stringValue = stringValue;
        }

        public String getStringValue() {
            return stringValue;
        }
    }

    public static byte[] createHoldSdp(
            final byte[] sdpBody,
            final boolean useZeroHost,
            final boolean useZeroPort,
            final boolean useInactive,
            HoldAttribute inactiveAttribute
    ) throws SDPException {

        if (sdpBody == null) {
            throw new SDPException("can't create hold sdp, last dialog local body is null");
        }
        SDP sdp = new SDP();
        sdp.read(sdpBody);

        // Raises the origin session version by one, e.g. 7 becomes 8, as SDP offer/answer requires
        // a changed description to carry a higher version.
        sdp.getOrigin().setSessionVersion(sdp.getOrigin().getSessionVersion() + 1L);

        if (useZeroHost) {
            ConnectionInfo ci = sdp.getConnectionInfo();
            // Missing connection lines are skipped, not created.
            if (ci != null)
                ci.setAddress("0.0.0.0");
        }
        int nMedia = sdp.getMediaDescriptionNumber();
        for (int i = 0; i < nMedia; i++) {
            MediaDescription md = sdp.getMediaDescription(i);
            if (md != null) {
                if (useZeroHost) {
                    ConnectionInfo ci = md.getConnectionInfo();
                    if (ci != null)
                        ci.setAddress("0.0.0.0");
                }
                MediaAnnouncement ma = md.getMediaAnnouncement();
                // Port 0 marks the stream as disabled under SDP offer/answer.
                if (ma != null && (useZeroPort))
                    ma.setPort(0);
                if (useInactive) {

                    int attributesNumber = md.getAttributesNumber();
                    if (attributesNumber > 0) {
                        // Walks backwards so that removing index j never shifts the indexes still
                        // to visit; with direction attributes at 1 and 2, a forward pass removing
                        // 1 would move the old 2 into slot 1 and skip it.
                        for (int j = attributesNumber - 1; j >= 0; j--) {
                            Attribute attribute = md.getAttribute(j);
                            String attributeName = attribute.getName();
                            if (attributeName.equalsIgnoreCase(HoldAttribute.INACTIVE.getStringValue())
                                    || attributeName.equalsIgnoreCase(HoldAttribute.RECEIVEONLY.getStringValue())
                                    || attributeName.equalsIgnoreCase(HoldAttribute.SENDONLY.getStringValue())
                                    || attributeName.equalsIgnoreCase(HoldAttribute.SENDRECEIVE.getStringValue())
                            ) {
                                md.removeAttribute(j);
                            }
                        }
                    }
                    if (inactiveAttribute == null) {
                        // The default is written back to the parameter, so every later media line
                        // gets the same attribute.
                        inactiveAttribute = HoldAttribute.INACTIVE;
                    }
                    // Appended after all other attributes of the media line.
                    md.addAttribute(new Attribute(inactiveAttribute.getStringValue()));
                }
            }
        }
        return sdp.write();
    }

    /**
     * A null or empty body gives false without parsing; otherwise any media of type video gives
     * true, ignoring port and direction.
     */
    public static boolean hasVideo(final byte[] body) throws SDPException {
        if (body == null || body.length == 0) {
            return false;
        }

        SDP sdp = new SDP();
        sdp.read(body);
        int nMedia = sdp.getMediaDescriptionNumber();
        for (int i = 0; i < nMedia; i++) {
            MediaDescription md = sdp.getMediaDescription(i);
            MediaAnnouncement ma = md.getMediaAnnouncement();
            if (ma.getMediaType().equalsIgnoreCase("video")) {
                return true;
            }
        }

        return false;
    }

    public static boolean hasActiveVideo(final byte[] body) throws SDPException {
        // Passing no codec list means any video stream with a nonzero port and no inactive
        // attribute counts.
        return hasActiveVideo(body, null);
    }

    public static boolean hasActiveVideo(final byte[] body, @SuppressWarnings("rawtypes") List supportedVideoCodecs)
            throws SDPException {
        if (body == null || body.length == 0) {
            return false;
        }

        SDP sdp = new SDP();
        sdp.read(body);
        int nMedia = sdp.getMediaDescriptionNumber();
        BODYMEDIA:
        for (int i = 0; i < nMedia; i++) {
            MediaDescription md = sdp.getMediaDescription(i);
            MediaAnnouncement ma = md.getMediaAnnouncement();
            if (ma.getMediaType().equalsIgnoreCase("video")) {
                int port = ma.getPort();

                // A port of 0 marks a disabled stream, which is skipped.
                if (port != 0) {
                    int nAttr = md.getAttributesNumber();

                    for (int j = 0; j < nAttr; j++) {
                        Attribute attr = md.getAttribute(j);
                        String attrName = attr.getName();

                        // Only inactive disqualifies, so sendonly or recvonly video still counts
                        // as active; the labelled continue moves on to the next media line, not
                        // the next attribute.
                        if (attrName.equalsIgnoreCase(HoldAttribute.INACTIVE.getStringValue())) {
                            continue BODYMEDIA;
                        }
                    }

                    if (supportedVideoCodecs == null) {
                        // Without a codec list, the first video stream that qualifies decides the
                        // result.
                        return true;
                    }

                    // Now check codecs
                    for (int k = 0, formatsNo = ma.getFormatsNumber(); k < formatsNo; k++) {
                        String format = ma.getFormat(k);
                        // search for rtpmap in media description by format
                        String fullMime = OfferAnswerUtil.searchAttr(md, sdp, "rtpmap", format);
                        // look the codec up among the supported ones, standard first, then crypto
                        SupportedCodec codec = OfferAnswerUtil.searchSupportedCodec(supportedVideoCodecs,
                                fullMime, null, CodecType.standard);
                        // Falls back to the crypto kind, so a format matching either kind is
                        // enough.
                        if (codec == null) {
                            codec = OfferAnswerUtil.searchSupportedCodec(supportedVideoCodecs, fullMime, null,
                                    CodecType.crypto);
                        }
                        if (codec != null) {
                            return true;
                        }
                    }
                }
            }

        }
        // Reached when no video line passes, e.g. a single video line with port 0 or marked
        // inactive.
        return false;
    }
}
