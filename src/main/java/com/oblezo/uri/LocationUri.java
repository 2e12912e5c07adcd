/*
 * Holds a fixed SIP-style location made of address, port, transport, protocol, priority and
 * weight. The shorter constructors fill in port 5060, transport "udp", protocol "sip" and a
 * priority and weight of 9999. The full constructor swaps a null transport or protocol for "udp"
 * or "sip". Equality and hashing use only address, port, transport and protocol.
 */
package com.oblezo.uri;

public class LocationUri {

	private final String address;
	private final int port;
	private final String transport;
	private final String protocol;
	private final int priority;
	private final int weight;

	public LocationUri(String address) {
		this(address, 5060, "udp", "sip", 9999, 9999);
	}
	
	public LocationUri(String address, int port, String transport, String protocol) {
		this(address, port, transport, protocol, 9999, 9999);
	}

	public LocationUri(String address, int port, String transport, String protocol, int priority, int weight) {
		this.address = address;
		this.port = port;
		if (transport != null) {
			this.transport = transport;
		}
		else {
			this.transport = "udp";
		}
		
		if (protocol != null) {
			this.protocol = protocol;
		}
		else {
			this.protocol = "sip";
		}
		
		this.priority = priority;
		this.weight = weight;

	}

	public String getAddress() {
		return address;
	}

	public int getPort() {
		return port;
	}

	public String getTransport() {
		return transport;
	}

	public String getProtocol() {
		return protocol;
	}

	public int getPriority() {
		return priority;
	}

	public int getWeight() {
		return weight;
	}

	/**
	 * Priority and weight play no part here, so two locations that differ only in them are equal.
	 */
	@Override
	public boolean equals(Object o) {
		boolean result = true;
		if (this == o) {
			return true;
		}
		if (o == null || getClass() != o.getClass()) {
			result = false;
		}
		else {
			LocationUri that = (LocationUri) o;

			if (port != that.port) {
				result = false;
			}
			else if (address != null ? !address.equals(that.address) : that.address != null) {
				result = false;
			}
			else if (protocol != null ? !protocol.equals(that.protocol) : that.protocol != null) {
				result = false;
			}
			else if (transport != null ? !transport.equals(that.transport) : that.transport != null) {
				result = false;
			}
		}
		return result;
	}

	/**
	 * Mixes the same four fields that equals compares, so equal locations always hash alike.
	 */
	@Override
	public int hashCode() {
		int result = address != null ? address.hashCode() : 0;
		result = 31 * result + port;
		result = 31 * result + (transport != null ? transport.hashCode() : 0);
		result = 31 * result + (protocol != null ? protocol.hashCode() : 0);
		return result;
	}

	/**
	 * Builds protocol:address:port;transport=..., for example "sip:host:5060;transport=udp" from
	 * the one-argument constructor. The port is left out when it is zero or negative.
	 */
	@Override
	public String toString() {
		StringBuffer sb = new StringBuffer();
		if (this.protocol != null) {
			sb.append(this.protocol).append(':');
		}
		String s;
		// A null address yields an empty string, which discards the protocol already appended.
		if (address == null) {
			s = "";
		}
		else {
			sb.append(address);
			if (port > 0) {
				sb.append(':').append(String.valueOf(port));
			}
			sb.append(";transport=").append(this.transport);
			s = sb.toString();
		}
		
		return s;
	}
}
