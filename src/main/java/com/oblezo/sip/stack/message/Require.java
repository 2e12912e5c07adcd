/*
 * Holds one Require option tag as a plain string. Every parse overload funnels into parse(Require,
 * ParseState), which cuts the text at the first space, tab or comma, stores that token and locks
 * the header; the string constructor then clears the lock. hasOption searches the headers a
 * message returns for one tag without regard to case, while equals compares tags exactly.
 */
package com.oblezo.sip.stack.message;

import com.oblezo.sip.stack.SipException;

/** The Require header field lists the extensions the UAS must support
 *  to process the request. One header holds one value. */
public class Require extends SipHeader {
  //--------------------------------------------------------------------------
  /** [SP,HT,COMA] chars. */
  static final char[] SPACE_TAB_COMA = {' ', '\t', ','};

  //--------------------------------------------------------------------------
  /** Value (option tag, method, coding, language...). */
  String optionTag;

  /** Creates empty Require header. */
  public Require() {
    super("Require");
  }

  /** Parses Require header from the string. */
  public Require(String value) throws SipException {
    super("Require");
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
    // change() runs before the field is written, so a refused change leaves the old tag.
    change();
    this.optionTag = optionTag;
  }

  /** Parses Require header from the SipHeader object. If SipHeader
   *  contains comma delimited option tags, only first will be parsed. If
   *  SipHeader is empty, return null. */
  public static Require parse(SipHeader header)
      throws SipException {
    // Only the body is reparsed; any later values of a comma list are dropped.
    return parse(new ParseState(header.getBody()));
  }

  /** Parses Require header from the string. If string contains
   *  several comma delimited option tags, only first will be parsed. If
   *  string is empty, return null. */
  public static Require parse(String value)
      throws SipException {
    return parse(new ParseState(value));
  }

  /** Parses Require header from the parse state. */
  public static Require parse(ParseState ps)
      throws SipException {
    return parse(new Require(), ps);
  }

  /** Parses Require header using current parse state and sets
   *  header. */
  public static Require parse(Require u, ParseState ps)
      throws SipException {
    ps.skipHeader("Require");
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
    // Moves past white space after the tag, so with "100rel ,timer" pos ends on the ','.
    ps.skipSpaces();
    // Every parse path ends locked; only the string constructor clears the lock afterward.
    u.lock();
    return u;
  }

  //--------------------------------------------------------------------------
  /** {@inheritDoc} */
  public String generateBody() {
    // Null when no tag was ever set or parsed.
    return optionTag;
  }

  /** {@inheritDoc} */
  public boolean equals(Object o) {
    if (o instanceof Require) {
      Require other = (Require)o;
      // Throws if this header has no option tag set.
      return optionTag.equals(other.optionTag);
    }
    return false;
  }

  /** {@inheritDoc} */
  public int hashCode() {
    // An unset tag hashes to 0.
    return optionTag != null ? optionTag.hashCode() : 0;
  }

  /** Returns true if one of <code>headers</code> holds <code>option</code>. */
  public static boolean hasOption(Require[] headers, String option) {
    // A null array holds no option.
    if (headers != null) {
      for (int i = 0; i < headers.length; i++) {
        // Case is ignored, so "TIMER" finds a header holding "timer"; a header whose tag is null
        // never matches.
        if (option.equalsIgnoreCase(headers[i].optionTag)) return true;
      }
    }
    return false;
  }
}
