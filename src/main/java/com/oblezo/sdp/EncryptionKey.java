/*
 * Holds the k= line as a method and an optional key. scan cuts the text at the first colon, check
 * requires a non-empty method, and toString joins the two again, leaving out the colon when key is
 * null.
 */
package com.oblezo.sdp;

/** SDP encryption key (k= line): method, or method ":" key (RFC 4566 5.12). */
public class EncryptionKey implements Cloneable
{
    String method;
    String key;

    public EncryptionKey()
    {
    }

    public EncryptionKey(String method, String key)
    {
        this.method = method;
        this.key = key;
    }

    public String getMethod()
    {
        return method;
    }

    public String getKey()
    {
        return key;
    }

    /** Parses the text after "k=". */
    public void scan(String s) throws SDPException
    {
        int ix = s.indexOf(':');
        // Without a colon the whole text is the method and key stays null; with one, the key keeps
        // any further colons.
        method = ix == -1 ? s : s.substring(0, ix);
        key = ix == -1 ? null : s.substring(ix + 1);
        check();
    }

    public void check() throws SDPException
    {
        if (method == null || method.length() == 0) throw new SDPException("EncryptionKey: method isn't defined");
    }

    public Object clone()
    {
        try {
            return super.clone();
        } catch (CloneNotSupportedException e) {
            throw new InternalError(e.getMessage());
        }
    }

    public String toString()
    {
        return key != null ? method + ":" + key : method;
    }
}
