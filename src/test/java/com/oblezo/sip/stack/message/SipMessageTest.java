/*
 * Round-trips SIP messages through SipMessage. Text is parsed from a byte stream (headers, then
 * body, then a consistency check), read through typed getters, changed, written back and parsed
 * again to show nothing is lost. The tests also cover parsing back-to-back responses from a
 * stream, locking, a Via with an IPv6 received parameter, and malformed messages that must raise
 * SipException.
 */
package com.oblezo.sip.stack.message;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.oblezo.sip.stack.SipException;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

import org.junit.Test;

/** Parsing, changing and writing SIP requests and responses in datagram and stream form. */
public class SipMessageTest {

    /**
     * Its length in chars is used as the Content-Length of INVITE; the text is ASCII, so chars and
     * UTF-8 bytes agree.
     */
    static final String SDP = "v=0\r\no=- 1 1 IN IP4 127.0.0.1\r\ns=-\r\nc=IN IP4 127.0.0.1\r\nt=0 0\r\nm=audio 4000 RTP/AVP 0\r\n";

    // compact names (v, f, t, i, m, c, l, k), a folded Subject line, two Via lines and a
    // comma list of Supported
    static final String INVITE = "INVITE sip:bob@example.test SIP/2.0\r\n"
            + "v: SIP/2.0/UDP 127.0.0.1:5070;branch=z9hG4bK1111;rport\r\n"
            + "Via: SIP/2.0/UDP 127.0.0.2:5080;branch=z9hG4bK2222\r\n"
            + "Max-Forwards: 70\r\n"
            + "f: \"Alice\" <sip:alice@example.test>;tag=a1\r\n"
            + "t: <sip:bob@example.test>\r\n"
            + "i: call-1@127.0.0.1\r\n"
            + "CSeq: 1 INVITE\r\n"
            + "m: <sip:alice@127.0.0.1:5070;transport=udp>;expires=60\r\n"
            + "Subject: first line\r\n"
            + "  continued\r\n"
            + "k: 100rel, timer\r\n"
            + "History-Info: <sip:bob@example.test>;index=1\r\n"
            + "c: application/sdp\r\n"
            + "l: " + SDP.length() + "\r\n"
            + "\r\n" + SDP;

    /**
     * parseHeaders stops after the blank line, parseBody reads the body that Content-Length
     * declares, and messageCheck rejects missing or inconsistent headers, as the malformed cases
     * below show.
     */
    static SipMessage parseDatagram(String text) throws SipException {
        ByteArrayInputStream in = new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8));
        SipMessage m = SipMessage.parseHeaders(in, false);
        m.parseBody(in);
        m.messageCheck();
        return m;
    }

    @Test
    public void requestDatagramReadChangeWrite() throws Exception {
        SipRequest r = (SipRequest) parseDatagram(INVITE);
        assertEquals("INVITE", r.getMethod());
        assertEquals("bob", r.getRequestURL().getUserName());
        assertEquals(2, r.getVias().length);
        // getVia(true) gives the top Via and getVia(false) the bottom one, in the order they
        // appear in the text.
        assertEquals("z9hG4bK1111", r.getVia(true).getBranch());
        assertEquals("127.0.0.2", r.getVia(false).getHost());
        assertEquals("a1", r.getFrom().getTag());
        // The display name keeps its quotes here.
        assertEquals("\"Alice\"", r.getFrom().getNameAddress().getDisplayName());
        assertEquals("call-1@127.0.0.1", r.getCallId());
        assertEquals(1, r.getCSeq().getSequenceNumber());
        assertEquals(60, r.getContact(true).getExpires());
        // The fold's leading spaces collapse to one space: "first line" followed by "  continued"
        // reads back as "first line continued".
        assertEquals("first line continued", r.getHeader("Subject", true).getBody());
        assertTrue(Supported.hasOption(r.getSupported(), "timer"));
        // The single k line "100rel, timer" yields two options.
        assertEquals(2, r.getSupported().length);
        assertEquals("1", r.getHistoryInfos()[0].getIndex());
        assertEquals("application/sdp", r.getContentType().getMediaType());
        assertEquals(SDP, r.getBodyAsString());

        // change: new top Via, To tag, one more Supported
        r.addHeader(new Via("SIP/2.0/TCP 127.0.0.3:5090;branch=z9hG4bK3333"), true);
        To to = (To) r.getTo().clone();
        to.setTag("b2");
        r.setTo(to);
        // false appends the Supported header; true, as used for the Via above, puts a header on
        // top, so the reparse finds three Vias with the TCP one first.
        r.addHeader(new Supported("replaces"), false);
        // Only the first getMessageLength bytes of the array are the message, so the string is cut
        // to that length.
        String written = new String(r.getMessageAsBytes(), 0, r.getMessageLength(), StandardCharsets.UTF_8);

        SipRequest again = (SipRequest) parseDatagram(written);
        assertEquals(3, again.getVias().length);
        assertEquals("127.0.0.3", again.getVia(true).getHost());
        assertEquals("TCP", again.getVia(true).getTransport());
        assertEquals("b2", again.getTo().getTag());
        assertTrue(Supported.hasOption(again.getSupported(), "replaces"));
        assertEquals(SDP, again.getBodyAsString());
        // writing the re-read message gives the same bytes
        assertEquals(written, again.toString());
    }

    @Test
    public void responsesFromStreamWithKeepAlive() throws Exception {
        String ok = "SIP/2.0 200 OK\r\n"
                + "Via: SIP/2.0/TCP 127.0.0.1:5070;branch=z9hG4bK1\r\n"
                + "From: <sip:alice@example.test>;tag=a1\r\n"
                + "To: <sip:bob@example.test>;tag=b1\r\n"
                + "Call-ID: c2\r\n"
                + "CSeq: 2 REGISTER\r\n"
                + "Contact: <sip:alice@127.0.0.1:5070>;expires=3600\r\n"
                + "Contact: <sip:alice@127.0.0.2:5070>;expires=10\r\n"
                + "Content-Length: 5\r\n\r\nhello";
        String ringing = "SIP/2.0 180 Ringing\r\n"
                + "Via: SIP/2.0/TCP 127.0.0.1:5070;branch=z9hG4bK2\r\n"
                + "From: <sip:alice@example.test>;tag=a1\r\n"
                + "To: <sip:bob@example.test>;tag=b1\r\n"
                + "Call-ID: c3\r\n"
                + "CSeq: 3 INVITE\r\n"
                + "Content-Length: 0\r\n\r\n";
        // One CRLF between the two messages acts as a keep-alive on the stream. The first
        // message's Content-Length of 5 tells the parser where "hello" ends, so the CRLF is not
        // read as part of the body.
        ByteArrayInputStream in = new ByteArrayInputStream((ok + "\r\n" + ringing).getBytes(StandardCharsets.UTF_8));

        SipResponse r1 = (SipResponse) SipMessage.parse(in, false);
        assertEquals(200, r1.getStatusCode());
        assertEquals("OK", r1.getReasonPhrase());
        assertEquals(2, r1.getContacts().length);
        assertEquals(10, r1.getContacts()[1].getExpires());
        assertEquals("hello", r1.getBodyAsString());
        assertNull(SipMessage.parse(in, false)); // the CRLF keep-alive
        SipResponse r2 = (SipResponse) SipMessage.parse(in, false);
        assertEquals(180, r2.getStatusCode());
        assertEquals("INVITE", r2.getCSeq().getMethod());
        assertTrue(!r2.hasBody());
        // an unchanged message is written as it was read
        assertArrayEquals(ringing.getBytes(StandardCharsets.UTF_8), r2.getMessageAsBytes());

        r1.setStatusCode(202);
        // A null reason phrase makes the writer use the standard phrase for the code, which is
        // Accepted for 202.
        r1.setReasonPhrase(null);
        assertTrue(r1.toString().startsWith("SIP/2.0 202 Accepted\r\n"));
        // After lock, the setter must throw SipException. The AssertionError from fail is not
        // caught by the catch, so an accepted change fails the test.
        r1.lock();
        try {
            r1.setStatusCode(200);
            fail("a locked message must refuse changes");
        } catch (SipException expected) {
        }
    }

    @Test
    public void viaWithIPv6ReceivedKeepsHostAndPort() throws Exception {
        // The colons inside [::1] must not be taken as a port separator; host and port still come
        // from the sent-by part.
        Via via = new Via("SIP/2.0/UDP 127.0.0.1:5070;received=[::1];branch=z9hG4bK1");
        assertEquals("127.0.0.1", via.getHost());
        assertEquals(5070, via.getPort());
        assertEquals("[::1]", via.getReceived());
    }

    @Test
    public void malformedMessagesAreRefused() {
        String[] bad = {
            "INVITE sip:bob@example.test\r\nCall-ID: x\r\n\r\n",                      // no SIP version
            "SIP/2.0 2000 OK\r\nCall-ID: x\r\n\r\n",                                  // bad status code
            "OPTIONS sip:bob@example.test SIP/2.0\r\nVia SIP/2.0/UDP h\r\n\r\n",     // header without ':'
            "OPTIONS sip:bob@example.test SIP/2.0\r\nContent-Length: 20\r\n\r\nshort", // body shorter than Content-Length
            INVITE.replace("CSeq: 1 INVITE", "CSeq: 1 BYE"),                          // CSeq method differs
            INVITE.replace("i: call-1@127.0.0.1\r\n", ""),                            // no Call-ID
        };
        // Each case must throw SipException from parseDatagram. fail throws an AssertionError that
        // the catch does not take, so text that is accepted ends the test and shows the text.
        for (String text : bad) {
            try {
                parseDatagram(text);
                fail("accepted: " + text);
            } catch (SipException expected) {
            }
        }
    }
}
