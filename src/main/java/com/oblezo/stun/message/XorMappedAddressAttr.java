package com.oblezo.stun.message;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;

/**
 * 
 * <pre>
 * STUN attribute 0x0020 (XOR-MAPPED-ADDRESS), IPv4 only.
 * 
 * Its value is one byte of all zeros followed by a one byte indication
 * of the address family: decimal '1' means IPv4.
 * Thereafter is the obfuscated two byte port followed by the
 * obfuscated IP address. The port is XORed with the most significant
 * 16 bits of the magic cookie, and the address is XORed with the
 * entire cookie.
 * 
 * The format of the XOR-MAPPED-ADDRESS is:
 * 
 *  0                   1                   2                   3
 * +-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+
 * |x x x x x x x x|  Family       |            xor-port           |
 * +-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+
 * |                            xor-address                        |
 * +-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+
 * 
 * </pre>
 *
 */
public class XorMappedAddressAttr extends STUNAttribute {

	/**
	 * Value length only: two bytes of zero and family, two bytes of port, four bytes of address;
	 * the 4-byte type/length header is not counted.
	 */
	protected static final int ADDR_SIZE = 8;
	protected final short family = 1;

	/**
   * Create a new attribute with the given port and IPv4 address.
   * 
   * @param port the port
   * @param ipv4address the IPv4 address, if any
   */
  public XorMappedAddressAttr(int port, byte[] ipv4address) {
    super();
    this.type = XOR_MAPPED_ADDRESS;
    this.length = ADDR_SIZE;
    // Masking keeps the port in 0..65535, so a value such as 70000 becomes 4464 rather than
    // overflowing the 16-bit field.
    openPort = port & 0xFFFF;
    // A null or short array leaves openAddress all zeros, and only the first four bytes of a
    // longer array are copied.
    if (ipv4address != null && ipv4address.length >= 4) {
    	System.arraycopy(ipv4address, 0, this.openAddress, 0, 4);
    }
    isa = new InetSocketAddress(getAddress(), getPort());
    // The xor fields must be filled before create() is called, because create() writes only the
    // xor form.
    convertOpenToXor();
  }
  
  /**
   * Create a new attribute with the given SocketAddress.
   * @param sa the socket address to carry
   */
  public XorMappedAddressAttr(InetSocketAddress sa) {
    super();
    this.type = XOR_MAPPED_ADDRESS;
    this.length = ADDR_SIZE;
    openPort = sa.getPort();
    // Replaces the preallocated array with the address bytes; for a 16-byte address,
    // convertOpenToXor still reads only the first four.
    this.openAddress = sa.getAddress().getAddress();
    isa = sa;
  	convertOpenToXor();
  }
  
  protected XorMappedAddressAttr(ByteBuffer bb) throws STUNParserException {
  	super();
    // Needs eight readable bytes; fewer throws before anything is consumed from the buffer.
    if (bb.remaining() < ADDR_SIZE) {
      throw new STUNParserException("Address must be "+ADDR_SIZE+" bytes length: input is " +
              bb.remaining());
    }
    type = XOR_MAPPED_ADDRESS;
    length = ADDR_SIZE;
    // family, ignored
    bb.getShort();
    // Masked so that a port above 32767 is not sign-extended into a negative int.
    xorPort = bb.getShort() & 0xFFFF;
    bb.get(xorAddress);
    // The open form is derived before isa is built, because getAddress and getPort read the open
    // fields.
    convertXorToOpen();
    isa = new InetSocketAddress(getAddress(), getPort());
  }
  
  /**
   * @return the family
   */
  public int getFamily() {
    return family;
  }

  /**
   * @return the port
   */
  public int getPort() {
    return openPort;
  }

  /**
   * @return the address
   */
  public InetAddress getAddress() {
    // Any length other than four yields null, and InetSocketAddress then treats the address as a
    // wildcard.
    if (openAddress != null && openAddress.length == 4)
      try {
        return InetAddress.getByAddress(this.openAddress);
      }
      catch (UnknownHostException e) { }
    return null;
  }

  public InetSocketAddress getSocketAddress() {
  	return isa;
  }
  
  /**
   * The length argument is checked here, while the constructor checks only the bytes remaining;
   * type is not used.
   */
  public static XorMappedAddressAttr parse(ByteBuffer bb, int length, int type) throws STUNParserException {
    if (length < ADDR_SIZE) {
      throw new STUNParserException("Address must be "+ADDR_SIZE+" bytes length: input is " +
              length);
    }
    return new XorMappedAddressAttr(bb);
  }
  
  private void convertOpenToXor() {
  	// XORing the top 16 bits of the cookie: port 0x1F90 becomes 0x1F90 ^ 0x2112 = 0x3E82. Applying
  	// the same XOR again restores the original port.
  	this.xorPort = this.openPort ^ 0x2112;
  	
  	for (int i =0; i < 4; i++) {
  		this.xorAddress[i] = (byte)(this.openAddress[i] ^ STUNMessage.MAGIC_COOKIE[i]);
  	}
  }
  
  private void convertXorToOpen() {
  	this.openPort = this.xorPort ^ 0x2112;
  	
  	for (int i = 0; i < 4; i++) {
  		this.openAddress[i] = (byte)(this.xorAddress[i] ^ STUNMessage.MAGIC_COOKIE[i]);
  	}
  }
  
  @Override
  public ByteBuffer create() {
    
    // The buffer is built once and reused; later changes to the fields do not reach it.
    if (raw == null) {
      raw = ByteBuffer.allocate(STUNAttribute.ATTR_HEADER_SIZE + ADDR_SIZE);
      raw.putShort((short) type).
          putShort((short) length).
          putShort(family).
          putShort((short) this.xorPort);
      raw.put(this.xorAddress);
      raw.flip();
    }
    // The buffer is flipped once when built; every call rewinds it so the whole attribute is readable.
    raw.rewind();
    return raw;
  }
  
  @Override
  public byte[] getValue() {
    if (raw == null) create();
    return raw.array();
  }
  
  @Override
  public String toString() {
    return getAttributeName(type) + " " + this.isa.getAddress().getHostAddress() + ":" + this.isa.getPort();
  }
  
  @Override
  public boolean equals(Object obj) {
		boolean result = false;
		// Equal to an AddressAttr or another XorMappedAddressAttr with the same socket address, and
		// hashCode is not overridden.
		if (obj instanceof XorMappedAddressAttr) {
			result = this.isa.equals(((XorMappedAddressAttr) obj).getSocketAddress());
		} else if (obj != null && obj instanceof AddressAttr) {
			AddressAttr nobj = (AddressAttr) obj;
			result = this.isa.equals(nobj.getSocketAddress());
		}
	
		return result;
	}
  
  //The record contains an xor'd port and address
  int xorPort;
  byte[] xorAddress = new byte[4];
  
  int openPort;
  byte[] openAddress = new byte[4];
  
  private InetSocketAddress isa;

}
