/*
 * Holds one authentication challenge for a Proxy-Authenticate header, with the text parsing
 * delegated to Challenge.parse. A single header body may carry several challenges separated by
 * commas, so parsing passes the previous challenge's scheme along to Challenge.parse. convert
 * turns a raw header, or a list of raw headers, into ProxyAuthenticate objects. It returns a
 * single object, a new ArrayList, or the input list rewritten in place.
 */
package com.oblezo.sip.stack.message;

import com.oblezo.sip.stack.SipException;
import com.oblezo.sip.stack.message.auth.Challenge;

import java.util.ArrayList;

public class ProxyAuthenticate extends SipHeader
{
    /**
     * Null until it is set or parsed. getScheme, generateBody, equals and clone all dereference
     * it.
     */
    Challenge challenge;

    public ProxyAuthenticate()
    {
        super("Proxy-Authenticate");
    }

    public ProxyAuthenticate(Challenge challenge)
    {
        super("Proxy-Authenticate");
        this.challenge = challenge;
    }

    public ProxyAuthenticate(String value) throws SipException
    {
        super("Proxy-Authenticate");
        // Scheme is variable.
        parse(this, new ParseState(value), null);
        readOnly = false;
    }

    public Challenge getChallenge()
    {
        return challenge;
    }

    public void setChallenge(Challenge challenge)
    {
        this.challenge = challenge;
    }

    public String getScheme()
    {
        return challenge.getScheme();
    }

    static public ProxyAuthenticate parse(ParseState ps, String prevScheme) throws SipException
    {
        return parse(new ProxyAuthenticate(), ps, prevScheme);
    }

    static public ProxyAuthenticate parse(ProxyAuthenticate auth, ParseState ps, String prevScheme)
        throws SipException
    {
        ps.skipSpaces();
        // A null result marks the end of input, and convert's loops use it as their stop signal.
        if (ps.isEOL()) return null;
        // The header name is skipped only for the first challenge of a body. Later challenges,
        // reached after a comma, start directly with their content.
        if (prevScheme == null) ps.skipHeader("Proxy-Authenticate");
        auth.challenge = Challenge.parse(ps, prevScheme);
        return auth;
    }

    public String generateBody()
    {
        return challenge.generateBody();
    }

    public boolean equals(Object o)
    {
        boolean result;
        if (!(o instanceof ProxyAuthenticate))
        {
            result = false;
        }
        else
        {
            ProxyAuthenticate other = (ProxyAuthenticate)o;
            result = challenge.equals(other.challenge);
        }
        return result;
    }

    public int hashCode()
    {
        return challenge != null ? challenge.hashCode() : 0;
    }

    public Object clone()
    {
        ProxyAuthenticate proxyAuth = (ProxyAuthenticate)super.clone();
        proxyAuth.challenge = (Challenge)challenge.clone();
        return proxyAuth;
    }


    /**
     * A null input returns null. A ProxyAuthenticate is returned unchanged. Any other SipHeader
     * has its body parsed. Everything else is treated as an ArrayList of headers.
     */
    static Object convert(Object o) throws SipException
    {
        Object result = null;
        if (o == null)
        {
            result = null;
        }
        else if (!(o instanceof ProxyAuthenticate))
        {
            if (o instanceof SipHeader)
            {
                ParseState ps = new ParseState(((SipHeader)o).getBody());
                ProxyAuthenticate parsed;
                String prevScheme = null;
                // Each pass parses one challenge and records its scheme for the next call. A comma
                // is required to continue.
                while (true)
                {
                    parsed = parse(ps, prevScheme);
                    if (parsed == null)
                    {
                        break;   // reached EOL.
                    }

                    prevScheme = parsed.getScheme();
                    // A lone challenge is returned as a bare object; an ArrayList is built only
                    // when a second one arrives. Example: one challenge gives the object, and
                    // three give a list of three.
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
                    // Stops at the first position that is not a comma; any text left after that is
                    // not parsed.
                    if (!ps.skipChar(',')) break;
                }
            }
            else // instanceof ArrayList
            {
                // The list is edited in place. Entries already converted are skipped, so a second
                // call leaves the list as it is.
                ArrayList list = (ArrayList)o;
                for (int i = 0; i < list.size(); i++)
                {
                    Object e = list.get(i);
                    if (e instanceof ProxyAuthenticate)
                    {
                        continue;
                    }
                    ParseState ps = new ParseState(((SipHeader)e).getBody());
                    // This is first in the list.
                    ProxyAuthenticate parsed = parse(ps, null);
                    // The removal decrements i so that the loop visits again the element that has
                    // shifted into slot i.
                    if (parsed == null)
                    {
                        // An empty raw header carries no challenge, so it is dropped.
                        list.remove(i--);
                        continue;
                    }
                    String prevScheme = parsed.getScheme();
                    // The raw header's slot receives its first challenge, and the rest of its body
                    // is read next.
                    list.set(i, parsed);
                    while (ps.skipChar(','))
                    {
                        parsed = parse(ps, prevScheme);
                        if (parsed == null)
                        {
                            break;   // reached EOL.
                        }
                        // Further challenges are inserted right after it, and i advances past each
                        // one so the outer loop does not visit them again. Example: [rawA with two
                        // challenges, rawB] becomes [A1, A2, B1].
                        list.add(i + 1, parsed);
                        prevScheme = parsed.getScheme();
                        i++;
                    }
                }
                // Returns the same list object it received, now modified.
                result = o;
            }
        }
        else
            result = o;
        return result;
    }
}
