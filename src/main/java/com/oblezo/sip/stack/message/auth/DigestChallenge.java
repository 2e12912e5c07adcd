/*
 * Holds the parameters of a Digest authentication challenge. A challenge can be built from values,
 * built from a request (deriving the domain from the request URL and generating a fresh nonce), or
 * parsed from header text. generateBody writes it back as "Digest realm=...,nonce=..." followed by
 * any optional parameters. The realm, domain, nonce and opaque setters call the inherited change()
 * before assigning, while the stale, algorithm and qop setters do not. The static createResponse
 * computes a client digest response for MD5, other MessageDigest algorithms, and their -sess
 * variants.
 */
package com.oblezo.sip.stack.message.auth;

import com.oblezo.sip.stack.SipException;
import com.oblezo.sip.stack.message.ParseState;
import com.oblezo.sip.stack.message.SipHeaderWithParam;
import com.oblezo.sip.stack.message.SipRequest;
import com.oblezo.sip.stack.message.SipURL;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.TreeMap;

/**
 * Digest authentication challenge. Setting the realm, domain, nonce or opaque
 * marks the challenge as changed.
 * 
 */
public class DigestChallenge extends Challenge
{
    /**
     * A null field means the parameter is absent. generateBody always writes realm and nonce,
     * though, even when they are null.
     */
    String realm;
    String domain;
    String nonce;
    String opaque;
    /**
     * Boolean rather than boolean, so that an absent stale (null) is distinct from stale=false.
     */
    Boolean stale;
    String algorithm;
    /**
     * When set by parse, the options are lowercase tokens in header order.
     */
    String[] qopOptions;


    public DigestChallenge()
    {
    }

    public DigestChallenge(String realm, String domain, String nonce, String algorithm)
    {
        this.realm = realm;
        this.domain = domain;
        this.nonce = nonce;
        this.algorithm = algorithm;
    }

    public DigestChallenge(SipRequest request, String realm)
    {
        this.realm = realm;

        SipURL url = request.getRequestURL();
        // Uses the URL's protocol when it reports one, otherwise "sip"; protocol "sip" and host
        // "example.com" give "sip:example.com".
        domain = url.hasProtocol() ? url.getProtocol() : "sip";
        domain += ":";
        domain += url.getHost();
        // The nonce is the hex of an MD5 digest over a counter, the given text, the current time
        // and 16 random bytes.
        nonce = generateRandomString("Developers: Alex Sample, Jordan Example, Casey Placeholder");
    }

    public String getScheme()
    {
        return "Digest";
    }

    public String getRealm()
    {
        return realm;
    }

    /**
     * change() runs before the assignment, so if it throws, the realm keeps its old value; the
     * other change()-calling setters behave the same way.
     */
    public void setRealm(String realm) throws SipException
    {
        change();
        this.realm = realm;
    }

    public String getDomain()
    {
        return domain;
    }

    public boolean hasDomain()
    {
        return domain != null;
    }

    public void setDomain(String domain) throws SipException
    {
        change();
        this.domain = domain;
    }

    public String getNonce()
    {
        return nonce;
    }

    public void setNonce(String nonce) throws SipException
    {
        change();
        this.nonce = nonce;
    }

    public String getOpaque()
    {
        return opaque;
    }

    public boolean hasOpaque()
    {
        return opaque != null;
    }

    public void setOpaque(String opaque) throws SipException
    {
        change();
        this.opaque = opaque;
    }

    public boolean hasStale()
    {
        return stale != null;
    }

    public Boolean getStale()
    {
        return stale;
    }

    /**
     * Unlike the realm, domain, nonce and opaque setters, this one does not call change().
     */
    public void setStale(boolean stale) throws SipException
    {
        this.stale = stale ? Boolean.TRUE : Boolean.FALSE;
    }

    /**
     * Treats an absent algorithm as MD5; equals uses this, so a null algorithm equals an explicit
     * "MD5".
     */
    public String getAlgorithmWithDefault()
    {
        return algorithm != null ? algorithm : "MD5";
    }

    public String getAlgorithm()
    {
        return algorithm;
    }

    public boolean hasAlgorithm()
    {
        return algorithm != null;
    }

    public void setAlgorithm(String algorithm)
    {
        this.algorithm = algorithm;
    }

    public boolean hasQopOptions()
    {
        return qopOptions != null;
    }

    public String[] getQopOptions()
    {
        return qopOptions;
    }

    public void setQopOptions(String[] qopOptions)
    {
        this.qopOptions = qopOptions;
    }

    /**
     * Uses exact, case-sensitive matching, and parsed options are lowercase, so callers should
     * pass "auth" rather than "AUTH"; with no options it returns false.
     */
    public boolean qopContains(String option)
    {
        boolean exists = false;

        if (qopOptions != null)
            for (int i = 0; i < qopOptions.length; i++)
            {
                if (qopOptions[i].equals(option))
                {
                    exists = true;
                    break;
                }
            }

        return exists;
    }

    public String toString()
    {
        return generateBody();
    }

    /**
     * Output order is fixed; realm "r", nonce "n" and qop {"auth","auth-int"} give Digest
     * realm="r",nonce="n",qop="auth,auth-int". stale and algorithm are written unquoted.
     */
    @Override
    public String generateBody()
    {
        StringBuilder sb = new StringBuilder();
        sb.append("Digest ");
        sb.append("realm=\"").append(realm).append('"');
        sb.append(",nonce=\"").append(nonce).append('"');
        if (hasDomain())
            sb.append(",domain=\"").append(domain).append('"');
        if (hasOpaque())
            sb.append(",opaque=\"").append(opaque).append('"');
        if (hasStale())
            sb.append(",stale=").append(stale);
        if (algorithm != null)
            sb.append(",algorithm=").append(algorithm);
        if (hasQopOptions())
        {
            sb.append(",qop=\"");
            for (int i = 0; i < qopOptions.length; i++)
            {
                if (i != 0)
                    sb.append(",");
                sb.append(qopOptions[i]);
            }
            sb.append('"');
        }
        return sb.toString();
    }

    public static DigestChallenge parse(ParseState ps) throws SipException
    {
        // Returns null when nothing follows the scheme on the line.
        ps.skipSpaces();
        DigestChallenge dc;
        if (ps.isEOL())
            dc = null;
        else
        {
            dc = new DigestChallenge();
            // Parameters are visited in sorted name order; unrecognised names are ignored.
            Map<String, String> parameters = new TreeMap<String, String>();
            SipHeaderWithParam.parseAuthenticationParameters(parameters, ps);
            for (Iterator<Map.Entry<String, String>> i = parameters.entrySet().iterator(); i.hasNext();)
            {
                Map.Entry<String, String> entry = i.next();
                String name = entry.getKey();
                String value = entry.getValue();

                if (name.equals("realm"))
                {
                    dc.realm = value;
                }
                else if (name.equals("domain"))
                {
                    dc.domain = value;
                }
                else if (name.equals("nonce"))
                {
                    dc.nonce = value;
                }
                else if (name.equals("opaque"))
                {
                    dc.opaque = value;
                }
                else if (name.equals("stale"))
                {
                    // Boolean.valueOf yields true only for "true" in any case; any other value
                    // becomes false.
                    dc.stale = Boolean.valueOf(value);
                }
                else if (name.equals("algorithm"))
                {
                    dc.algorithm = value;
                }
                else if (name.equals("qop"))
                {
                    dc.qopOptions = parseQopOptions(value);
                }
            }
        }
        return dc;
    }

    /**
     * Splits on commas and spaces and lowercases each token, so "Auth, auth-int" gives
     * ["auth","auth-int"]; an empty string gives an empty array.
     */
    public static String[] parseQopOptions(String s) throws SipException
    {
        ArrayList v_qop_value = new ArrayList();
        StringTokenizer stok = new StringTokenizer(s, ", ");
        while (stok.hasMoreTokens())
            v_qop_value.add(stok.nextToken().toLowerCase());

        String[] qop_options = new String[v_qop_value.size()];
        v_qop_value.toArray(qop_options);
        return qop_options;
    }

    static int incrementValue = 0;

    private static final SecureRandom RANDOM = new SecureRandom();

    /**
     * Mixing the counter and the time with 16 SecureRandom bytes keeps results distinct even for
     * identical input within the same millisecond.
     */
    public static String generateRandomString(String str)
    {
        String s = incrementValue++ + str + System.currentTimeMillis();
        byte[] b = null;
        try
        {
            MessageDigest d = MessageDigest.getInstance("MD5");
            d.update(s.getBytes());
            byte[] r = new byte[16];
            RANDOM.nextBytes(r);
            d.update(r);
            b = d.digest();
        }
        catch (NoSuchAlgorithmException e)
        {
        }
        return HexString.toHex(b);
    }

    private static boolean strEquals(String s1, String s2)
    {
        return s1 != null ? s1.equals(s2) : s2 == null;
    }

    /**
     * qop options are compared in order, element by element, so {"auth","auth-int"} does not equal
     * {"auth-int","auth"}.
     */
    public boolean equals(Object o)
    {
        boolean result = false;
        if (o instanceof DigestChallenge)
        {
            DigestChallenge other = (DigestChallenge)o;
            result = strEquals(realm, other.realm) && strEquals(domain, other.domain)
                    && strEquals(nonce, other.nonce) && strEquals(opaque, other.opaque)
                    && getAlgorithmWithDefault().equals(other.getAlgorithmWithDefault())
                    && (stale != null ? stale.equals(other.stale) : other.stale == null);
            if (result)
                if (qopOptions != null)
                {
                    if (other.qopOptions != null && qopOptions.length == other.qopOptions.length)
                    {
                        for (int i = 0; i < qopOptions.length; i++)
                            if (!qopOptions[i].equals(other.qopOptions[i]))
                            {
                                result = false;
                                break;
                            }
                    }
                    else
                        result = false;
                }
                else if (other.qopOptions != null)
                    result = false;
        }
        return result;
    }

    /**
     * Folds each option's hash with multiplier 29 in array order, matching the order-sensitive
     * comparison in equals.
     */
    private int qopOptionsHash()
    {
        int result = 0;
        if (qopOptions != null)
        {
            for (int i = 0; i < qopOptions.length; i++)
                result = (result * 29) + (qopOptions[i] != null ? qopOptions[i].hashCode() : 0);
        }
        return result;
    }

    /**
     * Folds each field's hash into the result with multiplier 29, using 0 for null fields, then
     * adds the qop hash.
     */
    public int hashCode()
    {
        int result = 0;
        if (realm != null)
            result = realm.hashCode();
        result = (result * 29) + (domain != null ? domain.hashCode() : 0);
        result = (result * 29) + (nonce != null ? nonce.hashCode() : 0);
        result = (result * 29) + (opaque != null ? opaque.hashCode() : 0);
        result = (result * 29) + (stale != null ? stale.hashCode() : 0);
        result = (result * 29) + (algorithm != null ? algorithm.hashCode() : 0);
        result = (result * 29) + qopOptionsHash();
        return result;
    }

    /**
     *  Clones the challenge, copying the qop options array.
     * 
     */
    public Object clone()
    {
        // The array is copied so that replacing elements in the clone's qop options does not alter
        // this challenge.
        DigestChallenge dc = (DigestChallenge)super.clone();
        if (qopOptions != null)
            dc.qopOptions = qopOptions.clone();
        return dc;
    }

    /**
     * A null algorithm means MD5. The result is the hex digest response, or null if anything
     * throws, for example when the algorithm name is unknown to MessageDigest.
     */
    static String createResponse(SipRequest request, String realm, String username, String password,
            String algorithm, String uri, String nonce, String qop, String nc, String cnonce)
    {
        if (algorithm == null)
            algorithm = "MD5";
        String s = null;
        try
        {
            String t = username + ":" + realm + ":" + password;
            // MD5-sess (RFC 2617 3.2.2.2): A1 = H(user:realm:password):nonce:cnonce
            boolean sess = algorithm.toLowerCase().endsWith("-sess");
            // Strips the five characters of "-sess", so "MD5-sess" hashes with "MD5".
            if (sess)
                algorithm = algorithm.substring(0, algorithm.length() - 5);
            // The algorithm name goes straight to MessageDigest, so any name the platform
            // provides, such as "SHA-256", is accepted.
            MessageDigest d = MessageDigest.getInstance(algorithm);
            String a1 = HexString.toHex(d.digest(t.getBytes()));
            if (sess)
                a1 = HexString.toHex(MessageDigest.getInstance(algorithm).digest((a1 + ":" + nonce + ":" + cnonce).getBytes()));

            t = request.getCSeq().getMethod() + ":" + uri;

            d = MessageDigest.getInstance(algorithm);
            d.update(t.getBytes());
            // For auth-int, the body hash uses the same algorithm as A1 and A2.
            if ("auth-int".equalsIgnoreCase(qop) && request.hasBody()) {
                d.update((":" + HexString.toHex(MessageDigest.getInstance(algorithm).digest(request.getBodyAsBytes()))).getBytes());
            }
            String a2 = HexString.toHex(d.digest());

            StringBuilder sb = new StringBuilder();
            sb.append(a1).append(':');
            sb.append(nonce).append(':');
            // For any other qop, including null, the shorter a1:nonce:a2 form is used.
            if ("auth".equalsIgnoreCase(qop) || "auth-int".equalsIgnoreCase(qop))
            {
                sb.append(nc).append(':');
                sb.append(cnonce).append(':');
                sb.append(qop).append(':');
            }
            sb.append(a2);

            d = MessageDigest.getInstance(algorithm);
            s = HexString.toHex(d.digest(sb.toString().getBytes()));
        }
        catch (Throwable e)
        {
        }

        return s;
    }
}
