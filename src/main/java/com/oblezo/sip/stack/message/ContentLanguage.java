/*
 * Holds one Content-Language value as a single token in optionTag. All parse overloads lead to
 * parse(ContentLanguage, ParseState), which gives null for an empty body, takes the text up to the
 * first space, tab or comma, and locks the header. A list such as "en, fr" yields only "en" per
 * call and leaves the ParseState on the delimiter, so repeated calls on the same ParseState are
 * needed for the rest. generateBody writes the stored token back as is.
 */
package com.oblezo.sip.stack.message;

import com.oblezo.sip.stack.SipException;

/** The Content-Language header field lists the languages of the body. One header holds one value. */
public class ContentLanguage extends SipHeader {
  //--------------------------------------------------------------------------
  /** [SP,HT,COMA] chars. */
  static final char[] SPACE_TAB_COMA = {' ', '\t', ','};

  //--------------------------------------------------------------------------
  /** Value (option tag, method, coding, language...). */
  String optionTag;

  /** Creates empty ContentLanguage header. */
  public ContentLanguage() {
    super("Content-Language");
  }

  /** Parses ContentLanguage header from the string. */
  public ContentLanguage(String value) throws SipException {
    super("Content-Language");
    // Fills this instance's own fields rather than building a new header.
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

  /** Parses ContentLanguage header from the SipHeader object. If SipHeader
   *  contains comma delimited option tags, only first will be parsed. If
   *  SipHeader is empty, return null. */
  public static ContentLanguage parse(SipHeader header)
      throws SipException {
    // Parses the body text of any header as a new ContentLanguage; an empty body gives null.
    return parse(new ParseState(header.getBody()));
  }

  /** Parses ContentLanguage header from the string. If string contains
   *  several comma delimited option tags, only first will be parsed. If
   *  string is empty, return null. */
  public static ContentLanguage parse(String value)
      throws SipException {
    // May return null, as the other overloads can, so the caller must check.
    return parse(new ParseState(value));
  }

  /** Parses ContentLanguage header from the parse state. */
  public static ContentLanguage parse(ParseState ps)
      throws SipException {
    return parse(new ContentLanguage(), ps);
  }

  /** Parses ContentLanguage header using current parse state and sets
   *  header. */
  public static ContentLanguage parse(ContentLanguage u, ParseState ps)
      throws SipException {
    ps.skipHeader("Content-Language");
    ps.skipSpaces();

    // An empty body yields null instead of a header, so callers of parse must check for null.
    if (ps.isEOL()) return null;

    // The tag ends at the first space, tab or comma; with "100rel, timer" only "100rel" is kept
    // and the rest is left in ps.
    int ix = ps.indexFirstOf(SPACE_TAB_COMA);
    if (ix == -1) {
      // No delimiter found: the tag is the rest of the text and pos goes to length, leaving
      // nothing.
      u.optionTag = ps.substring(ps.pos);
      ps.pos = ps.length();
    } else {
      u.optionTag = ps.substring(ps.pos, ix);
      // Leaves pos on the delimiter so a caller can go on with the next item of the list.
      ps.pos = ix;
    }
    // Skips spaces that follow the tag, so for "en , fr" pos stops on the comma.
    ps.skipSpaces();
    u.lock();
    return u;
  }

  //--------------------------------------------------------------------------
  /** {@inheritDoc} */
  public String generateBody() {
    // Returns the stored tag, which is null for a header never given one.
    return optionTag;
  }

  /** {@inheritDoc} */
  public boolean equals(Object o) {
    if (o instanceof ContentLanguage) {
      ContentLanguage other = (ContentLanguage)o;
      // Throws if this header has no option tag set.
      return optionTag.equals(other.optionTag);
    }
    return false;
  }

  /** {@inheritDoc} */
  public int hashCode() {
    // Null-safe; equal tags give equal hashes.
    return optionTag != null ? optionTag.hashCode() : 0;
  }
}
