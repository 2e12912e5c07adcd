package com.oblezo.sip.stack.message;

import com.oblezo.sip.stack.SipException;

import java.util.Map;

/** To header contains logical recipient. Also it can contains the
 *  tag parameter.
 */
public class To extends SipAddress {
  //--------------------------------------------------------------------------
  /** Creates empty To header. */
  public To() {
    super("To");
  }

  /** Parses the To from the string. */
  public To(String value) throws SipException {
    super("To");
    parse(this, new ParseState(value));
    // Parsing locks the header; clearing readOnly afterwards keeps a header built from text
    // editable.
    readOnly = false;
  }

  /** Creates To header from the request/response uri. */
  public To(SipURL address) throws SipException {
    super("To");
    nameAddress = new NameAddress(address);
  }

  /** Creates To header from the display name and request/response uri. */
  public To(String displayName, SipURL address) throws SipException {
    super("To");
    nameAddress = new NameAddress(displayName, address);
  }

  /** Creates To header from the display name, request/response uri and tag. */
  public To(String displayName, SipURL address, String tag) {
    super("To");
    nameAddress = new NameAddress(displayName, address);
    // Skips the checks that setParameter runs, so this constructor declares no SipException.
    setParameterWithoutCheck("tag", tag);
  }

  /** Creates To header from the name addresss. */
  public To(NameAddress nameAddress) {
    super("To");
    this.nameAddress = nameAddress;
  }

  /** Creates To header from the name addresss and parameters. */
  public To(NameAddress nameAddress, Map<String, String> parameters) {
    this(nameAddress);
    // The map is kept as given, so later changes by the caller show up in this header.
    this.parameters = parameters;
  }

  /** Creates To header, copied from the From header. */
  public To(From from) {
    super("To");
    // The address is cloned and the parameters copied so that editing the To never alters the From
    // it came from.
    nameAddress = (NameAddress)from.nameAddress.clone();
    parameters = from.getParametersClone();
  }

  //--------------------------------------------------------------------------
  /** {@inheritDoc} */
  public boolean equals(Object o) {
    boolean result = false;
    if (o instanceof To) {
      To other = (To)o;
      // Compares address and parameters only; the header must have a nameAddress or this throws.
      if (nameAddress.equals(other.nameAddress) && areParametersEquals(other)) {
        result = true;
      }
    }
    return result;
  }

  /** {@inheritDoc} */
  public int hashCode() {
    int result = super.hashCode();
    return result * 29 + (nameAddress != null ? nameAddress.hashCode() : 0);
  }

  /** {@inheritDoc} */
  public Object clone() {
    To to = (To)super.clone();
    // super.clone() copies the reference only; the address is cloned so the copy can be changed on
    // its own.
    to.nameAddress = (NameAddress)nameAddress.clone();
    return to;
  }

  /** Returns the tag parameter of the header. Returns null, if tag is not set.
   */
  public String getTag() {
    return getParameter("tag");
  }

  /** Returns true, if tag is present. */
  public boolean hasTag() {
    return hasParameter("tag");
  }

  /** Sets the tag. */
  public void setTag(String tag) throws SipException {
    setParameter("tag", tag);
  }

  /** Removes the tag. */
  public void removeTag() throws SipException {
    removeParameter("tag");
  }

  /** Parses To header from SipHeader object. */
  public static To parse(SipHeader header) throws SipException {
    return parse(new ParseState(header.getBody()));
  }

  /** Parses To header from the string. */
  public static To parse(String value) throws SipException {
    return parse(new ParseState(value));
  }

  /** Parses To header from ParseState. */
  public static To parse(ParseState ps) throws SipException {
    return parse(new To(), ps);
  }

  /** Parse To header and sets header. */
  public static To parse(To to, ParseState ps) throws SipException {
    To result = null;
    // Accepts both the full name and the compact form "t".
    ps.skipHeader("To", "t");
    result = (To)parseAddress(to, ps);
    result.lock();
    return result;
  }
}
