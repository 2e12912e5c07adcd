package com.oblezo.sip.stack.message;

import com.oblezo.sip.stack.SipException;

/** The Via header field indicates the path taken by the request so far and
 *  indicates the path that should be followed in routing responses. Also
 *  the Via contains transaction id and response port.
 */
public class Via extends SipHeaderWithParam {
  //--------------------------------------------------------------------------
  /** By default version is 2.0. */
  private static final String DEFAULT_VERSION = "2.0";
  /** By default transport is UDP. */
  private static final String DEFAULT_TRANSPORT = "UDP";

  /** [SP,HT] chars. */
  private final static char[] SPACE_TAB = {' ', '\t'};
  /** Chars that end the host part. */
  private final static char[] HOST_END_DELIMITERS = {' ', '\t', ':', ';', ',',
      '('};
  /** Chars that end the port part. */
  private final static char[] PORT_END_DELIMITERS = {' ', '\t', ';', ',', '('};

  //--------------------------------------------------------------------------
  /** Protocol version. By default is 2.0. */
  String protocolVersion = DEFAULT_VERSION;
  /** Transport. */
  String transport = DEFAULT_TRANSPORT;
  /** Host name of the sender.  */
  String host = null;
  /** Port of the sender. Negative value (-1) to indicate if port is not
   *  set at all.
   */
  int port = -1;

  /** Creates empty Via. */
  public Via() {
    super("Via");
  }

  /** Parses the Via from the string. */
  public Via(String value) throws SipException {
    super("Via");
    parse(this, new ParseState(value));
    // Parsing locks the header; clearing readOnly keeps a Via built from text editable.
    readOnly = false;
  }

  /** Creates Via from the transport, host and port. */
  public Via(String transport, String host, int port) {
    super("Via");
    this.transport = transport;
    this.host = host;
    this.port = port;
  }

  //--------------------------------------------------------------------------
  /** Returns protocol version. */
  public String getProtocolVersion() {
    return protocolVersion;
  }

  /** Returns transport. */
  public String getTransport() {
    return transport;
  }

  /** Returns host defined in the Via. */
  public String getHost() {
    return host;
  }

  /** Get port number. Via must be a valid port number (>0). If
   *  there is no port in the SIP Via, this function returns the default
   *  port (UDP or TCP/TLS). */
  public int getPort() {
    // A port of 0 or below counts as unset, so the transport's default is returned; a TLS Via
    // without port gives 5061, others 5060.
    return port > 0 ? port : getDefaultPort();
  }

  /** Returns true if port is not specified, or specified value is default
   *  for this transport. */
  public boolean isDefaultPort() {
    return port <= 0 || port == getDefaultPort();
  }

  /** Returns default port for this transport. */
  public int getDefaultPort() {
    return "TLS".equalsIgnoreCase(transport) ? 5061 : 5060;
  }

  /** Get branch parameter value in the Via. Returns null, if branch is not
   *  set for this parameter.
   */
  public String getBranch() {
    return getParameter("branch");
  }

  /** Gets Maddr parameter value in the Via. Returns null, if maddr is not
   * set. */
  public String getMAddr() {
    return getParameter("maddr");
  }

  /** Gets received parametr value in the Via. Returns null, if it is not
   *  set.
   */
  public String getReceived() {
    return getParameter("received");
  }

  /** Returns true, if header has rport parameter, but there is
   *  no value.
   */
  public boolean hasRPortWithoutValue() {
    boolean result = false;
    if (hasParameter("rport") ) {
      String strRPort = getParameter("rport");
      // An rport present with null or empty value is the "request rport" form set by setRPort().
      if (strRPort == null || strRPort.length() == 0) result = true;
    }
    return result;
  }

  /** Get rport parameter in the Via. Returns -1 if rport is not set, is set
   *  without value or is not a number. */
  public int getRPort() {
    int rport;
    String strRPort = getParameter("rport");
    if (strRPort == null || strRPort.length() == 0) {
      rport = -1;
    } else {
      rport = -1;
      try {
        // Any parse failure, including overflow, leaves -1, so -1 stands for absent, empty and bad
        // alike.
        rport = Integer.parseInt(strRPort);
      } catch (Throwable e) {
        // not a number, keeps -1
      }
    }
    return rport;
  }

  /** Get TTL parameter of Via. Returns -1 for non-ttl case or if it is not a
   *  number. */
  public int getTTL() {
    String strTTL = getParameter("ttl");
    int ttl;
    if (strTTL == null) {
      ttl = -1;
    } else {
      ttl = -1;
      try {
        ttl = Integer.parseInt(strTTL);
      } catch (Throwable e) {
        // not a number, keeps -1
      }
    }
    return ttl;
  }

  /** Returns true, if port is set. */
  public boolean hasPort() {
    return port > 0;
  }

  /** Returns true, if header has branch parameter. */
  public boolean hasBranch() {
    return hasParameter("branch");
  }

  /** Returns true, if maddr is set for header. */
  public boolean hasMAddr() {
    return hasParameter("maddr");
  }

  /** Returns true, if receive parameter is set. */
  public boolean hasReceived() {
    return hasParameter("received");
  }

  /** Returns true, if rport parameter is set (have or
   *  have no value). */
  public boolean hasRPort() {
    return hasParameter("rport");
  }

  /** Returns true, if ttl parameter is set for this header. */
  public boolean hasTTL() {
    return hasParameter("ttl");
  }

  //--------------------------------------------------------------------------
  /** Sets the protocol version. */
  public void setProtocolVersion(String protocolVersion) throws SipException {
    change();
    this.protocolVersion = protocolVersion;
  }

  /** Sets the transport. */
  public void setTransport(String transport) throws SipException {
    change();
    this.transport = transport;
  }

  /** Sets the host. */
  public void setHost(String host) throws SipException {
    change();
    this.host = host;
  }

  /** Sets the port. */
  public void setPort(int port) throws SipException {
    change();
    this.port = port;
  }

  /** Sets the branch parameter of the Via, which is used for identifying the
   *  transaction created by that request.
   */
  public void setBranch(String branch) throws SipException {
    setParameter("branch", branch);
  }

  /** Sets the maddr parameter of the Via. */
  public void setMAddr(String mAddr) throws SipException {
    setParameter("maddr", mAddr);
  }

  /** Sets received parameter. */
  public void setReceived(String received) throws SipException {
    setParameter("received", received);
  }

  /** Sets the rport parameter with value. */
  public void setRPort(int port) throws SipException {
    setParameter("rport", Integer.toString(port));
  }

  /** Sets the rport parameter without value. */
  public void setRPort() throws SipException {
    // A null value writes rport with no "=value", which hasRPortWithoutValue() then reports.
    setParameter("rport", null);
  }

  /** Sets ttl parameter. */
  public void setTTL(int ttl) throws SipException {
    setParameter("ttl", Integer.toString(ttl));
  }

  /** Removes the port parameter. */
  public void removePort() throws SipException {
    change();
    this.port = -1;
  }

  /** Removes the branch parameter from the parameter list. */
  public void removeBranch() throws SipException {
    removeParameter("branch");
  }

  /** Removes the maddr of the Via. */
  public void removeMAddr() throws SipException {
    removeParameter("maddr");
  }

  /** Removes received parameter. */
  public void removeReceived() throws SipException {
    removeParameter("received");
  }

  /** Removes ttl parameter of the Via. */
  public void removeTTL() throws SipException {
    removeParameter("ttl");
  }

  //--------------------------------------------------------------------------
  /** {@inheritDoc} */
  public boolean equals(Object o) {
    boolean result = false;
    if (o instanceof Via) {
      Via other = (Via)o;
      if (!protocolVersion.equals(other.protocolVersion)) {
        result = false;
      } else if (!transport.equals(other.transport)) {
        result = false;
      } else if (host != null ? !host.equals(other.host) :
          other.host != null) {
        result = false;
      } else {
        // A missing port is taken as 5060 whatever the transport, so "host" and "host:5060"
        // compare equal.
        int portDef = port != -1 ? port : 5060;
        int otherPortDef = other.port != -1 ? other.port : 5060;
        result = portDef != otherPortDef ? false : areParametersEquals(other);
      }
    }
    return result;
  }

  /** {@inheritDoc} */
  public int hashCode() {
    int result = super.hashCode();
    // Hashes the port with the same 5060 rule as equals above.
    return (((result * 29 + protocolVersion.hashCode()) * 29 +
        transport.hashCode()) * 29 + (host != null ? host.hashCode() : 0)) * 29 +
        (port != -1 ? port : 5060);
  }

  //--------------------------------------------------------------------------
  /** Parses Via from header object. */
  public static Via parse(SipHeader header) throws SipException {
    return parse(new ParseState(header.getBody()));
  }

  /** Parses Via from the string with first via from the list. */
  public static Via parse(String value) throws SipException {
    return parse(new ParseState(value));
  }

  /** Parses Via using ParseState object. This parser makes parsing only the
   *  first value of comma delimited list. */
  public static Via parse(ParseState ps) throws SipException {
    return parse(new Via(), ps);
  }

  /** Parses Via using ParseState object, and sets via object. */
  public static Via parse(Via via, ParseState ps) throws SipException {
    Via result = null;
    ps.skipHeader("Via", "v");
    // An empty body yields null, not a Via; callers must check for null.
    if (ps.isEOL()) return result;

    // Searches for "SIP" anywhere ahead, ignoring case, and skips its three letters.
    int ix = ps.indexOfIgnoreCase("SIP");
    if (ix == -1) throw new SipException("Bad Via: expected 'SIP', not:" + ps);

    ps.pos = ix + 3;
    ps.skipSpaces();
    ix = ps.indexOf('/');
    if (ix == -1)
        throw new SipException("Bad Via: search 1st slash after SIP, " + ps);
    ps.pos = ix + 1;
    ps.skipSpaces();

    ix = ps.indexOf('/');
    if (ix == -1)
        throw new SipException("Bad Via: search 2nd slash after SIP, " + ps);
    // The text between the two slashes is the version, e.g. "2.0" in "SIP/2.0/UDP".
    via.protocolVersion = ps.substring(ps.pos, ix).trim();

    ps.pos = ix + 1;
    ps.skipSpaces();  // next position after space(s)

    // The transport must be followed by a space or tab; "SIP/2.0/UDP" with nothing after it fails
    // here.
    ix = ps.indexFirstOf(SPACE_TAB);
    if (ix == -1) throw new SipException("BAD Via: after 'SIP/2.0/XXX " +
        "must be space or tab, " + ps);

    via.transport = ps.substring(ps.pos, ix).trim();
    ps.pos = ix + 1;
    ps.skipSpaces();

    // A leading '[' marks a bracketed IPv6 host; the host runs through the ']', e.g. "[::1]:5060"
    // gives host "[::1]".
    ix = ps.isChar('[') ? ps.indexOf(']') : -1;
    if (ix != -1) ix++;
    else {
      // search first ":", ";", ",", "(" or space (space, tab)
      ix = ps.indexFirstOf(HOST_END_DELIMITERS);
      // A delimiter right at the start means the host is empty.
      if (ix == ps.pos)  // host is missed
          throw new SipException("Bad Via: can't get host, " + ps);
    }

    if (ix == -1) {
      via.host = ps.substring(ps.pos);
      ps.pos = ps.length();
    } else {
      via.host = ps.substring(ps.pos, ix);
      ps.pos = ix;
    }

    if (ps.isChar(':')) {
      ps.pos++;
      // A colon at end of input is allowed and leaves the port unset.
      if (ps.isEOL() == false) {
        // it means that port is defined
        ix = ps.indexFirstOf(PORT_END_DELIMITERS);
        String strPort;
        if (ix == -1) {
          strPort = ps.substring(ps.pos);
          ps.pos = ps.length();
        } else {
          strPort = ps.substring(ps.pos, ix);
          ps.pos = ix;
        }
        try {
          via.port = Integer.parseInt(strPort);
        } catch (NumberFormatException e) {
          throw new SipException("Bad Via: wrong port format " + strPort);
        }
      }
    }
    // Parameters are parsed from where the port or host ended.
    via.parseParameters(ps, false);
    via.lock();
    result = via;
    return result;
  }

  //--------------------------------------------------------------------------
  /** {@inheritDoc} */
  public String generateBody() {
    StringBuilder sb = new StringBuilder();
    sb.append("SIP").append('/').append(protocolVersion)
        .append('/').append(transport);
    sb.append(' ');
    sb.append(host);
    // Writes -1 as absent; other values, even 0, are written as given.
    if (port != -1) sb.append(':').append(port);
    writeParameters(sb);
    // The trim drops trailing spaces from the generated text.
    return sb.toString().trim();
  }
}
