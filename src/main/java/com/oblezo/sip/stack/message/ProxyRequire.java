/*
 * Holds a Proxy-Require header with a single option tag. The parser takes the text from the cursor
 * up to the first space, tab or comma and leaves the cursor on that stop character, so any further
 * tags are left for the caller. An empty value yields null instead of a header.
 */
package com.oblezo.sip.stack.message;

import com.oblezo.sip.stack.SipException;

public class ProxyRequire extends SipHeader
{
    /**
     * The stop characters for an option tag. A semicolon is not among them, so a tag like "foo;x"
     * is read whole.
     */
    static final char[] SPACE_TAB_COMA = {' ', '\t', ','};

    String optionTag;

    public ProxyRequire()
    {
        super("Proxy-Require");
    }


    public ProxyRequire(String value) throws SipException
    {
        super("Proxy-Require");
        parse(this, new ParseState(value));
        readOnly = false;
    }


    public String getOptionTag()
    {
        return optionTag;
    }

    public void setOptionTag(String optionTag) throws SipException
    {
        // change() runs before the tag is replaced.
        change();
        this.optionTag = optionTag;
    }

    /**
     * if header is empty, return null
     */
    static public ProxyRequire parse(SipHeader header) throws SipException
    {
        // Re-parses the body of a generic header as a Proxy-Require value.
        return parse(new ParseState(header.getBody()));
    }

    /**
     * if header is empty, return null
     */
    static public ProxyRequire parse(String value) throws SipException
    {
        return parse(new ParseState(value));
    }

    static public ProxyRequire parse(ParseState ps) throws SipException
    {
        return parse(new ProxyRequire(), ps);
    }

    static public ProxyRequire parse(ProxyRequire proxyRequire, ParseState ps)
        throws SipException
    {
        ps.skipHeader("Proxy-Require");
        ps.skipSpaces();
        if (ps.isEOL()) return null;

        // Example: "Proxy-Require: foo, bar" sets optionTag to "foo" and leaves pos on the ','.
        int ix = ps.indexFirstOf(SPACE_TAB_COMA);
        if (ix == -1)
        {
            proxyRequire.optionTag = ps.substring(ps.pos);
            ps.pos = ps.length();
        }
        else
        {
            proxyRequire.optionTag = ps.substring(ps.pos, ix);
            ps.pos = ix;
        }
        proxyRequire.lock();
        return proxyRequire;
    }

    public String generateBody()
    {
        return optionTag;
    }

    public boolean equals(Object o)
    {
        boolean result;
        if (!(o instanceof ProxyRequire))
        {
            result = false;
        }
        else
        {
            ProxyRequire other = (ProxyRequire)o;
            // Tags are compared case-sensitively.
            result = optionTag.equals(other.optionTag);
        }
        return result;
    }

    public int hashCode()
    {
        return optionTag != null ? optionTag.hashCode() : 0;
    }
}
