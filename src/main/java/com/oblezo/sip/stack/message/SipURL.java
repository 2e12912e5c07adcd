/*
 * Parses, edits and writes SIP, SIPS and tel URIs, held as separate fields for scheme, user,
 * password, host and port plus two insertion-ordered maps for parameters and URI headers. parse()
 * strips the scheme, then the header part after '?', then, for non-tel URIs, the user info before
 * the last '@', then the parameters after the first ';', which leaves host and port.
 * generateBody() writes the fields back in that same order. Parameter names are lower-cased on
 * every access path, while URI header names keep their case and are matched case-insensitively.
 * Header values are held %-escaped: setHeader escapes, getHeader unescapes, and parsed values are
 * stored as read.
 */
package com.oblezo.sip.stack.message;

import com.oblezo.sip.stack.SipException;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * SIP, SIPS or tel URI (RFC 3261 19.1, RFC 3966):
 * scheme ":" [user [":" password] "@"] host [":" port] *(";" param) ["?" header *("&" header)].
 * A tel URI keeps its number in the user name and has no host. A string without a known scheme
 * (such as "example.com:5070") is read as host and port; getProtocol() then gives "sip".
 */
public class SipURL implements Cloneable
{
    /**
     * The stored scheme string is taken from this array, so a parsed "SIP:" becomes "sip".
     */
    static final String[] SCHEMES = { "sip", "sips", "tel" };

    /**
     * This is null when the text had no known scheme; getProtocol() then reports "sip", and equals
     * treats the two alike.
     */
    String protocol;
    String userName;
    String password;
    String host;
    /**
     * -1 marks that no port is present. Because hasPort, getPort and generateBody all test port >
     * 0, a parsed port 0 also counts as absent.
     */
    int port = -1;
    /** Parameter names are lower case; a parameter without value is stored with "". */
    Map<String, String> parameters;
    /**
     * These are the URI headers from the part after '?', and their values stay %-escaped as
     * stored.
     */
    Map<String, String> headers;

    public SipURL()
    {
    }

    public SipURL(String url) throws SipException
    {
        parse(url);
    }

    private void parse(String url) throws SipException
    {
        // Null and empty input are rejected before trimming. A string of only blanks passes this
        // check and then fails later on the empty-host check.
        if (url == null || url.length() == 0) throw new SipException("empty URL");
        String s = url.trim();
        int ixColon = s.indexOf(':');
        // A colon at index 0, or a prefix that is not a known scheme, is left in place, so
        // "example.com:5070" falls through and is read as host example.com with port 5070.
        if (ixColon > 0) {
            String scheme = s.substring(0, ixColon);
            for (int i = 0; i < SCHEMES.length; i++) {
                if (SCHEMES[i].equalsIgnoreCase(scheme)) {
                    protocol = SCHEMES[i];
                    s = s.substring(ixColon + 1);
                    break;
                }
            }
        }
        // headers
        int ixQuestion = s.indexOf('?');
        // Headers are cut off first so that an '@' or ';' in the header part is not taken as a
        // user-info or parameter separator; for example, "b@h?Replaces=x" leaves "b@h" for the
        // rest of the parse.
        if (ixQuestion != -1) {
            String hs = s.substring(ixQuestion + 1);
            s = s.substring(0, ixQuestion);
            headers = new LinkedHashMap<String, String>();
            for (String h : hs.split("&")) {
                if (h.length() == 0) continue;
                int ixEq = h.indexOf('=');
                // A header with no '=' is stored with an empty value, and a repeated name with the
                // same case overwrites the earlier value.
                if (ixEq == -1) headers.put(h, "");
                else headers.put(h.substring(0, ixEq), h.substring(ixEq + 1));
            }
        }
        // A tel URI has no host. Everything before the first ';' is the number, which is stored as
        // the user name, and the method returns without any host or port handling.
        if ("tel".equals(protocol)) {
            int ixSemi = s.indexOf(';');
            userName = ixSemi == -1 ? s : s.substring(0, ixSemi);
            if (userName.length() == 0) throw new SipException("BAD tel URL: " + url);
            parseParameters(ixSemi == -1 ? "" : s.substring(ixSemi));
            return;
        }
        // The last '@' separates the user info from the host, so a user part that contains '@'
        // stays whole.
        int ixAt = s.lastIndexOf('@');
        if (ixAt != -1) {
            String userInfo = s.substring(0, ixAt);
            s = s.substring(ixAt + 1);
            // The password is everything after the first ':' in the user info, so "a:b:c@h" gives
            // user a and password b:c.
            int ixPw = userInfo.indexOf(':');
            if (ixPw != -1) {
                password = userInfo.substring(ixPw + 1);
                userInfo = userInfo.substring(0, ixPw);
            }
            // A leading '@', or ":pw@", leaves an empty user and is rejected.
            if (userInfo.length() == 0) throw new SipException("BAD URL, empty user: " + url);
            userName = userInfo;
        }
        int ixSemi = s.indexOf(';');
        String hostPort = ixSemi == -1 ? s : s.substring(0, ixSemi);
        // Everything after the first ';' is parameters; for example, "h:5070;transport=tcp;lr"
        // gives hostPort "h:5070" and the parameters transport=tcp and lr="".
        parseParameters(ixSemi == -1 ? "" : s.substring(ixSemi));
        int ixPort;
        // An IPv6 reference keeps its brackets in host, and its port colon is searched for only
        // from ']' onward because the address itself contains colons; "[::1]:5070" gives host
        // "[::1]" and port 5070.
        if (hostPort.startsWith("[")) {
            int ixEnd = hostPort.indexOf(']');
            if (ixEnd == -1) throw new SipException("BAD URL, ']' expected: " + url);
            host = hostPort.substring(0, ixEnd + 1);
            ixPort = hostPort.indexOf(':', ixEnd);
        } else {
            ixPort = hostPort.indexOf(':');
            host = ixPort == -1 ? hostPort : hostPort.substring(0, ixPort);
        }
        // The port text is trimmed before parsing, and anything that is not an integer or lies
        // outside 0 to 65535 throws.
        if (ixPort != -1) {
            try {
                port = Integer.parseInt(hostPort.substring(ixPort + 1).trim());
            } catch (NumberFormatException e) {
                throw new SipException("BAD URL port: " + url);
            }
            if (port < 0 || port > 65535) throw new SipException("BAD URL port: " + url);
        }
        // The host is trimmed after splitting, so "h :5070" yields host "h". An empty result, as
        // from "alice@" or ":5060", throws.
        host = host.trim();
        if (host.length() == 0) throw new SipException("BAD URL, no host: " + url);
        // A list such as "a, b" or a quoted name left in the text ends up in the host and is
        // rejected here.
        for (int i = 0; i < host.length(); i++) {
            char c = host.charAt(i);
            if (c == ' ' || c == '\t' || c == '<' || c == '>' || c == '"' || c == ',' || c == '@') {
                throw new SipException("BAD URL host: " + url);
            }
        }
    }

    private void parseParameters(String s)
    {
        // s is empty or starts with ';'
        if (s.length() == 0) return;
        // The leading ';' is skipped and empty pieces from ";;" are ignored. Names go through
        // setParameter, so they are lower-cased and a later duplicate replaces an earlier one.
        for (String p : s.substring(1).split(";")) {
            if (p.length() == 0) continue;
            int ixEq = p.indexOf('=');
            if (ixEq == -1) setParameter(p, null);
            else setParameter(p.substring(0, ixEq), p.substring(ixEq + 1));
        }
    }

    public Object clone()
    {
        try {
            SipURL clone = (SipURL) super.clone();
            // The maps are copied so that parameter or header edits on the clone do not reach this
            // URL; the string fields need no copy.
            if (parameters != null) clone.parameters = new LinkedHashMap<String, String>(parameters);
            if (headers != null) clone.headers = new LinkedHashMap<String, String>(headers);
            return clone;
        } catch (CloneNotSupportedException e) {
            throw new InternalError(e.getMessage());
        }
    }

    /** Returns the scheme; "sip" when none was given. */
    public String getProtocol()
    {
        return protocol != null ? protocol : "sip";
    }

    public void setProtocol(String protocol)
    {
        // The scheme is stored lower-case so that the comparisons with "sips" and "tel", and in
        // equals, match whatever case the input used.
        this.protocol = protocol != null ? protocol.toLowerCase() : null;
    }

    public boolean hasProtocol()
    {
        return protocol != null;
    }

    public String getUserName()
    {
        return userName;
    }

    public void setUserName(String userName)
    {
        this.userName = userName;
    }

    public boolean hasUserName()
    {
        // An empty user name counts as absent here, while generateBody still writes it whenever it
        // is non-null.
        return userName != null && userName.length() > 0;
    }

    public String getPassword()
    {
        return password;
    }

    public void setPassword(String password)
    {
        this.password = password;
    }

    public String getHost()
    {
        return host;
    }

    public void setHost(String host)
    {
        // a bare IPv6 address gets its brackets
        if (host != null && host.indexOf(':') != host.lastIndexOf(':') && !host.startsWith("[")) host = "[" + host + "]";
        // A single colon, as in "host:5060", is not taken as IPv6 and is left unbracketed, whereas
        // "::1" becomes "[::1]".
        this.host = host;
    }

    /** Returns the port; without one the default of the scheme (5061 for sips, else 5060). */
    public int getPort()
    {
        // Port 0 is treated like no port, so getPort never returns 0.
        if (port > 0) return port;
        // "sips" is compared with the stored scheme, so a URL without a scheme gets 5060.
        return "sips".equals(protocol) ? 5061 : 5060;
    }

    public void setPort(int port)
    {
        this.port = port;
    }

    public boolean hasPort()
    {
        return port > 0;
    }

    public void removePort()
    {
        port = -1;
    }

    public String getTransport()
    {
        return getParameter("transport");
    }

    public void setTransport(String transport)
    {
        setParameter("transport", transport);
    }

    public boolean hasTransport()
    {
        return hasParameter("transport");
    }

    public void removeTransport()
    {
        removeParameter("transport");
    }

    public String getMAddr()
    {
        return getParameter("maddr");
    }

    public boolean hasMAddr()
    {
        return hasParameter("maddr");
    }

    public void removeMAddr()
    {
        removeParameter("maddr");
    }

    public String getUserParam()
    {
        return getParameter("user");
    }

    public Map<String, String> getParameters()
    {
        // The map is created lazily and returned live, so changes made by the caller go straight
        // into the URL, and names put in directly skip the lower-casing.
        if (parameters == null) parameters = new LinkedHashMap<String, String>();
        return parameters;
    }

    public String getParameter(String name)
    {
        // The lookup name is lower-cased to match the stored keys, so getParameter("Transport")
        // finds transport.
        return parameters != null ? parameters.get(name.toLowerCase()) : null;
    }

    public boolean hasParameter(String name)
    {
        return parameters != null && parameters.containsKey(name.toLowerCase());
    }

    /** A null value gives a parameter without value (such as ;lr). */
    public void setParameter(String name, String value)
    {
        // Null becomes "", which generateBody writes as a bare name, so an explicit "" is also
        // written as ";name".
        getParameters().put(name.toLowerCase(), value == null ? "" : value);
    }

    public void removeParameter(String name)
    {
        if (parameters != null) parameters.remove(name.toLowerCase());
    }

    public Map<String, String> getHeaders()
    {
        if (headers == null) headers = new LinkedHashMap<String, String>();
        return headers;
    }

    /** Returns the value of a URI header (such as Replaces in a Refer-To), %-unescaped. */
    public String getHeader(String name)
    {
        if (headers == null) return null;
        for (Map.Entry<String, String> e : headers.entrySet()) {
            // Matching is case-insensitive and the first matching key in insertion order wins; the
            // value is unescaped on each read.
            if (e.getKey().equalsIgnoreCase(name)) return unescape(e.getValue());
        }
        return null;
    }

    static String unescape(String s)
    {
        if (s.indexOf('%') == -1) return s;
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            // A '%' needs two characters after it; otherwise, or if those two are not hex, it is
            // copied literally. For example, "a%3Bb" gives "a;b" and "50%" stays "50%".
            if (c == '%' && i + 2 < s.length()) {
                try {
                    sb.append((char) Integer.parseInt(s.substring(i + 1, i + 3), 16));
                    i += 2;
                    continue;
                } catch (NumberFormatException e) {
                    // not an escape, kept as is
                }
            }
            sb.append(c);
        }
        return sb.toString();
    }

    static String escape(String s)
    {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            // Control characters, space, characters from 127 up and the listed URI delimiters are
            // written as '%' followed by two upper-case hex digits; for example, ';' gives "%3B"
            // and ' ' gives "%20".
            if (c <= ' ' || c >= 127 || ";/?:@&=+$,%<>\"#".indexOf(c) != -1) {
                sb.append('%').append(Character.toUpperCase(Character.forDigit(c >> 4 & 0xf, 16)))
                    .append(Character.toUpperCase(Character.forDigit(c & 0xf, 16)));
            } else {
                sb.append(c);
            }
        }
        return sb.toString();
    }

    public boolean hasHeader(String name)
    {
        return getHeader(name) != null;
    }

    public void setHeader(String name, String value)
    {
        // Any existing key that differs only in case is removed first, so the name keeps a single
        // entry under the new casing, and the value is escaped before it is stored.
        removeHeader(name);
        getHeaders().put(name, value == null ? "" : escape(value));
    }

    public void removeHeader(String name)
    {
        if (headers == null) return;
        for (Iterator<String> i = headers.keySet().iterator(); i.hasNext();) {
            // Iterator.remove drops keys during the loop without a
            // ConcurrentModificationException, and every case variant of the name is removed.
            if (i.next().equalsIgnoreCase(name)) i.remove();
        }
    }

    public String generateBody()
    {
        StringBuilder sb = new StringBuilder();
        sb.append(getProtocol()).append(':');
        if (userName != null) {
            sb.append(userName);
            // User info is written with '@' only when there is a host, so a tel URI comes out as
            // "tel:" plus the number, and without a host the password is left out.
            if (host != null) {
                if (password != null) sb.append(':').append(password);
                sb.append('@');
            }
        }
        if (host != null) sb.append(host);
        if (port > 0) sb.append(':').append(port);
        if (parameters != null) {
            for (Map.Entry<String, String> e : parameters.entrySet()) {
                sb.append(';').append(e.getKey());
                // Empty values, which include flag parameters stored as "", are written without
                // '='.
                if (e.getValue() != null && e.getValue().length() > 0) sb.append('=').append(e.getValue());
            }
        }
        if (headers != null && headers.size() > 0) {
            char sep = '?';
            for (Map.Entry<String, String> e : headers.entrySet()) {
                // The first header follows '?' and later ones follow '&'. Each is written with '='
                // even when its value is empty, and values go out in their stored, escaped form.
                sb.append(sep).append(e.getKey()).append('=').append(e.getValue());
                sep = '&';
            }
        }
        return sb.toString();
    }

    public String toString()
    {
        return generateBody();
    }

    /** Compares as RFC 3261 19.1.4 does in the main: scheme, user, password, host and port,
     *  the parameters present in both, and the headers. */
    public boolean equals(Object obj)
    {
        if (!(obj instanceof SipURL)) return false;
        SipURL u = (SipURL) obj;
        // getProtocol() makes a URL without a scheme equal to one with "sip".
        if (!getProtocol().equals(u.getProtocol())) return false;
        if (userName != null ? !userName.equals(u.userName) : u.userName != null) return false;
        if (password != null ? !password.equals(u.password) : u.password != null) return false;
        if (host != null ? !host.equalsIgnoreCase(u.host) : u.host != null) return false;
        // Ports are compared as stored, so an absent port (-1) does not equal an explicit 5060,
        // even though getPort gives 5060 for both.
        if (port != u.port) return false;
        // These parameters must match whenever either side has them, with values compared ignoring
        // case, so a transport on only one URL makes the two unequal.
        String[] special = { "transport", "user", "ttl", "method", "maddr" };
        for (int i = 0; i < special.length; i++) {
            String a = getParameter(special[i]), b = u.getParameter(special[i]);
            if (a != null ? !a.equalsIgnoreCase(b) : b != null) return false;
        }
        // Other parameters are compared only when present in both, so "sip:a@h;foo=1" equals
        // "sip:a@h".
        if (parameters != null && u.parameters != null) {
            for (Map.Entry<String, String> e : parameters.entrySet()) {
                String other = u.parameters.get(e.getKey());
                if (other != null && !other.equalsIgnoreCase(e.getValue())) return false;
            }
        }
        boolean noHeaders = headers == null || headers.isEmpty();
        boolean noOtherHeaders = u.headers == null || u.headers.isEmpty();
        if (noHeaders != noOtherHeaders) return false;
        // Headers are compared with Map.equals, so order does not matter, but names and escaped
        // values must match exactly, including case.
        return noHeaders || headers.equals(u.headers);
    }

    public int hashCode()
    {
        int hash = getProtocol().hashCode();
        hash = hash * 29 + (userName != null ? userName.hashCode() : 0);
        // The hash uses only the scheme, the user, the lower-cased host and the port, all of which
        // equals also requires to match. The password, parameters and headers are left out.
        hash = hash * 29 + (host != null ? host.toLowerCase().hashCode() : 0);
        hash = hash * 29 + port;
        return hash;
    }
}
