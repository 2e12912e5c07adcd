/*
 * Models an Error-Info header as a URI in angle brackets followed by parameters from
 * SipHeaderWithParam. parse reads "<uri>" through readUri, rejects an empty URI, hands the
 * remaining text to parseParameters and locks the header; generateBody writes the same shape back.
 * The String constructor parses into itself and then clears readOnly so setUri remains usable.
 */
package com.oblezo.sip.stack.message;

import com.oblezo.sip.stack.SipException;

/** Error-Info header: URI of more information on the error status, with parameters. */
public class ErrorInfo extends SipHeaderWithParam
{
    /** URI without the angle brackets */
    String uri;

    public ErrorInfo()
    {
        super("Error-Info");
    }

    public ErrorInfo(String value) throws SipException
    {
        super("Error-Info");
        parse(this, new ParseState(value));
        readOnly = false;
    }

    public String getUri()
    {
        return uri;
    }

    public void setUri(String uri) throws SipException
    {
        change();
        this.uri = uri;
    }

    /** Reads "&lt;uri&gt;" and returns the URI without the brackets. */
    static String readUri(ParseState ps) throws SipException
    {
        // The bracketed form is required; a bare URI is rejected.
        if (!ps.skipChar('<')) throw new SipException("'<' expected: " + ps.toDebugString());
        int ix = ps.indexOf('>');
        if (ix == -1) throw new SipException("'>' expected: " + ps.toDebugString());
        // The trimmed text between the brackets is the URI, so "<  abc  >" gives "abc"; pos moves
        // past '>' so parameters can follow.
        String result = ps.substring(ps.pos, ix).trim();
        ps.pos = ix + 1;
        return result;
    }

    static public ErrorInfo parse(ParseState ps) throws SipException
    {
        return parse(new ErrorInfo(), ps);
    }

    static public ErrorInfo parse(ErrorInfo header, ParseState ps) throws SipException
    {
        ps.skipHeader("Error-Info");
        ps.skipSpaces();
        // An empty body (or the end of a list) gives null.
        if (ps.isEOL()) return null;
        header.uri = readUri(ps);
        // "<>" and "< >" arrive here as an empty URI and are rejected.
        if (header.uri.length() == 0) throw new SipException("BAD Error-Info header: " + ps.toDebugString());
        header.parseParameters(ps, false);
        ps.skipSpaces();
        header.lock();
        return header;
    }

    public String generateBody()
    {
        StringBuilder sb = new StringBuilder();
        sb.append('<').append(uri).append('>');
        writeParameters(sb);
        return sb.toString();
    }

    public boolean equals(Object o)
    {
        if (o instanceof ErrorInfo) {
            ErrorInfo other = (ErrorInfo) o;
            // The URI is compared case-sensitively while hashCode uses the lowercase form; equal
            // URIs still hash the same.
            return (uri != null ? uri.equals(other.uri) : other.uri == null)
                && areParametersEquals(other);
        }
        return false;
    }

    public int hashCode()
    {
        return super.hashCode() * 29 + (uri != null ? uri.toLowerCase().hashCode() : 0);
    }
}
