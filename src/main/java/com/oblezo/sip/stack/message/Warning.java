package com.oblezo.sip.stack.message;

import com.oblezo.sip.stack.SipException;

/** Warning header contains additional information about the status of a
 *  response. Warning message contains three-digit warning code, host name of
 *  the agent adding the warning header field, and an additional text. */
public class Warning extends SipHeader {
  //--------------------------------------------------------------------------
  /** SP/HT chars. */
  static final char[] SPACE_TAB = {' ', '\t'};

  //--------------------------------------------------------------------------
  /** Warning code. */
  int code = -1;
  /** Host name of the agent. */
  String agent;
  /** Additional text. */
  String text;

  //--------------------------------------------------------------------------
  /** Creates empty Warning header. */
  public Warning() {
    super("Warning");
  }

  /** Creates Warning header using warning code, host of the agent and
   *  additional text. */
  public Warning(int code, String agent, String text) {
    super("Warning");
    this.code = code;
    this.agent = agent;
    this.text = text;
    lock();
  }

  /** Creates Warning header using header's string. */
  public Warning(String value) throws SipException {
    super("Warning");
    parse(this, new ParseState(value));
    // Parsing locks the header; clearing readOnly keeps a Warning built from text editable.
    readOnly = false;
  }

  //--------------------------------------------------------------------------
  /** Returns warning 3-digit code number. */
  public int getCode() {
    return code;
  }

  /** Returns warning agent. */
  public String getAgent() {
    return agent;
  }

  /** Returns additional text. */
  public String getText() {
    return text;
  }

  /** Sets warning 3-digit code number. */
  public void setCode(int code) throws SipException {
    change();
    this.code = code;
  }

  /** Sets warning agent. */
  public void setAgent(String agent) throws SipException {
    change();
    this.agent = agent;
  }

  /** Sets warning additional text. */
  public void setText(String text) throws SipException {
    change();
    this.text = text;
  }

  /** Prases warning header from the string. */
  public static Warning parse(String value) throws SipException {
    return parse(new ParseState(value));
  }

  /** Prases warning header from the parse state. */
  public static Warning parse(ParseState ps) throws SipException {
    return parse(new Warning(), ps);
  }

  /** Prases warning header header from the parse state and sets
   *  header. */
  public static Warning parse(Warning h, ParseState ps) throws SipException {
    ps.skipHeader("Warning");
    ps.skipSpaces();

    // An empty body yields null, not a header.
    if (ps.isEOL()) return null;
    int ix = ps.indexFirstOf(SPACE_TAB);
    if (ix == -1)
        throw new SipException("'Warning' can't find space after digit code, " +
        ps.toDebugString());
    String strCode = ps.substring(ps.pos, ix).trim();
    ps.pos = ix + 1;
    try { h.code = Integer.parseInt(strCode); }
    catch (NumberFormatException e) {
      throw new SipException("'warning' expected number, " + ps.toDebugString());
    }
    // Any number 0..999 is accepted, so "7" passes though the header speaks of three digits.
    if (h.code < 0 || h.code > 999) {
      throw new SipException("warning code must be in range 0..999, not: " +
          h.code);
    }

    // Moves back to the space after the code so skipSpaces handles any run of blanks before the
    // agent.
    ps.pos = ix;
    ps.skipSpaces();
    ix = ps.indexFirstOf(SPACE_TAB);
    if (ix == -1) throw new SipException("'warning' no SP after code," +
         ps.toDebugString());
    h.agent = ps.substring(ps.pos, ix);
    ps.pos = ix + 1;
    ps.skipSpaces();

    // The text must be quoted; a missing opening quote is an error, not empty text.
    if (ps.isChar('"') == false) throw new SipException("'warning' " +
        "can't find the first \", " + ps.toDebugString());

    // find the second " skipping escaped ones (\")
    int from = ps.pos + 1;
    for (;;) {
      // Each search starts just after the opening quote or just after an escaped one; pos stays
      // on the opening quote.
      ix = ps.indexOf('"', from);
      if (ix == -1) throw new SipException("'warning' can't find the second " +
          "\", " + ps.toDebugString());
      // A quote preceded by a backslash is escaped and the search goes on from the next char.
      if (ps.charAt(ix - 1) == '\\') {
        from = ix + 1;
        continue;
      }
      break;
    }
    // Uses pos, which still sits on the opening quote, so the kept text is everything between
    // the quotes. The escape backslashes stay in.
    h.text = ps.substring(ps.pos + 1, ix);
    ps.pos = ix + 1;
    ps.skipSpaces();
    h.lock();
    return h;
  }

  //--------------------------------------------------------------------------
  /** {@inheritDoc} */
  public String generateBody() {
    // The text is written between quotes as stored, without adding escapes.
    return Integer.toString(code) + " " + agent + " \"" + text + "\"";
  }

  /** {@inheritDoc} */
  public boolean equals(Object o) {
    boolean result = false;
    if (o instanceof Warning) {
      Warning other = (Warning)o;
      // Throws if this header's agent or text is null.
      if (code == other.code && agent.equals(other.agent) &&
          text.equals(other.text)) result = true;
    }
    return result;
  }

  /** {@inheritDoc} */
  public int hashCode() {
    int result = code;
    return (result * 29 + (agent != null ? agent.hashCode() : 0)) *
        29 + (text != null ? text.hashCode() : 0);
  }
}
