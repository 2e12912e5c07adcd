/*
 * Checks SipURL and name-addr headers by parsing them, reading their parts, changing and
 * regenerating them, and parsing the result again to compare. Malformed input must raise
 * SipException.
 */
package com.oblezo.sip.stack.message;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.oblezo.sip.stack.SipException;

import org.junit.Test;

/** SIP/SIPS/tel URIs and name-addr values with their parameters and headers. */
public class SipURLTest {

    @Test
    public void sipUrlPartsParametersAndHeaders() throws Exception {
        // A sips URL with a user and password, a bracketed IPv6 host, parameters with and without
        // values, and two URI headers, one of them percent-encoded.
        SipURL u = new SipURL("sips:alice:pw@[::1]:5061;transport=tcp;lr;maddr=127.0.0.2?Subject=hi%20there&Priority=urgent");
        assertEquals("sips", u.getProtocol());
        assertEquals("alice", u.getUserName());
        // The IPv6 host keeps its brackets.
        assertEquals("[::1]", u.getHost());
        assertEquals(5061, u.getPort());
        assertEquals("tcp", u.getTransport());
        assertTrue(u.hasParameter("lr"));
        assertEquals("127.0.0.2", u.getMAddr());
        // Header names match regardless of case, and %20 is decoded to a space.
        assertEquals("hi there", u.getHeader("subject"));
        u.removeMAddr();
        // The value holds semicolons; after generateBody and a reparse it must come back whole as
        // one header value, not as URL parameters.
        u.setHeader("Replaces", "c1;to-tag=a;from-tag=b");
        SipURL again = new SipURL(u.generateBody());
        // The regenerated text must parse back to an equal URL, with the removed maddr still
        // absent.
        assertEquals(u, again);
        assertFalse(again.hasMAddr());
        assertEquals("c1;to-tag=a;from-tag=b", again.getHeader("Replaces"));

        // without a port the scheme's default is given, but hasPort stays false
        SipURL noPort = new SipURL("sips:carol@example.test");
        assertFalse(noPort.hasPort());
        assertEquals(5061, noPort.getPort());
        assertEquals("sips:carol@example.test", noPort.toString());

        // A URL without a scheme still parses, and generateBody writes sip: in front of it.
        SipURL bare = new SipURL("example.test:5070");
        assertFalse(bare.hasProtocol());
        assertEquals("sip:example.test:5070", bare.generateBody());

        SipURL tel = new SipURL("tel:+1-201-555-0123;phone-context=example.test");
        assertEquals("tel", tel.getProtocol());
        assertEquals("+1-201-555-0123", tel.getUserName());
        assertEquals("example.test", tel.getParameter("phone-context"));
        assertEquals("tel:+1-201-555-0123;phone-context=example.test", tel.toString());

        // A missing host, a non-numeric port, an empty user and an unclosed IPv6 bracket must each
        // throw; the AssertionError from fail escapes the catch.
        for (String bad : new String[] {"sip:alice@", "sip:bob@host:port", "sip:@host", "sip:[::1"}) {
            try {
                new SipURL(bad);
                fail("accepted: " + bad);
            } catch (SipException expected) {
            }
        }
    }

    @Test
    public void nameAddrHeaders() throws Exception {
        // Contact.parse reads from a ParseState, and getBody regenerates the same text with the
        // parameters in their original order.
        Contact c = Contact.parse(new ParseState("\"Bob B\" <sip:bob@127.0.0.1:5080;transport=tcp>;expires=30;q=0.5"));
        assertEquals("\"Bob B\"", c.getNameAddress().getDisplayName());
        // getDisplayName keeps the quotes and getDisplayNameWithoutQuotes drops them.
        assertEquals("Bob B", c.getNameAddress().getDisplayNameWithoutQuotes());
        assertEquals("tcp", c.getNameAddress().getAddress().getTransport());
        assertEquals(30, c.getExpires());
        assertEquals("0.5", c.getParameter("q"));
        assertEquals("\"Bob B\" <sip:bob@127.0.0.1:5080;transport=tcp>;expires=30;q=0.5", c.getBody());

        // addr-spec form: ;tag belongs to the header, not to the URL
        From f = new From("sip:alice@example.test;tag=x9");
        assertEquals("x9", f.getTag());
        assertFalse(f.getNameAddress().getAddress().hasParameter("tag"));

        // Refer-To carrying Replaces as URI header
        ReferTo rt = new ReferTo(new NameAddress(new SipURL("sip:carol@example.test")));
        rt.setReplacesHeader("call-9", "tt", "ft");
        // The Replaces value, set as a URI header, is written into the body and read back field by
        // field.
        ReferTo parsed = ReferTo.parse(new ParseState(rt.getBody()));
        assertTrue(parsed.hasReplaces());
        assertEquals("call-9", parsed.getReplacesCallId());
        assertEquals("tt", parsed.getReplacesToTag());
        assertEquals("ft", parsed.getReplacesFromTag());

        assertTrue(Contact.parse(new ParseState("*")).isStar());
        try {
            From.parse(new ParseState("Alice <sip:alice@example.test"));
            fail("name-addr without '>' accepted");
        } catch (SipException expected) {
        }
    }
}
