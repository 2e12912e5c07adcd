package com.oblezo.sip.stack.message;

import com.oblezo.sip.stack.SipException;
import com.oblezo.sip.stack.message.auth.Challenge;

import java.util.ArrayList;

/** WWW-Authenticate header field contains an authentication challenge. The
 *  authentication challenge field is used in 401 (unauthorized) response
 *  in conjunction with one authentication scheme and contains the domain
 *  to be authenticated within and a set of parameters that further
 *  describe the requested scheme. */
public class WWWAuthenticate extends SipHeader {
  //--------------------------------------------------------------------------
  /** Challenge object. */
  Challenge challenge;

  //--------------------------------------------------------------------------
  /** Creates empty WWWAuthenticate header. */
  public WWWAuthenticate() {
    super("WWW-Authenticate");
  }

  /** Creates WWWAuthenticate header with given Challenge. */
  public WWWAuthenticate(Challenge challenge) {
    super("WWW-Authenticate");
    this.challenge = challenge;
  }

  /** Creates WWWAuthenticate header from the string. */
  public WWWAuthenticate(String value) throws SipException {
    super("WWW-Authenticate");
    // A null previous scheme makes parse expect the header name first.
    parse(this, new ParseState(value), null);
    readOnly = false;
  }

  //--------------------------------------------------------------------------
  /** Gets challenge. */
  public Challenge getChallenge() {
    return challenge;
  }

  /** Sets challenge. */
  public void setChallenge(Challenge challenge) {
    // Does not call change(), so it works even when the header is locked.
    this.challenge = challenge;
  }

  /** Returns scheme. */
  public String getScheme() {
    return challenge.getScheme();
  }

  /** Parses WWW-Authenticate from string with optional previous scheme.
   */
  public static WWWAuthenticate parse(ParseState ps, String prevScheme)
      throws SipException {
    return parse(new WWWAuthenticate(), ps, prevScheme);
  }

  /** Prases WWW-Authenticate using ParseState and optional previous scheme,
   *  and sets header. */
  public static WWWAuthenticate parse(WWWAuthenticate auth, ParseState ps,
      String prevScheme) throws SipException {
    WWWAuthenticate result = auth;
    ps.skipSpaces();

    // Empty input gives null, which also ends the comma loops in convert.
    if (ps.isEOL()) return null; // There is no headers

    // Only the first challenge of a line starts with the header name; later ones after a comma
    // start right at the challenge, and the previous scheme is handed on so Challenge.parse can
    // use it.
    if (prevScheme == null) ps.skipHeader("WWW-Authenticate");
    result.challenge = Challenge.parse(ps, prevScheme);
    return result;
  }

  //--------------------------------------------------------------------------
  /** {@inheritDoc} */
  public String generateBody() {
    return challenge.generateBody();
  }

  /** {@inheritDoc} */
  public boolean equals(Object o) {
    boolean result;
    if (o == null || !(o instanceof WWWAuthenticate)) {
      result = false;
    } else {
      WWWAuthenticate other = (WWWAuthenticate)o;
      // Throws if this header has no challenge.
      result = challenge.equals(other.challenge);
    }
    return result;
  }

  /** {@inheritDoc} */
  public int hashCode() {
    return challenge != null ? challenge.hashCode() : 0;
  }

  /** {@inheritDoc} */
  public Object clone() {
    WWWAuthenticate wwwAuth = (WWWAuthenticate)super.clone();
    // The challenge is cloned so the copy does not share it with the source.
    wwwAuth.challenge = (Challenge)challenge.clone();
    return wwwAuth;
  }

  //--------------------------------------------------------------------------
  /** Does conversion of the generic SIP header or the list to the list of
   *  WWWAuthenticate objects. */
  static Object convert(Object o) throws SipException {
    Object result = null;
    if (o == null) return null;

    if (o instanceof WWWAuthenticate) return o; // WWWAuth

    // A value that is not a header is taken as an ArrayList of headers, some maybe already
    // converted.
    if (o instanceof SipHeader == false) { // ArrayList
      ArrayList list = (ArrayList)o;
      for (int i = 0; i < list.size(); i++) {
        Object oo = list.get(i);
        if (oo instanceof WWWAuthenticate) continue;

        // headers can be delimited by comma.
        ParseState ps = new ParseState(((SipHeader)oo).getBody());
        // An empty body gives null from parse, and that entry is dropped from the list.
        WWWAuthenticate auth = parse(ps, null);
        if (auth == null) { list.remove(i--); continue; }
        String prevScheme = auth.getScheme();
        list.set(i, auth);
        while (ps.skipChar(',')) {
          auth = parse(ps, prevScheme);
          if (auth == null) break;
          prevScheme = auth.getScheme();
          // Extra challenges from one comma list are inserted right after their source and i is
          // advanced, so the loop skips them; "Digest a, Digest b" becomes two entries in place.
          list.add(i + 1, auth);
          i++;
        }
      }
      return o;
    }

    // check for the comma delimited list.
    String prevScheme = null;
    ParseState ps = new ParseState(((SipHeader)o).getBody());
    // A single header gives one object; two or more challenges give an ArrayList; an empty body
    // gives null.
    do {
      WWWAuthenticate auth = parse(ps, prevScheme);
      if (auth == null) break;
      prevScheme = auth.getScheme();
      if (result == null) result = auth;
      else if (result instanceof ArrayList) ((ArrayList)result).add(auth);
      else {
        ArrayList list = new ArrayList();
        list.add(result);
        list.add(auth);
        result = list;
      }
    } while (ps.skipChar(','));
    return result;
  }
}
