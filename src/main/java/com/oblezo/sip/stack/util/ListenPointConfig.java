/*
 * Immutable holder of one listen point setting whose identity is transport, host and port.
 */
package com.oblezo.sip.stack.util;

import com.oblezo.sip.stack.transport.Transport;

import java.net.InetAddress;

/**
 * Configured listen point (transport, local address, port, subnet bits) kept by SipConfiguration
 * and opened by TransportManager.initialize.
 */
public class ListenPointConfig
{
	private final Transport transport;
	private final InetAddress host;
	private final int port;
	private final int subnetBitsNumber;

	public ListenPointConfig(Transport transport, InetAddress host, int port, int subnetBitsNumber)
	{
		this.transport = transport;
		this.host = host;
		this.port = port;
		this.subnetBitsNumber = subnetBitsNumber;
	}

	public Transport getTransport()
	{
		return transport;
	}

	public InetAddress getHost()
	{
		return host;
	}

	public int getPort()
	{
		return port;
	}

	public int getSubnetBitsNumber()
	{
		return subnetBitsNumber;
	}

	@Override
	public boolean equals(Object o)
	{
		if (!(o instanceof ListenPointConfig))
			return false;
		ListenPointConfig other = (ListenPointConfig) o;
		// Subnet bits are left out, so two configurations differing only there are equal and a set
		// keeps just one of them.
		return transport == other.transport && host.equals(other.host) && port == other.port;
	}

	@Override
	public int hashCode()
	{
		// Uses the same three fields as equals, so equal configurations always hash alike.
		return transport.hashCode() * 31 + host.hashCode() * 17 + port;
	}

	@Override
	public String toString()
	{
		// The "/bits" suffix appears only when the subnet bits number is positive.
		return transport + " " + host.getHostAddress() + ":" + port
				+ (subnetBitsNumber > 0 ? "/" + subnetBitsNumber : "");
	}
}
