/*
 * Holds one set of credentials for a Proxy-Authorization header, with the text parsing delegated
 * to Credential.parse. A body can hold several credentials separated by commas, and each one after
 * the first is parsed with the previous one's scheme. convert upgrades a raw header, or a list of
 * raw headers, to ProxyAuthorization objects. It yields a single object, a new ArrayList, or the
 * same list rewritten in place.
 */
package com.oblezo.sip.stack.message;

import com.oblezo.sip.stack.SipException;
import com.oblezo.sip.stack.message.auth.Credential;

import java.util.ArrayList;

public class ProxyAuthorization extends SipHeader
{
    /**
     * Null until it is set or parsed. getScheme, generateBody, equals and clone dereference it
     * without checking.
     */
    Credential credential;

    public ProxyAuthorization()
    {
        super("Proxy-Authorization");
    }

    public ProxyAuthorization(Credential credential)
    {
        super("Proxy-Authorization");
        this.credential = credential;
    }

    public ProxyAuthorization(String value) throws SipException
    {
        super("Proxy-Authorization");
        // Scheme is variable.
        parse(this, new ParseState(value), null);
        readOnly = false;
    }

    public Credential getCredential()
    {
        return credential;
    }

    public void setCredential(Credential credential)
    {
        this.credential = credential;
    }

    public String getScheme()
    {
        return credential.getScheme();
    }

    static public ProxyAuthorization parse(ParseState ps, String prevScheme) throws SipException
    {
        return parse(new ProxyAuthorization(), ps, prevScheme);
    }

    static public ProxyAuthorization parse(ProxyAuthorization auth, ParseState ps, String prevScheme)
        throws SipException
    {
        ps.skipSpaces();
        // Null signals that no credential is left, which ends convert's loops.
        if (ps.isEOL()) return null;
        // Only the first credential in a body can carry the header name; later ones follow a comma
        // and carry none.
        if (prevScheme == null) ps.skipHeader("Proxy-Authorization");
        auth.credential = Credential.parse(ps, prevScheme);
        return auth;
    }

    public String generateBody()
    {
        return credential.generateBody();
    }

    public boolean equals(Object o)
    {
        boolean result;
        if (!(o instanceof ProxyAuthorization))
        {
            result = false;
        }
        else
        {
            ProxyAuthorization other = (ProxyAuthorization)o;
            result = credential.equals(other.credential);
        }
        return result;
    }

    public int hashCode()
    {
        return credential != null ? credential.hashCode() : 0;
    }

    public Object clone()
    {
        ProxyAuthorization proxyAuthorization = (ProxyAuthorization)super.clone();
        proxyAuthorization.credential = (Credential)credential.clone();
        return proxyAuthorization;
    }


    /**
     * Returns null for null and returns a ProxyAuthorization unchanged. It parses the body of any
     * other SipHeader and treats any remaining input as an ArrayList.
     */
    static Object convert(Object o) throws SipException
    {
        Object result;
        if (o == null)
        {result = null;}
        else if (!( o instanceof ProxyAuthorization ))
        {
            if (o instanceof SipHeader)
            {
                ParseState ps = new ParseState(((SipHeader)o).getBody());
                result = null;
                ProxyAuthorization parsed;
                String prevScheme = null;
                while (true)
                {
                    // Parses one credential per pass and feeds its scheme into the next call; each
                    // pass must end at a comma to continue.
                    parsed = parse(ps, prevScheme);
                    if (parsed == null)
                    {
                        break;   // reached EOL.
                    }

                    prevScheme = parsed.getScheme();
                    // The first credential is kept as a bare object and wrapped in a list only
                    // once a second is parsed. Example: one credential returns the object, and two
                    // return a two-element list.
                    if (result == null)
                    {
                        result = parsed;
                    }
                    else
                    {
                        if (result instanceof ArrayList)
                        {
                            ((ArrayList)result).add(parsed);
                        }
                        else
                        {
                            ArrayList list = new ArrayList();
                            list.add(result);
                            list.add(parsed);
                            result = list;
                        }
                    }
                    // Parsing ends at the first position that is not a comma; the remaining text
                    // is left unread.
                    if (!ps.skipChar(',')) break;
                }
            }
            else // instanceof ArrayList
            {
                // Rewritten in place. Entries that are already ProxyAuthorization are passed over,
                // so converting twice changes nothing.
                ArrayList list = (ArrayList)o;
                for (int i = 0; i < list.size(); i++)
                {
                    Object e = list.get(i);
                    if (e instanceof ProxyAuthorization)
                    {
                        continue;
                    }
                    // Every entry that is not yet converted is cast to SipHeader to read its body.
                    ParseState ps = new ParseState(((SipHeader)e).getBody());
                    // This is first in the list.
                    ProxyAuthorization parsed = parse(ps, null);
                    // Together with the decrement in the removal, this makes the loop re-examine
                    // index i, which now holds the following element.
                    if (parsed == null)
                    {
                        // An empty raw header carries no credential, so it is dropped.
                        list.remove(i--);
                        continue;
                    }
                    String prevScheme = parsed.getScheme();
                    // The raw entry is replaced by its first credential before the comma-separated
                    // remainder is read.
                    list.set(i, parsed);
                    while (ps.skipChar(','))
                    {
                        parsed = parse(ps, prevScheme);
                        if (parsed == null)
                        {
                            break;   // reached EOL.
                        }
                        // Each extra credential goes directly after the previous one, and i moves
                        // past it so the outer loop skips it. Example: [rawA with two credentials,
                        // rawB] becomes [A1, A2, B1].
                        list.add(i + 1, parsed);
                        prevScheme = parsed.getScheme();
                        i++;
                    }
                }
                // The caller gets back the same list instance, now modified.
                result = o;
            }
        }
        else
            result = o;
        return result;
    }
}
