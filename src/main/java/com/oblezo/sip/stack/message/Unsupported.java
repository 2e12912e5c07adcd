package com.oblezo.sip.stack.message;

import com.oblezo.sip.stack.SipException;

/** The Unsupported header field lists the features not supported by
 *  an element.
 */
public class Unsupported extends SipHeader {
  //--------------------------------------------------------------------------
  /** [SP,HT,COMA] chars. */
  static final char[] SPACE_TAB_COMA = {' ', '\t', ','};

  //--------------------------------------------------------------------------
  /** Header option's tag. */
  String optionTag;

  /** Creates empty Unsupported header. */
  public Unsupported() {
    super("Unsupported");
  }

  /** Parses Unsupported header from the string. */
  public Unsupported(String value) throws SipException {
    super("Unsupported");
    parse(this, new ParseState(value));
    // Parsing locks the header; clearing readOnly keeps a header built from text editable.
    readOnly = false;
  }

  /** Returns the first option tag of the header, or null, if there is no
   *  on. */
  public String getOptionTag() {
    return optionTag;
  }

  /** Sets first option tag of the header. */
  public void setOptionTag(String optionTag) throws SipException {
    change();
    this.optionTag = optionTag;
  }

  /** Parses Unsupported header from the SipHeader object. If SipHeader
   *  contains comma delimited option tags, only first will be parsed. If
   *  SipHeader is empty, return null. */
  public static Unsupported parse(SipHeader header)
      throws SipException {
    return parse(new ParseState(header.getBody()));
  }

  /** Parses Unsupported header from the string. If string contains
   *  several comma delimited option tags, only first will be parsed. If
   *  string is empty, return null. */
  public static Unsupported parse(String value)
      throws SipException {
    return parse(new ParseState(value));
  }

  /** Parses Unsupported header from the parse state. */
  public static Unsupported parse(ParseState ps)
      throws SipException {
    return parse(new Unsupported(), ps);
  }

  /** Parses Unsupported header using current parse state and sets
   *  header. */
  public static Unsupported parse(Unsupported u, ParseState ps)
      throws SipException {
    ps.skipHeader("Unsupported");
    ps.skipSpaces();

    // An empty body yields null instead of a header, so callers of parse must check for null.
    if (ps.isEOL()) return null;

    // The tag ends at the first space, tab or comma; with "100rel, timer" only "100rel" is kept
    // and the rest is left in ps.
    int ix = ps.indexFirstOf(SPACE_TAB_COMA);
    if (ix == -1) {
      u.optionTag = ps.substring(ps.pos);
      ps.pos = ps.length();
    } else {
      u.optionTag = ps.substring(ps.pos, ix);
      // Leaves pos on the delimiter so a caller can go on with the next item of the list.
      ps.pos = ix;
    }
    ps.skipSpaces();
    u.lock();
    return u;
  }

  //--------------------------------------------------------------------------
  /** {@inheritDoc} */
  public String generateBody() {
    return optionTag;
  }

  /** {@inheritDoc} */
  public boolean equals(Object o) {
    if (o instanceof Unsupported) {
      Unsupported other = (Unsupported)o;
      // Throws if this header has no option tag set.
      return optionTag.equals(other.optionTag);
    }
    return false;
  }

  /** {@inheritDoc} */
  public int hashCode() {
    return optionTag != null ? optionTag.hashCode() : 0;
  }
}
