/*
 * Reads a fixed SDP text into an SDP object, checks the parsed fields, and writes it back byte for
 * byte; malformed variants must raise SDPException. The offer/answer test passes SDPs as written
 * bytes and reparses them at each side. Offer codecs go through buildOfferSdp, then buildAnswerSdp
 * and useAnswerSdp fill caller-supplied UsingCodec lists that the assertions inspect. Further
 * checks cover reordering of the supported list, static payload types without rtpmap lines, and
 * hold SDPs. A last case shows that an SAVP answer whose crypto line has no key parameters gives
 * no usable codec.
 */
package com.oblezo.sdp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.oblezo.sdp.util.CandidateAttr;
import com.oblezo.sdp.util.CryptoAttr;
import com.oblezo.sdp.util.OfferAnswerUtil;
import com.oblezo.sdp.util.SupportedCodec;
import com.oblezo.sdp.util.UsingCodec;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** SDP text read/write and offer/answer through OfferAnswerUtil. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class SdpTest {

    static final String SESSION = "v=0\r\n"
            + "o=alice 2890844526 2890844527 IN IP4 127.0.0.1\r\n"
            + "s=call\r\n"
            + "c=IN IP4 127.0.0.1\r\n"
            + "b=AS:256\r\n"
            + "t=0 0\r\n"
            + "a=ice-ufrag:8hhY\r\n"
            + "m=audio 49170 RTP/SAVP 0 101\r\n"
            + "a=rtpmap:0 PCMU/8000\r\n"
            + "a=rtpmap:101 telephone-event/8000\r\n"
            + "a=crypto:1 AES_CM_128_HMAC_SHA1_80 inline:PS1uQCVeeCFCanVmcjkpPywjNWhcYD0mXXtxaVBR|2^20|1:32\r\n"
            + "a=candidate:1 1 UDP 2130706431 127.0.0.1 49170 typ host\r\n"
            + "a=sendrecv\r\n"
            + "m=video 51372 RTP/AVP 96\r\n"
            + "c=IN IP4 127.0.0.2\r\n"
            + "a=rtpmap:96 H264/90000\r\n"
            + "a=fmtp:96 profile-level-id=42e01f\r\n";

    @Test
    public void readAndWriteAudioVideoWithCryptoAndCandidate() throws Exception {
        SDP sdp = new SDP();
        sdp.read(SESSION.getBytes(StandardCharsets.UTF_8));
        // The session version is the second number on the o= line (…527), not the session id
        // before it.
        assertEquals(2890844527L, sdp.getOrigin().getSessionVersion());
        assertEquals("call", sdp.getSessionName());
        assertEquals(2, sdp.getMediaDescriptionNumber());
        // findMediaDescription returns the index of the first section of that media type, and
        // video is the second m= block.
        assertEquals(1, sdp.findMediaDescription("video"));
        MediaDescription audio = sdp.getMediaDescription(0);
        assertEquals("RTP/SAVP", audio.getMediaAnnouncement().getTransport());
        // Only the audio section's own lines count: two rtpmap, crypto, candidate and sendrecv
        // make 5; the session-level ice-ufrag is not among them.
        assertEquals(5, audio.getAttributesNumber());
        CryptoAttr crypto = new CryptoAttr(audio.getAttribute(audio.findAttribute("crypto")).getValue());
        assertEquals(CryptoAttr.Suite.AES_CM_128_HMAC_SHA1_80, crypto.getSuite());
        List<CandidateAttr> candidates = CandidateAttr.getCandidateAttr(sdp);
        assertEquals(1, candidates.size());
        assertEquals(49170, candidates.get(0).getPort());
        assertEquals("host", candidates.get(0).getCandidateType());
        assertEquals("127.0.0.2", sdp.getMediaDescription(1).getConnectionInfo().getAddress());

        assertEquals(SESSION, new String(sdp.write(), StandardCharsets.UTF_8));

        // Three rejects: a first line other than v=, a session without its t= line, and a
        // non-numeric media port.
        for (String bad : new String[] {"o=x 1 1 IN IP4 h\r\nv=0\r\n", SESSION.replace("t=0 0\r\n", ""),
                SESSION.replace("m=video 51372", "m=video port")}) {
            try {
                new SDP().read(bad.getBytes(StandardCharsets.UTF_8));
                // fail throws AssertionError, which is not an SDPException, so an accepted bad
                // input escapes the catch and fails the test.
                fail("accepted: " + bad);
            } catch (SDPException expected) {
            }
        }
    }

    @Test
    public void offerAnswerApplyAndHold() throws Exception {
        // Kept in a mutable ArrayList because orderSupportedCodec later rearranges this list in
        // place.
        List<SupportedCodec> offerAudio = new ArrayList<SupportedCodec>(Arrays.asList(
                new SupportedCodec("G722/8000", 9), new SupportedCodec("PCMU/8000", 0), new SupportedCodec("PCMA/8000", 8)));
        List<SupportedCodec> offerDtmf = new ArrayList<SupportedCodec>(Arrays.asList(new SupportedCodec("telephone-event/8000", 101)));
        List<SupportedCodec> offerVideo = new ArrayList<SupportedCodec>(Arrays.asList(new SupportedCodec("H264/90000", 96)));
        SDP offer = OfferAnswerUtil.buildOfferSdp("127.0.0.1", offerAudio, offerDtmf, 4000, "sendrecv", offerVideo, 4002, "sendrecv");

        // the answerer has no G722 and other payload numbers
        List<SupportedCodec> answerAudio = new ArrayList<SupportedCodec>(Arrays.asList(
                new SupportedCodec("PCMA/8000", 8), new SupportedCodec("PCMU/8000", 0)));
        // The answerer uses different payload numbers for DTMF and video (100, 97) than the offer
        // (101, 96).
        List<SupportedCodec> answerDtmf = new ArrayList<SupportedCodec>(Arrays.asList(new SupportedCodec("telephone-event/8000", 100)));
        List<SupportedCodec> answerVideo = new ArrayList<SupportedCodec>(Arrays.asList(new SupportedCodec("H264/90000", 97)));
        SDP received = new SDP();
        // The answer is built from the reparsed bytes, as a remote side would see the offer, not
        // from the in-memory object.
        received.read(offer.write());
        List<UsingCodec> aAudio = new ArrayList<UsingCodec>(), aDtmf = new ArrayList<UsingCodec>(), aVideo = new ArrayList<UsingCodec>();
        SDP answer = OfferAnswerUtil.buildAnswerSdp(received, "127.0.0.2", answerAudio, answerDtmf, 5000, "sendrecv",
                answerVideo, 5002, "sendrecv", aAudio, aDtmf, aVideo);
        // Only PCMU and PCMA are common; G722 is missing at the answerer, so it is dropped.
        assertEquals(2, aAudio.size());
        assertEquals(101, aDtmf.get(0).getSendPt()); // the offered payload number is kept
        assertEquals("127.0.0.1", aAudio.get(0).getRemoteHost());
        // The remote port for video comes from the offer's second m= line (4002), not from the
        // audio one.
        assertEquals(4002, aVideo.get(0).getRemotePort());

        SDP answerAtOfferer = new SDP();
        answerAtOfferer.read(answer.write());
        List<UsingCodec> oAudio = new ArrayList<UsingCodec>(), oDtmf = new ArrayList<UsingCodec>(), oVideo = new ArrayList<UsingCodec>();
        assertTrue(OfferAnswerUtil.useAnswerSdp(offer, answerAtOfferer, oAudio, oDtmf, oVideo));
        // The offerer sees PCMU before PCMA, following the offer's order even though the answerer
        // listed PCMA first.
        assertEquals("PCMU", oAudio.get(0).getMime());
        assertEquals("PCMA", oAudio.get(1).getMime());
        assertEquals(5000, oAudio.get(0).getRemotePort());
        assertEquals("127.0.0.2", oVideo.get(0).getRemoteHost());

        // the agreed codecs move to the front of the offerer's supported list, G722 last
        OfferAnswerUtil.orderSupportedCodec(offerAudio, oAudio);
        // Trace: the list starts as [G722, PCMU, PCMA], and after ordering by the agreed [PCMU,
        // PCMA] it becomes [PCMU, PCMA, G722].
        assertEquals("PCMU", offerAudio.get(0).getMime());
        assertEquals("PCMA", offerAudio.get(1).getMime());
        assertEquals("G722", offerAudio.get(2).getMime());

        // RFC 3551: static payload types 34 (H263) and 11 (L16 at 44100 Hz) need no rtpmap line; 97 is dynamic and needs one
        SDP staticVideo = new SDP();
        // The regex drops both the rtpmap and fmtp lines for 96, so 97 has no rtpmap and cannot be
        // identified, while 34 is found by its static number.
        staticVideo.read(SESSION.replace("RTP/AVP 96", "RTP/AVP 97 34").replaceAll("a=(rtpmap|fmtp):96 .*\r\n", "")
                .getBytes(StandardCharsets.UTF_8));
        List<UsingCodec> sAudio = new ArrayList<UsingCodec>(), sDtmf = new ArrayList<UsingCodec>(), sVideo = new ArrayList<UsingCodec>();
        OfferAnswerUtil.buildAnswerSdp(staticVideo, "127.0.0.2", answerAudio, answerDtmf, 5000, "sendrecv",
                Arrays.asList(new SupportedCodec("H263/90000", 34)), 5002, "sendrecv", sAudio, sDtmf, sVideo);
        // Only one video codec matches: H263 on static payload 34.
        assertEquals(1, sVideo.size());
        assertEquals("H263", sVideo.get(0).getMime());
        assertEquals(34, sVideo.get(0).getSendPt());
        assertEquals("L16/44100", OfferAnswerUtil.getDefaultFullMimeNameByPt(11));

        SDP hold = SDPUtil.createHoldSDP(offer);
        assertTrue(SDPUtil.isHoldSDP(hold));
        assertFalse(SDPUtil.isHoldSDP(offer));
        // Creating a hold SDP bumps the session version by exactly one.
        assertEquals(offer.getOrigin().getSessionVersion() + 1, hold.getOrigin().getSessionVersion());
    }

    @Test
    public void savpAnswerWithUnreadableCryptoLineGivesNoCodec() throws Exception {
        // Keeps only the session lines and the audio section by cutting the text before the video
        // m= line.
        String audio = SESSION.substring(0, SESSION.indexOf("m=video"));
        SDP offer = new SDP(), answer = new SDP();
        offer.read(audio.getBytes(StandardCharsets.UTF_8));
        // The regex keeps the crypto tag and suite but drops the inline key parameters that
        // follow.
        answer.read(audio.replaceAll("a=crypto:1 (\\S+) .*", "a=crypto:1 $1").getBytes(StandardCharsets.UTF_8));
        List<UsingCodec> uAudio = new ArrayList<UsingCodec>(), uDtmf = new ArrayList<UsingCodec>();
        // null is passed for video because this SDP has no video section.
        boolean common = OfferAnswerUtil.useAnswerSdp(offer, answer, uAudio, uDtmf, null);
        assertFalse("SAVP codec without keys: " + uAudio, common);
    }
}
