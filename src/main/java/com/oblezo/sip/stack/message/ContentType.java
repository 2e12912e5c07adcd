/*
 * Models a Content-Type header as a media type token such as application/sdp followed by
 * parameters from SipHeaderWithParam. parse reads the media type with readValue, rejects an empty
 * one, lets parseParameters read the rest and locks the header; generateBody writes both back. The
 * String constructor parses into itself and then clears readOnly so setMediaType still works.
 * Equality and hashing ignore the case of the media type.
 */
package com.oblezo.sip.stack.message;

import com.oblezo.sip.stack.SipException;

/** Content-Type header: media type of the body with its parameters. */
public class ContentType extends SipHeaderWithParam
{
    /** media type, such as application/sdp */
    String mediaType;

    public ContentType()
    {
        super("Content-Type");
    }

    public ContentType(String value) throws SipException
    {
        super("Content-Type");
        parse(this, new ParseState(value));
        readOnly = false;
    }

    public String getMediaType()
    {
        return mediaType;
    }

    public void setMediaType(String mediaType) throws SipException
    {
        change();
        this.mediaType = mediaType;
    }

    /** Reads a token value up to ';', ',' or white space. */
    static String readValue(ParseState ps)
    {
        int ix = ps.indexFirstOf(DELIMITERS);
        // For "application/sdp;charset=x" the result is "application/sdp" and pos stays on ';' for
        // parseParameters.
        String result = ix == -1 ? ps.substring(ps.pos) : ps.substring(ps.pos, ix);
        // Without any delimiter the rest of the text is the media type and pos moves to the end.
        ps.pos = ix == -1 ? ps.length() : ix;
        return result.trim();
    }

    static public ContentType parse(ParseState ps) throws SipException
    {
        return parse(new ContentType(), ps);
    }

    static public ContentType parse(ContentType header, ParseState ps) throws SipException
    {
        ps.skipHeader("Content-Type");
        ps.skipSpaces();
        // An empty body (or the end of a list) gives null.
        if (ps.isEOL()) return null;
        header.mediaType = readValue(ps);
        // A body beginning with ';' gives an empty media type, which is rejected.
        if (header.mediaType.length() == 0) throw new SipException("BAD Content-Type header: " + ps.toDebugString());
        header.parseParameters(ps, false);
        ps.skipSpaces();
        header.lock();
        return header;
    }

    public String generateBody()
    {
        StringBuilder sb = new StringBuilder();
        sb.append(mediaType);
        writeParameters(sb);
        return sb.toString();
    }

    public boolean equals(Object o)
    {
        if (o instanceof ContentType) {
            ContentType other = (ContentType) o;
            // The media type is compared ignoring case, matching the lowercased value used in
            // hashCode.
            return (mediaType != null ? mediaType.equalsIgnoreCase(other.mediaType) : other.mediaType == null)
                && areParametersEquals(other);
        }
        return false;
    }

    public int hashCode()
    {
        return super.hashCode() * 29 + (mediaType != null ? mediaType.toLowerCase().hashCode() : 0);
    }
}
