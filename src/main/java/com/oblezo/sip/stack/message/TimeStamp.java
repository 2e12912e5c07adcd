package com.oblezo.sip.stack.message;

import com.oblezo.sip.stack.SipException;

/** The Timestamp header field describes when the UAC sent the request to the
 *  UAS.
 */
public class TimeStamp extends SipHeader {
  //--------------------------------------------------------------------------
  /** SP/HT chars. */
  static final char[] SPACE_TAB = {' ', '\t'};

  //--------------------------------------------------------------------------
  /** Time. Negative, if not set. */
  float time = -1F;
  /** Delay. Negative, if not set. */
  float delay = -1F;

  /** Creates Time Stamp. */
  public TimeStamp() {
    super("Timestamp");
  }

  /** Creates the Timestamp header with given time. Header is locked. */
  public TimeStamp(float time) {
    super("Timestamp");
    this.time = time;
    lock();
  }

  /** Creates the Timestap header with given time and delay. Header is locked. */
  public TimeStamp(float time, float delay) {
    super("Timestamp");
    this.time = time;
    this.delay = delay;
    lock();
  }

  /** Creates Time Stamp header from the string. */
  public TimeStamp(String value) throws SipException {
    super("Timestamp");
    // The string constructor parses into this instance, which locks it, then clears readOnly so a
    // header built from text can still be edited.
    parse(this, new ParseState(value));
    readOnly = false;
  }

  /** Gets the delay. Returns negative, if no delay. */
  public float getDelay() {
    return delay;
  }

  /** Returns true if header has delay value. */
  public boolean hasDelay() {
    return delay >= 0F;
  }

  /** Sets the time. */
  public void setTimeStamp(float time) throws SipException {
    change();
    this.time = time;
  }

  /** Sets the delay. */
  public void setDelay(float delay) throws SipException {
    change();
    this.delay = delay;
  }

  /** Removes the delay. */
  public void removeDelay() throws SipException {
    change();
    delay = -1F;
  }

  /** Returns the time stamp. */
  public float getTimeStamp() {
    return time;
  }

  /** Pareses strin with Time Stamp header. */
  public static TimeStamp parse(String value) throws SipException {
    return parse(new ParseState(value));
  }

  /** Parses Timestamp header from the parse state. */
  public static TimeStamp parse(ParseState ps) throws SipException {
    return parse(new TimeStamp(), ps);
  }

  /** Prases string with Timestamp header using and sets header. */
  public static TimeStamp parse(TimeStamp h, ParseState ps)
      throws SipException {
    ps.skipHeader("Timestamp");
    ps.skipSpaces();

    String strTime;
    int ix = ps.indexFirstOf(SPACE_TAB);
    // Without a space or tab the rest of the input is the time and no delay follows; "1.5" gives
    // time 1.5, "1.5 0.2" gives time 1.5 and delay 0.2.
    if (ix == -1) strTime = ps.substring(ps.pos);
    else          strTime = ps.substring(ps.pos, ix);
    try {
      h.time = Float.parseFloat(strTime);
      // Negative values are refused because a negative field means "not set"; a parsed -1 would
      // read as an absent time.
      if (h.time < 0F) throw new NumberFormatException();
    } catch (NumberFormatException e) {
      throw new SipException("wrong time '" + strTime + "' in timestamp:" + ps);
    }
    if (ix != -1) {
      // Only one separator char is skipped, so the delay text starts right after it and a second
      // space reaches Float.parseFloat.
      ps.pos = ix + 1;
      try {
        h.delay = Float.parseFloat(ps.substring(ps.pos));
        if (h.delay < 0F) throw new NumberFormatException();
      } catch (NumberFormatException e) {
        throw new SipException("wring delay in timestamp: " +
            ps.toDebugString());
      }
    }
    h.lock();
    return h;
  }

  //--------------------------------------------------------------------------
  /** {@inheritDoc} */
  public String generateBody() {
    // The delay is written only when non-negative, matching hasDelay(); time is always written,
    // even when still -1.
    return Float.toString(time) +
        (delay < 0F ? "" : (" " + Float.toString(delay)));
  }

  /** {@inheritDoc} */
  public boolean equals(Object o) {
    boolean result = false;
    if (o instanceof TimeStamp) {
      TimeStamp other = (TimeStamp)o;
      if (time == other.time && delay == other.delay) {
        result = true;
      }
    }
    return result;
  }

  /** {@inheritDoc} */
  public int hashCode() {
    // Uses floatToIntBits so hashing agrees with the == comparison in equals for ordinary values.
    return Float.floatToIntBits(time) * 29 + Float.floatToIntBits(delay);
  }
}
