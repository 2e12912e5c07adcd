/*
 * Rewrites SDP bodies given as bytes: it parses them into an SDP object, edits or rebuilds that
 * object, and writes bytes back out. setAttributeValue edits every media description in place.
 * removeUnWantedMediaCodecs builds a fresh SDP holding one media description whose formats match
 * the wanted codec's name, clock rate and channel count, reading rtpmap and fmtp values through
 * searchAttr. The remaining helpers read the first media port, the session connection address and
 * whether an image media line exists, and extractPort and extractIP log errors and return defaults
 * instead of throwing.
 */
package com.oblezo.sdp.util;

import com.oblezo.mvutil.Log;
import com.oblezo.sdp.Attribute;
import com.oblezo.sdp.ConnectionInfo;
import com.oblezo.sdp.MediaAnnouncement;
import com.oblezo.sdp.MediaDescription;
import com.oblezo.sdp.Origin;
import com.oblezo.sdp.SDP;
import com.oblezo.sdp.SDPException;
import com.oblezo.sdp.TimeDescription;

public class SDPConvert {

    private static final String TAG = "SDPConvert";
    /**
     * Private constructor, because only the static methods are meant to be used.
     */
    private SDPConvert() {
    }

    /**
     * Sets an attribute in every MediaDescription. The attribute is added
     * if the media description does not contain it yet, otherwise the value
     * of the existing attribute is replaced.
     * @param byteSdp the SDP body
     * @param attributeName the attribute name
     * @param attributeValue the attribute value
     * @return the rewritten SDP body
     * @throws SDPException
     */
    public static byte[] setAttributeValue(final byte[] byteSdp,
            final String attributeName, final String attributeValue) throws SDPException {
        // getSDPFromBody logs parse failures instead of throwing them, so the loop below runs on
        // whatever the SDP object holds after read.
        SDP sdp = SDPConvert.getSDPFromBody(byteSdp);

        int nMedia = sdp.getMediaDescriptionNumber();
        for (int i = 0; i < nMedia; i++) {
            MediaDescription md = sdp.getMediaDescription(i);

            int mediaAttributesNumber = md.getAttributesNumber();
            boolean ptimeDefined = false;
            // Only the first attribute whose name matches, ignoring case, is changed. Later
            // duplicates keep their old values because of the break.
            for (int j = 0; j < mediaAttributesNumber; j++) {
                Attribute singleAttribute = md.getAttribute(j);
                if (singleAttribute.getName().equalsIgnoreCase(attributeName)) {
                    singleAttribute.setValue(attributeValue);
                    ptimeDefined = true;
                    break;
                }
            }
            // No attribute with that name was found in this media description, so a new one is
            // appended.
            if (!ptimeDefined) {
                md.addAttribute(new Attribute(attributeName, attributeValue));
            }
        }
        return sdp.write();
    }

    // Keeps only the first media description containing the wanted codec,
    // together with its telephone-event formats; returns null if not found.
    public static byte[] removeUnWantedMediaCodecs(final byte[] byteSdp, final String wantedCodec) throws SDPException {
        // The wanted codec is reduced once to name, clock rate and channels. Each offered format
        // is reduced the same way and must match on all three.
        String searchMime = OfferAnswerUtil.getStandardMimeName(wantedCodec);
        if (searchMime == null) {
            throw new IllegalArgumentException("Unknown codec: " + wantedCodec);
        }
        final int searchClockRate = OfferAnswerUtil.getClockRate(wantedCodec);
        final int searchChannels = OfferAnswerUtil.getChannels(wantedCodec);
        
        // Unlike getSDPFromBody, this read lets a parse failure propagate as SDPException.
        SDP sdp = new SDP();
        sdp.read(byteSdp);
        
        SDP outsdp = new SDP();
        // Only version, origin, session name, time descriptions and session connection info are
        // copied. Session attributes are not copied, so rtpmap and fmtp values found at session
        // level are written out below as media attributes.
        outsdp.setProtocolVersion(0);

        Origin origin = sdp.getOrigin();
        if (origin != null) { outsdp.setOrigin(origin); }

        String sessionName = sdp.getSessionName();
        if (sessionName != null) { outsdp.setSessionName(sessionName); }
        
        int i; 
        int nTimeDesc = sdp.getTimeDescriptionNumber();
        for (i = 0; i < nTimeDesc; i++) {
            TimeDescription td = sdp.getTimeDescription(i);
            outsdp.addTimeDescription(td);
        }
        
        ConnectionInfo ci = sdp.getConnectionInfo();
        outsdp.setConnectionInfo(ci);
        
        boolean codecFound = false;

        int nMedia = sdp.getMediaDescriptionNumber();
        for (i = 0; i < nMedia; i++) {
            MediaDescription md = sdp.getMediaDescription(i);

            MediaAnnouncement ma = md.getMediaAnnouncement();
            
            // The output media line copies port, transport and media type but starts with no
            // formats or attributes.
            MediaDescription outmd = new MediaDescription();
            MediaAnnouncement outma = new MediaAnnouncement();
            outma.setPort(ma.getPort());
            outma.setTransport(ma.getTransport());
            outma.setMediaType(ma.getMediaType());
            outmd.setMediaAnnouncement(outma);
            
            int nFormats = ma.getFormatsNumber();
            for (int j = 0; j < nFormats; j++) {
                String format = ma.getFormat(j);
                String fullMime = searchAttr(md, sdp, "rtpmap", format);
                String optionalFmtp = searchAttr(md, sdp, "fmtp", format);
                
                // When there is no rtpmap line, a default name derived from the payload-type
                // string is tried. Formats that get no name either way are dropped.
                if (fullMime == null) {
                    fullMime = OfferAnswerUtil.getDefaultFullMimeNameByStrPt(format);
                }
                if (fullMime != null) {
                    String mime = OfferAnswerUtil.getStandardMimeName(fullMime);
                    int clockRate = OfferAnswerUtil.getClockRate(fullMime);
                    int channels = OfferAnswerUtil.getChannels(fullMime);
                    if (searchMime.equalsIgnoreCase(mime) && searchClockRate == clockRate
                            && searchChannels == channels) {
                        codecFound = true;
                        outma.addFormat(format);
                        // The rtpmap and fmtp values are rebuilt with the format prefix that
                        // searchAttr stripped, so "96" and "opus/48000/2" become "96
                        // opus/48000/2".
                        outmd.addAttribute(new Attribute("rtpmap", format + " " + fullMime)); 
                        if (optionalFmtp != null) {
                            outmd.addAttribute(new Attribute("fmtp", format + " " + optionalFmtp)); 
                            
                        }
                    }
                    else if ("TELEPHONE-EVENT".equalsIgnoreCase(mime)) {
                        // Telephone-event formats are kept, but they only reach the output if the
                        // same media description also holds the wanted codec. Otherwise outmd is
                        // discarded.
                        outma.addFormat(format);
                        outmd.addAttribute(new Attribute("rtpmap", format + " " + fullMime));
                        if (optionalFmtp != null) {
                            outmd.addAttribute(new Attribute("fmtp", format + " " + optionalFmtp)); 
                        }
                    }
                }
            }
            // The first media description containing a match is the only one emitted, and later
            // ones are never examined.
            if (codecFound) {
                ConnectionInfo ci2 = md.getConnectionInfo();
                if (ci2 != null) {
                    outmd.setConnectionInfo(ci2);
                }
                outsdp.addMediaDescription(outmd);
                break;
            }
        }
        // A null result, not an empty SDP, signals that no media description held the codec.
        return codecFound ? outsdp.write() : null; 
    }

    /**
     * Search for attribute at the media level first, then at the session level
     * @param md
     * @param sdp
     * @param attrName
     * @param format
     * @return the attribute value without the format prefix, or null if not found
     */
    public static String searchAttr(MediaDescription md, SDP sdp, String attrName, String format) {
        // With a format given, a value counts only if it starts with the format followed by a
        // space. So format "9" does not match "96 opus/48000/2", while "96" returns
        // "opus/48000/2".
        String formatAndSpace = "";
        if (format != null) formatAndSpace = format + " ";

        int i, n;
        n = md.getAttributesNumber();
        for (i = 0; i < n; i++) {
            Attribute attr = md.getAttribute(i);
            if (attrName.equalsIgnoreCase(attr.getName())) {

                String value = attr.getValue();
                // With a null format, the first attribute with that name is returned whole.
                if (format == null) {
                    return value;
                } else if (value.startsWith(formatAndSpace)) {
                    return value.substring(formatAndSpace.length());
                }
            }
        }

        // Session-level attributes are searched only when no media-level attribute matched.
        n = sdp.getAttributesNumber();
        for (i = 0; i < n; i++) {
            Attribute attr = sdp.getAttribute(i);
            if (attrName.equalsIgnoreCase(attr.getName())) {

                String value = attr.getValue();
                if (format == null) {
                    return value;
                } else if (value.startsWith(formatAndSpace)) {
                    return value.substring(formatAndSpace.length());
                }
            }
        }
        return null;
    }

    /**
     * Parse errors are logged and the SDP object is returned anyway, so callers cannot tell a
     * failed read from a successful one.
     */
    public static SDP getSDPFromBody(final byte[] body) {
        SDP sdp;
        sdp = new SDP();

        try {
            sdp.read(body);
        } catch (SDPException e) {
            Log.e(TAG, "error", e);
        }
        return sdp;
    }

    public static int extractPort(final SDP sdp) {
        int port = 0;
        // If getMediaDescription(0) throws SDPException, the error is logged and 0 is returned.
        try {
            port = sdp.getMediaDescription(0).getMediaAnnouncement().getPort();
        } catch (SDPException e) {
            Log.e(TAG, "error", e);
        }
        return port;
    }

    public static String extractIP(final SDP sdp) {
        String address = "0.0.0.0";

        try {
            address = sdp.getConnectionInfo().getAddress();
        } catch (Exception e) {
            Log.e(TAG, "error", e);
        }
        return address;
    }

    public static boolean isImage(final SDP sdp) throws SDPException {
        // findMediaDescription returns -1 when no media description of type "image" exists.
        return sdp.findMediaDescription("image") != -1;
    }
}
