/*
 * Runs a background thread that answers STUN binding requests arriving on a socket the caller
 * supplies. Each datagram is received into one shared 1024-byte buffer and parsed. If it is a
 * binding request, a response carrying the sender's observed address and a fixed software
 * attribute goes back to that sender through the same packet object. The constructor starts the
 * thread itself, so the socket must already be open. The loop runs while running is true, and
 * every failure is logged and skipped.
 */
package com.oblezo.stun.agent;

import com.oblezo.mvutil.Log;
import com.oblezo.stun.message.AddressAttr;
import com.oblezo.stun.message.STUNAttribute;
import com.oblezo.stun.message.STUNMessage;
import com.oblezo.stun.message.SoftwareAttr;
import com.oblezo.stun.message.XorMappedAddressAttr;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;

// Minimal STUN server thread answering binding requests on the given socket
public class ISTUNServer extends Thread
{
	static final String TAG = "ISTUNServer";

	boolean running;
	DatagramSocket socket;
	
	/**
	 * Receive buffer reused for every datagram; a datagram longer than 1024 bytes is truncated by
	 * receive.
	 */
	byte[] data = new byte[1024];
	DatagramPacket dp = new DatagramPacket(data, data.length);
	
	/**
	 * Starts the thread at once, which is why both fields are assigned before start() is called.
	 */
	public ISTUNServer(DatagramSocket socket)
	{
		this.socket = socket;
		running = true;
		start();
	}

	@Override
	public void run()
	{
		while (running)
		{
			try
			{
				// A previous iteration may have pointed dp at a response buffer, so this restores
				// the receive buffer and its full length before each receive.
				dp.setData(data, 0, data.length);
				socket.receive(dp);
				STUNMessage request = STUNMessage.parse(dp.getData(), 0, dp.getLength());
				if (request == null)
				{
					Log.e(TAG, "stun parse request return null");
					continue;
				}
				// binding request
				if (request.getType() == STUNMessage.BINDING_REQUEST)
				{
					// The address the request came from is both reported in the response and used
					// as its destination.
					InetSocketAddress addr = new InetSocketAddress(dp.getAddress(), dp.getPort());
					// binding response
		            STUNMessage response = new STUNMessage(STUNMessage.BINDING_RESPONSE, request.getTransactionID());
		            // Uses the XOR-mapped form when the response reports a magic cookie, and
		            // otherwise the plain mapped-address attribute.
		            if (response.isMagicCookie())
		            {
		            	XorMappedAddressAttr xma = new XorMappedAddressAttr(addr);
		            	response.addAttribute(xma);
		            }
		            else
		            {
		            	// mapped address
		            	AddressAttr ma = new AddressAttr(STUNAttribute.MAPPED_ADDRESS, addr);
		            	response.addAttribute(ma);
		            }
		            response.addAttribute(new SoftwareAttr("SampleVendor jSTUN 0.95"));
	                ByteBuffer bb = response.create();
	                dp.setData(bb.array(), 0, bb.limit());
	                dp.setSocketAddress(addr);
	                socket.send(dp);
				}
			}
			catch(Throwable e)
			{
				// Catching Throwable keeps the thread alive after a bad packet or a failed send.
				Log.e(TAG, "error", e);
			}
		}
	}
}
