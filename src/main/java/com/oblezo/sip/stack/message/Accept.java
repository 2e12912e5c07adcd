/*
 * Parses, edits and prints one media range with its parameters; parse fills the fields, the parent
 * class reads the parameters, and lock() ends each parse.
 */
package com.oblezo.sip.stack.message;

import com.oblezo.sip.stack.SipException;

/** Accept header: one media-range with its parameters. */
public class Accept extends SipHeaderWithParam
{
    /** media range, such as application/sdp */
    String mediaRange;

    public Accept()
    {
        super("Accept");
    }

    public Accept(String value) throws SipException
    {
        super("Accept");
        parse(this, new ParseState(value));
        // parse finishes with lock(); resetting readOnly after it lets setters still work on a
        // header built from a string.
        readOnly = false;
    }

    public String getMediaRange()
    {
        return mediaRange;
    }

    public void setMediaRange(String mediaRange) throws SipException
    {
        // change() runs first, so if it throws, the old media range stays.
        change();
        this.mediaRange = mediaRange;
    }

    /** Reads a token value up to ';', ',' or white space. */
    static String readValue(ParseState ps)
    {
        int ix = ps.indexFirstOf(DELIMITERS);
        // -1 means no delimiter is left, so the rest of the text is the value and pos moves to the
        // end.
        String result = ix == -1 ? ps.substring(ps.pos) : ps.substring(ps.pos, ix);
        ps.pos = ix == -1 ? ps.length() : ix;
        return result.trim();
    }

    static public Accept parse(ParseState ps) throws SipException
    {
        return parse(new Accept(), ps);
    }

    static public Accept parse(Accept header, ParseState ps) throws SipException
    {
        ps.skipHeader("Accept");
        ps.skipSpaces();
        // An empty body (or the end of a list) gives null.
        if (ps.isEOL()) return null;
        // pos stays on the delimiter, so for "application/sdp;level=1" the value is
        // "application/sdp" and parseParameters starts at the ';'.
        header.mediaRange = readValue(ps);
        // A body like ";q=0.5" gives an empty value and is rejected here.
        if (header.mediaRange.length() == 0) throw new SipException("BAD Accept header: " + ps.toDebugString());
        header.parseParameters(ps, false);
        ps.skipSpaces();
        header.lock();
        return header;
    }

    public String generateBody()
    {
        StringBuilder sb = new StringBuilder();
        sb.append(mediaRange);
        writeParameters(sb);
        return sb.toString();
    }

    public boolean equals(Object o)
    {
        if (o instanceof Accept) {
            Accept other = (Accept) o;
            return (mediaRange != null ? mediaRange.equalsIgnoreCase(other.mediaRange) : other.mediaRange == null)
                && areParametersEquals(other);
        }
        return false;
    }

    public int hashCode()
    {
        // Lowercasing matches the case-insensitive equals, so "Application/SDP" and
        // "application/sdp" hash alike.
        return super.hashCode() * 29 + (mediaRange != null ? mediaRange.toLowerCase().hashCode() : 0);
    }
}
