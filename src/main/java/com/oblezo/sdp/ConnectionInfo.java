/*
 * Parses, checks and prints the connection part of an SDP "c=" line: network type, address type,
 * address, then an optional TTL and address count joined by slashes. scan fills the fields from
 * text, check validates them, and toString writes them back in the same layout. The address is
 * kept as text, and a resolved InetAddress is cached beside it; any string setter clears that
 * cache, so getAddressAsInetAddress resolves again on the next call. A value of -1 marks the TTL
 * or the count as absent.
 */
package com.oblezo.sdp;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.StringTokenizer;

/**
 * Class <code>ConnectionInfo</code> defines a <b>c=</b> field of a SDP message 
 * (connection data).
 * 
 */

public class ConnectionInfo implements Cloneable {

	/**
	 * The only network type scan accepts; toString always writes it.
	 */
	public static final String networkType = "IN";

	String address;
	String addressType;

	/**
	 * Cached result of resolving address; null until getAddressAsInetAddress runs or an
	 * InetAddress is passed in.
	 */
	InetAddress ipAddress;

	/**
	 * -1 means absent, so toString leaves off the slash suffix; scan and check accept only -1 or
	 * 0..255.
	 */
	int ttl = -1;
	int numberOfAddresses = -1;

	public ConnectionInfo() {
	}

	/**
	 * @exception SDPException wrong address type
	 */
	public ConnectionInfo(String address, String addressType)
			throws SDPException {
		setAddress(address);
		setAddressType(addressType);
	}

	public ConnectionInfo(InetAddress ipAddress) {
		setAddress(ipAddress);
	}

	public ConnectionInfo(InetAddress address, int ttl) {
		this(address);
		this.ttl = ttl;
	}

	public ConnectionInfo(InetAddress address, int ttl, int numberOfAddresses) {
		this(address);
		this.ttl = ttl;
		this.numberOfAddresses = numberOfAddresses;
	}

	/** IP */
	public ConnectionInfo(String address, String addressType, int ttl)
			throws SDPException {
		this(address, addressType);
		this.ttl = ttl;
	}

	/** Multicast */
	public ConnectionInfo(String address, String addressType, int ttl,
			int numberOfAddresses) throws SDPException {
		this(address, addressType);
		this.ttl = ttl;
		this.numberOfAddresses = numberOfAddresses;
	}

	/** @exception SDPException the contents of incoming string is incorrect */
	public void scan(String s) throws SDPException {
		StringTokenizer st = new StringTokenizer(s, " ", false);
		if (st.countTokens() != 3) {
			throw new SDPException("ConnectionInfo: "
					+ "wrong token number in string:\n" + s);
		}

		String sNetworkType = st.nextToken();
		if (!sNetworkType.equals(networkType)) {
			throw new SDPException("ConnectionInfo: wrong network type="
					+ sNetworkType + ", must be 'IN'");
		}

		// A failure after this point leaves the fields already assigned changed; scan does not
		// roll them back.
		addressType = st.nextToken();
		if (!addressType.equals("IP4") && !addressType.equals("IP6")) {
			throw new SDPException("ConnectionInfo: wrong address type="
					+ addressType + ", must be IP4 or IP6");
		}

		address = st.nextToken(" /");
		// The address text has changed, so the cached InetAddress would be stale.
		ipAddress = null;
		if (st.hasMoreTokens()) {
			String sTTL = st.nextToken(" /");
			try {
				setTTL(Integer.parseInt(sTTL));
				// An out-of-range TTL is thrown as NumberFormatException so that one catch reports
				// it the same way as unparsable text.
				if (getTTL() < 0 || getTTL() > 255)
					throw new NumberFormatException();
			} catch (NumberFormatException e) {
				throw new SDPException("ConnectionInfo: "
						+ "wrong ttl number format in string:\n" + s);
			}

			if (st.hasMoreTokens()) {
				String sNumber = st.nextToken(" /");
				try {
					setNumberOfAddresses(Integer.parseInt(sNumber));
					if (getNumberOfAddresses() < 0)
						throw new NumberFormatException();
				} catch (NumberFormatException e) {
					throw new SDPException("ConnectionInfo: "
							+ "wrong numberOfAddresses number format in string:\n"
							+ s);
				}
			} else
				setNumberOfAddresses(-1);
		} else {
			// Resetting both fields keeps values from an earlier scan from surviving into a line
			// without a suffix.
			setTTL(-1);
			setNumberOfAddresses(-1);
		}
	}

	/** @exception SDPException This ConnectionInfo isn't correct */
	public void check() throws SDPException {

		/* [rfc2327]
		 * The session description must contain either at least one ‘c=’ field 
		 * in each media description or a single ‘c=’ field at the session level.
		 * We assume at every media contain triple 'address/address type/ttl'
		 */
		if (address == null)
			throw new SDPException("ConnectionInfo: address isn't defined");

		if (!"IP4".equals(addressType) && !"IP6".equals(addressType))
			throw new SDPException("Wrong address type: " + addressType
					+ " (not IP4 or IP6)");

		if (ttl < -1 || ttl > 255)
			throw new SDPException("ConnectionInfo: illegal ttl value:" + ttl);

		if (numberOfAddresses < -1)
			throw new SDPException("ConnectionInfo: "
					+ "illegal numberOfAddresses value:" + numberOfAddresses);

		// The count can only follow a TTL in the text form, so a count without a TTL cannot be
		// written.
		if ((numberOfAddresses != -1) && (ttl == -1))
			throw new SDPException("ConnectionInfo: defined numberOfAddresses "
					+ "and undefined ttl");
	}

	/**
	 * Returns the SDP text of this connection field, without the <b>c=</b>
	 * prefix.
	 */
	public String toString() {
		StringBuffer sb = new StringBuffer();
		sb.append(networkType);
		sb.append(' ');
		sb.append(addressType);
		sb.append(' ');
		sb.append(getAddress());
		if (ttl != -1) {
			sb.append('/');
			sb.append(ttl);
			// The count is nested under the TTL check, so it is printed only after a TTL, which
			// matches the order scan reads.
			if (numberOfAddresses != -1) {
				sb.append('/');
				sb.append(numberOfAddresses);
			}
		}
		return sb.toString();
	}

	/** @exception SDPException Can't resolve address */
	public InetAddress getAddressAsInetAddress() throws SDPException {
		if (ipAddress == null) {
			try {
				// Resolution runs only on the first call after the address is set, and the result
				// is cached.
				ipAddress = InetAddress.getByName(address);
			} catch (UnknownHostException e) {
				throw new SDPException("Can't resolve address:" + address, e);
			}
		}
		return ipAddress;
	}

	public String getAddress() {
		return address;
	}

	public int getTTL() {
		return ttl;
	}

	public int getNumberOfAddresses() {
		return numberOfAddresses;
	}

	public String getAddressType() {
		return addressType;
	}

	public void setAddress(InetAddress ipAddress) {
		this.ipAddress = ipAddress;
		// A 4-byte raw address means IPv4; any other length is taken as IPv6.
		addressType = ipAddress.getAddress().length == 4 ? "IP4" : "IP6";
		address = ipAddress.getHostAddress();
	}

	public void setAddress(String address) {
		this.address = address;
		this.ipAddress = null;
	}

	public void setTTL(int t) {
		ttl = t;
	}

	/** @exception SDPException address type not IP4 nor IP6 */
	public void setAddressType(String addressType) throws SDPException {
		if (!"IP4".equals(addressType) && !"IP6".equals(addressType))
			throw new SDPException("wrong address type: " + addressType
					+ " (not IP4 or IP6)");
		this.addressType = addressType;
	}

	public void setNumberOfAddresses(int n) {
		numberOfAddresses = n;
	}

	public Object clone() throws CloneNotSupportedException {
		// A shallow copy: the clone shares the cached InetAddress and the strings.
		return super.clone();
	}
}
